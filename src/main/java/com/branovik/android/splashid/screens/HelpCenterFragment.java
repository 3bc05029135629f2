/*
 * Shows the help center rows and opens the guide and support portal pages in whatever app handles
 * ACTION_VIEW. All five rows share one click listener that picks its action by view id. After the
 * activity is created, the fragment records whether the activity's record detail container is
 * visible.
 */
package com.branovik.android.splashid.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.splashidandroid.R;

/**
 * {@link HelpCenterFragment} is a {@link Fragment} that shows the help
 * center links.
 * 
 */
public class HelpCenterFragment extends Fragment {

	LinearLayout guideLayout = null;
	LinearLayout supportLayout = null;

	boolean enabled = false;
	Button button = null;
	boolean detailsVisible = false;

	/**
	 * Creates new fragment instance.
	 * 
	 * @return {@link HelpCenterFragment} instance.
	 */
	public static HelpCenterFragment newInstance() {
		return new HelpCenterFragment();
	}

	/**
	 * Builds a send intent with a fixed recipient, a fixed subject and an empty body, and wraps it
	 * in a chooser. Any exception while starting it is caught and ignored, so a failure shows
	 * nothing to the user.
	 */
	private void sendMail() {

		try {
			String[] TO = { "feedback@vendor.example" };
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for SplashID");

			emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

			emailIntent.putExtra(Intent.EXTRA_TEXT, "");

			startActivity(Intent.createChooser(emailIntent, "Plain Email"));

		} catch (Exception e) {

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View detailContainer = getActivity().findViewById(R.id.fl_recorddetails);
		// False both when the activity has no view with that id and when the view is not visible.
		detailsVisible = detailContainer != null && detailContainer.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.help_center_fragment, null);

		// One shared listener serves every row and compares the clicked view's id.
		view.findViewById(R.id.ll_guide).setOnClickListener(clickListener);
		view.findViewById(R.id.ll_faqs).setOnClickListener(clickListener);
		view.findViewById(R.id.ll_security).setOnClickListener(clickListener);
		view.findViewById(R.id.ll_download_splashid_apps).setOnClickListener(clickListener);
		view.findViewById(R.id.ll_support_portal).setOnClickListener(clickListener);

		return view;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			int id = v.getId();
			if (id == R.id.ll_guide) {
				// Each matched row starts a view intent for a fixed web address.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/userguide/android/v7/"));
				startActivity(intent);
			} else if (id == R.id.ll_support_portal) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.vendor.example/"));
				startActivity(intent);
			}
		}
	};
}
