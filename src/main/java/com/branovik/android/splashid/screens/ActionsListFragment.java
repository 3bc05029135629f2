/*
 * Runs a settings screen that binds its switches to values in SplashIDSharedPreferences, offers a
 * lock-timeout picker and turns fingerprint unlock on or off. onCreateView inflates the layout,
 * attaches one shared click listener and one shared checked-change listener, and shows the
 * fingerprint row only if isFingerprintAvailable succeeds. That check also prepares an Android
 * Keystore key as a side effect. onActivityCreated then removes the fragment if
 * HomeScreenActivity.STR_PWD is null; otherwise it loads the stored values into the switches and
 * the timeout label. After that, each toggle or dialog choice writes its preference straight away,
 * and timeout changes also reschedule or stop LockTimerTask.
 */
package com.branovik.android.splashid.screens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.utils.SecretKeyWrapper;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * 
 * @class ActionsListFragment
 * 
 * @brief This fragment implement actions works Fragment for Auto Logout etc
 * 
 */
public class ActionsListFragment extends Fragment {

	/**
	 * Stays false until onActivityCreated checks whether the detail container is visible;
	 * showFragment reads it to pick between an in-place replace and the portrait flow.
	 */
	boolean isTwoPane = false;
	Switch switchClearFilters = null, switchClearClipboard = null,
			switchAutoFill = null, switchAutoSubmit = null;
	RelativeLayout layoutGeneratePassword = null;
	Switch switchUnmaskFilter = null, switchShowKeyboard = null;
	RelativeLayout layoutAutoSubmit = null;
	TextView textTimeoutValue = null;
	Switch switchFingerprint = null;
	Switch switchClearLocalData = null;

	/**
	 * Index 0 means lock on exit. Every other entry must stay in the form "<number> <unit>",
	 * because timeoutDialogListener splits on the space and reads the unit to convert the choice
	 * to minutes.
	 */
	String[] timeoutOptions = { "Lock on exit", "1 minute", "2 minutes",
			"3 minutes", "5 minutes", "10 minutes", "15 minutes", "30 minutes",
			"1 hour", "3 hours", "6 hours", "9 hours", "12 hours", "15 hours",
			"18 hours", "24 hours" };
	private AlertDialog mAlertDialog;

	private String getTimeoutSettingString() {
		// Whole hours are shown for 60 minutes or more, so 180 gives "3 hours" and 90 gives "1
		// hour" by integer division. A value of zero or less shows "Lock on exit" and also stores
		// the lock-on-exit flag as true.
		long minutes = readTimout();
		StringBuilder sb = new StringBuilder();
		if (minutes >= 60) {
			sb.append(minutes / 60).append(" hour")
					.append(minutes / 60 == 1 ? "" : "s");
		} else if (minutes > 0) {
			sb.append(minutes).append(" minute").append(minutes == 1 ? "" : "s");
		} else {
			SplashIDSharedPreferences.setShouldLockOnExit(getActivity(), true);
			sb.append("Lock on exit");
		}
		return sb.toString();
	}

