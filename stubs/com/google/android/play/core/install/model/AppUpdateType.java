/*
 * Stand-in for Play Core's AppUpdateType (no registry here serves it).
 */
package com.google.android.play.core.install.model;

public final class AppUpdateType {
	public static final int IMMEDIATE = 1;

	private AppUpdateType() {
	}
}
