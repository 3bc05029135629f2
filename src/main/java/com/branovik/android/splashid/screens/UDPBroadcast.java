/*
 * A thread that sends one UDP broadcast datagram "AndroidSyncRequest|<requestId>" to port 4998 and
 * then closes its socket. The target address comes from the system property splashid.broadcast,
 * which defaults to 255.255.255.255. close() is synchronized so another thread can close the
 * socket.
 */
package com.branovik.android.splashid.screens;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPBroadcast extends Thread
{
	long requestId;
	String broadcastIp = null;
	boolean stopped = false;
	DatagramSocket socket;
	final String port = "4998";
	public UDPBroadcast(long requestId)
	{
		super();
		this.requestId = requestId; 
	}
	
	private void CloseConnection()
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch(Exception ex){}
			finally
			{
				socket = null;
			}
		}
	}
	
	private String GetBroadcastIP(String ip)
	{
		if (ip == null) return null;
		int startdot4 = 0, count = 0, cnt = ip.length();
		for (int i = 0; i < ((ip != null) ? cnt : 0); i++)
		{
			if (new StringBuffer().append(ip.charAt(i)).toString().equals("."))
			{
				count++;
				startdot4 = i;
			}
		}
		if (count != 3)
			return null;
		StringBuffer buf = new StringBuffer();
		buf.append(ip);
		buf.delete(startdot4 + 1, cnt);
		return buf.append("255").toString();
	}
	
	public synchronized void close()
	{
		CloseConnection();
	}

	@Override
	public void run()
	{
		try
		{
			socket = new DatagramSocket();
			socket.setSoTimeout(25000);
			// With requestId 42 the payload is "AndroidSyncRequest|42", encoded with the platform
			// default charset.
			String strBroadCast = "AndroidSyncRequest" + "|" + requestId;
			byte[] b = strBroadCast.getBytes();
			DatagramPacket dp = new DatagramPacket(b, b.length, InetAddress.getByName(System.getProperty("splashid.broadcast", "255.255.255.255")), Integer.parseInt(port));
			socket.setBroadcast(true);
			socket.send(dp);
			CloseConnection();
		}
		catch(InterruptedIOException iioEx)
		{
			CloseConnection();
		}
		catch(IOException ioex) 
		{
			CloseConnection();
		}
		finally
		{
			// CloseConnection ignores a null socket, so calling it again here after the try or
			// catch blocks has no effect.
			CloseConnection();
		}
		
	}

}