	private void getUserSelection(CharSequence[] options) {
		long minutes = readTimout();
		// The label is built without a plural "s" and then matched with contains, so 180 becomes
		// "3 hour" and matches "3 hours" at index 10. For zero or less the empty string matches
		// index 0, which is "Lock on exit".
		String currentSelection = "";
		StringBuilder sb = new StringBuilder();
		if (minutes >= 60) {
			sb.append(minutes / 60).append(" hour");
			currentSelection = sb.toString();
		} else if (minutes > 0) {
			sb.append(minutes).append(" minute");
			currentSelection = sb.toString();
		}
		int i = 0;
		while (i < options.length
				&& !options[i].toString().contains(currentSelection))
			i++;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select Timeout");
		// If no option matches, the dialog falls back to index 0. The dialog has no buttons, so
		// every tap reaches timeoutDialogListener with the item index.
		builder.setSingleChoiceItems(options, i < options.length ? i : 0,
				timeoutDialogListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static ActionsListFragment newInstance() {
		ActionsListFragment actionsListFragment = new ActionsListFragment();
		return actionsListFragment;
	}

	private long readTimout() {
		return SplashIDSharedPreferences.getReadoutTime(getActivity());
	}

	/**
	 * Save automatic timeout values.
	 * 
	 * @param mins
	 *            Number of minutes after which the application will be locked
	 */
	private void saveTimout(long mins) {
		// The stored value is -1 for lock on exit. A positive value schedules LockTimerTask with
		// the stored value read back and a second argument of 60000. Otherwise any running task is
		// stopped so it cannot lock the app later.
		SplashIDSharedPreferences.setReadoutTime(getActivity(), mins);
		if (mins > 0) {
			LockTimerTask.schedule(getActivity(),
					SplashIDSharedPreferences.getReadoutTime(getActivity()),
					60000);
		} else {
			if (LockTimerTask.getTimerTask() != null) {
				LockTimerTask.getTimerTask().stop();
			}
		}
	}

	/**
	 * Shared by the generate-password row and the timeout row; views with other ids fall through
	 * to the default case.
	 */
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_generate_password:
				GeneratePasswordFragment generatePasswordFragment = GeneratePasswordFragment
						.newInstance();
				showFragment(generatePasswordFragment, "actionsList");
				break;

			case R.id.rl_timeout_setting:
				showTimeoutDialog();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Shared by all switches and dispatched by view id. Because it is attached before
	 * onActivityCreated calls setChecked, loading a stored value that differs from the switch's
	 * current state also runs the matching branch here.
	 */
	OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.tb_clear_filters:
				SplashIDSharedPreferences.setClearFilters(getActivity(), isChecked);
				// Turning clear-filters on also wipes the saved category, type, sort and search
				// right away, not only at a later point.
				if (isChecked) {
					SplashIDSharedPreferences.setCategoryUid(getActivity(),
							null);
					SplashIDSharedPreferences.setTypeUid(getActivity(), null);
					SplashIDSharedPreferences.setSortType(getActivity(), 0);
					SplashIDSharedPreferences.setSearchStr(getActivity(),
							null);
				}
				break;

			case R.id.tb_clear_clipboard:
				SplashIDSharedPreferences.setClearClipBoard(getActivity(),
						isChecked ? 1 : 0);
				break;

			case R.id.tb_auto_fill:
				SplashIDSharedPreferences.setAutoFill(getActivity(), isChecked);
				// Auto submit depends on auto fill: switching auto fill off hides that row and
				// forces the preference to false. Switching it back on restores the switch from
				// the stored value.
				if (!isChecked) {
					layoutAutoSubmit.setVisibility(View.GONE);
					SplashIDSharedPreferences.setAutoSubmit(getActivity(), false);
				} else {
					layoutAutoSubmit.setVisibility(View.VISIBLE);
					switchAutoSubmit.setChecked(SplashIDSharedPreferences
							.getAutoSubmit(getActivity()));
				}
				break;

			case R.id.tb_auto_submit:
				SplashIDSharedPreferences.setAutoSubmit(getActivity(), isChecked);
				break;

			case R.id.tb_unmask_filter:
				SplashIDSharedPreferences.setGlobalUnmask(getActivity(), isChecked);
				break;

			case R.id.tb_show_keyboard:
				SplashIDSharedPreferences.setKeyboardOnLogin(getActivity(),
						isChecked);
				break;

			case R.id.tb_fingerprint:
				SplashIDSharedPreferences.setFingerprintUse(getActivity(),
						isChecked);
				// The preference is written before the key work runs, so it records the user's
				// choice even if encryption or deletion fails and only logs the error.
				if (isChecked) {
					enableFingerprint();
				} else {
					disableFingerprint();
				}
				break;

			case R.id.tb_clear_local_data:
				// If the stored value is already true, the change is written directly, which
				// covers turning the option off. Turning it on from false needs confirmation
				// first, and nothing is stored until the user confirms.
				if(SplashIDSharedPreferences.getClearLocalDataOnBlock(getActivity())){
				SplashIDSharedPreferences.setClearLocalDataOnBlock(
						getActivity(), isChecked);
				}
				else{
					
					SplashIDUtils.showAlertDlg(getContext(), getString(R.string.clear_local_data), getString(R.string.clear_local_data_alert), getString(R.string.confirm), getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									SplashIDSharedPreferences.setClearLocalDataOnBlock(
											getActivity(), isChecked);
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Revert the switch without re-triggering this listener
									switchClearLocalData.setOnCheckedChangeListener(null);
									switchClearLocalData.setChecked(false);
									switchClearLocalData.setOnCheckedChangeListener(checkedChangeListener);
								}
							});

				}
				break;

