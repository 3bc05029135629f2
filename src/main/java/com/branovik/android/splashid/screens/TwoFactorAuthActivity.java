/*
 * Collects a numeric verification code for the account whose email is the stored user name, and
 * sends either that code or a resend request to the server through WebServiceManager, with this
 * activity as the WebServiceCallback. resendCode and submitCode both check the network first and
 * show a progress dialog before sending; the reply arrives in handleResponse, which posts message 0
 * to the handler and then branches on the request type. An accepted code marks the two-factor
 * authentication as completed, opens the home screen and finishes this screen. The back key is
 * swallowed, so that hand-off is the only way forward.
 */
package com.branovik.android.splashid.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

public class TwoFactorAuthActivity extends BaseActivity implements WebServiceCallback {

    private TextView resendCodeView = null;
    private Button signInButton = null;
    private EditText codeField = null;
    private TextView userNameView = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.screen_twofactor_authentication);

        resendCodeView = (TextView) findViewById(R.id.tv_resend_code);
        codeField = (EditText) findViewById(R.id.et_Code);
        codeField.setOnKeyListener(new TwoFactorKeyListener(this));
        signInButton = (Button) findViewById(R.id.btn_signin);
        userNameView = (TextView) findViewById(R.id.tvUserName);

        signInButton.setOnClickListener(clickListener);
        resendCodeView.setOnClickListener(clickListener);
        // Html.fromHtml turns the u tag into an underline span, so the resend label is drawn
        // underlined.
        resendCodeView.setText(Html.fromHtml("<u>Resend Code</u>"));

        userNameView.setText(SplashIDSharedPreferences.getUserName(this));
    }

    /**
     * Field initializers run during construction, before onCreate, so this listener and the
     * handler already exist when onCreate attaches the listener.
     */
    View.OnClickListener clickListener = new TwoFactorClickListener(this);

    Handler handler = new TwoFactorHandler(this);

    /**
     * Each request creates and shows a new dialog here, so this field holds only the most recent
     * one.
     */
    ProgressDialog progressDialog;

    /**
     * Asks the server to send a new code for the stored 2-factor reference id; the reply comes
     * as TWO_FACTOR_RESEND_CODE. When offline, only a centered toast appears and no dialog is
     * created.
     */
    void resendCode() {

        if (SplashIDUtils.isNetworkAvailable(this)) {
            progressDialog = SplashIDUtils.createLoadingDailog(this);
            progressDialog.show();

            long userId = SplashIDSharedPreferences.get2FactorRefId(this);
            new WebServiceManager().resend2FactorCode(userId, this, this);

        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_mailid_not_reg_due_to_network), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    void submitCode() {

        if (SplashIDUtils.isNetworkAvailable(this)) {
            progressDialog = SplashIDUtils.createLoadingDailog(this);
            progressDialog.show();

            long userId = SplashIDSharedPreferences.get2FactorRefId(this);
            // Integer.parseInt drops leading zeros: "001234" is sent as 1234. Non-digits, or
            // values above 2147483647 such as "12a4", throw and fall into the catch below.
            String code = codeField.getText().toString().trim();
            try {
                // The empty check runs after the dialog is shown, so this branch must dismiss it
                // itself.
                if (code.length() > 0) {
                    new WebServiceManager().verify2FactorCode(userId, Integer.parseInt(code), this, this);
                } else {
                    progressDialog.dismiss();
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.code_can_t_be_empty), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } catch (Exception ex) {
                progressDialog.dismiss();
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.invalid_code_), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_mailid_not_reg_due_to_network), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onSuccess(Operation requestType, int status, String message, Object result) {
        handleResponse((User) result, requestType);
    }

    @Override
    public void onSuccess(Operation requestType, int status, String message, ArrayList<?> list) {
    }

    @Override
    public void onFailure(Operation requestType, SplashIDException exception) {
        handler.sendEmptyMessage(0);
        SplashIDUtils.showToast(getString(R.string.internal_server_error), Toast.LENGTH_SHORT, this);
    }

    @Override
    public void onFailure(Operation requestType, int status, String message) {
        handler.sendEmptyMessage(0);
        SplashIDUtils.showToast(message != null ? message : getString(R.string.error_response), Toast.LENGTH_SHORT, this);
    }

    public void handleResponse(User response, Operation requestType) {
        // Runs for every request type and status, before any branching.
        handler.sendEmptyMessage(0);
        switch (requestType) {
            case TWO_FACTOR_AUTH:

                // Status 1 means the code was accepted. finish() removes this screen from the back
                // stack after the home screen starts.
                if (response.getStatus() == 1) {
                    SplashIDSharedPreferences.set2FactorAuthCompleted(this, 1);
                    Intent intent = new Intent(this, HomeScreenActivity.class);
                    startActivity(intent);
                    finish();

                } else if (response.getStatus() == 0 && "Invalid or Expired Authentication code" != null && "Invalid or Expired Authentication code".length() > 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Invalid or Expired Authentication code", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;

            case TWO_FACTOR_RESEND_CODE:

                // For a resend, both status 1 and status 0 show the server's message, and only
                // when it is non-empty.
                if (response.getStatus() == 1) {
                    String message = response.getErrMsg();
                    if (message != null && message.length() > 0) {
                        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else if (response.getStatus() == 0) {
                    String message = response.getErrMsg();
                    if (message != null && message.length() > 0) {
                        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes back; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /** Enter in the code field submits the code. */
    static class TwoFactorKeyListener implements View.OnKeyListener {
        final TwoFactorAuthActivity activity;

        TwoFactorKeyListener(TwoFactorAuthActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                activity.submitCode();
                return true;
            }
            return false;
        }
    }

    /** Sign in submits the code; the resend label asks for a new one. */
    static class TwoFactorClickListener implements View.OnClickListener {
        final TwoFactorAuthActivity activity;

        TwoFactorClickListener(TwoFactorAuthActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_resend_code) {
                activity.resendCode();
            } else {
                activity.submitCode();
            }
        }
    }

    /** Message 0 closes the progress dialog of the request that was answered. */
    static class TwoFactorHandler extends Handler {
        final TwoFactorAuthActivity activity;

        TwoFactorHandler(TwoFactorAuthActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
        }
    }
}
