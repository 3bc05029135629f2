/*
 * Stand-in for Play Core's InstallState (no registry here serves it): the status of an update's
 * install, one of InstallStatus.
 */
package com.google.android.play.core.install;

public class InstallState {
	private final int installStatus;

	public InstallState(int installStatus) {
		this.installStatus = installStatus;
	}

	public int installStatus() {
		return installStatus;
	}
}
