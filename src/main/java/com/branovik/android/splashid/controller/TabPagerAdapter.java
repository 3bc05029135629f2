/*
 * Builds the pages of a password tab pager: a letters tab and a digits tab backed by
 * AlphaNumericFragment, and a lock-pattern tab backed by LockPatternFragment. Each page receives
 * its settings as extras on an Intent built in getItem, taken from the password option given to
 * the constructor and from values set through setOldPwd and setUpgradeValues. Those setters only
 * reach pages created after they are called, because the extras are copied into each fragment when
 * it is made. The adapter also keeps references to the two text-entry fragments for the hosting
 * screen.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.screens.AlphaNumericFragment;
import com.branovik.android.splashid.screens.LockPatternActivity;
import com.branovik.android.splashid.screens.LockPatternFragment;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;

/**
 * Adapter to parent view page control.transactions between pasword fragments
 * controlled from here.
 * 
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {

	Context context;
	int passwordOption;
	boolean isSignUp = false;
	boolean isLockScreen = false;
	String oldPwd = null;
	boolean isPwdChange = false;
	private boolean mbIsUpgradingUser = false;
	private boolean mbIsExistingUser = false;

	/**
	 * Public so the hosting screen can reach the current letters and digits fragments; getItem and
	 * instantiateItem keep them set.
	 */
	public AlphaNumericFragment alphaFragment = null;
	public AlphaNumericFragment numericFragment = null;

	/**
	 * Interface containing constants used by framework to decide future
	 * operation.
	 * 
	 */
	public interface PasswordOptions {
		int SIGNIN = 1;
		int SIGNUP = 2;
		int LOCK = 3;
		int CHANGE_PWD = 4;
		int GET_CURRENT_PWD = 5;
	}

	/**
	 * Interface to decide which fragment operation is in progress
	 * 
	 */
	public interface TabOptions {
		int TAB_ABC = 0;
		int TAB_123 = 1;
		int TAB_PATTERN = 2;
	}

	public TabPagerAdapter(FragmentManager fm, Context context,
			int passwordOption) {
		super(fm);
		this.context = context;
		this.passwordOption = passwordOption;
		// SIGNIN and SIGNUP set isSignUp; every other option, including CHANGE_PWD and
		// GET_CURRENT_PWD, marks the adapter as a lock screen.
		if (passwordOption == PasswordOptions.SIGNIN) {
			isSignUp = false;
		} else if (passwordOption == PasswordOptions.SIGNUP) {
			isSignUp = true;
		} else {
			isLockScreen = true;
		}

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		
		// An upgrading user gets only the two text tabs, so position 2 and its pattern fragment
		// are never requested.
		if(mbIsUpgradingUser)
			return 2;
		
		return 3;
	}

	@Override
	public Fragment getItem(int position) {

		Fragment mFragment = null;
		Intent intent = null;
		switch (position) {
		// Both text tabs share one fragment class; the is_numeric extra is what separates the
		// letters tab from the digits tab.
		case TabOptions.TAB_ABC:
			intent = new Intent();
			intent.putExtra("is_numeric",
					false);
			intent.putExtra("password_option",
					passwordOption);
			intent.putExtra("upgrading", mbIsUpgradingUser);
			intent.putExtra("existing", mbIsExistingUser);
			// The old password travels only while a change is in progress; otherwise these two
			// extras are absent.
			if (isPwdChange) {
				intent.putExtra("OLD_PWD", oldPwd);
				intent.putExtra("IS_PWD_CHANGE",
						isPwdChange);
			}
			alphaFragment = AlphaNumericFragment.newInstance(intent);
			return alphaFragment;
		case TabOptions.TAB_123:
			intent = new Intent();
			intent.putExtra("is_numeric",
					true);
			intent.putExtra("password_option",
					passwordOption);
			intent.putExtra("upgrading", mbIsUpgradingUser);
			intent.putExtra("existing", mbIsExistingUser);
			if (isPwdChange) {
				intent.putExtra("OLD_PWD", oldPwd);
				intent.putExtra("IS_PWD_CHANGE",
						isPwdChange);
			}
			numericFragment = AlphaNumericFragment.newInstance(intent);
			return numericFragment;
		case TabOptions.TAB_PATTERN:
			// Lock and show-current-password modes compare the drawn pattern against the encrypted
			// password, read from the database when the page is created.
			if (passwordOption == PasswordOptions.LOCK
					|| passwordOption == PasswordOptions.GET_CURRENT_PWD) {
				SplashIDDatabaseHandler db = new SplashIDDatabaseHandler(
						context);
				byte[] pwd = db.getEncryptedPwd();
				intent = new Intent();
				intent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
				intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pwd);
				intent.putExtra("LOCK_SCREEN",
						true);
				if (passwordOption == PasswordOptions.GET_CURRENT_PWD) {
					intent.putExtra(
							"SHOW_CURRENT_PWD", true);
				}
				mFragment = LockPatternFragment.newInstance(intent);
			} else if (passwordOption == PasswordOptions.SIGNIN) {
				intent = new Intent();
				intent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
				intent.putExtra("IS_LOGIN_REQUEST",
						true);
				intent.putExtra(
						"USER_NAME",
						SplashIDSharedPreferences.getUserName(context));
				intent.putExtra("upgrading", mbIsUpgradingUser);
				intent.putExtra("existing", mbIsExistingUser);
				if (isPwdChange) {
					intent.putExtra("OLD_PWD", oldPwd);
					intent.putExtra("IS_PWD_CHANGE",
							isPwdChange);
				}
				mFragment = LockPatternFragment.newInstance(intent);
			} else if (passwordOption == PasswordOptions.SIGNUP) {
				intent = new Intent();
				intent.setAction(LockPatternActivity.ACTION_CREATE_PATTERN);
				intent.putExtra("IS_SIGNUP_REQUEST",
						true);
				intent.putExtra(
						"USER_NAME",
						SplashIDSharedPreferences.getUserName(context));
				intent.putExtra("upgrading", mbIsUpgradingUser);
				intent.putExtra("existing", mbIsExistingUser);
				if (isPwdChange) {
					intent.putExtra("OLD_PWD", oldPwd);
					intent.putExtra("IS_PWD_CHANGE",
							isPwdChange);
				}
				mFragment = LockPatternFragment.newInstance(intent);
			} else if (passwordOption == PasswordOptions.CHANGE_PWD) {
				intent = new Intent();
				intent.setAction(LockPatternActivity.ACTION_CREATE_PATTERN);
				intent.putExtra("CHANGE_PWD", true);
				intent.putExtra(
						"USER_NAME",
						SplashIDSharedPreferences.getUserName(context));
				mFragment = LockPatternFragment.newInstance(intent);
			}
			// A password option outside the five constants matches no branch and returns null
			// here.
			return mFragment;
		}
		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base class can hand back a fragment restored from saved state without calling
		// getItem, so the references are filled from the returned object when still empty.
		Object obj = super.instantiateItem(container, position);
		if (obj != null && obj instanceof AlphaNumericFragment) {
			if (position == 0 && alphaFragment == null) {
				alphaFragment = (AlphaNumericFragment) obj;
			} else if(position == 1 && numericFragment == null) {
				numericFragment = (AlphaNumericFragment) obj;
			}
		}
		return obj;
	}

	/**
	 * Call before the pages are created; the pair is copied into each page's extras in getItem.
	 */
	public void setOldPwd(boolean isPwdChange, String oldPwd) {
		this.isPwdChange = isPwdChange;
		this.oldPwd = oldPwd;

	}
	
	/**
	 * Also changes getCount, so set it before the pager first asks for its count.
	 */
	public void setUpgradeValues(boolean isUpgrading, boolean isExistingUser){
		mbIsUpgradingUser = isUpgrading;
		mbIsExistingUser = isExistingUser;
	}
	
}
