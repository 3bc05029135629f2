package com.branovik.android.splashid.screens;

import android.content.Intent;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.utils.SplashIDApplication;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;

/**
 * Base of the plain screens opened while the app is unlocked (file browser, icon picker, Wi-Fi
 * sync). It runs the lock cycle of BaseFragmentActivity on the same app-wide flags: the screen
 * counts as visible while resumed, and a stop while no screen of the app is visible is leaving
 * the app, which with lock-on-exit set marks the app locked. While the app is marked locked (by
 * lock-on-exit, by the idle timer while nothing was visible, or by a lock screen not passed yet)
 * the screen shows the lock screen on resume.
 */
public class LockBaseActivity extends BaseActivity {

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		BaseFragmentActivity.isWindowFocused = hasFocus;
		if (BaseFragmentActivity.isBackPressed && !hasFocus) {
			BaseFragmentActivity.isBackPressed = false;
			BaseFragmentActivity.isWindowFocused = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStart() {
		BaseFragmentActivity.isAppWentToBg = false;
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SplashIDApplication.activityResumed();
		if (SplashIDSharedPreferences.isScreenLocked(this)) {
			lockNow();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SplashIDApplication.activityPaused();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!BaseFragmentActivity.isWindowFocused && !SplashIDApplication.isActivityVisible()
				&& BaseFragmentActivity.checkBackground && BaseFragmentActivity.lockOnPause) {
			BaseFragmentActivity.isAppWentToBg = true;
			if (SplashIDSharedPreferences.getShouldLockOnExit(this)) {
				SplashIDSharedPreferences.setScreenLocked(this, true);
			}
			int val = SplashIDSharedPreferences.getLaunchCount(this);
			SplashIDSharedPreferences.incrementLaunchCount(this, ++val);
		}
		BaseFragmentActivity.checkBackground = true;
		BaseFragmentActivity.lockOnPause = true;
	}

	/**
	 * A lock screen left with back, or closed after the tenth wrong password, answers "false":
	 * this screen closes too and hands it on, down to HomeScreenActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null && "false".equals(data.getStringExtra("result"))) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Shows the lock screen as HomeScreenActivity.lockNow does: the fingerprint screen when it is
	 * in use and not just declined, else the password screen.
	 */
	void lockNow() {
		Intent launchIntent;
		if (!HomeScreenActivity.NO_FINGERPRINT && SplashIDSharedPreferences.getFingerprintUse(this))
			launchIntent = new Intent(this, FingerprintActivity.class);
		else
			launchIntent = new Intent(this, NewLockScreenActivity.class);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchIntent.putExtra("isLocking", true);
		HomeScreenActivity.NO_FINGERPRINT = false;
		startActivityForResult(launchIntent, 9);
		if (LockTimerTask.getTimerTask() != null)
			LockTimerTask.getTimerTask().stop();
	}
}
