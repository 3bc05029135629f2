/*
 * Stand-in for Play Core's InstallStatus (no registry here serves it).
 */
package com.google.android.play.core.install.model;

public final class InstallStatus {
	public static final int DOWNLOADED = 11;

	private InstallStatus() {
	}
}
