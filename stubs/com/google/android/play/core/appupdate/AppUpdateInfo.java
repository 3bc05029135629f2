/*
 * Stand-in for Play Core's AppUpdateInfo (no registry here serves it; the app store is an outside
 * service). Holds the update availability that the stand-in AppUpdateManager reports.
 */
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
	private final int updateAvailability;

	AppUpdateInfo(int updateAvailability) {
		this.updateAvailability = updateAvailability;
	}

	public int updateAvailability() {
		return updateAvailability;
	}
}
