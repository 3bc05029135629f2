/*
 * Lets the user start a sync against a typed IP address on a fixed port, with ManualSyncHandler
 * handling the sync. The address survives restarts in the "splashid" preferences and survives
 * activity recreation through the "manualip" bundle key. Key presses refresh the session's
 * last-activity time, which onResume compares against the passcode timeout before showing
 * BlankActivity. After a sync, the session timer restarts.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovik.splashid.util.Logger;
import com.splashidandroid.R;

public class ManualSync extends SyncActivity {
	protected boolean wasPaused = false;
	protected SessionManager session;
	private LinearLayout ipLayout;
	EditText ipAddressField;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT > 10) {
			// FLAG_SECURE is applied only above API 10. It marks the window as secure, which
			// blocks screenshots of the screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		this.port = 5698;
		this.syncHandler = new ManualSyncHandler(this);
		((TextView) this.findViewById(R.id.version_message)).setText(R.string.version_msg);
		((TextView) this.findViewById(R.id.selectsyncmessage)).setText(R.string.manualsync_message);
		((TextView) this.findViewById(R.id.ipaddress)).setText("");
		((TextView) this.findViewById(R.id.ipaddress)).setTextSize(15);
		ipLayout = (LinearLayout)this.findViewById(R.id.iplayout);
		// The field is built in code and added to iplayout. It is prefilled with the last saved IP
		// and fully selected, so typing replaces it.
		ipAddressField = new EditText(this);
		ipAddressField.setWidth(200);
		ipAddressField.setLines(1);
		ipAddressField.setSingleLine();
		ipAddressField.setHint("IP address");
		ipAddressField.setText(loadLastIp());
		ipAddressField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		ipAddressField.selectAll();
		ipLayout.addView(ipAddressField);
		Button b = (Button) findViewById(R.id.startsyncbutton);
		b.setOnClickListener(new StartSyncClickListener(this));
		
		// Restored text replaces the saved preference only when it is non-empty.
		if (savedInstanceState != null) {
			String ip = savedInstanceState.getString("manualip").trim();
			if (ip != null && !ip.equals(""))
				ipAddressField.setText(ip);
		}
		session = SessionManager.getInstance();
	}
	@Override
	protected void onResume() {
		// Same lock rules as the import screen, but checked before super.onResume. wasPaused plays
		// the role of the once-per-pause flag.
		if(PasscodeSettings.isPasscodeEnabled(this) && AppPreferences.isLockImmediate(this) && SessionManager.isLockRequired(this)) {
			wasPaused = false;
			startActivityForResult(new Intent(this, BlankActivity.class), 9);
			SessionManager.getInstance().reset();
		} else {
			if(PasscodeSettings.isPasscodeEnabled(this) && wasPaused)  {
				if(SessionManager.isLockRequired(this)) {
					wasPaused = false;
					long sessionTimeout = (long)PasscodeSettings.getTimeoutMinutes(this) * 60000L;
					if((System.currentTimeMillis() - SessionManager.getInstance().lastActivityTime) > sessionTimeout) {
						startActivityForResult(new Intent(this, BlankActivity.class), 9);
						SessionManager.getInstance().reset();
					}
				}
			}	
		}
		SessionManager.onResumed(this);
		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(session != null)
			session.setLastActivityTime(System.currentTimeMillis());
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(session != null)
			session.setLastActivityTime(System.currentTimeMillis());
		return super.onKeyUp(keyCode, event);
	}
	@Override
	protected void onSyncFinished() {
		// Restarts the session timer with the passcode timeout in minutes once a sync ends.
		session.startTimer(PasscodeSettings.getTimeoutMinutes(this), this);
		super.onSyncFinished();
	}
	void saveLastIp(String newValue) {
		// Written with commit, so the value is on disk before returning; loadLastIp reads it back
		// on the next onCreate.
		SharedPreferences lastPrefs = getSharedPreferences("splashid", MODE_PRIVATE);
		SharedPreferences.Editor ed = lastPrefs.edit();
		ed.putString("lastmanualsyncip", newValue);
		ed.commit();
	}
	
	String loadLastIp() {
		SharedPreferences lastPrefs = getSharedPreferences("splashid", MODE_PRIVATE);
		return lastPrefs.getString("lastmanualsyncip", "");
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle savedState) {
		savedState.putString("manualip", ipAddressField.getText().toString().trim());
		super.onSaveInstanceState(savedState);
	}
	@Override
	protected void sendSetSync(int port, String IP) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("OK", new SyncDialogClickListener(this, port));
		builder.setMessage(IP);
		builder.setCancelable(false);
		dialog = builder.create();
		dialog.show();
	}
	@Override
	protected void onPause() {
		wasPaused = true;
		super.onPause();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child returning result "false" makes this screen finish too, passing the data up.
		if(resultCode == Activity.RESULT_OK) {
			if(data != null) {
				String result = data.getStringExtra("result");
				if(result != null) {
					if(result.equals("false")) {
						setResult(Activity.RESULT_OK, data);
						Logger.log("ManualSync", "quitting");
						finish();
						return;
					}
				}
			}
		}
		// After the lock screen, this restores the password and cipher key the same way as the
		// import screen, then may start auto-sync.
		if(requestCode == 9) {
			String password;
			if(data != null) {
				password = data.getStringExtra("password");
				SplashID.password = password;
				CipherKey k = new DefaultCipherKey();
				byte[] cerl = PasswordHasher.hash(password);
				if((cerl != null) && (cerl.length > 1)) {
					PasswordHasher bike = new PasswordHasher();
					byte[] craw = PasswordHasher.unwrap(cerl);
					bike.setKey(DatabaseHelper.decodeKey(new String(craw).trim()));
					k = bike;
				}
				CipherHolder.key = k;
			}
			if(!AppPreferences.isSyncDisabled(this)) {
				if(NetworkUtil.isConnected(this)) {
					if(AppPreferences.isAutoSyncEnabled(this)) {
						new AutoSyncTask().execute(this);
					}
				}
			}
		}
	}

}
