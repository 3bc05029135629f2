/*
 * Stand-in for Play Core's InstallStateUpdatedListener (no registry here serves it).
 */
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
	void onStateUpdate(InstallState state);
}
