/*
 * Shows a password lock screen that must be passed before the app goes on, and always answers its
 * caller with RESULT_OK plus a "result" extra of "true" or "false". On start it may ask the server
 * about the user, then builds the typed-password view or launches a pattern screen that holds the
 * stored hash. A typed password is hashed and compared with the hash kept in LockSettings. A match
 * leads to a set-password screen, a login sync or straight back to the caller. A mismatch raises a
 * static counter that starts a lockout task at ten. Server replies arrive in onRequestResult,
 * which can mark the password as changed and so send a later success to SetPasswordActivity.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branovik.splashid.common.DialogFactory;
import com.branovik.splashid.common.ResultListener;
import com.branovik.splashid.common.ServerResponse;
import com.splashidandroid.R;

import java.io.File;
import java.util.Arrays;

public class BlankActivity extends BaseActivity implements ResultListener {

	/**
	 * Request code for the pattern screen, matched in onActivityResult.
	 */
	private final static int ENTER_PWD = 2;
	EditText passwordField = null;
	Dialog dialog = null;
	/**
	 * Last entered password. onCreate restores it from saved state, setupLockView puts it back
	 * into the field, and it goes to the caller on success.
	 */
	String password = "";
	/**
	 * Set once the pattern screen has answered, so a later onStart neither rebuilds the view nor
	 * relaunches the pattern screen.
	 */
	private boolean lockShown = false;
	/**
	 * True when the server flags a changed password (CHECK_USER) or the pattern screen reports
	 * one. A correct password then opens SetPasswordActivity instead of returning.
	 */
	private boolean passwordChanged;
	ProgressDialog progressDialog;
	/**
	 * Static, so every instance shares it. It is cleared only on a successful unlock, so the count
	 * of wrong tries carries over when the lock screen is reopened.
	 */
	public static int failedAttempts = 0;
	SharedPreferences prefs;

	public BlankActivity() {
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail. It is
		// only added above API level 10.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		prefs = this.getSharedPreferences("splashid", MODE_PRIVATE);
		
		// getInstance is checked for null here because the session manager may not exist yet.
		if (SessionManager.getInstance() != null) {
			SessionManager.getInstance().reset();
		}
		// Restores text typed before a configuration change, saved by onSaveInstanceState under
		// "pwdtext".
		if (savedInstanceState != null) {
			password = savedInstanceState.getString("pwdtext");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The user check needs the network. Offline it is skipped and no progress dialog is
		// created.
		if (NetworkUtil.isOnline(this)) {
			checkUser();
		}
		if (!lockShown) {
			setupLockView();
			// When a lock is required, the stored hash is handed to LockPatternActivity for
			// comparison. Its answer comes back under ENTER_PWD.
			if (AppPreferences.isLockRequired(this)) {
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
				SQLiteDatabase database = dbHelper.database;
				LockSettings ls = LockSettings.create(this, database);
				byte[] pwdHash = ls.getPasswordHash();
				Intent intent = new Intent(LockPatternActivity.comparePatternAction, null,
						BlankActivity.this, LockPatternActivity.class);
				intent.putExtra(LockPatternActivity.patternExtra, pwdHash);
				intent.putExtra("LOGIN_SCREEN", true);
				intent.putExtra("TITLE", "Locked");
				intent.putExtra("LOCK_SCREEN", true);
				startActivityForResult(intent, ENTER_PWD);
				// Both handles are closed right after the launch, because the hash has already
				// been copied into the intent.
				if (database != null) {
					database.close();
				}
				if (ls != null) {
					if (ls.database != null) {
						ls.database.close();
						ls.database = null;
					}
				}
			}
		}
	}

	private void checkUser() {
		// Dismisses any earlier progress dialog so a second one never stacks on top.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The request is only sent until the user has been checked. Its reply is handled in the
		// CHECK_USER case of onRequestResult.
		if (!AppPreferences.hasCheckedUser(this)) {
			progressDialog = DialogFactory.createProgressDialog(this);
			ServerRequest request = new ServerRequest(this);
			request.send(RequestType.CHECK_USER);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// passwordField is null until setupLockView runs, so nothing is saved before then.
		if (passwordField != null) {
			outState.putString("pwdtext", passwordField.getText().toString());
		}
		super.onSaveInstanceState(outState);
	}

	public void setupLockView() {
		setLayout(R.layout.lockdialoglayout);
		passwordField = (EditText) findViewById(R.id.editpassword);
		passwordField.setText(password);
		Button alphaButton = (Button) findViewById(R.id.alphabutton);
		Button numButton = (Button) findViewById(R.id.numbutton);

		// The "keyboard" preference is stored as a string. "1" selects the numeric layout; any
		// other value, or none, selects the text layout.
		String digitFlag = prefs.getString("keyboard", null);
		if (null != digitFlag
				&& Integer.parseInt(digitFlag) == 1) {
			alphaButton.setBackgroundResource(R.drawable.list_selector_holo_dark);
			numButton.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
			passwordField.setInputType(19);
			passwordField.setTransformationMethod(new PasswordTransformationMethod());
		} else {
			numButton.setBackgroundResource(R.drawable.list_selector_holo_dark);
			alphaButton.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
			// A text password with suggestions turned off, so the keyboard does not propose words
			// from what is typed.
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordField.setTransformationMethod(new PasswordTransformationMethod());
		}

		// Each listener receives this activity, so key presses, toggles and taps call back into
		// its methods such as verifyPassword.
		passwordField.setOnKeyListener(new PasswordKeyListener(this));
		alphaButton.setOnClickListener(new ShowPasswordListener(this, numButton, alphaButton));
		numButton.setOnClickListener(new ShowPatternListener(this, alphaButton, numButton));
		Button okButton = (Button) findViewById(R.id.dialogconfirm);
		Button patternButton = (Button) findViewById(R.id.btn_pattern);
		TextView lockHint = (TextView) findViewById(R.id.lockhint);
		lockHint.setText(Html.fromHtml(getString(R.string.forgot_password)));
		lockHint.setOnClickListener(new ForgotPasswordListener(this));
		okButton.setOnClickListener(new ConfirmClickListener(this));
		patternButton.setOnClickListener(new PatternClickListener(this));
	}

	public void verifyPassword() {
		// Surrounding spaces are trimmed first, so " abc " and "abc" count as the same password.
		String pwd = passwordField.getText().toString().trim();
		password = pwd;
		// Empty input only shows a message and is not counted as a failed attempt.
		if (pwd.length() <= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.empty_password);
			builder.setPositiveButton("OK", null);
			dialog = builder.create();
			dialog.show();
		} else {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
			SQLiteDatabase database = dbHelper.database;
			LockSettings ls = LockSettings.create(this, database);
			// The hasher key is set from the typed password before the settings are loaded and the
			// hash is computed.
			PasswordHasher.setKey(pwd);
			ls.load();
			// A length or byte difference between the hashed input and the stored hash counts as a
			// wrong password.
			if (Arrays.equals(PasswordHasher.hash(pwd).getBytes(),
					(ls.getPasswordHash()))) {
				failedAttempts = 0;
				if (passwordChanged) {
					Intent intent = new Intent(this, SetPasswordActivity.class);
					intent.putExtra("newPassword", true);
					intent.putExtra("old_password", pwd);
					startActivity(intent);
					finish();
				} else {
					// When a login sync is required, returnResult is not called here; runLoginSync
					// starts LoginTask instead.
					if (AppPreferences.isLoginSyncRequired(this)) {
						runLoginSync();
					} else {
						if (NetworkUtil.isOnline(this)
								&& AppPreferences
										.getAutoSyncMode(BlankActivity.this) == 1) {
							checkUser();
						}
						AppPreferences.setLoginSyncRequired(this, false);
						returnResult();
					}
				}
			} else {
				failedAttempts++;
				// The tenth wrong attempt in a row starts the lockout task
				if (failedAttempts == 10) {
					new LockoutTask(this).execute();
				} else if (passwordChanged) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.wrong_old_password));
					builder.setMessage(getString(R.string.wrong_old_password_msg));
					builder.setPositiveButton(getString(R.string.try_again),
							null);
					builder.setNegativeButton(getString(R.string.i_forget),
							new ForgetPasswordDialogListener(this));
					builder.show();
				} else {
					// Clears the field so the next try starts empty.
					passwordField.setText("");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String message = getString(R.string.msg_pwd_incorrect);
					// Remaining tries appear from the fifth wrong attempt. At 5 the message reads
					// "5 attempts left"; at 9 it uses the singular "1 attempt left".
					if (failedAttempts >= 5) {
						if (failedAttempts == 9) {
							message = message + "\n" + (10 - failedAttempts)
									+ " attempt left.";
						} else {
							message = message + "\n" + (10 - failedAttempts)
									+ " attempts left.";
						}
					}
					builder.setMessage(message);
					builder.setPositiveButton("OK",
							new WrongPasswordDialogListener(this));
					dialog = builder.create();
					dialog.show();
				}
			}
			// Runs on every non-empty path, whether or not the password matched.
			database.close();
		}
	}

	/**
	 * Reports success with the entered password, clears the lock-required flag, marks the user
	 * logged in and closes the screen.
	 */
	final void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("result", "true");
		intent.putExtra("password", password);
		setResult(Activity.RESULT_OK, intent);
		AppPreferences.setLockRequired(BlankActivity.this, false);
		AppPreferences.setLoggedIn(this, true);
		AppPreferences.setSessionValid(this, false);
		finish();

	}

	private void runLoginSync() {
		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.show();
		new LoginTask(this).execute();
	}

	/**
	 * Sends a sync mode and email. The reply lands in the SET_SYNC case, which completes the
	 * unlock.
	 */
	private void sendSetSync(int mode, String email) {
		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.show();
		ServerRequest request = new ServerRequest(this);
		request.sendWithCode(mode, email, RequestType.SET_SYNC);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports "false" so the caller knows no unlock happened. RESULT_OK is kept because
		// the outcome travels in the extra.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("result", "false");
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child screen answering "false" ends this screen with "false" as well, before the
		// request code is checked.
		if (resultCode == Activity.RESULT_OK && data != null) {
			String result = data.getStringExtra("result");
			if (result != null && result.equals("false")) {
				Intent intent = new Intent();
				intent.putExtra("result", "false");
				setResult(Activity.RESULT_OK, intent);
				finish();
				return;
			}
		}
		switch (requestCode) {
		case ENTER_PWD:
			// Marked before anything else so onStart does not relaunch the pattern screen.
			lockShown = true;
			if (resultCode == Activity.RESULT_OK) {
				// The pattern screen returns the entered password under "LOGIN_PATTERN", and
				// returnResult passes it on to the caller.
				password = data.getStringExtra("LOGIN_PATTERN");
				passwordChanged = data.getBooleanExtra("IS_PWD_CHANGED", false);
				failedAttempts = 0;
				if (passwordChanged) {
					Intent intent = new Intent(this, SetPasswordActivity.class);
					intent.putExtra("newPassword", true);
					intent.putExtra("old_password", password);
					startActivity(intent);
					finish();
				} else {
					if (AppPreferences.isLoginSyncRequired(this)) {
						runLoginSync();
					} else {
						if (NetworkUtil.isOnline(this)
								&& AppPreferences
										.getAutoSyncMode(BlankActivity.this) == 1) {
							checkUser();
						}
						AppPreferences.setLoginSyncRequired(this, false);
						returnResult();
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				onBackPressed();
			}
			break;
		// A cancelled result for request code 4 counts as an unlock: the counter is cleared and
		// "true" is returned with the current password.
		case 4:
			if (resultCode == Activity.RESULT_CANCELED) {
				failedAttempts = 0;
				Intent intent = new Intent();
				intent.putExtra("result", "true");
				intent.putExtra("password", password);
				setResult(Activity.RESULT_OK, intent);
				finish();
				AppPreferences.setSessionValid(this, false);
			}
		}
	}

	@Override
	public void onRequestResult(ServerResponse result,
			final RequestType requestType) {
		switch (requestType) {
		// A SET_SYNC reply completes the unlock whatever it contains, after clearing the
		// password-required flag.
		case SET_SYNC:
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			AppPreferences.setPasswordRequired(getApplicationContext(), false);
			returnResult();
			break;
		// Only result codes 1 and 3 show a dialog. Other codes, or a null reply, just close the
		// progress dialog.
		case MAIL_PWD_HINT:
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (result != null) {
				int code = result.getResultCode();
				if (code == 1) {
					Dialog dialog = DialogFactory.createAlertDialog(
							"Hint was succesfully sent to your mailbox", this);
					dialog.setTitle("Password Hint Mail");
					dialog.show();
				} else if (code == 3) {
					Dialog dialog = DialogFactory.createAlertDialog(
							"You have not set a password hint", this);
					dialog.setTitle("Password Hint Mail");
					dialog.show();
				}
			}
			break;
		case CHECK_USER:
			if (result != null) {
				// Status 3 shows the blocked-account dialog, and AccountBlockedListener handles
				// its button.
				if (result.getStatus() == 3) {
					DialogFactory
							.showDialog(
									this,
									"Account Blocked",
									"Your email has been blocked due to 10 incorrect password attempts. To verify your identity and unblock your account, send an email to account@company.example",
									new AccountBlockedListener(this));

				}
				result.getStatus();
				// Flag 1 marks a password changed on the server. The notice becomes visible, and a
				// correct password is then sent to SetPasswordActivity.
				if (result.getFlag() == 1) {
					passwordChanged = true;
					findViewById(R.id.password_changed_msg).setVisibility(
							View.VISIBLE);
				}
			} else {
				NetworkUtil.isOnline(this);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing SplashID forward and removes the activities
		// above it. The "quitApp" extra is set to true.
		Intent intent = new Intent(this, SplashID.class);
		intent.putExtra("quitApp", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Sent with sendQuiet. The MAIL_PWD_HINT reply dismisses this progress dialog.
	 */
	final void sendPasswordHint() {
		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.show();
		ServerRequest request = new ServerRequest(this);
		request.sendQuiet(RequestType.MAIL_PWD_HINT);
	}

	/**
	 * Deletes the database file and every private app file. It then clears the three preference
	 * stores through their editors and deletes their xml and bak files under shared_prefs.
	 */
	final String clearAllData() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		SQLiteDatabase database = dbHelper.database;
		System.out.println("dbPath" + database.getPath());
		// The path is read before close so the file can still be located afterwards.
		File f = new File(database.getPath());
		database.close();
		if (f.exists()) {
			f.delete();
		}
		String[] files = fileList();

		for (int i = 0; i < files.length; i++) {
			deleteFile(files[i]);
		}

		SharedPreferences.Editor ed = prefs.edit();
		ed.clear();
		ed.commit();

		// prefs is reassigned here, so after this method it points at the "password" store instead
		// of "splashid".
		prefs = this.getSharedPreferences("executionstate", BlankActivity.MODE_PRIVATE);
		ed = prefs.edit();
		ed.clear();
		ed.commit();

		prefs = this.getSharedPreferences("password", BlankActivity.MODE_PRIVATE);
		ed = prefs.edit();
		ed.clear();
		ed.commit();

		// The parent of getFilesDir is the app data directory, which contains the shared_prefs
		// folder.
		String filepath = this.getFilesDir().getParent();
		String prefsFilename = "splashid.xml";
		String prefsBackupFilename = "splashid.bak";

		String prefsFile = new StringBuilder(filepath).append("/shared_prefs/")
				.append(prefsFilename).toString();
		File file = new File(prefsFile);
		file.delete();

		String prefsbackupFile = new StringBuilder(filepath).append("/shared_prefs/")
				.append(prefsBackupFilename).toString();
		File bakFile = new File(prefsbackupFile);
		bakFile.delete();

		String prefsAppstate = new StringBuilder(filepath).append("/shared_prefs/")
				.append("executionstate.xml").toString();
		File appStatefile = new File(prefsAppstate);
		appStatefile.delete();

		String prefsAppstatebackup = new StringBuilder(filepath).append("/shared_prefs/")
				.append("executionstate.bak").toString();
		File appStatebackupFile = new File(prefsAppstatebackup);
		appStatebackupFile.delete();

		String prefsPassword = new StringBuilder(filepath).append("/shared_prefs/")
				.append("password.xml").toString();
		File passwordFile = new File(prefsPassword);
		passwordFile.delete();

		String prefsPasswordBackup = new StringBuilder(filepath).append("/shared_prefs/")
				.append("password.bak").toString();
		File passwwordBackupFile = new File(prefsPasswordBackup);
		passwwordBackupFile.delete();
		return null;
	}

}
