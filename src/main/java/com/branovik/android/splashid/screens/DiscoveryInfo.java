package com.branovik.android.splashid.screens;

/**
 * A desktop that answered the discovery broadcast: its address, the name it replied with and the
 * port to sync on.
 */
public class DiscoveryInfo {

	private final String ip;
	private final String server;
	private final int port;

	public DiscoveryInfo(String ip, String server, int port) {
		this.ip = ip;
		this.server = server;
		this.port = port;
	}

	public String getIP() {
		return ip;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}
}
