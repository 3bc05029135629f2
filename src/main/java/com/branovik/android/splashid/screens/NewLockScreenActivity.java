/*
 * Gates entry to the app behind the master password, shown as a view pager with tabs titled ABC,
 * 123 and Pattern. done() receives each entered password, encrypts a fixed crib with it and
 * compares the bytes with the value stored in the local database. A match hands the password back
 * to the calling activity through setResult. Each wrong entry raises a persisted attempt counter
 * that adds growing sign-in delays and shows the attempts left, and at ten it locks the account on
 * the server. When online, a user lookup answered in onSuccess with CHECK_USER can block the
 * account or force a password change, and the Hint menu requests a hint mail through the same
 * callbacks, while an in-app update check can reveal an upgrade banner.
 */
package com.branovik.android.splashid.screens;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.controller.TabPagerAdapter;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.AsyncJob;
import com.branovik.android.splashid.utils.AsyncListener;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lock screen where the user needs to enter the password to launch the app.
 */
public class NewLockScreenActivity extends BaseFragmentActivity implements WebServiceCallback, TabListener {

	/**
	 * Static mirror of the persisted incorrect-attempt count: onCreate reloads it from preferences
	 * and done() rewrites it after each wrong entry, so it survives the activity being recreated.
	 * A value of 10 or more leads to blocking.
	 */
	public static int noOfAttempts = 0;
	/**
	 * Holds the latest empty-password or wrong-password alert so onDestroy can dismiss it while
	 * the window still exists.
	 */
	Dialog alertDialog = null;
	/**
	 * Display the Password Change screen, by passing the new password along with old password. 
	 * this boolean will help to identify the user changed password in another device.
	 */
	public static boolean mIspwdChanger = false;
	/**
	 * Set in onCreate when the activity is rebuilt from saved state and cleared again in
	 * onDestroy.
	 */
	public static boolean mIsOrientationChanged = false;
	/** The view pager. */
	public ViewPager viewPager;
	/**
	 * Built in setupLayout with a page count of 5 during the password change process and 3
	 * otherwise, and rebuilt with 3 when a CHECK_USER reply forces a password change.
	 * onPageSelected reads its alpha and numeric fragments.
	 */
	private TabPagerAdapter mAdapter;
	private ActionBar actionBar;
	/** Password string from all the tabs **/
	String password = null;
	/**
	 * onCreate skips setupLayout while this is true.
	 */
	private boolean mIsPasswordEntered = false;

	/* Tab titles */
	private String[] tabs = { "ABC", "123", "Pattern" };

	/**
	 * Driven only through loadingHandler: message 0 shows it and any other message dismisses it.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * When true, the Pattern tab is left out of the action bar and the Hint menu item is not
	 * added.
	 */
	boolean patternTabHidden = false;

	private static final String INAPPUPGRADE = "INAPPUPGRADE";
	/**
	 * Request code passed to startUpdateFlowForResult. onActivityResult uses it to tell the update
	 * flow's result apart from other child activities.
	 */
	private static final int IN_APP_UPGRADE_REQUEST = 1100;
	/**
	 * Loading dialog for the user lookup. checkUser dismisses any earlier one before creating
	 * another, and onDestroy dismisses it if it is still showing.
	 */
	private ProgressDialog mLoadingDialog;

	Button upgradeButton;
	/**
	 * Registered with appUpdateManager in checkNewVersionAvailability and unregistered in
	 * completeState or onDestroy.
	 */
	private InstallStateUpdatedListener installState;
	private Handler handler;
	private Runnable runnable;
	private AppUpdateManager appUpdateManager;
	private Task<AppUpdateInfo> appUpdateInfo;
	RelativeLayout upgradeLayout;

