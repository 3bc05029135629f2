/*
 * Lets the user change their account email after re-entering their password. onChangeEmail checks
 * the password against the stored hash, checks that both new-email fields match and that the
 * address is well formed, then sends one of two server requests chosen by the "activation" intent
 * extra. onRequestResult saves the new email to LockSettings when the server reports success, then
 * either finishes with a result code or shows a message. onResume brings up BlankActivity when a
 * lock is due.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.branovik.splashid.common.DialogFactory;
import com.branovik.splashid.common.ResultListener;
import com.branovik.splashid.common.ServerResponse;
import com.splashidandroid.R;

import java.util.Arrays;

public class ChangeEmailScreen extends BaseActivity implements ResultListener {

	String oldEmail, newEmail, password, confirmEmail;
	protected SessionManager lockManager;
	protected boolean inBackground = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts as RESULT_CANCELED, so leaving without a successful change reports a cancel.
		setResult(Activity.RESULT_CANCELED);
		lockManager = SessionManager.getInstance();
		setLayout(R.layout.screen_change_email);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		SQLiteDatabase database = dbHelper.database;
		LockSettings ls = LockSettings.create(this, database);
		// The current email is read from the lock settings and fills the old-email field.
		oldEmail = ls.getEmail();
		dbHelper.close();
		EditText mOldEmail = (EditText)findViewById(R.id.et_old_email);
		mOldEmail.setText(oldEmail);
		// The Enter key in the password field is routed through EnterKeyListener.
		findViewById(R.id.et_password).setOnKeyListener(new EnterKeyListener(this));
	}
	
	public void onChangeEmail(View v) {
		readInputs();
		// An empty password gets the same message as a wrong one, without opening the database.
		if (TextUtils.isEmpty(password)) {
			DialogFactory.showDialog(this, "Incorrect Password", "You entered incorrect password. Please try again");
		} else {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
			SQLiteDatabase database = dbHelper.database;
			LockSettings ls = LockSettings.create(this, database);
			// Unlike the lock screen, the input is not trimmed before hashing, so surrounding
			// spaces make the hash differ.
			if (Arrays.equals(PasswordHasher.hash(password).getBytes(), (ls.getPasswordHash()))) {
				// Checks run in order: password, then matching confirmation, then address pattern.
				// The first failure shows its own dialog.
				if (newEmail.equals(confirmEmail)) {
					if(android.util.Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
						// The "activation" extra selects the request for a not-yet-activated
						// account.
						if (getIntent().getBooleanExtra("activation", false)) {
							sendChangeNonActivatedEmail();
						} else {
							sendChangeActivatedEmail();
						}
					} else {
						DialogFactory.showDialog(this, "Error", "Please enter a valid email id.");
					}
				} else {
					DialogFactory.showDialog(this, "Error", "New email and Confirm email do not match.");
				}
			} else {
				DialogFactory.showDialog(this, "Incorrect Password", "You entered incorrect password. Please try again");
				EditText mPassword = (EditText)findViewById(R.id.et_password);
				// Only the password field is cleared; the typed emails stay.
				mPassword.setText("");
			}
			dbHelper.close();
		}
	}
	
	private void readInputs() {
		EditText mNewEmail = (EditText)findViewById(R.id.et_new_email);
		newEmail = mNewEmail.getText().toString();
		EditText mConfirmEmail = (EditText)findViewById(R.id.et_confirm_email);
		confirmEmail = mConfirmEmail.getText().toString();
		EditText mPassword = (EditText)findViewById(R.id.et_password);
		password = mPassword.getText().toString();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Records that the screen left the foreground, so onResume can run the idle-timeout check.
		inBackground = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A valid session with a lock needed shows BlankActivity at once, under request code 9,
		// without checking elapsed time.
		if (LockSettings.isLockConfigured(this)
				&& AppPreferences.isSessionValid(this)
				&& SessionManager.isLockNeeded(this)) {
			inBackground = false;
			Intent intent = new Intent(this, BlankActivity.class);
			startActivityForResult(intent, 9);
			SessionManager.getInstance().reset();
		} else if (LockSettings.isLockConfigured(this) && inBackground
				&& SessionManager.isLockNeeded(this)) {
			inBackground = false;
			// Ask for the password again once the idle timeout has passed
			long timeoutMillis = (long) LockSettings.getLockTimeoutMinutes(this) * 60 * 1000;
			// Example: a 5-minute timeout gives 300000 ms, and any longer gap since lastActiveTime
			// relocks. The long cast keeps large minute values from overflowing int.
			if ((System.currentTimeMillis() - SessionManager.getInstance().lastActiveTime) > timeoutMillis) {
				Intent intent = new Intent(this, BlankActivity.class);
				startActivityForResult(intent, 9);
				SessionManager.getInstance().reset();
			}
		}
		// Runs on every resume, whether or not the lock was shown.
		SessionManager.recordActivity(this);
	}
	
	private void sendChangeNonActivatedEmail() {
		ServerRequest request = new ServerRequest(this);
		request.sendEmailChange(RequestType.CHANGE_NONACTIVATED_EMAIL, newEmail, oldEmail);
	}
	
	private void sendChangeActivatedEmail() {
		ServerRequest request = new ServerRequest(this);
		request.sendEmailChangeActivated(RequestType.CHANGE_ACTIVATED_EMAIL, newEmail, oldEmail);
	}
	
	@Override
	public void onRequestResult(ServerResponse result, final RequestType requestType) {
		switch (requestType) {
		// Code 1 saves the email and returns RESULT_OK. Code 2 saves it and returns 2. Code 3
		// returns 3 without saving. Code 0 and other codes finish as cancelled. A null reply
		// leaves the screen open.
		case CHANGE_NONACTIVATED_EMAIL:
			if (result != null) {
				int resultCode = result.getResultCode();
				if(resultCode == 0) {
					finish();
				} else if (resultCode == 1) {
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
					SQLiteDatabase database = dbHelper.database;
					LockSettings ls = LockSettings.create(this, database);
					ls.setEmail(newEmail);
					dbHelper.close();
					setResult(Activity.RESULT_OK);
					finish();
				} else if (resultCode == 2) {
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
					SQLiteDatabase database = dbHelper.database;
					LockSettings ls = LockSettings.create(this, database);
					ls.setEmail(newEmail);
					dbHelper.close();
					setResult(2);
					finish();
				} else if (resultCode == 3) {
					setResult(3);
					finish();
				} else {
					finish();
				}
			}
			break;
		// Codes 1 and 2 save the email and show a message instead of finishing. Codes 3 and 5 show
		// a failure without saving. Code 0 finishes, and other codes do nothing.
		case CHANGE_ACTIVATED_EMAIL:
			if (result != null) {
				int resultCode = result.getResultCode();
				if(resultCode == 0) {
					finish();
				} else if (resultCode == 1) {
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
					SQLiteDatabase database = dbHelper.database;
					LockSettings ls = LockSettings.create(this, database);
					ls.setEmail(newEmail);
					dbHelper.close();
					showMessage("Email changed successfully. Activation link was sent to your email");
				} else if (resultCode == 2) {
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
					SQLiteDatabase database = dbHelper.database;
					LockSettings ls = LockSettings.create(this, database);
					ls.setEmail(newEmail);
					dbHelper.close();
					showMessage("Email changed successfully. Failed to send activation link");
				} else if (resultCode == 3) {
					showMessage("Failed to update email");
				} else if (resultCode == 5) {
					showMessage("Email already exists. Please choose a different email.");
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * ChangeEmailDialogListener receives the dialog's button press.
	 */
	private void showMessage(String response) {
		DialogFactory.showDialog(this, "Change Email", response, new ChangeEmailDialogListener(this));
	}

}
