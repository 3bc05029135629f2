/*
 * Base activity that blocks screenshots and uses static flags, shared by all subclasses, to decide
 * whether the app has left the foreground. Each onStop runs the background check. When the window
 * is unfocused, no activity is visible and neither suppression flag is cleared, the check marks
 * the app as backgrounded. It then clears HomeScreenActivity's stored password if lock-on-exit is
 * set, and raises the launch count. onStart clears the backgrounded mark. Subclasses choose phone
 * or tablet layouts through setContent.
 */
package com.branovik.android.splashid.screens;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.branovik.android.splashid.utils.SplashIDApplication;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;

public class BaseFragmentActivity extends FragmentActivity {

	public static boolean isBackPressed=false;
	public static boolean isWindowFocused = false;
	public static boolean isAppWentToBg = false;
	public static boolean isMenuOpened=false;
	/**
	 * Cleared before the app opens one of its own screens over this one (the icon picker): the next
	 * stop is then not taken as leaving the app. Like checkBackground, it is set again after that stop.
	 */
	public static boolean lockOnPause = true;
	Typeface typeface=null;
	static boolean checkBackground = true;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		isWindowFocused = hasFocus;
		// A back press that makes the window lose focus is recorded as still focused, and the flag
		// is spent. That stop then fails the !isWindowFocused test and is not counted as leaving
		// the app.
		if(isBackPressed){
			if(!hasFocus){
				isBackPressed=false;
				isWindowFocused=true;

			}
		}
		super.onWindowFocusChanged(hasFocus);
	}
	private void applicationWillEnterForeground() {
		if (isAppWentToBg) {

			isAppWentToBg = false;

		}
	}
	public void applicationdidenterbackground() {
		// All four conditions must hold. For example, a stop while another activity of the app is
		// visible leaves the password and the launch count untouched.
		if(!isWindowFocused && !SplashIDApplication.isActivityVisible() && checkBackground && lockOnPause){
			isAppWentToBg = true;
			boolean pwdRequired = SplashIDSharedPreferences
					.getShouldLockOnExit(BaseFragmentActivity.this);

			if (pwdRequired) {
				if (this instanceof HomeScreenActivity) {
					HomeScreenActivity.STR_PWD = null;
				}
			}
			// The stored count is read, raised by one and handed back, so a count of 4 becomes 5.
			int val = SplashIDSharedPreferences
					.getLaunchCount(BaseFragmentActivity.this);
			SplashIDSharedPreferences.incrementLaunchCount(
					BaseFragmentActivity.this, ++val);
		}
		// Both suppression flags are reset on every stop, so clearing one of them skips only the
		// next background check.
		checkBackground = true;
		lockOnPause = true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		SplashIDApplication.activityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SplashIDApplication.activityResumed();
	}

	@Override
	protected void onStart() {
		// Runs before super.onStart so the backgrounded mark is cleared before the subclass's
		// start handling.
		applicationWillEnterForeground();
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		applicationdidenterbackground();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

	    switch (menuItem.getItemId() ) {

	    // The action bar's up/home button closes this activity.
	    case android.R.id.home:

	    	finish();

           return true;

	    }
		return super.onOptionsItemSelected(menuItem);
	}
	/**
	 * Phones are locked to portrait and always use phoneId. Tablets follow the sensor and use
	 * tabletId only when the current configuration is landscape; otherwise they use phoneId.
	 */
	public void setContent(int phoneId,int tabletId) {

		if(!SplashIDUtils.isTabletScreen(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			setContentView(phoneId);
		}else{
			Configuration config = getResources().getConfiguration();

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
				setContentView(tabletId);
			}
			else{
				setContentView(phoneId);
			}
		}
	}
	/**
	 * Uses one layout for both phone and tablet.
	 */
	public void setContent(int contentId) {
		setContent(contentId, contentId);
	}

}
