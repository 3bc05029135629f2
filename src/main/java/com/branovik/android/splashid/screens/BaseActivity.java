/*
 * Base activity that sets FLAG_SECURE on its window in onCreate, which blocks screenshots and
 * display on non-secure screens. Its setContent helpers pick a layout from the screen type and
 * orientation.
 */
package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.WindowManager;

import com.branovik.android.splashid.utils.SplashIDUtils;

public class BaseActivity extends Activity {

	Typeface typeface = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow()
        .addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Phones are locked to portrait and get the portrait layout; tablets follow the sensor and get
	 * the landscape layout when the current configuration is landscape.
	 */
	public void setContent(int PortraitId, int landSpaceLayoutId) {
		if (!SplashIDUtils.isTabletScreen(BaseActivity.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(PortraitId);
		} else {
			Configuration config = getResources().getConfiguration();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
					|| config.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
				setContentView(landSpaceLayoutId);
			else
				setContentView(PortraitId);
		}

	}

	/**
	 * Uses the same layout for both orientations.
	 */
	public void setContent(int LayoutId) {
		setContent(LayoutId, LayoutId);
	}

}