	/**
	 * Displays a non-cancelable alert that the account has been blocked.
	 */
	private void blockUserAlert() {
		// Posted to the UI thread so that both done() and the CHECK_USER web-service callback can
		// raise the alert.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				SplashIDUtils.showAlertDlgNoCancelable(NewLockScreenActivity.this, "Account Blocked",
						"Your email has been blocked due to 10 incorrect password attempts. To verify your identity and unblock your account, send an email to account@passvault.example", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Local data is wiped only when the clear-on-block preference is set.
						// Either way the whole task is finished and removed from recents.
						if (SplashIDSharedPreferences.getClearLocalDataOnBlock(NewLockScreenActivity.this)) {
							deleteUserData();
						}
						finishAndRemoveTask();
					}
				});                    
			}
		});


	}


	private void checkNewVersionAvailability() {
		appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
		appUpdateInfo = appUpdateManager.getAppUpdateInfo();
		// Runs when the update-info query ends; getResult throws if the task failed, and the catch
		// logs it. Only UPDATE_AVAILABLE reveals the upgrade banner.
		appUpdateInfo.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
			@Override
			public void onComplete(Task<AppUpdateInfo> task) {
				try {
					if (task.isComplete()) {
						if (task.getResult().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
						    checkVersion(task.getResult());

						} else {
							task.getResult().updateAvailability();
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Watches the download started by the IMMEDIATE flow and logs each install status it
		// reports.
		installState = new InstallStateUpdatedListener() {
			@Override
			public void onStateUpdate(InstallState state) {
				Log.i(INAPPUPGRADE, "installState ->" + state.installStatus());
				// Once the update has downloaded it is installed, and the listener is removed so
				// it fires only once. It is otherwise removed in onDestroy.
				if (state.installStatus() == InstallStatus.DOWNLOADED){
				    completeState();
				}
			}
		};

		appUpdateManager.registerListener(installState);
	}

	
	private void checkUser() {
		// Dismissing first keeps repeated calls, such as from onCreate and again from done(), from
		// stacking loading dialogs.
		if (mLoadingDialog != null)
			mLoadingDialog.dismiss();

		// The server lookup is skipped once the opt-out has been validated. Otherwise the reply
		// comes back through onSuccess as CHECK_USER, because this activity is passed as the
		// callback.
		if (!SplashIDSharedPreferences.isOptOutValidated(this)) {
			mLoadingDialog = SplashIDUtils.createLoadingDailog(this);

			WebServiceManager mWebServiceManager = new WebServiceManager();
			mWebServiceManager.checkUser(SplashIDSharedPreferences.getUserName(this), this, this);
		}
	}


	private void checkVersion(AppUpdateInfo appUpdateInfo) {
		// upgradeLayout and upgradeButton are found in setupLayout, so this relies on onCreate
		// having run setupLayout before the update check. The flow's outcome returns to
		// onActivityResult under IN_APP_UPGRADE_REQUEST.
		upgradeLayout.setVisibility(View.VISIBLE);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, NewLockScreenActivity.this, IN_APP_UPGRADE_REQUEST);
				}
				catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reached when the download reports DOWNLOADED or the flow returns RESULT_OK. completeUpdate
	 * installs the update, and unregistering keeps the listener from firing again. Exceptions are
	 * swallowed so a failure here does not take down the lock screen.
	 */
	private void completeState() {
		Log.i(INAPPUPGRADE, "Complete state");
		try {
			appUpdateManager.completeUpdate();
			appUpdateManager.unregisterListener(installState);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Deletes the user data like DB, and Shared Preferences.
	 * @return always null
	 */
	private String deleteUserData() {
		String mPath = null;
		SplashIDDatabaseHandler mDb = new SplashIDDatabaseHandler(NewLockScreenActivity.this);
		// The database file is removed first, then every file in the app's private files
		// directory, then the three preference sets.
		mPath = mDb.getSQLDBPath();

		File f = new File(mPath);
		if(f.exists()) {
			f.delete();
		}

		// fileList gives the names in the app's private files directory, and deleteFile removes
		// each one by name.
		String[] Files = fileList();

		for (int i = 0; i < Files.length; i++) {
			deleteFile(Files[i]);
		}

		// commit writes the emptied preferences synchronously before the backing files are deleted
		// below.
		SharedPreferences.Editor prefEditor = sharedPrefs.edit();
		prefEditor.clear().commit();
		SharedPreferences.Editor prefEditor2 = getSharedPreferences(SplashIDSharedPreferences.SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		prefEditor2.clear().commit();
		SharedPreferences.Editor prefEditor3 = getSharedPreferences("password", Context.MODE_PRIVATE).edit();
		prefEditor3.clear().commit();

		// getFilesDir().getParent() is the app's data directory, so this path is <data
		// dir>/shared_prefs/splashid.xml, the file behind sharedPrefs. Each preference set's .xml
		// and .bak files are removed in turn.
		String path = getFilesDir().getParent() + "/shared_prefs/splashid.xml";

		File mDBFile = new File(path);
		mDBFile.delete();

		path = getFilesDir().getParent() + "/shared_prefs/splashid.bak";

		mDBFile = new File(path);
		mDBFile.delete();

		path = getFilesDir().getParent() + "/shared_prefs/" + SplashIDSharedPreferences.SHARED_PREFERENCE + ".xml";

		mDBFile = new File(path);
		mDBFile.delete();

		path = getFilesDir().getParent() + "/shared_prefs/" + SplashIDSharedPreferences.SHARED_PREFERENCE + ".bak";

		mDBFile = new File(path);
		mDBFile.delete();

		path = getFilesDir().getParent() + "/shared_prefs/password.xml";

		mDBFile = new File(path);
		mDBFile.delete();

		path = getFilesDir().getParent() + "/shared_prefs/password.bak";

		mDBFile = new File(path);
		mDBFile.delete();

		return null;

	}

	/**
	 * Launches the app after successful authentication of user.
	 */
	private void launchApp () {
		// Clears the locked flag that setupLayout set and restarts the reset-time clock before
		// returning to the caller.
		SplashIDSharedPreferences.setScreenLocked(this, false);
		SplashIDSharedPreferences.setResetTime(this, System.currentTimeMillis());

		// The caller reads "result" = "true" together with the password that done() stored.
		Intent intent = new Intent();
		intent.putExtra("result", "true");
		intent.putExtra("password", password);
		setResult(RESULT_OK, intent);
		finish();

	}

	private void requestToSendHintMail() {
		// Shows the loading dialog before requesting the hint mail; the reply arrives in onSuccess
		// as MAIL_PWD_HINT.
		mLoadingDialog = SplashIDUtils.createLoadingDailog(this);
		mLoadingDialog.show();

		WebServiceManager mWebServiceManager = new WebServiceManager();
		mWebServiceManager.emailHint(SplashIDSharedPreferences.getUserName(this), this, this);

	}

	/**
	 * Blocks the user's account to prevent further login.
	 */
	public void blockUser () {
		// The listener shows the ten-attempt dialog once the runnable below calls
		// notifyComplete(true).
		AsyncJob job = new AsyncJob(new AsyncListener() {

			@Override
			public void onProgressUpdate(long progress) {
			}

			@Override
			public void onComplete(boolean finished) {
				show10AttemptBlockDialog();
			}
		});

		final AsyncJob asyncJob = job;

		Runnable operationRunnable = new Runnable() {

			@Override
			public void run() {

				WebServiceManager webServiceManager = new WebServiceManager();
				// Asks the server to lock the account; its reply comes back through this
				// activity's onSuccess and onFailure callbacks.
				webServiceManager.lockAccount(SplashIDSharedPreferences.getUserName(NewLockScreenActivity.this), NewLockScreenActivity.this, NewLockScreenActivity.this);
				SplashIDDatabaseHandler mDb = new SplashIDDatabaseHandler(NewLockScreenActivity.this);
				String mPath;
				mPath = mDb.getSQLDBPath();
				mDb = new SplashIDDatabaseHandler(NewLockScreenActivity.this);
				mDb.closeCursor();
				// Completion is signalled only after the lock request has been issued and the
				// database handler's cursor has been closed.
				asyncJob.notifyComplete(true);
			}
		};

		asyncJob.execute(operationRunnable);

	}

	/**
	 * called when Done key pressed on keyboard.
	 * @param pwd password entered by the user
	 * @param fragment fragment the password was entered in
	 */
	@SuppressWarnings("deprecation")
	public void done (String pwd, Fragment fragment) {
		// Stored before any check so launchApp can return it to the caller.
		password = pwd;

		// An empty entry only shows an alert and does not count as an attempt.
		if (pwd.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(NewLockScreenActivity.this);
			builder.setMessage(R.string.empty_password);
			builder.setPositiveButton("OK", null);
			alertDialog = builder.create();
			alertDialog.show();
		}
		else {
			// Encrypt the master pwd in order to compare
			SplashBlowfishCryptor encryptor = SplashBlowfishCryptor.createRecordDecryptor(pwd);
			// The typed password keys a cryptor that encrypts a fixed crib. The stored value was
			// produced the same way, so the check compares ciphertexts rather than a plain
			// password.
			byte[] encryptedMasterPwd = encryptor.encryptCrib();

			SplashIDDatabaseHandler mDb = new SplashIDDatabaseHandler(NewLockScreenActivity.this);
			byte[] encryptedPwd = null;

			encryptedPwd = mDb.getEncryptedPwd();
			mDb = null;

			// Arrays.equals compares length and content byte by byte.
			if (Arrays.equals(encryptedMasterPwd, encryptedPwd)) {
				// A server-forced password change, flagged in onSuccess CHECK_USER, takes
				// precedence. The verified old password is handed to UserPasswordActivity, and
				// this screen finishes without setting a result.
				if (mIspwdChanger) {
					mIspwdChanger = false;
					Intent changePwdIntent = new Intent(NewLockScreenActivity.this, UserPasswordActivity.class);
					changePwdIntent.putExtra("newPassword", true);
					changePwdIntent.putExtra("old_password", pwd);
					startActivity(changePwdIntent);
					finish();
				}    				
				else if (!SplashIDUtils.isNetworkAvailable(this) && noOfAttempts >= 10) {
					//i.e if internet is not connected and the user entered the wrong pwd more than 10 times then this alert dialog should be displayed
					blockUserAlert();
				}
				else {
					// Both the static mirror and the persisted count are cleared on a correct
					// password.
					noOfAttempts = 0;
					// Clears the persisted count, not just the static mirror that onCreate reloads
					// from it.
					SplashIDSharedPreferences.setIncorrectAttempt(NewLockScreenActivity.this, 0);
					// With a network and sync method 1, a user lookup is issued before the app is
					// launched.
					if (SplashIDUtils.isNetworkAvailable(this) && SplashIDSharedPreferences.getSyncMethod(this) == 1) {
						checkUser();
					}
					SplashIDSharedPreferences.setLoginType(NewLockScreenActivity.this, false);
					launchApp();
				}
			}
			else {
				// The count is read back from preferences rather than from noOfAttempts, so the
				// stored value leads. For example, a stored 4 becomes 5 and noOfAttempts becomes
				// 5.
				int incorrectAttempt = SplashIDSharedPreferences.getIncorrectAttempt(NewLockScreenActivity.this);
				++incorrectAttempt;
				SplashIDSharedPreferences.setIncorrectAttempt(NewLockScreenActivity.this, incorrectAttempt);
				noOfAttempts = incorrectAttempt;
				// The tenth wrong entry blocks the account instead of showing the usual alert.
				if (noOfAttempts >= 10) {
					blockUser();
				}
				else if (mIspwdChanger) {
					// During a forced password change, a wrong old password offers another try or,
					// through the forget button, clearDataAndRestart.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle(getString(R.string.wrong_old_password));
					alertDialogBuilder.setMessage(getString(R.string.wrong_old_password_msg));
					alertDialogBuilder.setPositiveButton(getString(R.string.try_again), null);
					alertDialogBuilder.setNegativeButton(getString(R.string.i_forget), new DialogInterface.OnClickListener() {


						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearDataAndRestart();

						}
					});
					alertDialogBuilder.show();
				}
				else {
					if (fragment instanceof AlphaNumericFragment) {
						//Disable sign in button
						AlphaNumericFragment frag = (AlphaNumericFragment)fragment;
						// The field is cleared after each wrong entry so the next try starts
						// empty.
						frag.passwordField.setText("");
						int remainingAttempts = noOfAttempts;

						// Sets a lockout for counts 3 to 9: the button is disabled for (count − 2)
						// × 5 seconds, so 3 gives 5 s and 9 gives 35 s. Counts 1 and 2 get no
						// delay.
						if (remainingAttempts > 2 && remainingAttempts < 10) {
							frag.signInButton.setEnabled(false);
							// Ticks every second, and the label adds 1 to the floored seconds
							// left, so about 4999 ms shows "Wait (5 sec)". onFinish restores the
							// label and re-enables the button.
							new CountDownTimer((noOfAttempts - 2) * 5000, 1000) {
								@Override
								public void onTick(long millisUntilFinished) {
									((AlphaNumericFragment)fragment).signInButton.setText("Wait (" + ((millisUntilFinished/1000) + 1) + " sec)");
								}

								@Override
								public void onFinish() {
									((AlphaNumericFragment)fragment).signInButton.setText("Sign in");
									((AlphaNumericFragment)fragment).signInButton.setEnabled(true);
								}
							}.start();
						}

					}

					AlertDialog.Builder builder = new AlertDialog.Builder(NewLockScreenActivity.this);
					// From count 5 upward, the remaining attempts are appended as 10 − count, so 5
					// gives "5 attempts left." and 9 gives "1 attempt left." Below 5, only the
					// base message is shown.
					String message = getString(R.string.msg_pwd_incorrect) + ((noOfAttempts >= 5) ? "\n" + (10 - noOfAttempts) + ((noOfAttempts == 9) ? " attempt left." : " attempts left.") : "");
					builder.setMessage(message);
					builder.setPositiveButton("OK", new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// On OK, the keyboard is shown again for the alpha field so the user
							// can retype straight away.
							if (fragment instanceof AlphaNumericFragment) {
								((InputMethodManager)NewLockScreenActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(((AlphaNumericFragment)fragment).passwordField, 1);
							}
						}
					});
					alertDialog = builder.create();
					alertDialog.show();
				}
			}
		}
	}

	/**
	 * hides the soft keyboard of the device.
	 */
	public void hideSoftKeyboard () {
		// Does nothing when no view has focus, since there is no window token to hide the keyboard
		// from.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	SharedPreferences sharedPrefs;
	/**
	 * On the positive button, issues a user lookup and then a hint-mail request, showing the
	 * progress dialog through loadingHandler in between. The MAIL_PWD_HINT reply or a failure
	 * dismisses it.
	 */
	DialogInterface.OnClickListener emailHintListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				WebServiceManager mWebServiceManager = new WebServiceManager();
				mWebServiceManager.checkUser(SplashIDSharedPreferences.getUserName(NewLockScreenActivity.this), NewLockScreenActivity.this, NewLockScreenActivity.this);
				loadingHandler.sendEmptyMessage(0);

				mWebServiceManager = new WebServiceManager();
				mWebServiceManager.emailHint(SplashIDSharedPreferences.getUserName(NewLockScreenActivity.this), NewLockScreenActivity.this, NewLockScreenActivity.this);
			}
		}
	};

	/**
	 * Loads the layout.
	 */
	void setupLayout() {
		// The screen is marked locked as soon as the layout is built; only launchApp clears it.
		SplashIDSharedPreferences.setScreenLocked(this, true);

		setContent(R.layout.activity_password);

		// sharedPrefs must be set here before deleteUserData or clearDataAndRestart clear it.
		sharedPrefs = getSharedPreferences("splashid", Context.MODE_PRIVATE);

		progressDialog = new ProgressDialog(this);

		hideHiddenKeyboard();

		// Initilization
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();

		// During the password change process, the lock timer's recipient is pointed at this
		// activity.
		if (getIntent().getBooleanExtra("pwd_change_process", false)) {
			/*Password change process on*/
			if (LockTimerTask.getTimerTask() != null) {
				LockTimerTask.getTimerTask().resetRecipient(this);
			}

			mAdapter = new TabPagerAdapter(getSupportFragmentManager(), this, 5);
		}
		else {
			mAdapter = new TabPagerAdapter(getSupportFragmentManager(), this, 3);
		}

		viewPager.setAdapter(mAdapter);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Adding Tabs
		actionBar.removeAllTabs();

		// Tabs are added in array order, so positions 0, 1 and 2 are ABC, 123 and Pattern when
		// none is skipped. Pattern is skipped when patternTabHidden is set or the volume-license
		// value is 10.
		for (String tab_name : tabs) {

			if (patternTabHidden && tab_name.equals("Pattern")) {
				continue;
			}
			else if(SplashIDSharedPreferences.isVolumeLicensedUser(this) == 10 && tab_name.equals("Pattern")){
				continue;
			}else
				actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
		}

		// Position 0 is selected first, then the saved login preference once the page listener is
		// attached. Each selection goes through onTabSelected, which moves the view pager.
		actionBar.setSelectedNavigationItem(0);

		viewPager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// on changing the page
				// make respected tab selected
				if (position == 0 && mAdapter != null && mAdapter.numericFragment != null && mAdapter.alphaFragment != null && mAdapter.numericFragment.passwordField != null && mAdapter.alphaFragment.passwordField != null) {
					String strText = mAdapter.numericFragment.passwordField.getText().toString();
					mAdapter.alphaFragment.passwordField.setText(strText);
					mAdapter.alphaFragment.passwordField.setSelection(strText.length());
				}
				else if (position == 1 && mAdapter != null && mAdapter.numericFragment != null && mAdapter.alphaFragment != null && mAdapter.numericFragment.passwordField != null && mAdapter.alphaFragment.passwordField != null) {
					String strText = mAdapter.alphaFragment.passwordField.getText().toString();
					mAdapter.numericFragment.passwordField.setText(strText);
					mAdapter.numericFragment.passwordField.setSelection(strText.length());
				}
				// Keeps the tab bar in step when the user swipes. The Pattern page (index 2) hides
				// the keyboard.
				actionBar.setSelectedNavigationItem(position);
				if (position == 2) {
					hideHiddenKeyboard();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		actionBar.setSelectedNavigationItem(SplashIDSharedPreferences.getLoginPreference(this));

		// The upgrade banner stays hidden until checkVersion reveals it.
		upgradeLayout = (RelativeLayout) findViewById(R.id.rlAppUpgrade);
		upgradeLayout.setVisibility(View.GONE);
		upgradeButton = (Button) findViewById(R.id.btnUpgrade);
	}

	void clearDataAndRestart () {

		// The wipe runs on a new thread, while HomeScreenActivity is started straight after with
		// quitAndStartFresh and CLEAR_TOP, without waiting for the thread.
		new Thread() {
			public void run() {
				SplashIDDatabaseHandler mDb = new SplashIDDatabaseHandler(NewLockScreenActivity.this);
				String mPath = mDb.getSQLDBPath();
				mDb = new SplashIDDatabaseHandler(NewLockScreenActivity.this);
				mDb.closeCursor();

				java.io.File f = new java.io.File(mPath);
				if (f.exists()) {
					f.delete();
				}

				// sharedPrefs is reassigned to each preference set in turn and is left pointing at
				// the "password" set.
				SharedPreferences.Editor prefEditor = sharedPrefs.edit();
				prefEditor.clear().commit();
				sharedPrefs = getSharedPreferences(SplashIDSharedPreferences.SHARED_PREFERENCE, Context.MODE_PRIVATE);
				prefEditor = sharedPrefs.edit();
				prefEditor.clear().commit();
				sharedPrefs = getSharedPreferences("password", Context.MODE_PRIVATE);
				prefEditor = sharedPrefs.edit();
				prefEditor.clear().commit();

			}
		}.start();
		Intent startApp = new Intent(NewLockScreenActivity.this, HomeScreenActivity.class);
		startApp.putExtra("quitAndStartFresh", true);
		startApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startApp);
	}

	void showHintDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View alertLayout = inflater.inflate(R.layout.hint_alert, null);
		
		TextView hintTextViw = (TextView) alertLayout.findViewById(R.id.tv_hint);

		// this is set the view from XML inside AlertDialog

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(alertLayout);
		final AlertDialog alert1 = alert.create();

		// In the isolated app, the extra hint text is shown under an offline title.
		if (SplashIDSharedPreferences.isIsolatedApp(NewLockScreenActivity.this)) {
		    
			hintTextViw.setVisibility(View.VISIBLE);
			alert1.setTitle("Offline mode access");
		}
		else{
			alert1.setTitle("SplashID");
		}

		// OK runs the same lookup-then-hint-mail sequence as emailHintListener.
		alert1.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				WebServiceManager mWebServiceManager = new WebServiceManager();
				mWebServiceManager.checkUser(SplashIDSharedPreferences.getUserName(NewLockScreenActivity.this), NewLockScreenActivity.this, NewLockScreenActivity.this);
				loadingHandler.sendEmptyMessage(0);

				mWebServiceManager = new WebServiceManager();
				mWebServiceManager.emailHint(SplashIDSharedPreferences.getUserName(NewLockScreenActivity.this), NewLockScreenActivity.this, NewLockScreenActivity.this);
			}
		});
		alert1.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert1.show();

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Results other than RESULT_OK from the update flow are only logged; RESULT_OK finishes
		// the install through completeState.
		if (requestCode == IN_APP_UPGRADE_REQUEST) {
			if (resultCode != RESULT_OK) {
				Log.i(INAPPUPGRADE, "Update flow failed! Result code: " + resultCode);
			}else{
			    Log.i(INAPPUPGRADE, "onActivityResult->"+resultCode);
				completeState();
			}
		}

		else {
			// When a child activity returns result "false", this screen passes the same intent up
			// and finishes, so the rejection reaches the caller.
			if (resultCode == RESULT_OK && intent != null) {
				String launched_result = intent.getStringExtra("result");
				if (launched_result != null && launched_result.equals("false")) {

					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}




	}

	@Override
	public void onBackPressed() {
		// After the default handling, and outside the password change process, HomeScreenActivity
		// is brought to the top with quitApp.
		super.onBackPressed();
		if (!getIntent().getBooleanExtra("pwd_change_process", false)) {
			Intent intent = new Intent(NewLockScreenActivity.this, HomeScreenActivity.class);
			intent.putExtra("quitApp", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}  

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The first lookup runs only with a network and either outside the isolated app or during
		// the password change process.
		if (SplashIDUtils.isNetworkAvailable(this) && (!SplashIDSharedPreferences.isIsolatedApp(this) || getIntent().getBooleanExtra("pwd_change_process", false))) {
			checkUser();
		}

		if (savedInstanceState != null) {
			mIsOrientationChanged = true;
		}
		// Restores the attempt count before the layout is built, so lockout state carries across
		// restarts.
		noOfAttempts = SplashIDSharedPreferences.getIncorrectAttempt(NewLockScreenActivity.this);
		if(!mIsPasswordEntered) {
			setupLayout();
		}

		// The update check runs only when the app version tag is an empty string. Its exceptions
		// are logged so the lock screen still opens.
		if (SplashIDConstants.getAppVersionTag().isEmpty()) {
			try {
				checkNewVersionAvailability();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// completeState may never have run, so the listener is unregistered here as well.
		if (appUpdateManager != null && installState != null) {
			appUpdateManager.unregisterListener(installState);
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		// Resets the static flags so the next instance does not inherit a recreated or
		// forced-change state.
		mIsOrientationChanged = false;
		mIspwdChanger = false;

		hideHiddenKeyboard();
	}


	@Override
	public void onFailure(Operation op, int resultCode, String errorMsg) {

		// A failed request only dismisses the progress dialog.
		loadingHandler.sendEmptyMessage(1);


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key, outside the password change process, returns "false" to the caller and
		// finishes. The event is still passed to super.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (!getIntent().getBooleanExtra("pwd_change_process", false)) {
				Intent intent = new Intent();
				intent.putExtra("result", "false");
				setResult(RESULT_OK, intent);
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	// Hint option handling
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 1 is the Hint item added in onPrepareOptionsMenu.
		switch (item.getItemId()) {

		case 1:
			showHintDialog();
			break;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {
		super.onPause();
		hideHiddenKeyboard();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps the Hint item from being added twice each time the menu is
		// prepared.
		menu.clear();
		if (!patternTabHidden) {
			menu.add(0, 1, 0, "Hint").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The keyboard is hidden when the saved login preference is 2 or the pager is on index 2,
		// the Pattern page.
		if (SplashIDSharedPreferences.getLoginPreference(NewLockScreenActivity.this) == 2 || viewPager.getCurrentItem() == 2) {
			//If Pattern tab is selected, dont display soft keyboard.
			hideSoftKeyboard();
		}

	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		hideHiddenKeyboard();
	}

	@Override
	public void onSuccess(Operation op, int resultCode, String message) {
	}

	@Override
	public void onSuccess(Operation op, int resultCode, String message, ArrayList<?> data) {
	}

	@Override
	public void onSuccess(Operation op, int resultCode, String message, Object data) {
		switch (op) {
		case SET_SYNC:

			// SET_SYNC expects mLoadingDialog to exist already. It turns the cloud sync option off
			// and then launches the app.
			if (mLoadingDialog.isShowing())
				mLoadingDialog.dismiss();

			SplashIDSharedPreferences.setCloudSyncOption(getApplicationContext(), false);
			launchApp();
			break;

		case CHECK_USER:
			final Object userData = data;
			if (userData != null) {
				User user = (User) userData;
				// An auth value of 3 forces the persisted count to 10 and shows the block alert.
				// Any other value resets the count to 0 before the password-change check.
				if (user.getAuth() == 3) {
					SplashIDSharedPreferences.setIncorrectAttempt(NewLockScreenActivity.this, 10);
					blockUserAlert();
					return;

				} else {
					SplashIDSharedPreferences.setIncorrectAttempt(NewLockScreenActivity.this, 0);
				}
				int auth = user.getAuth();
				int reset = user.getResetPwd();
				// A missing server password time becomes "0" and an empty local one becomes 0.
				// Non-numeric text makes Long.parseLong throw NumberFormatException.
				String masterPwdtime = user.getPasswordTime() != null ? user.getPasswordTime() : "0";		

				long passwordtime = Long.parseLong(masterPwdtime);
				String localPasswordTime = SplashIDSharedPreferences.getPasswordTime(NewLockScreenActivity.this);
				long mLocalPasswordTime = (localPasswordTime.isEmpty()) ? 0 : Long.parseLong(SplashIDSharedPreferences.getPasswordTime(NewLockScreenActivity.this));



				// A change is forced when the reset flag is 1, or when the sync method is 2 or 3
				// and the server time is later than the local time. For example, local 0 against
				// server 1000 forces it.
				if (reset == 1 || ((SplashIDSharedPreferences.getSyncMethod(this) == 2 || SplashIDSharedPreferences.getSyncMethod(this) == 3) && (mLocalPasswordTime < passwordtime))) {

					/*Password change on*/

					mIspwdChanger = true;

					if (LockTimerTask.getTimerTask() != null) {
						LockTimerTask.getTimerTask().stop();
					}

					// The pager is rebuilt on the UI thread with 3 pages and the tab selection is
					// applied again. Exceptions from this are swallowed.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								mAdapter = new TabPagerAdapter(getSupportFragmentManager(), NewLockScreenActivity.this, 3);
								viewPager.setAdapter(mAdapter);
								actionBar.setSelectedNavigationItem(0);
								actionBar.setSelectedNavigationItem(SplashIDSharedPreferences.getLoginPreference(NewLockScreenActivity.this));
							}
							catch (Exception e) {
							}
						}
					});
				}

			}


			break;

		case MAIL_PWD_HINT:
			// Dismisses the progress dialog. Status 1 shows a success alert and 3 shows a no-hint
			// alert; other statuses or null data show nothing.
			loadingHandler.sendEmptyMessage(1);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (data != null) {
						int status = ((User) data).getStatus();
						AlertDialog alertDialog;

						switch (status) {
						case 1:
							alertDialog= SplashIDUtils.createAlertDialog("Hint was succesfully sent to your mailbox", NewLockScreenActivity.this);
							alertDialog.setTitle("Password Hint Mail");
							alertDialog.show();
							break;
						case 3: 
							alertDialog= SplashIDUtils.createAlertDialog("You have not set a password hint", NewLockScreenActivity.this);
							alertDialog.setTitle("Password Hint Mail");
							alertDialog.show();

							break;

						}
					}
				}
			});
			break;

		default:
			break;
		}
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// on tab selected
		// show respected fragment view
		viewPager.setCurrentItem(tab.getPosition());
		// Selecting the Pattern tab, index 2, hides the keyboard that the text tabs may have
		// opened.
		if (tab.getPosition() == 2) {
			hideHiddenKeyboard();
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	void hideHiddenKeyboard () {
		// Returns null before the layout is loaded, in which case nothing is hidden.
		EditText hiddenEdiText = (EditText) findViewById(R.id.et_hidden_edittext);
		if (hiddenEdiText != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(hiddenEdiText.getWindowToken(), 0);
		}
	}

	public void show10AttemptBlockDialog () {

		// OK and cancel both return result "false" to the caller and finish this screen.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(NewLockScreenActivity.this);
		builder.setMessage(getString(R.string.msg_entered_incorrect_pwd_10_times));
		builder.setPositiveButton("OK", new OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent();
				intent.putExtra("result", "false");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				arg0.dismiss();
				Intent intent = new Intent();
				intent.putExtra("result", "false");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Shows the soft keyboard for the given view.
	 * 
	 * @param editText <EditText> View on which keyboard should be shown
	 */
	public void showSoftKeyboard(View editText) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first because showSoftInput acts on the focused view.
		editText.requestFocus();
		imm.showSoftInput(editText, 0);
	}

	@Override
	public void onFailure (Operation op, SplashIDException splashExp) {
		loadingHandler.sendEmptyMessage(1);

		final SplashIDException exception = splashExp;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Exception types 1026, 1027 and 1065 show the server's own message; any other
				// type shows the generic internal-error text.
				switch (exception.getExecptionType()) {
				case 1026:
				case 1027:
				case 1065:
					SplashIDUtils.showToast(exception.getMessage(), Toast.LENGTH_SHORT, NewLockScreenActivity.this);
					break;
				default:
					SplashIDUtils.showToast(getString(R.string.internal_server_error), Toast.LENGTH_SHORT, NewLockScreenActivity.this);
					break;
				}
			}
		});

	}

	/**
	 * Bound to the main looper so network callbacks on any thread can show or dismiss
	 * progressDialog. Message 0 shows it, and any other value dismisses it.
	 */
	Handler loadingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				progressDialog.setMessage("Loading...");
				progressDialog.show();
			}
			else {
				progressDialog.dismiss();
			}
		}
	};
}
