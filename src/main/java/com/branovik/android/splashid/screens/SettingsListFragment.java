package com.branovik.android.splashid.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.controller.SettingsListAdapter;
import com.splashidandroid.R;

/**
 * The settings list (SettingsListAdapter's rows) and the log out button. A row opens its screen
 * in the details pane (two-pane layout) or as a portrait screen; the user guide and support rows
 * open their pages.
 */
public class SettingsListFragment extends Fragment {

	/**
	 * Rows of SettingsListAdapter, in its order.
	 */
	interface SETTINGS {
		int ACCOUNT_INFO = 0;
		int MANAGE = 1;
		int SHARE = 2;
		int SECURITY = 3;
		int USER_GUIDE = 4;
		int CONTACT_SUPPORT = 5;
		int ABOUT = 6;
	}

	ListView listView = null;
	View logoutButton = null;
	boolean detailsVisible = false;

	/**
	 * Position 0 or more is the row shown beside the list in two-pane; -1 opens the share screen
	 * (records shared with the user) and -2 the account info.
	 */
	public static SettingsListFragment newInstance(int position) {
		SettingsListFragment fragment = new SettingsListFragment();
		Bundle args = new Bundle();
		args.putInt("index", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_list_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.lv_settings);
		listView.setAdapter(new SettingsListAdapter(getActivity()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem(position);
			}
		});
		logoutButton = view.findViewById(R.id.btn_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeScreenActivity) getActivity()).onLogOut();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (HomeScreenActivity.removeWhenLocked(this))
			return;
		View detailsFrame = getActivity().findViewById(R.id.fl_recorddetails);
		detailsVisible = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
		if (savedInstanceState != null)
			return;
		int position = getArguments().getInt("index", 0);
		if (position == -1)
			openItem(SETTINGS.SHARE);
		else if (position == -2)
			openItem(SETTINGS.ACCOUNT_INFO);
		else if (detailsVisible)
			openItem(position);
	}

	void openItem(int position) {
		switch (position) {
			case SETTINGS.ACCOUNT_INFO:
				showFragment(AccountInfoListFragment.newInstance(), null);
				break;
			case SETTINGS.MANAGE:
				// FileBrowserFragment and the import screens find it by this tag.
				showFragment(ManageListFragment.newInstance(), "manage");
				break;
			case SETTINGS.SHARE:
				showFragment(ShareListFragment.newInstance(), null);
				break;
			case SETTINGS.SECURITY:
				showFragment(ActionsListFragment.newInstance(), null);
				break;
			case SETTINGS.USER_GUIDE:
				openPage("https://vendor.example/userguide/android/v7/");
				break;
			case SETTINGS.CONTACT_SUPPORT:
				openPage("https://support.vendor.example/");
				break;
			case SETTINGS.ABOUT:
				showFragment(AboutScreenFragment.newInstance(), null);
				break;
		}
	}

	void showFragment(Fragment fragment, String tag) {
		if (detailsVisible) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fl_recorddetails, fragment, tag);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		} else {
			((HomeScreenActivity) getActivity()).goToPortraitView(fragment, "settingsList", tag);
		}
	}

	/**
	 * The same pages as the help center's user guide and support rows.
	 */
	void openPage(String url) {
		BaseFragmentActivity.checkBackground = false;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void hideLogout() {
		if (logoutButton != null)
			logoutButton.setVisibility(View.GONE);
	}
}
