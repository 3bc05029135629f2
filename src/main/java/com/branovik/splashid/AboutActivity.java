/*
 * Shows an About screen with the app's version name and build number, and locks the app again when
 * the user comes back after being idle too long. Key presses record the time of the latest
 * activity in the shared SessionManager. onResume checks that time against the configured timeout
 * and, when a lock is due, starts BlankActivity with request code 9. That request either closes
 * this screen, when its "result" extra is "false", or returns a password from which a cipher key
 * is built and stored in CipherHolder.key, followed by an optional background sync.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.splashidandroid.R;

public class AboutActivity extends BaseActivity {
	protected boolean paused = false;
	protected SessionManager timer;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE is added only above API level 10. It keeps the screen out of screenshots and
		// recent-apps thumbnails.
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		setTitle("About " + getString(R.string.app_name));
		setupLayout(R.layout.abt_splash, R.layout.abt_splash);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// This is the fallback shown if the package lookup throws. In that case build stays empty,
		// so textView1 shows nothing.
		String version = "7.2.2";
		String build = "";

		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			version = pi.versionName;
			// For example, a versionCode of 120 gives "Build 120".
			int buildno = pi.versionCode;
			build = "Build " + buildno;
		} catch (Exception e) {
		}

		timer = SessionManager.getInstance();
		TextView t = (TextView) findViewById(R.id.textView1);
		t.setText(build);
		t = (TextView) findViewById(R.id.versionNo);
		// The suffix is added whether the version came from the package or from the fallback.
		version += " - Beta";
		t.setText(version);

	}

	@Override
	protected void onResume() {
		// The first branch locks whenever the lock is on, a password is stored and the session
		// says a lock is required, whether or not the screen was paused. The second branch runs
		// only after onPause, and only if the idle time exceeds the timeout.
		if (LockSettings.isLockEnabled(this)
				&& AppPreferences.hasPassword(AboutActivity.this)
				&& SessionManager.isLockRequired(this)) {
			paused = false;
			Intent i = new Intent(AboutActivity.this, BlankActivity.class);
			startActivityForResult(i, 9);
			SessionManager.getInstance().resetSession();
		} else if (LockSettings.isLockEnabled(this) && paused
				&& SessionManager.isLockRequired(this)) {
			paused = false;
			// The 60000L literal makes this a long multiplication. For example, 5 minutes gives
			// 300000 ms, and the lock starts only when more time than that has passed since
			// lastActivity.
			long minInMilli = LockSettings.getTimeoutMinutes(this) * 60000L;
			long curr = System.currentTimeMillis();
			long last = SessionManager.getInstance().lastActivity;
			if ((curr - last) > minInMilli) {
				Intent i = new Intent(AboutActivity.this, BlankActivity.class);
				startActivityForResult(i, 9);
				SessionManager.getInstance().resetSession();
			}
		}
		// This runs on every resume, after the check, so the check above sees the old lastActivity
		// value.
		SessionManager.updateTimer(this);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (timer != null) {
			// The key-event time becomes the latest activity time that onResume measures idle time
			// from.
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
	protected void onPause() {
		// Marks that the screen left the foreground, so the next onResume runs the idle-timeout
		// check.
		paused = true;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A "false" result from a child screen is passed up with the same data and this screen
		// closes, so every screen in the chain finishes in turn.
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

				// The password extra is decoded to bytes. Only when more than one byte comes back
				// is it decrypted, trimmed and run through deriveKey. Otherwise the key stays an
				// EmptyCipherKey.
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

			// This runs for request 9 even when data is null. A sync starts only if none is done
			// yet, the device is online and auto sync is enabled.
			if (!AppPreferences.isSyncDone(this)
					&& NetworkUtil.isOnline(this)
					&& AppPreferences.isAutoSyncEnabled(this)) {
				new SyncTask().execute(this);
			}
		}

	}

}
