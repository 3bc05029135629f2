/*
 * Builds the shield screen's list and routes a tap to the matching report. onCreateView inflates
 * the layout and gives all four rows one shared listener. On each click the listener checks
 * whether the details pane is showing, builds the fragment for the tapped row, and then either
 * commits it into the pane or passes it to HomeScreenActivity.goToPortraitView with the tag
 * "shieldList".
 */
package com.branovik.android.splashid.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.utils.SplashIDConstants;
import com.splashidandroid.R;

/**
 * The identity-protection services of an enrolled account: score tracker, monitoring report, SSN
 * trace and cyber agent. A report opens in fl_recorddetails when that pane is visible (there the
 * web reports are MonitoringReportsFragment, by request code), else in place of this list.
 */
public class SplashIDShieldListFragment extends Fragment {

	public static SplashIDShieldListFragment newInstance() {
		return new SplashIDShieldListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.splashid_shield_list_fragment, null);
		view.findViewById(R.id.ll_score_tracker).setOnClickListener(clickListener);
		view.findViewById(R.id.ll_monitoring_report).setOnClickListener(clickListener);
		view.findViewById(R.id.ll_ssn_trace).setOnClickListener(clickListener);
		view.findViewById(R.id.ll_cyber_agent).setOnClickListener(clickListener);
		return view;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The pane is looked up on every click rather than once, so the choice follows the
			// activity's current layout. A missing pane and a hidden pane both count as
			// single-pane.
			View pane = getActivity().findViewById(R.id.fl_recorddetails);
			boolean twoPane = pane != null && pane.getVisibility() == View.VISIBLE;
			Fragment report;
			int id = v.getId();
			// Only the first two rows change fragment with the pane mode. SSN trace and cyber
			// agent open the same fragment either way, and any other row id falls through to the
			// cyber agent.
			if (id == R.id.ll_score_tracker) {
				report = twoPane ? MonitoringReportsFragment.newInstance(SplashIDConstants.SCORE_TRCKER_REQ_CODE)
						: ScoreTrackerFragment.newInstance();
			} else if (id == R.id.ll_monitoring_report) {
				report = twoPane ? MonitoringReportsFragment.newInstance(SplashIDConstants.GET_MONITORING_REPORTS_REQ_CODE)
						: MonitoringReportFragment.newInstance();
			} else if (id == R.id.ll_ssn_trace) {
				report = SSNTrackingFragment.newInstance();
			} else {
				report = CyberAgentFragment.newInstance();
			}
			if (twoPane) {
				// No back-stack entry is added, so the new report replaces the one in the pane and
				// Back does not bring the earlier report back.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.fl_recorddetails, report);
				transaction.commit();
			} else {
				((HomeScreenActivity) getActivity()).goToPortraitView(report, "shieldList", null);
			}
		}
	};
}
