/*
 * Sets up the whole process. On creation it applies the user's chosen font from the font_ttf
 * string array to the default, monospace and sans-serif typefaces, then publishes itself in the
 * static app field. It then moves existing files into secure storage when FileUtils reports an
 * existing directory. It also keeps the last check-user results in public fields that other code
 * reads and writes. A static flag, set from activity resume and pause callbacks, records whether
 * an activity is in the foreground, and one analytics Tracker is created lazily per TrackerName.
 */
package com.branovik.android.splashid.utils;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.branovik.android.splashid.entities.User;
import com.splashidandroid.R;

import java.util.HashMap;

public class SplashIDApplication extends Application {
	/**
	 * Assigned in onCreate only after changeFont returns, so it is null until the application has
	 * been created.
	 */
	public static SplashIDApplication app;
	public Typeface mMenuFont = null;

	/*
	 * Variables for fetching the result of Check User call.
	 */
	public long lastCheckUserCallTS = 0;
	public User lastCheckUserData = new User();
	public String checkUserSessionToken = "";
	public String checkUserIP = "";
	public String checkUserUUID = "";
	public String checkUserRID1 = "";
	public String checkUserRID2 = "";

	/**
	 * Holds only the result of the most recent activityResumed or activityPaused call, so with
	 * several activities the order of their callbacks decides the value.
	 */
	private static boolean activityVisible;

	public static void activityResumed(){
		activityVisible = true;
	}

	public static void activityPaused(){
		activityVisible = false;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	public void changeFont(){
		// The font index from preferences is looked up in font_ttf once per line. An index outside
		// the array throws here, during onCreate.
		FontsOverride.setDefaultFont(this, "DEFAULT", getResources().getStringArray(R.array.font_ttf)[SplashIDSharedPreferences.getFontID(this)]);
		FontsOverride.setDefaultFont(this, "MONOSPACE", getResources().getStringArray(R.array.font_ttf)[SplashIDSharedPreferences.getFontID(this)]);
		FontsOverride.setDefaultFont(this, "SANS_SERIF", getResources().getStringArray(R.array.font_ttf)[SplashIDSharedPreferences.getFontID(this)]);
		mMenuFont = Typeface.createFromAsset(getAssets(), (getResources().getStringArray(R.array.font_ttf)[SplashIDSharedPreferences.getFontID(this)]));
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		changeFont();

		app = this;

		if(FileUtils.isThereAnyExistingDirPresent()){
			FileUtils.startCopyToSecureSpace();
		}
	}

	// Google analytics
	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * getTracker fills this on the first request for a name and returns the same Tracker after
	 * that.
	 */
	HashMap trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that two threads asking for the same name cannot both create a tracker.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker("UA-XXXXXXX-X");
			trackers.put(trackerId, t);
		}
		return (Tracker) trackers.get(trackerId);
	}

	public interface ScreenNames {

		String SETTINGS_SCREEN = "Settings Screen";

		String MANAGE_SETTINGS_SCREEN = "Manage Settings Screen";

		String SHARE_SETTINGS_SCREEN = "Share Settings Screen";

		String ACCOUNT_INFO_SETTINGS_SCREEN = "Account Info Screen";

		String SECURITY_SETTINGS_SCREEN = "Security Settings Screen";

		String ABOUT_SETTINGS_SCREEN = "About Settings Screen";

		String DASHBOARD_SCREEN = "Dashboard Screen";

		String RECORD_LIST_SCREEN = "Record List Screen";

		String RECORD_DETAILS_SCREEN = "Record Details Screen";

		String FINGERPRINT_SCREEN = "Fingerprint Screen";

		String BACKUP_SCREEN = "Backup Screen";

	}
}
