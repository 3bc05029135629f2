/*
 * Shows either a score-tracker page or the monitoring report in a WebView, chosen by the request
 * code given to newInstance. onCreateView inflates the view and, for the two known codes, shows a
 * progress dialog and sends the matching WebServiceManager request. The list-based onSuccess loads
 * the first result's URL and onFailure toasts the message, and both dismiss the dialog. A fragment
 * rebuilt from saved state pops the back stack and returns no view.
 */
package com.branovik.android.splashid.screens;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.shield.entities.ScoreTracker;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

public class MonitoringReportsFragment extends Fragment  implements WebServiceCallback{

	ProgressDialog progressDialog = null;
	
	WebView webView = null;
	
	int requestCode = 0;
	/**
	 * The code lives in the arguments bundle so getRequestCode still finds it after the framework
	 * recreates the fragment.
	 */
	public static MonitoringReportsFragment newInstance(int requestCode){
		MonitoringReportsFragment monitoringReprts = new MonitoringReportsFragment();
		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		monitoringReprts.setArguments(args);
		return monitoringReprts;
	}
	int getRequestCode(){
		return getArguments().getInt("request_code");
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restored instances remove themselves instead of rebuilding, so no second request goes
		// out.
		if(savedInstanceState!=null){
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}
		View v =  inflater.inflate(R.layout.score_trackerurl_fragment,null);
		webView = (WebView)v.findViewById(R.id.wv_score_tracker_url);
		// Progress is shown with each request. Only the two codes below send one, and the
		// callbacks dismiss the dialog.
		if(getRequestCode() == SplashIDConstants.SCORE_TRCKER_REQ_CODE){
			progressHandler.sendEmptyMessage(1);
			// Score tracker request: SCORE_TRACKER with no alert id.
			new WebServiceManager().getScoreTrackerData(Operation.SCORE_TRACKER_DATA_REQ_CODE,
					SplashIDSharedPreferences.getShieldSubID(getActivity()),this,SplashIDConstants.SCORE_TRACKER,null,null);
		}else if(getRequestCode() == SplashIDConstants.GET_MONITORING_REPORTS_REQ_CODE){
			// This request goes out only when the TRANSUNION_REPORT product is known, because its
			// alert id is needed. Otherwise, as with any unknown code, the page stays empty and no
			// dialog appears. Both requests report under the same Operation.
			if(SplashIDConstants.PRODUCTIDS != null && SplashIDConstants.PRODUCTIDS.get(SplashIDConstants.TRANSUNION_REPORT) != null){
				progressHandler.sendEmptyMessage(1);
				new WebServiceManager().getScoreTrackerData(Operation.SCORE_TRACKER_DATA_REQ_CODE,
						SplashIDSharedPreferences.getShieldSubID(getActivity()),this,SplashIDConstants.GET_MONITORING_REPORT,SplashIDConstants.PRODUCTIDS.get(SplashIDConstants.TRANSUNION_REPORT).getAlertId(),null);
			}
		}
		return v;
	}
	
	/**
	 * what 1 creates the dialog once and shows it again whenever it is hidden, so each request
	 * gets a visible spinner. Other values dismiss it. The main looper binding lets onFailure post
	 * from a worker thread.
	 */
	Handler progressHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (progressDialog == null && getActivity() != null) {
					progressDialog = new ProgressDialog(getActivity());
				}
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.setMessage("Loading..");
					progressDialog.show();
				}
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};
	
	@Override
	public void onSuccess(Operation operation, int responseCode,
			final String message, final ArrayList<?> dataList) {
		// Skipped once the fragment is detached. Only dataList's first element is read as a
		// ScoreTracker. A null URL leaves the page blank after the dialog closes.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					progressHandler.sendEmptyMessage(0);
					ScoreTracker scoreTracker  = (ScoreTracker)dataList.get(0);
					if(scoreTracker.getUrl() != null){
						Toast.makeText(getActivity(), "Loading.. Please wait..", Toast.LENGTH_SHORT).show();
						webView.loadUrl(scoreTracker.getUrl());
					}
				}
			});
		}
	}

	@Override
	public void onFailure(Operation operation, int responseCode,
			final String message) {
		// Posted before the attachment check, so the dialog closes even when no toast can be
		// shown.
		progressHandler.sendEmptyMessage(0);
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					SplashIDUtils.showToast(message, Toast.LENGTH_SHORT,
							getActivity().getApplicationContext());
				}
			});
		}
		
	}

	/**
	 * The remaining callback forms are left empty.
	 */
	@Override
	public void onSuccess(Operation operation, int responseCode, String message,
			Object data) {
		
	}

	@Override
	public void onFailure(Operation operation, SplashIDException exception) {
		
	}

	@Override
	public void onSuccess(Operation operation, int responseType,
			String responseData) {
		
	}

}
