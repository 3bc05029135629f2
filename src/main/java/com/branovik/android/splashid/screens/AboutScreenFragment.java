package com.branovik.android.splashid.screens;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.Calendar;

public class AboutScreenFragment extends Fragment
{
	// Members
	TextView buildText 		= null;
	TextView versionText 	= null;
	TextView copyrightText	= null;

	// Load the instance of this fragment.
	public static AboutScreenFragment newInstance()
	{
		AboutScreenFragment aboutScreen = new AboutScreenFragment();
		return aboutScreen;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// While the static HomeScreenActivity.STR_PWD is null, the fragment removes itself in a
		// transaction and fills nothing.
		if (HomeScreenActivity.STR_PWD == null)
		{
			FragmentTransaction
					ft = this.getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commit();
			return;
		}

		// A restored instance got no view from onCreateView, so the text view fields are still
		// null here and must not be touched.
		if (savedInstanceState != null) {
			return;
		}

		//Get package information for current version name
		PackageInfo packageInfo;
		try
		{
			// Flag 0 asks the package manager for no extra details; versionName and versionCode
			// are read from the result.
			packageInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);

			versionText.setText("SplashID Safe " + packageInfo.versionName + SplashIDConstants.getAppVersionTag());
			buildText.setText("Build " + packageInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The fallback text still carries the version tag, so only the number and build differ
			// from the normal path.
			e.printStackTrace();

			// FOR ERROR CONDITION, JUST SHOW HARDCODED VERSION DATA
			versionText.setText("SplashID Safe " + "8.4.2" + SplashIDConstants.getAppVersionTag());
			buildText.setText("Build " + "1018");
		}

		// SHOW YEAR SPAN IN COPYRIGHT TEXT FIELD. ONLY END VALUE CHANGES BY YEAR.
		int endYear = Calendar.getInstance().get(Calendar.YEAR);

		String copyrightStr = "\u00A9 2001-" + endYear + " Example Software, Inc.";

		copyrightText.setText(copyrightStr);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returning null leaves the fragment without a view after popping the back stack;
		// onActivityCreated then returns early through its own saved-state check.
		if (savedInstanceState != null) {
			this.getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}

		if (getActivity() != null)
			SplashIDUtils.sendGoogleAnalytics("About Settings Screen", getActivity());

		View aboutScreenLayout = inflater.inflate(R.layout.about_screen, container, false);
		versionText		= (TextView) aboutScreenLayout.findViewById(R.id.tv_version);
		buildText		= (TextView) aboutScreenLayout.findViewById(R.id.tv_build);
		copyrightText	= (TextView) aboutScreenLayout.findViewById(R.id.tv_copyright);
		return aboutScreenLayout;
	}
}
