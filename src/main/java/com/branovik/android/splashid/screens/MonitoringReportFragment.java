/*
 * Shows the monitoring report for the user's shield subscription in a WebView. On a fresh start,
 * onActivityCreated shows a progress dialog and asks WebServiceManager for the report, with this
 * fragment as callback. The request carries the shield sub id and the TRANSUNION_REPORT product's
 * alert id. The list-based onSuccess and the code-based onFailure hide the dialog and then load
 * the returned URL or toast the error. When the fragment is rebuilt from saved state, onCreateView
 * builds no view and onActivityCreated pops the back stack.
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

public class MonitoringReportFragment extends Fragment  implements WebServiceCallback{

	ProgressDialog progressDialog = null;
	
	WebView webView = null;
	
	int requestCode = 0;
	/**
	 * Arguments stay empty, because the request takes its input from shared preferences and
	 * SplashIDConstants.
	 */
	public static MonitoringReportFragment newInstance(){
		MonitoringReportFragment monitoringReportFragment  = new MonitoringReportFragment();
		Bundle args = new Bundle();
		monitoringReportFragment.setArguments(args);
		return monitoringReportFragment;
	}
	
	/**
	 * Runs after onCreateView, so on a fresh start webView is set before the request goes out.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null){
			getActivity().getSupportFragmentManager().popBackStack();
		}else{
			progressHandler.sendEmptyMessage(1);
			new WebServiceManager().getScoreTrackerData(Operation.SCORE_TRACKER_DATA_REQ_CODE,
					SplashIDSharedPreferences.getShieldSubID(getActivity()),this,SplashIDConstants.GET_MONITORING_REPORT,
					SplashIDConstants.PRODUCTIDS.get(SplashIDConstants.TRANSUNION_REPORT).getAlertId(),null);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(savedInstanceState!=null){
			return null;
		}
		View v =  inflater.inflate(R.layout.score_trackerurl_fragment,null);
		webView = (WebView)v.findViewById(R.id.wv_score_tracker_url);
		return v;
	}
	
	/**
	 * what 1 builds and shows a dialog only while progressDialog is still null, so the same
	 * instance is not shown again later. Any other value dismisses it if showing. The main looper
	 * lets callbacks post from any thread.
	 */
	Handler progressHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (progressDialog == null && getActivity() != null) {
					progressDialog = new ProgressDialog(getActivity());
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
		// Nothing runs once the fragment is detached. Only the first list element is read, as a
		// ScoreTracker. A null URL leaves the page blank.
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
	 * The three remaining callback forms do nothing here.
	 */
	@Override
	public void onFailure(Operation operation, SplashIDException exception) {
		
	}

	@Override
	public void onSuccess(Operation operation, int responseCode, String message,
			Object data) {
		
	}

	@Override
	public void onSuccess(Operation operation, int responseType,
			String responseData) {
		
	}
}