			default:
				break;
			}

		}
	};

	DialogInterface.OnClickListener timeoutDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The only dialog callbacks expected are item taps. Example: choosing index 12, "12
			// hours", splits into "12" and "hours", which gives 720 minutes and clears the
			// lock-on-exit flag.
			if (which != DialogInterface.BUTTON_POSITIVE) {
				if (which == 0) {
					SplashIDSharedPreferences.setShouldLockOnExit(getActivity(), true);
					saveTimout(-1);
				} else {
					SplashIDSharedPreferences.setShouldLockOnExit(getActivity(), false);
					String str = timeoutOptions[which];
					String[] arr = str.split(" ");
					long minutes = 0;
					if (arr[1].contains("minute")) {
						minutes = Integer.parseInt(arr[0]);
					} else if (arr[1].contains("hour")) {
						minutes = Integer.parseInt(arr[0]) * 60;
					}
					saveTimout(minutes);
				}
				textTimeoutValue.setText(getTimeoutSettingString());
				dialog.dismiss();
			}
		}
	};

	/**
	 * In single-pane mode the host activity must be HomeScreenActivity, or the cast throws
	 * ClassCastException.
	 */
	void showFragment(Fragment fragment, String str) {
		if (isTwoPane) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.fl_recorddetails, fragment);
			fragmentTransaction.addToBackStack(str);
			fragmentTransaction.commit();
		} else {
			HomeScreenActivity hact = (HomeScreenActivity) getActivity();
			hact.goToPortraitView(fragment, str, null);
		}
	}

	void showTimeoutDialog() {

		getUserSelection(timeoutOptions);
	}

	KeyStore keyStore;
	KeyGenerator keyGenerator;
	Cipher cipher;
	private static final String KEY_NAME = "splashid_fingerprint";
	KeyguardManager keyguardManager;
	FingerprintManager fingerprintManager;

	@TargetApi(Build.VERSION_CODES.M)
	public void createKey() {
		try {
			keyStore.load(null);
			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(
							KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
				| CertificateException | IOException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Failures in getInstance are only logged, and createKey still runs, so a failure here shows
	 * up as an exception from createKey.
	 */
	void initKeyStore() {
		try {
			keyStore = KeyStore
					.getInstance("AndroidKeyStore");
			keyGenerator = KeyGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_AES,
					"AndroidKeyStore");
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
					+ "/" + KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (Exception e) {
			e.printStackTrace();
		}
		createKey();
	}

	/**
	 * Returns true only on API 23 or later with a secure lock screen and at least one enrolled
	 * fingerprint. Each successful call also generates the keystore key again. Any exception,
	 * including one from key creation, makes it return false.
	 */
	boolean isFingerprintAvailable() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				keyguardManager = (KeyguardManager) getActivity()
						.getSystemService(Activity.KEYGUARD_SERVICE);
				fingerprintManager = (FingerprintManager) getActivity()
						.getSystemService(Activity.FINGERPRINT_SERVICE);
				if (keyguardManager != null && fingerprintManager != null) {
					boolean isKeyguardSecure = keyguardManager
							.isKeyguardSecure();
					boolean enrolledAny = fingerprintManager
							.hasEnrolledFingerprints();
					if (isKeyguardSecure && enrolledAny) {
						initKeyStore();
						return true;
					}
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return false;
	}

	void enableFingerprint() {
		// Encrypts the current master password with the "splashid" alias and saves the bytes
		// through the database handler. This runs on a background thread, and errors are only
		// printed, so the switch stays on even if saving fails.
		Thread fedThread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					byte ret[] = new SecretKeyWrapper(getActivity(), "splashid").RSAEncrypt(HomeScreenActivity.STR_PWD);
					new SplashIDDatabaseHandler(getActivity())
							.storeFingerprint(ret);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		};
		fedThread.start();

	}

	/**
	 * Undoes enableFingerprint on the calling thread by deleting the "splashid" alias and the
	 * stored encrypted password.
	 */
	void disableFingerprint() {
		try {
			new SecretKeyWrapper().deleteAlias("splashid");
			new SplashIDDatabaseHandler(getActivity())
					.deleteFingerprint();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// A restored instance is not rebuilt: it pops the back stack and returns no view, so none
		// of the view fields below are set.
		if (savedInstanceState != null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}
		if (getActivity() != null) {
			SplashIDUtils.sendGoogleAnalytics("Security Settings Screen",
					getActivity());
		}

		View v = inflater.inflate(R.layout.actions_fragment, null);
		View layoutTimeoutSetting = v
				.findViewById(R.id.rl_timeout_setting);
		layoutTimeoutSetting.setOnClickListener(clickListener);
		switchClearFilters = (Switch) v.findViewById(R.id.tb_clear_filters);
		switchClearFilters.setOnCheckedChangeListener(checkedChangeListener);
		switchClearClipboard = (Switch) v
				.findViewById(R.id.tb_clear_clipboard);
		switchClearClipboard.setOnCheckedChangeListener(checkedChangeListener);
		switchAutoFill = (Switch) v.findViewById(R.id.tb_auto_fill);
		switchAutoFill.setOnCheckedChangeListener(checkedChangeListener);
		switchAutoSubmit = (Switch) v.findViewById(R.id.tb_auto_submit);
		switchAutoSubmit.setOnCheckedChangeListener(checkedChangeListener);
		layoutGeneratePassword = (RelativeLayout) v
				.findViewById(R.id.rl_generate_password);
		layoutGeneratePassword.setOnClickListener(clickListener);
		switchUnmaskFilter = (Switch) v.findViewById(R.id.tb_unmask_filter);
		switchUnmaskFilter.setOnCheckedChangeListener(checkedChangeListener);
		switchShowKeyboard = (Switch) v.findViewById(R.id.tb_show_keyboard);
		switchShowKeyboard.setOnCheckedChangeListener(checkedChangeListener);
		layoutAutoSubmit = (RelativeLayout) v.findViewById(R.id.rl_auto_submit);
		textTimeoutValue = (TextView) v.findViewById(R.id.tv_timeout_value);
		switchFingerprint = (Switch) v.findViewById(R.id.tb_fingerprint);
		// The stored state is applied before the listener is attached, so this initial setChecked
		// does not run enableFingerprint or disableFingerprint again.
		switchFingerprint.setChecked(SplashIDSharedPreferences.getFingerprintUse(getActivity()));
		switchFingerprint.setOnCheckedChangeListener(checkedChangeListener);
		switchClearLocalData = (Switch) v.findViewById(R.id.tb_clear_local_data);
		// For the same reason, this is set before the listener is attached, which avoids showing
		// the confirmation dialog on load.
		switchClearLocalData.setChecked(SplashIDSharedPreferences.getClearLocalDataOnBlock(getActivity()));
		switchClearLocalData.setOnCheckedChangeListener(checkedChangeListener);
		if (isFingerprintAvailable()) {
			v.findViewById(R.id.rl_fingerprint).setVisibility(View.VISIBLE);
			v.findViewById(R.id.view_fingerprint).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.rl_fingerprint).setVisibility(View.GONE);
			v.findViewById(R.id.view_fingerprint).setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null STR_PWD means no unlocked password is available, so the fragment removes itself
		// instead of showing settings that rely on it.
		if (HomeScreenActivity.STR_PWD == null) {
			FragmentManager fragmentManager = getActivity()
					.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.remove(this);
			fragmentTransaction.commit();
			return;
		}
		if (savedInstanceState != null) {
			return;
		}

		View view = getActivity().findViewById(R.id.fl_recorddetails);
		// The fragment counts as two-pane only when the detail container exists and is visible in
		// the host layout.
		this.isTwoPane = view != null && view.getVisibility() == View.VISIBLE;

		switchClearFilters.setChecked(SplashIDSharedPreferences
				.getClearClipFilters(getActivity()));
		switchClearClipboard.setChecked(SplashIDSharedPreferences
				.getClearClipBoard(getActivity()));
		switchAutoFill.setChecked(SplashIDSharedPreferences.getAutoFill(getActivity()));
		// The auto-fill rule is applied again here, so a stored auto-submit value left over while
		// auto fill was off is reset to false.
		if (!SplashIDSharedPreferences.getAutoFill(getActivity())) {
			layoutAutoSubmit.setVisibility(View.GONE);
			SplashIDSharedPreferences.setAutoSubmit(getActivity(), false);
		} else {
			layoutAutoSubmit.setVisibility(View.VISIBLE);
			switchAutoSubmit.setChecked(SplashIDSharedPreferences
					.getAutoSubmit(getActivity()));
		}
		switchUnmaskFilter.setChecked(SplashIDSharedPreferences.getGlobalUnmask(getActivity()));
		switchShowKeyboard.setChecked(SplashIDSharedPreferences.getKeyboardOnLogin(getActivity()));
		textTimeoutValue.setText(getTimeoutSettingString());

	}

}
