/*
 * Shows account status, sync method and password options, and routes taps to sub-screens.
 * onCreateView inflates the layout, caches views and wires one shared click listener and a switch
 * listener. onActivityCreated decides whether a detail pane is visible and fills in the e-mail.
 * onResume rebuilds the status line, the standalone row and the subscription row each time the
 * screen returns. openSection either replaces the detail pane or hands the new fragment to the
 * activity's portrait navigation, depending on isDetailsVisible.
 */
package com.branovik.android.splashid.screens;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

public class AccountInfoListFragment extends Fragment
{
	LinearLayout accountSyncLayout	= null;
	LinearLayout passwordLayout 	= null;
	LinearLayout standaloneLayout 	= null;
	LinearLayout subscriptionLayout = null;

	Switch standaloneSwitch = null;

	/**
	 * True when the activity has a visible fl_recorddetails pane; set in onActivityCreated and
	 * read by openSection to choose pane replacement over portrait navigation.
	 */
	boolean isDetailsVisible = false;

	TextView emailText 	= null;
	TextView accountStatusText	= null;
	TextView changePwdText	= null;
	TextView changePwdHeader = null;
	Button changeEmailButton	= null;


	/**
	 * Pro status comes from SplashIDUtils.isProUser; any false result reads "Free".
	 */
	private String getAccountStatusString()
	{
		if(SplashIDUtils.isProUser(getActivity()))
			return "Pro";
		else
			return "Free";
	}

	/**
	 * Maps stored sync method 1, 2 and 3 to the cloud, Wi-Fi and no-sync string resources; any
	 * other value leaves the result null.
	 */
	private String getSyncMethodString()
	{
		int syncMethod = SplashIDSharedPreferences.getSyncMethod(getActivity());

		String		syncStatus = null;

		switch(syncMethod)
		{
			case 1:
				syncStatus = getString(R.string.cloud_sync_check);
				break;
			case 2:
				syncStatus = getString(R.string.wifi_sync_check);
				break;
			case 3:
				syncStatus = getString(R.string.no_sync_check);
				break;
		}

		return	syncStatus;
	}

	//Load the instance of this fragment
	public static AccountInfoListFragment newInstance()
	{
		AccountInfoListFragment accountInfo = new AccountInfoListFragment();
		return accountInfo;
	}

