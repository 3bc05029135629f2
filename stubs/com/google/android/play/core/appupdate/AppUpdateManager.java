/*
 * Stand-in for Play Core's AppUpdateManager (no registry here serves it; the app store is an outside
 * service). With no store to ask, it always reports that no update is available, so no update flow
 * starts and no install state is ever posted.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
	AppUpdateManager() {
	}

	public Task<AppUpdateInfo> getAppUpdateInfo() {
		return new Task<AppUpdateInfo>(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
	}

	/** No install ever runs, so a listener is never called. */
	public void registerListener(InstallStateUpdatedListener listener) {
	}

	public void unregisterListener(InstallStateUpdatedListener listener) {
	}

	/** Returns whether a flow was started: never, as no update is ever available. */
	public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		return false;
	}

	/** Nothing is ever downloaded, so there is nothing to install. */
	public void completeUpdate() {
	}
}
