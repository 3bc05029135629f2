/*
 * Shows the sync-method picker as a fragment and leaves both the initial check and the server call
 * to SyncSelectionActivity's static helpers. The "settings" argument drives two things together:
 * whether the options menu is enabled and whether the Select button is hidden. Either trigger
 * calls saveSyncMethod, which keeps the loading dialog the helper returns. Each callback dismisses
 * that dialog first and then does nothing more if the fragment is no longer added.
 */
package com.branovik.android.splashid.screens;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

/**
 * Changes the account's sync method from the account settings: cloud (1), Wi-Fi (2) or no sync
 * (3), on SyncSelectionActivity's layout and with its server call. Opened from the settings, the
 * choice is confirmed with the Done action instead of the Select button. Once the server accepts
 * it (save 1 or 5, which WebServiceManager keeps on the device) the screen closes.
 */
public class SyncMethodFragment extends Fragment implements WebServiceCallback {

	RadioGroup syncOptions;
	ProgressDialog loadingDialog;

	/**
	 * The flag goes into the arguments rather than a field, so it survives the fragment being
	 * recreated and is read back in onCreate and onCreateView.
	 */
	public static SyncMethodFragment newInstance(boolean fromSettings) {
		SyncMethodFragment fragment = new SyncMethodFragment();
		Bundle args = new Bundle();
		args.putBoolean("settings", fromSettings);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked, so the Done item exists only
		// when the fragment is opened from settings.
		setHasOptionsMenu(getArguments().getBoolean("settings"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sync_selection_activity, container, false);
		syncOptions = (RadioGroup) view.findViewById(R.id.sync_option);
		// The group must be found before this call, and saveSyncMethod later reads the checked id
		// from this same group.
		SyncSelectionActivity.checkSyncMethod(syncOptions);
		View selectButton = view.findViewById(R.id.sync_select);
		if (getArguments().getBoolean("settings")) {
			selectButton.setVisibility(View.GONE);
		}
		// The listener is set even when the button is hidden, but a GONE view receives no taps, so
		// from settings only Done can start a save.
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSyncMethod();
			}
		});
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.done_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			saveSyncMethod();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void saveSyncMethod() {
		// The helper returns a dialog that is already showing. Keeping it here lets dismissLoading
		// close it from any callback or from onDestroy.
		loadingDialog = SyncSelectionActivity.saveSyncMethod(syncOptions, getActivity(), this);
	}

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// Closes a loading dialog that is still showing when the fragment goes away before the
		// reply arrives.
		dismissLoading();
		super.onDestroy();
	}

	@Override
	public void onSuccess(Operation operation, int status, String message, Object result) {
		dismissLoading();
		// The isAdded check protects getFragmentManager, getString and getActivity, which need an
		// attached fragment. Replies to other operations only get the dialog dismissed.
		if (operation != Operation.SET_SYNC || !isAdded()) {
			return;
		}
		User user = (User) result;
		// A save value of 1 or 5 counts as accepted, so save 5 pops this screen off the back
		// stack. Save 0, or a null user, shows the user's errMsg if present and otherwise the
		// error_msg string.
		if (user != null && (user.getSave() == 1 || user.getSave() == 5)) {
			getFragmentManager().popBackStack();
		} else {
			SplashIDUtils.createAlertDialog(user != null && user.getErrMsg() != null
					? user.getErrMsg() : getString(R.string.error_msg), getActivity()).show();
		}
	}

	/**
	 * List replies carry nothing this screen uses, so this callback is empty.
	 */
	@Override
	public void onSuccess(Operation operation, int status, String message, ArrayList<?> list) {
	}

	@Override
	public void onFailure(Operation operation, SplashIDException exception) {
		dismissLoading();
		if (isAdded())
			SplashIDUtils.showToast(getString(R.string.internal_server_error), Toast.LENGTH_SHORT, getActivity());
	}

	@Override
	public void onFailure(Operation operation, int status, String message) {
		dismissLoading();
		if (isAdded())
			SplashIDUtils.showToast(message != null ? message : getString(R.string.error_response),
					Toast.LENGTH_SHORT, getActivity());
	}
}
