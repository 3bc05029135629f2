/*
 * Stand-in for Google Analytics' Tracker (no registry here serves it; analytics is an outside
 * service). Nothing is sent: the last hit is only kept in memory, with the screen name set before it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private String screenName;
	private Map<String, String> lastHit;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> kept = new HashMap<String, String>(hit);
		kept.put("trackingId", trackingId);
		if (screenName != null) {
			kept.put("screenName", screenName);
		}
		lastHit = kept;
	}
}
