/*
 * Asks for the account email and handles the server's reply to a CHECK_USER request, sending the
 * user to UserPasswordActivity, or a new account first to LaunchRegDetailsActivity, in a mode
 * chosen from the reply's auth code and whether an upgrade is pending. The database handler's
 * database is closed by onDestroy unless keepDatabaseOpen is true. The typed email survives recreation through saved state,
 * back is ignored, and results from child screens are relayed to this screen's caller before it
 * finishes.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

public class UserNameActivity extends BaseActivity implements WebServiceCallback {

    SplashIDDatabaseHandler session;

    AlertDialog alertDialog;

    /**
     * When true, onDestroy leaves session's database open; it starts out false.
     */
    boolean keepDatabaseOpen;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SplashIDDatabaseHandler(this);

        setupViews();

        // Restoring after setupViews matters, because setupViews fills the field with "" or the
        // stored email and would otherwise overwrite the restored text.
        if (savedInstanceState != null) {
            EditText editText = (EditText) findViewById(R.id.addedit);
            editText.setText(savedInstanceState.getString("newusername"));
        }

        if (SplashIDSharedPreferences.isSixPointTwoDBExist(this)) {
            setTitle(R.string.confirm_your_email);
        }
    }


    protected void onSaveInstanceState(Bundle woteToSave) {
        // The trimmed text is saved under "newusername", the key onCreate reads back.
        woteToSave.putString("newusername", ((EditText) findViewById(R.id.addedit)).getText().toString().trim());
        super.onSaveInstanceState(woteToSave);
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A child cancelled with request code 11 is reported upward as RESULT_OK with result
        // "false". Any child returning OK gives a plain OK. Other combinations leave this screen
        // open.
        if (resultCode == RESULT_CANCELED && requestCode == 11) {
            Intent data = new Intent();
            data.putExtra("result", "false");
            setResult(RESULT_OK, data);
            finish();

        } else if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    protected void onDestroy() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The dialogs are dismissed before the database is closed, and super.onDestroy runs last.
        if (!keepDatabaseOpen && session != null) {
            session.closeCursor();
        }
        super.onDestroy();
    }

    private void setupViews() {
        setContent(R.layout.screen_enter_email);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        EditText editText = (EditText) findViewById(R.id.addedit);
        // The stored email is prefilled only when an upgrade is pending and an email exists. If no
        // upgrade is pending, the field is cleared even when an email is stored.
        if (!SplashIDSharedPreferences.isSixPointTwoDBExist(this) || session.readStoredUserName() == null) {
            editText.setText("");
        } else {
            editText.setText(session.readStoredUserName());
            TextView textView = (TextView) findViewById(R.id.step_message);
            textView.setText(R.string.msg_sb_up_step1);
        }

        Button saveButton = (Button) findViewById(R.id.addok);
        editText.setOnKeyListener(new UserNameKeyListener(this));
        findViewById(R.id.addedit).requestFocus();
        saveButton.setOnClickListener(new UserNameClickListener(this, editText));
    }

    /**
     * The empty body ignores the back button.
     */
    public void onBackPressed() {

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
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SplashIDUtils.showToast(getString(R.string.internal_server_error), Toast.LENGTH_SHORT, this);
    }

    @Override
    public void onFailure(Operation requestType, int status, String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SplashIDUtils.showToast(message != null ? message : getString(R.string.error_response), Toast.LENGTH_SHORT, this);
    }

    public void handleResponse(User response, Operation requestType) {
        switch (requestType) {

            case CHECK_USER:

                // The dialog is dismissed before any navigation or alert below.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // Auth code 3 shows the blocked-account alert and stops. This screen is not
                    // finished here; what happens next is left to AccountBlockedListener2.
                    if (response.getAuth() == 3) {
                        SplashIDUtils.showAlertDlgNoCancelable(this, "Account Blocked", "Your email has been blocked due to 10 incorrect password attempts. To verify your identity and unblock your account, send an email to account@vendor.example", new AccountBlockedListener2(this));
                        return;
                    }

                    // While an upgrade is pending, code 7 opens the upgrading mode only. Any other
                    // code adds "existing" and marks the user registered; that still runs after
                    // finish(), because finish does not end the method.
                    if (SplashIDSharedPreferences.isSixPointTwoDBExist(this)) {
                        if (response.getAuth() == 7) { // new user while upgrade
                            Log.d(getLocalClassName(), "########################### UPGRADING NEW USER ##################");
                            Intent registerIntent = new Intent(this, UserPasswordActivity.class);
                            registerIntent.putExtra("upgrading", true);
                            startActivity(registerIntent);
                            finish();
                            return;
                        } else { // existing user while upgrade
                            Log.d(getLocalClassName(), "######################## UPGRADING EXISTING USER  ##################");
                            Intent loginIntent = new Intent(this, UserPasswordActivity.class);
                            loginIntent.putExtra("upgrading", true);
                            loginIntent.putExtra("existing", true);
                            startActivity(loginIntent);
                            finish();
                            SplashIDSharedPreferences.setUserNameSaved(this, true);
                            return;
                        }
                    }
                    // Without a pending upgrade, code 7 (a new account) goes to the consent screen
                    // on the way to sign up, and any other code, for example 5, signs in with
                    // "existing".
                    if (response.getAuth() == 7) {
                        Log.d(getLocalClassName(), "########################### NEW USER  ##################");
                        startActivity(new Intent(this, LaunchRegDetailsActivity.class));
                        finish();
                    } else {
                        Log.d(getLocalClassName(), "########################### EXISTING  ##################");
                        Intent intent = new Intent(this, UserPasswordActivity.class);
                        intent.putExtra("existing", true);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /** Enter in the email field works as the OK button. */
    static class UserNameKeyListener implements View.OnKeyListener {
        final UserNameActivity activity;

        UserNameKeyListener(UserNameActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                return activity.findViewById(R.id.addok).performClick();
            }
            return false;
        }
    }

    /**
     * OK: a well-formed email becomes the user name and is sent to the server's CHECK_USER, whose
     * reply handleResponse routes.
     */
    static class UserNameClickListener implements View.OnClickListener {
        final UserNameActivity activity;
        final EditText editText;

        UserNameClickListener(UserNameActivity activity, EditText editText) {
            this.activity = activity;
            this.editText = editText;
        }

        @Override
        public void onClick(View v) {
            String email = editText.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                SplashIDUtils.showToast("Please enter a valid email id.", Toast.LENGTH_SHORT, activity);
                return;
            }
            SplashIDSharedPreferences.setUserName(activity, email);
            activity.progressDialog = SplashIDUtils.createLoadingDailog(activity);
            activity.progressDialog.show();
            new WebServiceManager().checkUser(email, activity, activity);
        }
    }

    /** After the blocked-account alert the field is emptied for another email. */
    static class AccountBlockedListener2 implements DialogInterface.OnClickListener {
        final UserNameActivity activity;

        AccountBlockedListener2(UserNameActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((EditText) activity.findViewById(R.id.addedit)).setText("");
        }
    }
}
