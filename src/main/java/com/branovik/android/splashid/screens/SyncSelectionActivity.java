/*
 * Shows the sync choice after sign up and holds the two static helpers that SyncMethodFragment
 * reuses, so both screens read the stored method and send the choice the same way. onCreate
 * pre-checks the stored method, and the Select button calls saveSyncMethod with this activity as
 * the callback. The reply reaches onSuccess or onFailure, and each of them first dismisses the
 * loading dialog. An accepted reply starts HomeScreenActivity and finishes this screen; a rejected
 * one shows an alert kept in a field, so onDestroy can close it.
 */
package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

/**
 * After sign up: the user picks cloud (1), Wi-Fi (2) or no sync (3). The choice is saved on the
 * server (WebServiceManager keeps it on the device once accepted, save 1 or 5), then the home
 * screen opens.
 */
public class SyncSelectionActivity extends BaseActivity implements WebServiceCallback {

	RadioGroup syncOptions;
	ProgressDialog loadingDialog;
	AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.sync_selection_activity);

		syncOptions = (RadioGroup) findViewById(R.id.sync_option);
		checkSyncMethod(syncOptions);

		findViewById(R.id.sync_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog = saveSyncMethod(syncOptions, SyncSelectionActivity.this, SyncSelectionActivity.this);
			}
		});
	}

	/** Checks the stored method: any value other than Wi-Fi or no sync, including an unset one, is cloud. */
	static void checkSyncMethod(RadioGroup syncOptions) {
		// The stored method is read through the group's own context, so callers need to pass only
		// the group.
		switch (SplashIDSharedPreferences.getSyncMethod(syncOptions.getContext())) {
		case 2:
			syncOptions.check(R.id.wifi_sync_check);
			break;
		case 3:
			syncOptions.check(R.id.no_sync_check);
			break;
		default:
			syncOptions.check(R.id.cloud_sync_check);
			break;
		}
	}

	/**
	 * Sends the checked method to the server under a loading dialog, which it returns; the reply goes
	 * to callback.
	 */
	static ProgressDialog saveSyncMethod(RadioGroup syncOptions, Activity activity, WebServiceCallback callback) {
		int checked = syncOptions.getCheckedRadioButtonId();
		// Maps the checked button back to its stored code, the reverse of checkSyncMethod. The
		// Wi-Fi button gives 2 and the no-sync button gives 3. The cloud button gives 1, and so
		// does an unchecked group, whose id is -1.
		int syncMethod = checked == R.id.wifi_sync_check ? 2 : checked == R.id.no_sync_check ? 3 : 1;
		ProgressDialog loadingDialog = SplashIDUtils.createLoadingDailog(activity);
		// The dialog is shown before the request goes out so it covers the whole wait. Callers
		// must keep the returned dialog, because the callback is the one that dismisses it.
		loadingDialog.show();
		// Sends the stored user name and HomeScreenActivity.STR_PWD with the code. The reply,
		// tagged SET_SYNC, is delivered to callback.
		new WebServiceManager().saveSyncMethod(syncMethod, SplashIDSharedPreferences.getUserName(activity),
				HomeScreenActivity.STR_PWD, callback, activity);
		return loadingDialog;
	}

	@Override
	protected void onDestroy() {
		// Both dialogs are closed here so neither is left showing when the activity ends, for
		// example when the user leaves while the request is still pending.
		super.onDestroy();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	@Override
	public void onSuccess(Operation operation, int status, String message, Object result) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Only SET_SYNC is acted on; replies to other operations still had the dialog dismissed
		// above.
		if (operation != Operation.SET_SYNC) {
			return;
		}
		User user = (User) result;
		if (user != null && (user.getSave() == 1 || user.getSave() == 5)) {
			// finish takes this screen off the stack, so Back from the home screen does not return
			// to the sync choice.
			startActivity(new Intent(this, HomeScreenActivity.class));
			finish();
		} else {
			// The user's errMsg is shown when present, and error_msg otherwise.
			alertDialog = SplashIDUtils.createAlertDialog(user != null && user.getErrMsg() != null
					? user.getErrMsg() : getString(R.string.error_msg), this);
			alertDialog.show();
		}
	}

	/**
	 * List replies are not used by this screen, so this callback is empty.
	 */
	@Override
	public void onSuccess(Operation operation, int status, String message, ArrayList<?> list) {
	}

	@Override
	public void onFailure(Operation operation, SplashIDException exception) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		SplashIDUtils.showToast(getString(R.string.internal_server_error), Toast.LENGTH_SHORT, this);
	}

	@Override
	public void onFailure(Operation operation, int status, String message) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		SplashIDUtils.showToast(message != null ? message : getString(R.string.error_response),
				Toast.LENGTH_SHORT, this);
	}
}
