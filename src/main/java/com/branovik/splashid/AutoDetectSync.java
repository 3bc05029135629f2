/*
 * Shows a detected sync host and starts syncing with it when the button is pressed. The host comes
 * from the intent extras ipaddress, hostname and portno, and the fields and sync calls come from
 * SyncActivityBase. beginSync schedules the lock timeout on the shared SessionManager before the
 * base sync begins. Sync errors open a dialog that cannot be cancelled, whose OK listener receives
 * the status code. The lock check on resume and the request-9 result work as on the other screens.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.splashidandroid.R;

public class AutoDetectSync extends SyncActivityBase {
	protected boolean paused = false;
	protected SessionManager timer;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		timer = SessionManager.getInstance();
		
		Bundle bundle = getIntent().getExtras();

		this.ipAddress = bundle.getString("ipaddress");
		this.hostName = bundle.getString("hostname");
		// portno arrives as a string and is parsed. A missing or non-numeric value throws
		// NumberFormatException. The extras bundle must also be present.
		this.portNo = new Integer(bundle.getString("portno"));

		// For example, the hostname office-pc gives the message ending "database  with office-pc".
		// The double space comes from the joined literals.
		String displayMsg = String.format("Click sync button for syncing database "
						+ " with %s", hostName);
		String ipAddrStr = String.format("IP Address: %s", ipAddress);

		TextView t = (TextView) findViewById(R.id.selectsyncmessage);
		t.setText(displayMsg);

		t = (TextView) findViewById(R.id.ipaddress);
		t.setText(ipAddrStr);
		t.setTextSize(15.0F);
		syncCallback = new SyncCallback(this);
		
		((Button) findViewById(R.id.startsyncbutton))
				.setOnClickListener(new StartSyncClickListener(this));
	}
	
	@Override
	protected void showSyncError(int status, String errorMessage) {
		AlertDialog.Builder errDialog = new AlertDialog.Builder(this);
		
		// The dialog cannot be cancelled, so OK is the only way out, and its listener gets the
		// sync status. The built dialog is kept in errorDialog.
		errDialog.setPositiveButton("OK", new SyncErrorListener(this,
				status));
		errDialog.setMessage(errorMessage);
		errDialog.setCancelable(false);
		errorDialog = errDialog.create();
		errorDialog.show();
	}
	
	@Override
	protected void onResume() {

		// If the lock is on, a password is stored and the session requires a lock, the lock screen
		// opens. After a pause, it opens only once the idle time passes the timeout in
		// milliseconds.
		if (LockSettings.isLockEnabled(this)
				&& AppPreferences.hasPassword(AutoDetectSync.this)
				&& SessionManager.isLockRequired(this)) {
			paused = false;
			Intent i = new Intent(AutoDetectSync.this, BlankActivity.class);
			startActivityForResult(i, 9);
			
			SessionManager.getInstance().resetSession();
		} else if (LockSettings.isLockEnabled(this) && paused
				&& SessionManager.isLockRequired(this)) {
			paused = false;
			long minInMilli = LockSettings.getTimeoutMinutes(this) * 60000L;
			long curr = System.currentTimeMillis();
			long last = SessionManager.getInstance().lastActivity;
			if ((curr - last) > minInMilli) {
				Intent i = new Intent(AutoDetectSync.this, BlankActivity.class);
				startActivityForResult(i, 9);
				SessionManager.getInstance().resetSession();
			}
		}
		// This runs after the check, before super.onResume.
		SessionManager.updateTimer(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (timer != null) {
			// Key down and key up both count as user activity for the idle timeout.
			timer.touch(System.currentTimeMillis());
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (timer != null) {
			timer.touch(System.currentTimeMillis());
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void beginSync() {
		// The timeout is scheduled with the configured minutes before super.beginSync, so it is
		// already set when the sync starts.
		timer.scheduleTimeout(LockSettings.getTimeoutMinutes(this), this);
		super.beginSync();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// A "false" result from a child screen is passed up and this screen finishes.
		if (resultCode == Activity.RESULT_OK && data != null) {
			String finish = data.getStringExtra("result");
			if (finish != null && finish.equals("false")) {
				setResult(Activity.RESULT_OK, data);
				finish();
				return;
			}
		}
		
		switch(requestCode) {
		case 9:
			if (data != null) {
				SplashID.password = data
						.getStringExtra("password");

				String passwordHex = SplashID.password;

				CipherKey key = new EmptyCipherKey();

				// If decoding gives more than one byte, it is decrypted, trimmed and turned into
				// key bytes by deriveKey. Otherwise CipherHolder.key becomes an EmptyCipherKey.
				byte[] pkStore = PasswordHasher.decode(passwordHex);

				if (pkStore != null && pkStore.length > 1) {

					key = new PasswordHasher();
					byte[] keyBytes = PasswordHasher.decrypt(pkStore);
					String passwordStr = new String(keyBytes).trim();
					byte[] derivedBytes = DatabaseHelper
							.deriveKey(passwordStr);
					((PasswordHasher) key).setKey(derivedBytes);
				}
				CipherHolder.key = key;

			}

			// This runs even if data was null, and starts a sync only when none is done yet, the
			// device is online and auto sync is enabled.
			if (!AppPreferences.isSyncDone(this)
					&& NetworkUtil.isOnline(this)
					&& AppPreferences.isAutoSyncEnabled(this)) {
				new SyncTask().execute(this);
			}
		}

	}
}