	View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{

			switch (v.getId())
			{
				case R.id.ll_account_sync:

					// The sync screen opens only when isVolumeLicensedUser returns none of 10, 1
					// or 2; for those three values a tap on this row does nothing.
					if((SplashIDSharedPreferences.isVolumeLicensedUser(getActivity()) != 10) && (SplashIDSharedPreferences.isVolumeLicensedUser(getActivity()) != 1) && (SplashIDSharedPreferences.isVolumeLicensedUser(getActivity()) != 2))
						openSection(0);

					break;

				case R.id.ll_password:

					openSection(1);
					break;

				case R.id.ll_Subscription:

					// Hands a view intent for the store's subscription management page to whatever
					// app handles it.
					Intent subsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
					startActivity(subsIntent);
					break;

				case R.id.btn_change_email:

					openSection(2);
					break;
			}

		}
	};

	/**
	 * Section 0 opens the sync method screen, 1 the password change activity and 2 the e-mail
	 * change screen; any other value does nothing.
	 */
	void openSection(int sectionToOpen)
	{
		if(sectionToOpen == 0)
		{
			if(isDetailsVisible)
			{
				SyncMethodFragment syncMethodFragment = SyncMethodFragment.newInstance(true);
				FragmentTransaction syncTransaction = getFragmentManager().beginTransaction();
				syncTransaction.replace(R.id.fl_recorddetails, syncMethodFragment);
				// Both pane branches use the "accountInfoList" back stack name, so Back returns to
				// this list inside the pane.
				syncTransaction.addToBackStack("accountInfoList");
				syncTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				syncTransaction.commit();
			}
			else
			{
				SyncMethodFragment fragment = SyncMethodFragment.newInstance(true);
				((HomeScreenActivity)getActivity()).goToPortraitView(fragment, "accountInfoList", null);
			}
		}

		else if(sectionToOpen == 1)
		{
			// The static flag is reset before the activity is launched; the result comes back
			// under request code 18, with the change_pwd extra set to true.
			BaseFragmentActivity.checkBackground = false;

			Intent intent = new Intent();
			intent.setClass(getActivity(), UserPasswordActivity.class);
			intent.putExtra("change_pwd", true);
			startActivityForResult(intent, 18);
		}
		else if(sectionToOpen == 2)
		{
			if(isDetailsVisible)
			{
				// The new fragment gets false only when getUserType returns 10, and true for every
				// other type.
				ChangeEmailFragment changeEmail = ChangeEmailFragment.newInstance(SplashIDSharedPreferences.getUserType(getActivity()) == 10 ? false : true);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.fl_recorddetails, changeEmail);
				transaction.addToBackStack("accountInfoList");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commit();		
			}
			else
			{
				ChangeEmailFragment changeEmail = ChangeEmailFragment.newInstance(SplashIDSharedPreferences.getUserType(getActivity()) == 10 ? false : true);
				((HomeScreenActivity)getActivity()).goToPortraitView(changeEmail, "accountInfoList", null);
			}
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (HomeScreenActivity.STR_PWD == null)
		{
			FragmentTransaction
					ft = this.getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commit();
			return;
		}

		View recordDetailsFragment	= getActivity().findViewById(R.id.fl_recorddetails);
		// A null view means the layout has no detail pane, which counts as not visible.
		isDetailsVisible = (recordDetailsFragment != null && recordDetailsFragment.getVisibility() == View.VISIBLE);

		if(emailText != null)
			emailText.setText(SplashIDSharedPreferences.getUserName(getActivity()));

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Restored instances pop the back stack and return no view, so every cached view field
		// stays null; the null checks in onActivityCreated, onResume and refreshPasswordItem rely
		// on that.
		if (savedInstanceState != null) {
			this.getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}

		if (getActivity() != null)
			SplashIDUtils.sendGoogleAnalytics("Account Info Screen", getActivity());

		View v = inflater.inflate(R.layout.account_info_fragment, null);

		v.findViewById(R.id.ll_account_sync).setOnClickListener(clickListener);

		v.findViewById(R.id.ll_password).setOnClickListener(clickListener);

		subscriptionLayout	= (LinearLayout) v.findViewById(R.id.ll_Subscription);
		subscriptionLayout.setOnClickListener(clickListener);

		standaloneLayout	= (LinearLayout) v.findViewById(R.id.ll_standalone);
		standaloneSwitch	= (Switch) v.findViewById(R.id.sw_standalone);

		changePwdText	= (TextView) v.findViewById(R.id.tv_change_pwd_text);
		changePwdHeader = (TextView) v.findViewById(R.id.tv_change_pwd_header);
		changeEmailButton	= (Button) v.findViewById(R.id.btn_change_email);
		emailText	= (TextView) v.findViewById(R.id.tv_email);
		accountStatusText	= (TextView) v.findViewById(R.id.tv_account_status);

		changeEmailButton.setOnClickListener(clickListener);

		standaloneSwitch.setOnCheckedChangeListener(checkedChangeListener);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((HomeScreenActivity)getActivity()).setSyncMethod();

		if(accountStatusText != null)
			accountStatusText.setText(getAccountStatusString() + " - " + getSyncMethodString());

		// The standalone row is offered only for sync method 2 or 3, with a stored plan that is
		// not "Upgrade to pro" in any letter case.
		if((SplashIDSharedPreferences.getSyncMethod(getActivity()) == 2 || SplashIDSharedPreferences.getSyncMethod(getActivity()) == 3)
				&& (SplashIDSharedPreferences.getUserPlan(getActivity()) != null) && !(SplashIDSharedPreferences.getUserPlan(getActivity()).equalsIgnoreCase("Upgrade to pro")))
		{
			if(standaloneLayout != null)
				standaloneLayout.setVisibility(View.VISIBLE);
			if(standaloneSwitch != null)
				standaloneSwitch.setChecked(SplashIDSharedPreferences.isIsolatedApp(getActivity()));
		}
		else
		{
			if(standaloneLayout != null)
				standaloneLayout.setVisibility(View.GONE);

			// Outside those conditions isolation is forced off. setChecked below then shows the
			// switch unchecked, and if it was on, its listener fires and rewords the password row.
			SplashIDSharedPreferences.isolateApp(getActivity(), false);

			if(standaloneSwitch != null)
				standaloneSwitch.setChecked(SplashIDSharedPreferences.isIsolatedApp(getActivity()));
		}

		//Show the subscription item only when no platform is set or the platform ends with "G".
		String purchasedPlatform = SplashIDSharedPreferences.getPurchasedOnPlatform(getActivity());

		// The platform value is dereferenced with no null check. For example, "" or a value ending
		// in "G" shows the row; any other non-empty value hides it.
		if(!purchasedPlatform.isEmpty() && !purchasedPlatform.endsWith("G"))
			subscriptionLayout.setVisibility(View.GONE);
		else
			subscriptionLayout.setVisibility(View.VISIBLE);

		// This runs even when the switch did not change, so the password row matches the stored
		// preference on every resume.
		refreshPasswordItem();
	}

	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked)
		{
			// The new switch state is saved first so that refreshPasswordItem reads it.
			SplashIDSharedPreferences.isolateApp(getActivity(), isChecked);

			refreshPasswordItem();
		}

	};

	/**
	 * In isolated mode the header reads "Change password" and the body shows offline_msg in bold.
	 * Otherwise the header reads "Password" and the body "Change password".
	 */
	void refreshPasswordItem()
	{
		if(SplashIDSharedPreferences.isIsolatedApp(getActivity()))
		{
			if(changePwdHeader != null)
				changePwdHeader.setText("Change password");

			if(changePwdText != null)
				changePwdText.setText(getString(R.string.offline_msg));

			if(changePwdText != null)
				changePwdText.setTypeface(changePwdText.getTypeface(), Typeface.BOLD);

		}
		else
		{
			if(changePwdHeader != null)
				changePwdHeader.setText("Password");

			if(changePwdText != null)
				changePwdText.setText("Change password");

			// Passing null starts from the default typeface, so the bold set in the other branch
			// is not carried over.
			if(changePwdText != null)
				changePwdText.setTypeface(null, Typeface.NORMAL);

		}
	}
}
