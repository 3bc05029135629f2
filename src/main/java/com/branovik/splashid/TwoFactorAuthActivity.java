/*
 * Collects a numeric verification code for the account whose email is stored in LockSettings, and
 * sends either that code or a resend request to the server through ServerRequest, with this
 * activity as the ResultListener. resendCode and submitCode both check the network first and show
 * a progress dialog before sending; the reply arrives in handleResponse, which posts message 0 to
 * the handler and then branches on the request type. An accepted code marks an upgrade as pending,
 * opens SplashID as a first launch and finishes this screen. The back key is swallowed, so that
 * hand-off is the only way forward.
 */
package com.branovik.splashid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.splashid.common.DialogFactory;
import com.branovik.splashid.common.ResultListener;
import com.branovik.splashid.common.ServerResponse;
import com.splashidandroid.R;

public class TwoFactorAuthActivity extends BaseActivity implements ResultListener {

    private TextView resendCodeView = null;
    private Button signInButton = null;
    private EditText codeField = null;
    private TextView userNameView = null;
    private DatabaseHelper session;
    private LockSettings settings;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.screen_twofactor_authentication);

        // LockSettings is built on this helper's database, so the email shown at the end of
        // onCreate comes from that same connection.
        session = DatabaseHelper.openInstance(this);

        settings = LockSettings.getInstance(this, session.database);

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

        userNameView.setText(settings.getEmail());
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
     * Sends the stored user id with the constant 1 through request(), not send(), tagged
     * TWO_FACTOR_RESEND_CODE. When offline, only a centered toast appears and no dialog is
     * created.
     */
    void resendCode() {

        if (NetworkUtil.isNetworkAvailable(this)) {
            progressDialog = DialogFactory.createProgressDialog(this);
            progressDialog.show();

            ServerRequest request = new ServerRequest(this);
            long userId = AppPreferences.getUserId(this);
            request.request(userId, 1, RequestType.TWO_FACTOR_RESEND_CODE);

        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_mailid_not_reg_due_to_network), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    void submitCode() {

        if (NetworkUtil.isNetworkAvailable(this)) {
            progressDialog = DialogFactory.createProgressDialog(this);
            progressDialog.show();

            ServerRequest request = new ServerRequest(this);
            long userId = AppPreferences.getUserId(this);
            // Integer.parseInt drops leading zeros: "001234" is sent as 1234. Non-digits, or
            // values above 2147483647 such as "12a4", throw and fall into the catch below.
            String code = codeField.getText().toString().trim();
            try {
                // The empty check runs after the dialog is shown, so this branch must dismiss it
                // itself.
                if (code.length() > 0) {
                    request.send(userId, Integer.parseInt(code), RequestType.TWO_FACTOR_AUTH);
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
    public void handleResponse(ServerResponse response, RequestType requestType) {
        // Runs for every request type and status, before any branching.
        handler.sendEmptyMessage(0);
        switch (requestType) {
            case TWO_FACTOR_AUTH:

                // Status 1 means the code was accepted. finish() removes this screen from the back
                // stack after SplashID starts.
                if (response.getStatus() == 1) {
                    AppPreferences.setUpgradePending(this, 1);
                    Intent intent = new Intent(this, SplashID.class);
                    intent.putExtra("first_launch", true);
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
                    String message = response.getMessage();
                    if (message != null && message.length() > 0) {
                        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else if (response.getStatus() == 0) {
                    String message = response.getMessage();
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

}
