/*
 * Requests a score tracker entry for the current user when the fragment is first created, and
 * loads the URL it carries into a web view. Like the SSN trace screen, it pops itself off the back
 * stack and sends nothing when it is restored from saved state. A main-looper handler shows a
 * progress dialog on message 1 and hides it on message 0. The list-result callback dismisses the
 * dialog and loads the URL from the first returned element. The failure callbacks hide the dialog
 * and toast the error, but only while the fragment is attached to its activity.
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
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

public class ScoreTrackerFragment extends Fragment implements WebServiceCallback{

    /**
     * Built and shown only by the first show message. After that it is never re-shown, because the
     * handler checks it for null before showing.
     */
    ProgressDialog progressDialog = null;
    WebView trackerWebView = null;
    int counter =0;

    // what == 1 creates and shows the progress dialog, any other message hides it
    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                // After the dialog exists and has been dismissed, another what == 1 message does
                // nothing, since show is only called inside this null check.
                if (progressDialog==null && getActivity()!=null){
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Loading..");
                    progressDialog.show();
                }
            }else{
                if (progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }

        }
    };

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public ScoreTrackerFragment(){
    }

    public static ScoreTrackerFragment newInstance(){
        ScoreTrackerFragment trackerFragment = new ScoreTrackerFragment();
        // Gives the fragment an empty arguments bundle so getArguments returns a bundle instead of
        // null.
        trackerFragment.setArguments(new Bundle());
        return trackerFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With saved state the fragment has already popped itself off the back stack in
        // onCreateView, so no request is sent.
        if (savedInstanceState != null) {
            return;
        }
        handler.sendEmptyMessage(1);
        WebServiceManager webServiceManager = new WebServiceManager();
        // The alert id and version are passed as null because this request needs neither, unlike
        // the SSN trace request.
        webServiceManager.getScoreTrackerData(SplashIDConstants.Operation.SCORE_TRACKER_DATA_REQ_CODE,SplashIDSharedPreferences.getShieldSubID(getActivity()),this,SplashIDConstants.SCORE_TRACKER,null,null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Popping the back stack drops the restored fragment, and returning null gives it no
            // view.
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        View mainView = inflater.inflate(R.layout.score_trackerurl_fragment,null);
        trackerWebView = (WebView)mainView.findViewById(R.id.wv_score_tracker_url);
        return mainView;
    }

    @Override
    public void onFailure(SplashIDConstants.Operation operation, final SplashIDException splashIDException) {
        // When the fragment is detached, neither the dialog is hidden nor a toast is shown.
        if (getActivity()!=null) {
            handler.sendEmptyMessage(0);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SplashIDUtils.showToast(splashIDException.getMessage(), Toast.LENGTH_SHORT, getActivity().getApplicationContext());
                }
            });
        }
    }

    @Override
    public void onFailure(SplashIDConstants.Operation operation, int responseCode, final String message) {
        // The dialog is hidden only while the fragment is still attached to its activity.
        if (getActivity()!=null) {
            handler.sendEmptyMessage(0);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SplashIDUtils.showToast(message, Toast.LENGTH_SHORT, getActivity().getApplicationContext());
                }
            });
        }
    }

    /**
     * Plain success messages need no action on this screen.
     */
    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int responseCode, String message) {

    }

    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int responseCode, String message, Object transactionId) {

    }

    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int responseCode, String message, final ArrayList<?> scoreTrackerList) {
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                    // Only the first list element is read, and it is cast to ScoreTracker to get
                    // its URL.
                    ScoreTracker scoreTracker = (ScoreTracker) scoreTrackerList.get(0);
                    // When the URL is missing or the web view was never inflated, nothing is
                    // loaded, although the dialog has already been dismissed.
                    if (scoreTracker.getUrl()!=null && trackerWebView!=null) {
                        Toast.makeText(getActivity(),"Loading.. Please wait..",Toast.LENGTH_SHORT).show();
                        trackerWebView.loadUrl(scoreTracker.getUrl());
                    }
                }
            });
        }
    }
}
