/*
 * Provides the screen where a password is entered, created or changed, and once it is accepted
 * re-encrypts the stored records, types and categories under the key derived from it. onCreate
 * reads the launch extras and any saved state, initViews picks one of four layouts, and the OK
 * button runs onClick, which routes by first launch, upgrade flags, auth mode, new-password mode
 * or change-password mode. Server round trips go out through ServerRequest or background tasks and
 * come back through onServerResponse, which mostly ends in continueAfterPassword. That call
 * rewrites the data in one database transaction and finishes with the new password as the result.
 * Every key or touch resets the idle timer, and onResume can send the user to BlankActivity under
 * request code 9 to log in again.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.splashid.util.DialogFactory;
import com.branovik.splashid.util.Logger;
import com.branovik.splashid.util.ResultListener;
import com.branovik.splashid.util.ServerResponse;
import com.splashidandroid.R;

import java.util.Arrays;

public class SetPasswordActivity extends BaseActivity implements OnClickListener, ResultListener {

	/**
	 * These field references are nulled by the setup methods for fields a mode hides, so
	 * readInputs treats a null field as an empty string.
	 */
	EditText oldPasswordField;
	EditText newPasswordField;
	EditText confirmPasswordField;
	EditText hintField;
	String currentPassword;
	String newPassword;
	String confirmedPassword;
	String passwordHint;
	String previousPassword;
	/**
	 * Set from the "newPassword" extra; onResume clears the session whenever it is true, and it
	 * selects the fetch-from-server path in onClick.
	 */
	boolean newPasswordMode;
	/**
	 * Set only when saved state exists, so onResume puts the restored text back once and then
	 * resets the flag.
	 */
	boolean restoredState = false;
	DatabaseHelper dbHelper;
	/**
	 * Static, so every instance and the static validatePasswords write the same dialog; onDestroy
	 * dismisses whatever is showing.
	 */
	static AlertDialog errorDialog;
	ProgressDialog progressDialog;
	protected SessionManager idleTimer;
	/**
	 * Set in onPause and checked in onResume to decide whether the idle timeout must be tested on
	 * return.
	 */
	protected boolean pausedFlag = false;
	private boolean forgotPassword;
	/**
	 * Counts failures reported through onWrongPassword; it is not saved, so it restarts at zero
	 * with each new instance.
	 */
	private int wrongAttempts = 0;
	boolean upgrading = false;
	boolean existing = false;
	private boolean changePwd = false;
	private boolean isPatternLogin = false;
	private boolean hasPendingExtra = false;
	LockSettings passwordStore;
	/**
	 * Becomes true only after the pattern screen returns under request code 11; readInputs then
	 * takes loginPattern as the new password.
	 */
	boolean usePatternInput = false;
	private String loginPattern = null;
	/**
	 * Password the data is currently encrypted with, when given by the caller; updateDatabase
	 * installs its key before migrating.
	 */
	private String oldPassword = null;
	private int storedMode;
	private int storedFlag;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Values saved in the bundle below override these intent values, so a recreated screen
		// keeps what the user had rather than what it was launched with.
		storedMode = AppPreferences.getAuthMode(this);
		storedFlag = AppPreferences.getAccountMode(this);
		Intent inIntent = getIntent();
		if (inIntent != null) {
			if (inIntent.hasExtra("newPassword")) {
				newPasswordMode = inIntent.getBooleanExtra("newPassword", false);
				oldPassword = getIntent().getStringExtra("old_password");
			}

			if (inIntent.hasExtra("forgotPassword"))
				forgotPassword = inIntent.getBooleanExtra("forgotPassword",
						false);

			upgrading = getIntent().getBooleanExtra("upgrading", false);
			existing = getIntent().getBooleanExtra("existing", false);

			changePwd = getIntent().getBooleanExtra("changePwd", false);
			isPatternLogin = getIntent().getBooleanExtra("isPatternLogin",
					false);
			if (isPatternLogin) {
				currentPassword = getIntent().getStringExtra("currentPwd");
			}
		}

		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays while
		// passwords are typed; it is added only when SDK_INT is above 10.
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		idleTimer = SessionManager.getInstance();
		oldPasswordField = null;

		dbHelper = DatabaseHelper.getInstance(this);
		passwordStore = LockSettings.create(this, dbHelper.db);
		// initViews runs before the saved state is read, so it chooses its mode from the intent
		// extras; the restored text is put back later in onResume.
		initViews();

		if (savedInstanceState != null) {
			restoredState = true;
			if (LockSettings.isLockEnabled(this)) {
				// The previous password is kept only while the lock is enabled, matching the
				// condition under which onSaveInstanceState writes it.
				previousPassword = savedInstanceState
						.getString("editPrevPassword");
			}
			newPassword = savedInstanceState.getString("editNewPassword");
			confirmedPassword = savedInstanceState
					.getString("editConfirmedPassword");
			passwordHint = savedInstanceState.getString("editHint");
			upgrading = savedInstanceState.getBoolean("upgrading", upgrading);
			existing = savedInstanceState.getBoolean("existing", existing);
			changePwd = savedInstanceState.getBoolean("changePwd", changePwd);
			if (isPatternLogin) {
				currentPassword = savedInstanceState.getString("currentPwd");
			}
			oldPassword = savedInstanceState.getString("old_password");

		}

	}

	@Override
	public void onResume() {
		super.onResume();

		if (newPasswordMode) {
			// A new-password launch always starts from a cleared session, before the checks below
			// look at it.
			SessionManager.getInstance().clearSession();
		}

		/* Start login screen if session is not active */
		if (LockSettings.isLockEnabled(this) && AppPreferences.isLoggedIn(this)
				&& !SessionManager.isSessionActive(this)
				&& SessionManager.getInstance() != null
				&& AppPreferences.isUserSaved(this)) {
			// Lock on, logged in, session inactive and user saved: the login screen opens under
			// request code 9 and the held lock handle is released.
			pausedFlag = false;
			Intent intent = new Intent(this, BlankActivity.class);
			startActivityForResult(intent, 9);
			SessionManager.lockHandle.release();
		} else if (LockSettings.isLockEnabled(this) && pausedFlag
				&& SessionManager.isSessionActive(this)
				&& SessionManager.getInstance() != null
				&& AppPreferences.isUserSaved(this)) {
			pausedFlag = false;
			// The timeout is in minutes and the long literal keeps the product in long arithmetic;
			// for example 5 minutes gives 300000 ms, and an idle gap above that reopens the login
			// screen and clears the session.
			long delay = LockSettings.getTimeoutMinutes(this) * 60000L;
			if (System.currentTimeMillis()
					- SessionManager.getInstance().lastActivity > delay) {

				Intent intent = new Intent(this, BlankActivity.class);
				startActivityForResult(intent, 9);

				SessionManager.getInstance().clearSession();
			}
		}

		// Marked active after both checks, so the timeout test above still sees the previous
		// activity time.
		SessionManager.markActive(this);

		if (restoredState) {

			restoredState = false;
			if (LockSettings.isLockEnabled(this)) {
				if (oldPasswordField != null) {
					oldPasswordField.setText(previousPassword);
				}
			}
			// The fields are looked up again because the setup methods may have nulled them, and
			// setText on a null reference would throw.
			newPasswordField = (EditText) findViewById(R.id.newpassword);
			confirmPasswordField = (EditText) findViewById(R.id.confirmpassword);
			hintField = (EditText) findViewById(R.id.hint);
			newPasswordField.setText(newPassword);
			confirmPasswordField.setText(confirmedPassword);
			hintField.setText(passwordHint);
		}
	}

	/*
	 * Inflate App layout screens depending upon the values of input parameters
	 */
	public void initViews() {
		Logger.log("SPLASHID", "setPassword");
		setContentLayout(R.layout.screen_setpassword);
		Button btn = (Button) findViewById(R.id.password_ok);
		btn.setOnClickListener(this);

		oldPasswordField = (EditText) findViewById(R.id.oldpassword);
		newPasswordField = (EditText) findViewById(R.id.newpassword);
		confirmPasswordField = (EditText) findViewById(R.id.confirmpassword);
		hintField = (EditText) findViewById(R.id.hint);

		hintField.setOnKeyListener(new HintKeyListener(this));
		oldPasswordField.setOnFocusChangeListener(new OldPasswordFocusListener(
				this));
		newPasswordField.setOnFocusChangeListener(new NewPasswordFocusListener(
				this));
		confirmPasswordField
				.setOnFocusChangeListener(new ConfirmPasswordFocusListener(
						this));
		hintField.setOnFocusChangeListener(new HintFocusListener(this));

		// Order matters: first launch wins over everything, then auth mode 7, then the
		// new-password and change-password flags, and otherwise plain password entry. For example,
		// an upgrade under mode 7 with a stored hash gets the enter-password layout.
		if (AppPreferences.isFirstLaunch(this)) {
			setupInstructionsMode();
		} else if (AppPreferences.getAuthMode(this) == 7) {
			if (upgrading) {
				if (hasStoredPassword()) {
					setupEnterPasswordMode();
				} else {
					setupInstructionsMode();
				}
			} else {
				setupInstructionsMode();
			}

		} else if (newPasswordMode) {
			setupNewPasswordMode();
		} else if (changePwd) {
			setupChangePasswordMode();
		} else {
			setupEnterPasswordMode();
		}
	}

	/*
	 * Idle timer
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press and touch stamps the idle timer, so the timeout in onResume counts from
		// the last interaction on this screen.
		if (idleTimer != null)
			idleTimer.touch(System.currentTimeMillis());
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (idleTimer != null)
			idleTimer.touch(System.currentTimeMillis());
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (idleTimer != null)
			idleTimer.touch(System.currentTimeMillis());
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		pausedFlag = true;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (errorDialog != null && errorDialog.isShowing())
			errorDialog.dismiss();
		// The helper is closed and dropped here, so no method that uses dbHelper.db may run after
		// destruction.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A child that reports "false" ends this screen too, passing the same "false" result to
		// its caller.
		if (resultCode == Activity.RESULT_OK && data != null) {
			String result = data.getStringExtra("result");
			if (result != null) {
				if (result.equals("false")) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("result", "false");
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
					return;
				}
			}
		}

		if (requestCode == 9) {
			if (data != null) {
				// The login screen returns the password; it is turned to bytes and, when there are
				// at least two, unwrapped, trimmed and used to load the key into a PasswordHasher.
				// Otherwise the shared cipher key stays an EmptyCipherKey.
				SplashID.password = data.getStringExtra("password");
				byte[] b = PasswordHasher.toBytes(SplashID.password);
				CipherKey key = new EmptyCipherKey();
				if (b != null && b.length > 1) {
					PasswordHasher gen = new PasswordHasher();
					key = gen;
					b = PasswordHasher.unwrap(b);
					gen.setKey(DatabaseHelper.loadKey(new String(b).trim()));
				}
				CipherHolder.cipherKey = key;
			}

			// Auto sync starts only outside new-password mode, with no sync running, a network
			// connection and auto sync enabled.
			if (!newPasswordMode
					&& !AppPreferences.isSyncInProgress(this)
					&& NetworkHelper.isConnected(this)
					&& AppPreferences.shouldAutoSync(this)) {
				SyncTask syncTask = new SyncTask();
				syncTask.execute(this);
			}

		} else if (requestCode == 11
				&& resultCode == Activity.RESULT_OK) {

			// The pattern screen's result becomes the password and the OK click is replayed, so
			// the pattern follows the same onClick path as a typed password.
			loginPattern = data.getStringExtra("LOGIN_PATTERN");

			usePatternInput = true;
			Button btn = (Button) findViewById(R.id.password_ok);
			btn.performClick();

		} else if (requestCode == 12
				&& resultCode == Activity.RESULT_OK) {
			finish();

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys written here mirror those read in onCreate; the text fields fall back to empty
		// strings when a mode has nulled them.
		if (LockSettings.isLockEnabled(this)) {
			if (oldPasswordField != null) {
				outState.putString("editPrevPassword", oldPasswordField
						.getText().toString());
			}
		}
		outState.putString("editNewPassword",
				newPasswordField != null ? newPasswordField.getText()
						.toString() : "");
		outState.putString(
				"editConfirmedPassword",
				confirmPasswordField != null ? confirmPasswordField.getText()
						.toString() : "");
		outState.putString("editHint",
				hintField != null ? hintField.getText().toString() : "");

		outState.putBoolean("upgrading", upgrading);
		outState.putBoolean("existing", existing);
		outState.putBoolean("changePwd", changePwd);
		outState.putBoolean("isPatternLogin", changePwd);

		if (isPatternLogin) {
			outState.putString("currentPwd", currentPassword);
		}

		outState.putString("old_password", oldPassword);

	}

	/**
	 * New-password mode shows only the new password field; the other three fields are hidden and
	 * nulled so readInputs reads them as empty.
	 */
	private void setupNewPasswordMode() {
		findViewById(R.id.password_pattern).setVisibility(View.VISIBLE);

		OnClickListener listener = new NewPasswordPatternClickListener(this);

		findViewById(R.id.password_pattern).setOnClickListener(listener);
		setTitle(getString(R.string.new_password));
		findViewById(R.id.new_password_msg).setVisibility(View.VISIBLE);
		findViewById(R.id.oldpassword).setVisibility(View.GONE);
		findViewById(R.id.confirmpassword).setVisibility(View.GONE);
		findViewById(R.id.hint).setVisibility(View.GONE);
		setEnterKeyListener(newPasswordField);
		oldPasswordField = null;
		confirmPasswordField = null;
		hintField = null;
	}

	/**
	 * A null or zero-length stored hash counts as no password.
	 */
	private boolean hasStoredPassword() {
		byte[] data = passwordStore.getPasswordHash();
		return (data != null && data.length > 0);
	}

	/**
	 * Only the old-password field is hidden, so the new, confirm and hint fields stay for choosing
	 * a first password.
	 */
	private void setupInstructionsMode() {
		TextView tv = (TextView) findViewById(R.id.instructions);
		tv.setVisibility(View.VISIBLE);
		findViewById(R.id.oldpassword).setVisibility(View.GONE);
		oldPasswordField = null;
	}

	private void setupChangePasswordMode() {
		findViewById(R.id.password_pattern).setVisibility(View.VISIBLE);

		OnClickListener patternListener = new ChangePatternClickListener(this);

		findViewById(R.id.password_pattern).setOnClickListener(patternListener);
		if (isPatternLogin) {
			findViewById(R.id.oldpassword).setVisibility(View.GONE);
		}
		// The hint is requested from the server as soon as this mode opens; the GET_PWD_HINT reply
		// fills hintField.
		requestPasswordHint();
		setEnterKeyListener(hintField);
		setTitle(getString(R.string.change_password));
	}

	private void setupEnterPasswordMode() {
		findViewById(R.id.password_pattern).setVisibility(View.VISIBLE);

		OnClickListener listener = new EnterPatternClickListener(this);

		findViewById(R.id.password_pattern).setOnClickListener(listener);
		setTitle(getString(R.string.enter_password));
		// Only the new-password field stays visible, relabelled as the password input, and a
		// forgot-password link is shown beneath it.
		findViewById(R.id.oldpassword).setVisibility(View.GONE);
		findViewById(R.id.confirmpassword).setVisibility(View.GONE);
		findViewById(R.id.hint).setVisibility(View.GONE);
		TextView forgotPwd = (TextView) findViewById(R.id.tv_forgot_pass);
		forgotPwd.setVisibility(View.VISIBLE);
		forgotPwd.setText(Html.fromHtml(getString(R.string.forgot_password)));

		forgotPwd.setOnClickListener(new ForgotPasswordClickListener(this));
		setEnterKeyListener(newPasswordField);

		((TextView) findViewById(R.id.newpassword))
				.setHint(R.string.password_text);
		oldPasswordField = null;
		confirmPasswordField = null;
		hintField = null;

	}

	/**
	 * Hands the OK button to a ButtonKeyListener on the given field, which is the last visible
	 * field of each mode.
	 */
	private void setEnterKeyListener(View tv) {
		Button btn = (Button) findViewById(R.id.password_ok);
		tv.setOnKeyListener(new ButtonKeyListener(this, btn));
	}

	/**
	 * Reads every field, trimmed, with empty strings for nulled fields. Pattern input overrides
	 * the new password and pattern login takes the current password from the intent, both accepted
	 * without further checks; otherwise the result is true only for a non-empty trimmed new
	 * password, so "  " is rejected.
	 */
	private boolean readInputs() {
		currentPassword = null;
		currentPassword = oldPasswordField != null ? oldPasswordField.getText()
				.toString().trim() : "";
		passwordHint = hintField != null ? hintField.getText().toString()
				.trim() : "";
		newPassword = newPasswordField != null ? newPasswordField.getText()
				.toString().trim() : "";
		confirmedPassword = confirmPasswordField != null ? confirmPasswordField
				.getText().toString().trim() : "";

		if (usePatternInput) {
			newPassword = loginPattern;
			return true;
		}

		if (isPatternLogin) {
			currentPassword = getIntent().getStringExtra("currentPwd");
			return true;
		}

		return !TextUtils.isEmpty(newPassword);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.password_ok:
			if (!readInputs()) {
				DialogFactory.showMessage(this, "Please enter a valid password");
				return;
			}

			// First launch: the password must pass validatePasswords, then data is re-encrypted,
			// setup is finished and the screen closes.
			if (AppPreferences.isFirstLaunch(this)) {
				if (validatePasswords(null, null, newPassword,
						confirmedPassword, this)) {
					continueAfterPassword();
					finishSetup();
					finish();
				}
				return;
			}
			if (upgrading && existing) {
				// During an upgrade the confirmation is copied from the entry, since only one
				// field is shown.
				confirmedPassword = newPassword;
				byte[] data = passwordStore.getPasswordHash();
				// Without a stored hash the fetch starts from the upgrade reply.
				if (data != null && data.length > 0
						&& !checkPassword(newPassword)) {
					DialogFactory.showMessage(this, "Error",
							getString(R.string.msg_pwd_incorrect));
					newPasswordField.setText("");
					return;
				}
				// Both upgrade branches send the locally stored key as the hint value to the
				// server.
				passwordHint = DatabaseHelper.getStoredKey(this);
				upgradeUser(passwordHint);
			} else if (upgrading) {
				confirmedPassword = newPassword;
				// Without a stored hash the entry is validated as a new password and the data
				// re-encrypted; with one, it must match the stored hash.
				if (!hasStoredPassword()) {
					if (!validatePasswords(null, null, newPassword,
							confirmedPassword, this)) {
						return;
					}
					continueAfterPassword();
				} else if (!checkPassword(newPassword)) {
					DialogFactory.showMessage(this, "Error",
							getString(R.string.msg_pwd_incorrect));
					newPasswordField.setText("");
					return;
				}
				passwordHint = DatabaseHelper.getStoredKey(this);
				saveUser(passwordHint, upgrading);
			} else if (AppPreferences.getAuthMode(this) == 7) {
				// Under auth mode 7 the confirmation equals the entry, so only the empty, length
				// and repeated-character rules can reject it.
				confirmedPassword = newPassword;
				if (validatePasswords(null, null, newPassword,
						confirmedPassword, this)) {
					saveUser(passwordHint, upgrading);
				}
			} else if (newPasswordMode) {
				AppPreferences.setOperationState(this, 1);
				fetchDataFromServer();
			} else if (changePwd) {
				// Change mode checks the current password against the stored hash, then routes by
				// account mode: 1 goes online, 2 or 3 offline, and any other value does nothing.
				byte[] data = passwordStore.getPasswordHash();
				boolean validated = validatePasswords(currentPassword, data,
						newPassword, confirmedPassword, this);
				if (!validated) {
					return;
				}
				int authMode = AppPreferences.getAccountMode(this);
				if (authMode == 1) {
					requestPasswordChange();
				} else if (authMode == 2 || authMode == 3) {
					changePasswordOffline();
				}
			} else {
				// Plain entry needs a network connection, because the password is checked by
				// fetching data from the server.
				if (NetworkHelper.isConnected(this)) {
					fetchDataFromServer();
				} else if (!NetworkHelper.isConnected(this)) {
					DialogFactory.showNoConnection(this);
				}
			}

			break;
		}

	}

	/**
	 * Compares the key derived from the entry with the stored hash byte for byte; a null stored
	 * hash gives false.
	 */
	private boolean checkPassword(String target) {
		byte[] expected = passwordStore.getPasswordHash();
		CipherKey key0 = PasswordHasher.keyFor(target);
		byte[] actual = key0.getKeyBytes();
		return target != null && expected != null
				&& Arrays.equals(actual, expected);
	}

	/**
	 * The progress dialog is stored in the field so onServerResponse can close it when the reply
	 * arrives.
	 */
	private void requestPasswordHint() {
		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.show();
		ServerRequest request = new ServerRequest(this);
		request.send(RequestType.GET_PWD_HINT);
	}

	private void upgradeUser(String passwordHint) {
		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.show();
		ServerRequest request = new ServerRequest(this);
		request.send(passwordHint, RequestType.UPDATE_UPGRADE_USER);
	}

	private void saveUser(String passwordHint, boolean upgrading) {
		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.show();
		ServerRequest request = new ServerRequest(this);
		request.send(newPassword, passwordHint, upgrading, RequestType.SAVE_USER);
	}

	/**
	 * Starts FetchDataTask behind a progress dialog; the task takes no activity arguments.
	 */
	private void fetchDataFromServer() {
		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.show();
		FetchDataTask task = new FetchDataTask(this);
		task.execute(new Activity[] {});

	}

	final void restoreData() {
		RestoreDataTask task = new RestoreDataTask(this);
		task.execute(new Activity[] {});
	}

	/**
	 * The tenth failure quits the app; before that the message counts down, for example the third
	 * failure reports 7 attempts left.
	 */
	final void onWrongPassword() {
		wrongAttempts++;
		if (wrongAttempts == 10) {
			quitApp();
		} else {
			String message = getString(R.string.wrong_password_msg) + "\n"
					+ (10 - wrongAttempts) + " attempt left.";
			errorDialog = DialogFactory.createAlertDialog(message, this);
			errorDialog.show();
		}
	}

	private void quitApp() {
		QuitAppTask task = new QuitAppTask(this);
		task.execute(new Void[] {});
	}

	private void requestPasswordChange() {
		Logger.log("TAG", "requestPasswordChange");
		// While a sync is running, no request is sent and the data is re-encrypted locally at
		// once.
		if (!AppPreferences.isSyncInProgress(this)) {
			progressDialog = DialogFactory.createProgressDialog(this);
			progressDialog.show();
			AppPreferences.setOperationState(this, 1);
			ServerRequest request = new ServerRequest(this);
			request.send(newPassword, currentPassword, passwordHint,
					RequestType.CHANGE_PASSWORD);
		} else {
			continueAfterPassword();
		}
	}

	private void changePasswordOffline() {
		Logger.log("TAG", "changePasswordOffline");
		if (!AppPreferences.isSyncInProgress(this)) {
			progressDialog = DialogFactory.createProgressDialog(this);
			progressDialog.show();
			AppPreferences.setOperationState(this, 1);
			ServerRequest request = new ServerRequest(this);
			request.sendOffline(newPassword, currentPassword, passwordHint,
					RequestType.CHANGE_PASSWORD_OFFLINE);

		} else {
			continueAfterPassword();
		}
	}

	/**
	 * With forgotPassword the re-encryption runs in UpdateDatabaseTask behind its own progress
	 * dialog; otherwise it runs on the calling thread.
	 */
	protected void continueAfterPassword() {
		if (forgotPassword) {
			updateDatabaseAsync();
		} else {
			updateDatabase();
		}
	}

	private void updateDatabaseAsync() {
		ProgressDialog progressDialog = DialogFactory
				.createProgressDialog(this);
		progressDialog.show();
		UpdateDatabaseTask task = new UpdateDatabaseTask(this, progressDialog);
		task.execute();
	}

	final void updateDatabase() {

		Logger.log("SPLASHID", "updateDatabase");

		// rval stays RESULT_OK only when migration completes; any exception rolls the transaction
		// back by ending it without marking it successful.
		int rval = 0;
		SQLiteDatabase db = dbHelper.db;
		db.beginTransaction();
		try {
			CipherKey newKey = passwordStore.deriveKey(newPassword);
			if (oldPassword != null) {
				// The old password's key becomes the shared cipher key before migration; the new
				// key replaces it only after migrateData returns.
				CipherKey oldKey = PasswordHasher.keyFor(oldPassword);
				CipherHolder.cipherKey = oldKey;
			}

			migrateData(newKey);
			CipherHolder.cipherKey = newKey;
			db.setTransactionSuccessful();
			rval = Activity.RESULT_OK;
		} catch (Exception e) {
			e.printStackTrace();
			rval = Activity.RESULT_CANCELED;
		} finally {
			db.endTransaction();
		}

		// After a failure only RESULT_CANCELED is returned; on success the caller receives the
		// new password.
		if (rval != Activity.RESULT_OK) {
			setResult(rval);
			finish();
			return;
		}
		SplashID.password = newPassword;
		Intent intent = new Intent();
		intent.putExtra("password", newPassword);

		AppPreferences.setUpgradeNeeded(this, false);
		AppPreferences.setDatabaseReady(this, true);
		setResult(rval, intent);
		finish();

	}

	/**
	 * Records, standard types, custom types and categories are rewritten in that order, all inside
	 * updateDatabase's transaction.
	 */
	void migrateData(CipherKey newKey) {
		migrateRecords(newKey);
		migrateTypes(newKey, false);
		migrateTypes(newKey, true);
		migrateCategories(newKey);
	}

	void migrateRecords(CipherKey newKey) {
		SQLiteDatabase db = dbHelper.db;
		// All ids are read and the cursor closed before any save, so the writes do not run while
		// the query cursor over the same table is open.
		Cursor cursor = db.rawQuery("SELECT duid FROM recordstable", null);
		long[] ids = null;

		int count = cursor.getCount();
		if (count > 0 && cursor.moveToFirst()) {
			ids = new long[count];
			for (int i = 0; i < count; i++) {
				ids[i] = cursor.getLong(0);
				cursor.moveToNext();
			}
		}
		cursor.close();

		if (count > 0) {
			RecordDao recordDao = new RecordDao(this, db);
			for (long id : ids) {
				RecordRow row = recordDao.getRecord(id);
				RecordEntry proxy = new RecordEntry();
				proxy.duid = row.duid;
				proxy.uid = row.uid;
				// Only duid and uid are copied unchanged; the secret, the ten fields and both
				// extras are encrypted with the new key.
				proxy.secret = newKey.encrypt(row.secret);
				proxy.fields = new byte[10][];

				for (int k = 0; k < 10; k++) {
					proxy.fields[k] = newKey.encrypt(row.fields[k]);
				}
				proxy.extra1 = newKey.encrypt(row.extra1);
				proxy.extra2 = newKey.encrypt(row.extra2);
				recordDao.saveRecord(proxy, false);
			}

		}

	}

	void migrateTypes(CipherKey newKey, boolean custom) {
		// One method serves both tables, chosen by the custom flag, and the same flag tells
		// RecordStore which table to read and save.
		String typesTable = custom ? "customtypestable" : "typestable";
		SQLiteDatabase db = dbHelper.db;
		Cursor cursor = db.rawQuery("SELECT uid FROM " + typesTable, null);
		int count = cursor.getCount();
		String[] uids = null;
		if (count > 0 && cursor.moveToFirst()) {
			uids = new String[count];
			for (int i = 0; i < count; i++) {
				uids[i] = cursor.getString(0);
				cursor.moveToNext();
			}
		}
		cursor.close();

		if (count > 0) {
			RecordStore store = RecordStore.open(this, db);

			for (String uid : uids) {
				TypeRow row = store.getType(uid, custom);
				TypeEntry proxy = new TypeEntry();
				proxy.fields = new byte[10][];
				// typeId, sortOrder and flags are copied unchanged; the name and ten fields are
				// encrypted with the new key.
				proxy.typeId = row.typeId;
				proxy.sortOrder = row.sortOrder;
				proxy.flags = row.flags;
				proxy.name = newKey.encrypt(row.name);

				for (int k = 0; k < 10; k++) {
					proxy.fields[k] = newKey.encrypt(row.fields[k]);
				}

				store.saveType(proxy, custom);
			}
		}

	}

	void migrateCategories(CipherKey newKey) {
		SQLiteDatabase db = dbHelper.db;
		Cursor cursor = db.rawQuery(
				"SELECT uid, name FROM catagoriestable",
				null);
		int count = cursor.getCount();
		// Unlike records and types, each category is saved while the cursor is still open; the
		// blob name is turned into a string by DatabaseHelper.encode and encrypted again.
		if (count > 0 && cursor.moveToFirst()) {
			CategoryDao categoryDao = CategoryDao.open(this, db);
			for (int i = 0; i < count; i++) {
				String uid = cursor.getString(0);
				byte[] value = cursor.getBlob(1);
				String catName = DatabaseHelper.encode(value);
				byte[] encrypted = newKey.encrypt(catName);
				categoryDao.saveCategory(uid, encrypted);
				cursor.moveToNext();
			}

		}
		cursor.close();
	}

	/**
	 * Returns true only when every rule passes, showing the first failing rule in the shared
	 * errorDialog. The rules are checked in order: no empty input, current password matches the
	 * stored hash, confirmation matches, new differs from old, at least two characters, not one
	 * repeated character. For example "a" fails on length, "zzz" on repetition and "zy" passes.
	 */
	private static boolean validatePasswords(String oldPassword,
			byte[] oldPasswordHash, String pwd, String confirmPwd,
			Context context) {
		boolean result = false;
		if ((oldPassword != null && oldPassword.trim().length() == 0)
				|| pwd.trim().length() == 0 || confirmPwd.trim().length() == 0) {
			errorDialog = DialogFactory.createAlertDialog(
					"Password can not be empty.", context);
			errorDialog.show();
		} else {
			boolean useGenerator = true;
			String message = null;
			byte[] inputKeyBytes = null;
			if (oldPassword != null) {
				CipherKey inputKey = PasswordHasher.keyFor(oldPassword);
				inputKeyBytes = inputKey.getKeyBytes();
			}

			CipherKey newKey = PasswordHasher.keyFor(pwd);
			byte[] newKeyBytes = newKey.getKeyBytes();

			// The current-password check runs only when both the typed old password and a stored
			// hash exist; first-time calls pass null for both and skip it.
			if (oldPassword != null && oldPasswordHash != null) {

				if (!Arrays.equals(inputKeyBytes, oldPasswordHash)) {
					useGenerator = false;
					message = context.getString(R.string.msg_wrong_current_pwd);
				}
			}
			if (useGenerator) {
				if (!pwd.equals(confirmPwd)) {
					message = context
							.getString(R.string.msg_new_confirm_pwd_mismatch);
					useGenerator = false;
				} else if (newKeyBytes != null && oldPasswordHash != null
						&& Arrays.equals(newKeyBytes, oldPasswordHash)) {
					message = context
							.getString(R.string.msg_ensure_old_new_different);
					useGenerator = false;
				} else if (pwd.length() < 2) {
					message = context
							.getString(R.string.msg_pwd_must_have_2chars_2unique_chars);
					useGenerator = false;
				} else {
					char firstChar = pwd.charAt(0);
					boolean isSingle = true;
					for (int i = 1; i < pwd.length(); i++) { // start at 1
						if (firstChar != pwd.charAt(i)) {
							isSingle = false;
							break;
						}
					}
					// if the pattern had only one repeating value
					if (isSingle) {
						message = context
								.getString(R.string.msg_pwd_must_have_2chars_2unique_chars);
						useGenerator = false;
					}
				}
			}

			if (!useGenerator) {
				errorDialog = DialogFactory.createAlertDialog(message, context);
				errorDialog.show();
			}

			result = useGenerator;
		}
		return result;
	}

	@Override
	public void onServerResponse(ServerResponse response, RequestType reqType) {
		switch (reqType) {
		case SAVE_USER:
			// A stored user with status 1 goes on to fetch data; any other status shows an error,
			// and a null response shows a centred toast.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (response != null) {
				int resultCode = response.getStatus();
				if (resultCode == 1) {
					fetchDataFromServer();
				} else {
					errorDialog = DialogFactory.createAlertDialog(
							getString(R.string.user_not_saved_msg), this);
					errorDialog.show();
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						getString(R.string.error_response), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case UPDATE_UPGRADE_USER:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The data fetch starts whatever the upgrade reply was.
			fetchDataFromServer();
			break;
		case GET_PWD_HINT:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (response != null) {
				int status = response.getStatus();
				// On status 1 the payload is decrypted with a PasswordHasher salted from
				// ServerRequest.salt and shown in the hint field; a decoding error is only
				// printed.
				if (status == 1) {
					try {
						PasswordHasher hinter = new PasswordHasher();
						hinter.setSalt(ServerRequest.salt);
						passwordHint = hinter.decrypt(com.android.vending.a.a.a_2
								.a(response.getPayload()));
						hintField.setText(passwordHint);
					} catch (com.android.vending.a.a.b_2 e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case MAIL_PWD_HINT:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (response != null) {
				int status = response.getStatus();
				String msg = null;
				// Only statuses 1 and 3 produce a dialog; other statuses and null responses close
				// the progress dialog silently.
				if (status == 1) {
					msg = "Hint was succesfully sent to your mailbox";
					errorDialog = DialogFactory.createAlertDialog(msg, this);
					errorDialog.setTitle("Password Hint Mail");
					errorDialog.show();

				} else if (status == 3) {
					msg = "You have not set a password hint";
					errorDialog = DialogFactory.createAlertDialog(msg, this);
					errorDialog.setTitle("Password Hint Mail");
					errorDialog.show();
				}
			}
			break;
		case CHANGE_PASSWORD:
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();

			// Both codes start at zero, so a null response fails. Success needs result code 1 or
			// 13 together with status 1, after which the data is re-encrypted and the pending flag
			// cleared.
			int rspCode = 0;
			int status = 0;
			if (response != null) {
				rspCode = response.getResultCode();
				status = response.getStatus();
			}
			if ((rspCode == 1 || rspCode == 13) && status == 1) {
				AppPreferences.setPasswordRequired(this, false);
				continueAfterPassword();
				AppPreferences.setPasswordPending(this, false);
			} else {
				errorDialog = DialogFactory.createAlertDialog(
						getString(R.string.error_msg), this);
				errorDialog.show();
			}
			break;
		case CHANGE_PASSWORD_OFFLINE:
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();

			// An offline change with status 1 marks a sync as pending before re-encrypting, so the
			// change can reach the server later.
			int resultCode = response != null ? response.getStatus() : 0;

			if (resultCode == 1) {
				SplashID.syncPending = true;

				continueAfterPassword();

				AppPreferences.setPasswordPending(this, false);
			} else {
				errorDialog = DialogFactory.createAlertDialog(
						getString(R.string.error_msg), this);
				errorDialog.show();
			}
			break;
		case SET_SYNC:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Auto sync is turned on only for account mode 1, and re-encryption follows in either
			// case.
			if (AppPreferences.getAccountMode(this) == 1)
				AppPreferences.setAutoSync(getApplicationContext(), true);
			else
				AppPreferences.setAutoSync(getApplicationContext(), false);

			continueAfterPassword();
			break;

		}

	}

	@Override
	public void onBackPressed() {
		// Back is ignored until a user is saved, so setup cannot be left halfway.
		if (AppPreferences.isUserSaved(this)) {
			super.onBackPressed();
		}
	}

	final void requestMailPasswordHint() {
		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.show();
		ServerRequest request = new ServerRequest(this);
		request.sendMail(RequestType.MAIL_PWD_HINT);

	}

	/*
	 * Opens two factor authentication when it applies, otherwise the main
	 * screen.
	 */
	final void finishSetup() {
		// Does nothing once a user is saved; otherwise it records whether a pattern was used and
		// sets the account mode. It opens two-factor authentication only for license type 1 with a
		// nonzero user id, and the main screen flagged as first launch otherwise.
		if (!AppPreferences.isUserSaved(this)) {

			AppPreferences.setPasswordPending(this, usePatternInput);

			AppPreferences.setAccountMode(this, true);
			boolean enableDisableLogin = (DialogFactory.getLicenseType(this) == 1)
					&& (AppPreferences.getUserId(this) != 0L);
			if (!enableDisableLogin) {
				Intent intent1 = new Intent(this, SplashID.class);
				intent1.putExtra("first_launch", true);
				startActivity(intent1);
			} else {

				startActivity(new Intent(this, TwoFactorAuthActivity.class));
			}
		}
	}

}
