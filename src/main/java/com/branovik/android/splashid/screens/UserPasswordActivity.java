package com.branovik.android.splashid.screens;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.branovik.android.splashid.controller.TabPagerAdapter;
import com.branovik.android.splashid.controller.TabPagerAdapter.PasswordOptions;
import com.branovik.android.splashid.controller.TabPagerAdapter.TabOptions;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

/**
 * Where the account's password is typed: TabPagerAdapter's ABC, 123 and pattern tabs on a
 * CustomViewPager, as NewLockScreenActivity hosts them. With sign_up the new account's password is
 * set, with change_pwd it is changed, with newPassword (and old_password) the password that was
 * changed on another device is taken, and otherwise the user signs in to an existing account.
 */
public class UserPasswordActivity extends BaseFragmentActivity implements TabListener {

	/** The view pager. */
	public ViewPager viewPager;
	private TabPagerAdapter mAdapter;
	private ActionBar actionBar;

	/* Tab titles */
	private String[] tabs = { "ABC", "123", "Pattern" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.activity_user_password);
		viewPager = (ViewPager) findViewById(R.id.pager);

		Intent intent = getIntent();
		int passwordOption = PasswordOptions.SIGNIN;
		if (intent.getBooleanExtra("sign_up", false)) {
			passwordOption = PasswordOptions.SIGNUP;
		} else if (intent.getBooleanExtra("change_pwd", false)) {
			passwordOption = PasswordOptions.CHANGE_PWD;
		}
		mAdapter = new TabPagerAdapter(getSupportFragmentManager(), this, passwordOption);
		if (intent.getBooleanExtra("newPassword", false)) {
			mAdapter.setOldPwd(true, intent.getStringExtra("old_password"));
		}
		mAdapter.setUpgradeValues(intent.getBooleanExtra("upgrading", false),
				intent.getBooleanExtra("existing", false));
		viewPager.setAdapter(mAdapter);

		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// As on the lock screen, a volume licence has no pattern tab.
			if (i == TabOptions.TAB_PATTERN && SplashIDSharedPreferences.isVolumeLicensedUser(this) == 10) {
				continue;
			}
			actionBar.addTab(actionBar.newTab().setText(tabs[i]).setTabListener(this));
		}

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position < actionBar.getTabCount()) {
					actionBar.setSelectedNavigationItem(position);
				}
			}
		});
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
		if (tab.getPosition() == TabOptions.TAB_PATTERN) {
			// The pattern needs the whole screen, not the keyboard.
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}
}
