/*
 * Requests a cyber-agent report from the web service and shows the result in a list.
 * onActivityCreated posts a "show" message to progressHandler, then starts the request or reports
 * that the product is missing. Each WebServiceCallback path with a body posts a "hide" message,
 * then shows a toast or fills listView on the UI thread. listView is set in onCreateView and used
 * later by the list callback.
 */
package com.branovik.android.splashid.screens;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.controller.CyberAgentAdapter;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.shield.entities.CyberAgentData;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

public class CyberAgentFragment extends Fragment implements WebServiceCallback{

	/**
	 * Created lazily by progressHandler and kept after dismissal, so a later what == 1 message
	 * does not build or show a second dialog.
	 */
	ProgressDialog progressDialog = null;
	int retryCount = 0;
	/**
	 * Replaced by the list the service returns, which then gets the extra header rows.
	 */
	ArrayList dataList = new ArrayList();
	ListView listView = null;

	/**
	 *  Handles UI Updation of progress dialog
	 */
	Handler progressHandler = new Handler(Looper.getMainLooper()) {

		// Runs on the main looper, so callbacks on other threads can post here safely. A what of 1
		// shows the dialog and any other value dismisses it.
		public void handleMessage(android.os.Message msg) {

			if (msg.what == 1) {

				if (progressDialog == null) {
					// A detached fragment has no Activity to own the dialog, so the show request
					// is dropped.
					if (getActivity() != null) {
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setMessage("Loading...");
						progressDialog.show();
					}
				}

			} else {

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};
	};


	public static CyberAgentFragment newInstance () {

		CyberAgentFragment cyberAgentFragment = new CyberAgentFragment ();
		return (cyberAgentFragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dialog is shown before the request starts, so every path below must post 0 to
		// dismiss it.
		progressHandler.sendEmptyMessage(1);

		// The request runs only when PRODUCTIDS has an entry for the report key; that entry's
		// alert id is sent with the request.
		if(SplashIDConstants.PRODUCTIDS.get(SplashIDConstants.CYBER_AGENT_REPORT) != null){
			WebServiceManager webServiceManager = new WebServiceManager();
			webServiceManager.getScoreTrackerData(SplashIDConstants.Operation.CYBER_AGENT_REQ_CODE,
					SplashIDSharedPreferences.getShieldSubID(getActivity()),
					this,SplashIDConstants.CYBER_AGENT,
					SplashIDConstants.PRODUCTIDS.get(SplashIDConstants.CYBER_AGENT_REPORT).getAlertId(),"1.2");
		}else{
			// No product entry means no callback will arrive, so the dialog is hidden here before
			// the toast.
			progressHandler.sendEmptyMessage(0);
			SplashIDUtils.showToast("Cyber agent is not available for this user",Toast.LENGTH_SHORT,getActivity().getApplicationContext());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A restored instance removes itself from the back stack and returns no view, so listView
		// stays null for it.
		if (savedInstanceState != null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return(null);
		}

		View rootView = inflater.inflate(R.layout.ssntrace_fragment, null);
		listView = (ListView)rootView.findViewById(R.id.lv_ssn_trace);

		return rootView;
	}


	/* (non-Javadoc)
	 * @see com.branovik.android.splashid.networkhandler.WebServiceCallback#onSuccess(com.branovik.android.splashid.utils.SplashIDConstants.Operation, int, java.lang.String)
	 */
	@Override
	public void onSuccess(Operation operation, int taskId, final String aMessage) {

		// The hide message goes through the handler, while the toast needs the Activity and is
		// posted to its UI thread.
		progressHandler.sendEmptyMessage(0);

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					SplashIDUtils.showToast (aMessage, Toast.LENGTH_SHORT, getActivity().getApplicationContext());
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.branovik.android.splashid.networkhandler.WebServiceCallback#onSuccess(com.branovik.android.splashid.utils.SplashIDConstants.Operation, int, java.lang.String, java.lang.Object)
	 */
	@Override
	public void onSuccess(Operation operation, int taskId, String aMessage, Object data) {

	}

	/* (non-Javadoc)
	 * @see com.branovik.android.splashid.networkhandler.WebServiceCallback#onFailure(com.branovik.android.splashid.utils.SplashIDConstants.Operation, int, java.lang.String)
	 */
	@Override
	public void onFailure(Operation operation, final int taskId, final String aMessage) {

		progressHandler.sendEmptyMessage(0);

		// The switch has only a default branch, so every operation shows the failure message as a
		// toast.
		switch (operation) {
		default:
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						SplashIDUtils.showToast (aMessage, Toast.LENGTH_SHORT, getActivity().getApplicationContext());
					}
				});
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.branovik.android.splashid.networkhandler.WebServiceCallback#onSuccess(com.branovik.android.splashid.utils.SplashIDConstants.Operation, int, java.lang.String, java.util.ArrayList)
	 */
	@Override
	public void onSuccess(Operation operation, int taskId, String aMessage, final ArrayList<?> data) {

		// The whole list update runs on the UI thread, and only while attached.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					progressHandler.sendEmptyMessage(0);
					// dataList now refers to the service's own list, so the inserts below change
					// that list too. For a result [A, B], the list becomes [product, header, body,
					// A, B, footer], which is six rows.
					dataList = data;

					//Adding product subscribed info to the top
					CyberAgentData totalData = new CyberAgentData();
					totalData.setNameFirst(CyberAgentData.productSubj);
					dataList.add(0,totalData);

					//Adding header of the listView
					CyberAgentData header = new CyberAgentData();
					header.setNameFirst(CyberAgentData.header);
					dataList.add(1,header);

					//Adding body of the listView
					CyberAgentData body = new CyberAgentData();
					body.setNameFirst(CyberAgentData.body);
					dataList.add(2,body);

					//Adding footer of the listView
					CyberAgentData footer = new CyberAgentData();
					footer.setNameFirst(CyberAgentData.footer);
					// The footer is appended after the data rows, while the three rows above take
					// fixed positions 0 to 2.
					dataList.add(footer);


					//Setting list adapter
					CyberAgentAdapter adapter = new CyberAgentAdapter(dataList,getActivity());
					listView.setAdapter(adapter);

				}
			});
		}


	}

	/* (non-Javadoc)
	 * @see com.branovik.android.splashid.networkhandler.WebServiceCallback#onFailure(com.branovik.android.splashid.utils.SplashIDConstants.Operation, com.branovik.android.splashid.errorhandler.SplashIDException)
	 */
	@Override
	public void onFailure(Operation operation, SplashIDException splashIDException) {

	}

}
