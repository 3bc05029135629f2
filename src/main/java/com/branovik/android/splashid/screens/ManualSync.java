/*
 * Lets the user type an IPv4 address and start a sync to it on port 5698 through the inherited
 * startSync, stopSync and handleResponse. The address field starts with the last address kept in
 * preferences. Sync results arrive on a main-thread Handler. notifyResult then reports the outcome
 * and closes the screen only on success.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

public class ManualSync extends SyncActivityBase {

	private EditText ipText;
	private LinearLayout ipLayout;
	protected boolean paused = false;

	/**
	 * The dialog cannot be cancelled, so the user must press OK. Pressing it clears syncResponse.
	 * Only a RESULT_OK result also sets the activity result and finishes; any other result leaves
	 * the screen open for another try.
	 */
	@Override
	protected void notifyResult(final int result, String message) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				syncResponse = "";

				if (result == RESULT_OK) {
					setResult(result);
					finish();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("OK", listener);
		builder.setMessage(message);
		builder.setCancelable(false);
		alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void stopSync() {
		super.stopSync();
	}

	/**
	 * Reads the value saveLastSyncIp stores under the same file and key. It gives an empty string
	 * before any save, so the field shows only its hint.
	 */
	String getLastSyncIp() {

		SharedPreferences prefs = getSharedPreferences("splashid",
				Context.MODE_PRIVATE);

		return prefs.getString("lastmanualsyncip", "");
	}

	void saveLastSyncIp(String address) {

		SharedPreferences prefs = getSharedPreferences("splashid",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("lastmanualsyncip", address);

		// commit writes synchronously before returning, so a later onCreate reads the new address.
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// A child activity ends this screen only when it returns RESULT_OK with a "result" extra
		// equal to "false". Its intent is passed on as this activity's result.
		if (resultCode == RESULT_OK && intent != null) {

			String result = intent.getStringExtra("result");

			if (result != null) {
				if (result.equals("false")) {
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// block screenshots of this screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		// enable the back button in the action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);

		syncPort = 5698;

		// Both handled codes clear syncing and stop the sync before giving msg.obj's text to
		// handleResponse. Only code 100 also records the current time as the last Wi-Fi update,
		// and other codes are ignored.
		syncHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 100) {

					syncing = false;

					stopSync();

					handleResponse(msg.obj.toString());

					SplashIDSharedPreferences
							.setLastUpdatedWiFiTime(ManualSync.this,
									String.valueOf(System.currentTimeMillis()));

					super.handleMessage(msg);

				} else if (msg.what == -1) {

					syncing = false;

					stopSync();

					handleResponse(msg.obj.toString());

					super.handleMessage(msg);
				}
			}
		};

		TextView versionText = (TextView) findViewById(R.id.version_message);
		versionText.setText(R.string.version_msg);

		TextView selectSyncText = (TextView) findViewById(R.id.selectsyncmessage);
		selectSyncText.setText(R.string.manualsync_message);

		TextView ipAddress = (TextView) findViewById(R.id.ipaddress);

		ipAddress.setText("");
		ipAddress.setTextSize(15);

		ipLayout = (LinearLayout) findViewById(R.id.iplayout);

		ipText = new EditText(this);
		ipText.setMinEms(8);
		ipText.setLines(1);
		ipText.setSingleLine();
		ipText.setGravity(Gravity.CENTER);
		ipText.setHint("IP address");
		// Overwritten by any value restored at the end of onCreate. selectAll lets the first
		// keystroke replace it.
		ipText.setText(getLastSyncIp());
		ipText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		ipText.selectAll();
		ipLayout.addView(ipText);

		Button startSync = (Button) findViewById(R.id.startsyncbutton);

		startSync.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				if (ipText != null) {

					String value = ipText.getText().toString().trim();

					if (value
							.matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b") == true) {

						syncAddress = value;

						saveLastSyncIp(value);

						startSync();
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ManualSync.this);
						builder.setMessage(getString(R.string.msg_enter_valid_ip));
						builder.setPositiveButton("OK", null);
						builder.setCancelable(false);
						alertDialog = builder.create();
						alertDialog.show();
					}
				}
			}
		});

		// Runs after the stored address is set, so a non-empty saved value replaces it.
		if (savedInstanceState != null) {

			String ip = savedInstanceState.getString("manualip").trim();

			if (ip != null && ip.equals("") == false) {
				ipText.setText(ip);
			}
		}
	}

	/**
	 * Any key down or up restarts a running lock timer from the current time.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		LockTimerTask lockTimerTask = LockTimerTask.getTimerTask();

		if (lockTimerTask != null) {
			lockTimerTask.resetTime(System.currentTimeMillis());
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		LockTimerTask lockTimerTask = LockTimerTask.getTimerTask();

		if (lockTimerTask != null) {
			lockTimerTask.resetTime(System.currentTimeMillis());
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {

		paused = true;

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// point the lock timer task at this activity again on resume
		if (LockTimerTask.getTimerTask() != null) {
			LockTimerTask.getTimerTask().resetRecipient(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		String ip = ipText.getText().toString().trim();

		// The key onCreate reads back on recreation.
		outState.putString("manualip", ip);

		super.onSaveInstanceState(outState);
	}
}
