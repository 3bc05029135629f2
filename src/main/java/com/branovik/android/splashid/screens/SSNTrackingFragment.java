/*
 * Requests the current user's SSN trace report from the web service when the fragment is first
 * created, and shows the returned records in a list framed by header, body and footer rows. The
 * web-service callbacks drive a progress dialog through a main-looper handler: message 1 shows it
 * and message 0 hides it, so the dialog is only touched on the UI thread. When the fragment is
 * recreated from saved state, onCreateView pops it off the back stack and returns no view, and
 * onActivityCreated returns before any request is sent. The request goes out only when the product
 * table has an SSN trace entry; otherwise the user gets a toast.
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
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.controller.SSNTraceAdapter;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.shield.entities.SSNTraceData;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

public class SSNTrackingFragment extends Fragment implements WebServiceCallback{
    /**
     * Created lazily on the first show message and reused for every later show and hide.
     */
    ProgressDialog progressDialog = null;
    int position = 0;
    /**
     * Replaced by the results list in onSuccess, which then adds the framing rows to that list.
     */
    ArrayList traceRecords = new ArrayList();
    /**
     * Null until onCreateView inflates the layout, and it stays null when the view was skipped for
     * saved state, so onSuccess checks it before use.
     */
    ListView traceListView = null;
    // what == 1 shows the progress dialog, any other message hides it
    Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Because the handler is bound to the main looper, callbacks running on any thread can
            // send these messages and the dialog calls still run on the UI thread.
            if (msg.what==1){
                // When the fragment is detached, no dialog is built and the show step below is
                // skipped.
                if (progressDialog==null && getActivity()!=null){
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Loading...");
                }

                if (progressDialog!=null && !progressDialog.isShowing()){
                    progressDialog.show();
                }


            }else{
                if (progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }

        }
    };

    public static SSNTrackingFragment newInstance(){
        return new SSNTrackingFragment();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // With saved state the fragment has already removed itself from the back stack in
            // onCreateView, so no request is sent and no dialog is shown.
            return;
        }
        messageHandler.sendEmptyMessage(1);
        // The SSN trace product entry supplies the alert id that is sent with the request, and a
        // missing entry means the report is not offered to this user.
        if (SplashIDConstants.PRODUCTIDS.get(SplashIDConstants.SSN_TRACE_REPORT)!=null) {
            String alertId = SplashIDConstants.PRODUCTIDS.get(SplashIDConstants.SSN_TRACE_REPORT).getAlertId();
            WebServiceManager webServiceManager = new WebServiceManager();
            // The fragment passes itself as the callback, so the result comes back through one of
            // the onSuccess or onFailure overloads below.
            webServiceManager.getScoreTrackerData(SplashIDConstants.Operation.SSN_TRACE_REQ_CODE, SplashIDSharedPreferences.getShieldSubID(getActivity()), this, SplashIDConstants.SSN_TRACE, alertId, "1.1");
        }else{
            // Hides the dialog that was requested just above before the toast is shown.
            messageHandler.sendEmptyMessage(0);
            SplashIDUtils.showToast("SSN tracing not available for this user", Toast.LENGTH_SHORT, getActivity().getApplicationContext());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(savedInstanceState != null){
            // Popping the back stack removes the restored fragment, and returning null leaves it
            // without a view.
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        View view = inflater.inflate(R.layout.ssntrace_fragment,null);
        traceListView =(ListView)view.findViewById(R.id.lv_ssn_trace);
        return view;
    }

    @Override
    public void onFailure(SplashIDConstants.Operation operation, SplashIDException splashIDException) {
        // The handler works without an activity, so the dialog is hidden even after the fragment
        // has detached.
        messageHandler.sendEmptyMessage(0);
        // The message is read here so the runnable can capture it as a final local.
        final String message = splashIDException.getMessage();
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SplashIDUtils.showToast(message, Toast.LENGTH_SHORT, getActivity().getApplicationContext());
                }
            });
        }
    }

    @Override
    public void onFailure(SplashIDConstants.Operation operation, int responseCode, final String message) {
        messageHandler.sendEmptyMessage(0);
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SplashIDUtils.showToast(message, Toast.LENGTH_SHORT, getActivity().getApplicationContext());
                }
            });
        }

    }

    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int responseCode, final String message) {
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageHandler.sendEmptyMessage(0);
                    SplashIDUtils.showToast(message, Toast.LENGTH_SHORT, getActivity().getApplicationContext());
                }
            });
        }
    }

    /**
     * Callbacks that carry a transaction id are ignored here.
     */
    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int responseCode, String message, Object transactionId) {

    }

    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int responseCode, String message, final ArrayList<?> results) {
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageHandler.sendEmptyMessage(0);
                    // The results list itself becomes the backing list, and the inserts below add
                    // to it in place; for example, three records give six rows: header, body, the
                    // three records, then footer.
                    traceRecords = results;
                    // header and body rows go first, the footer row last
                    SSNTraceData data = new SSNTraceData();
                    data.setFirstName(SSNTraceData.header);
                    // Inserting at 0 and then at 1 keeps the header first and the body second,
                    // which shifts the records to indices 2 and up.
                    traceRecords.add(0, data);
                    data = new SSNTraceData();
                    data.setFirstName(SSNTraceData.body);
                    traceRecords.add(1, data);
                    data = new SSNTraceData();
                    data.setFirstName(SSNTraceData.footer);
                    traceRecords.add(data);
                    // A new adapter is built on every successful response, replacing any earlier
                    // one on the list.
                    SSNTraceAdapter traceAdapter = new SSNTraceAdapter(traceRecords, getActivity());
                    if (traceListView!=null) {
                        traceListView.setAdapter(traceAdapter);
                    }
                }
            });
        }
    }
}
