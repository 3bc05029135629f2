/*
 * Asks for the account email and handles the server's reply to a CHECK_USER request, sending the
 * user to SetPasswordActivity in a mode chosen from the reply's error code and whether an upgrade
 * is pending. LockSettings is built on the shared DatabaseHelper's database, which onDestroy
 * closes unless keepDatabaseOpen is true. The typed email survives recreation through saved state,
 * back is ignored, and results from child screens are relayed to this screen's caller before it
 * finishes.
 */
package com.branovik.splashid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branovik.splashid.common.DialogFactory;
import com.branovik.splashid.common.ResultListener;
import com.branovik.splashid.common.ServerResponse;
import com.splashidandroid.R;

public class UserNameActivity extends BaseActivity implements ResultListener {

    DatabaseHelper session;

    LockSettings settings;

    AlertDialog alertDialog;

    /**
     * When true, onDestroy leaves session.database open; it starts out false.
     */
    boolean keepDatabaseOpen;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = DatabaseHelper.getInstance(this);

        settings = LockSettings.getInstance(this, session.database);

        setupViews();

        // Restoring after setupViews matters, because setupViews fills the field with "" or the
        // stored email and would otherwise overwrite the restored text.
        if (savedInstanceState != null) {
            EditText editText = (EditText) findViewById(R.id.addedit);
            editText.setText(savedInstanceState.getString("newusername"));
        }

        if (AppPreferences.isUpgradePending(this)) {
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
        if (!keepDatabaseOpen && session != null && session.database != null) {
            session.database.close();
        }
        super.onDestroy();
    }

    private void setupViews() {
        setLayout(R.layout.screen_enter_email);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        EditText editText = (EditText) findViewById(R.id.addedit);
        // The stored email is prefilled only when an upgrade is pending and an email exists. If no
        // upgrade is pending, the field is cleared even when an email is stored.
        if (!AppPreferences.isUpgradePending(this) || settings.getEmail() == null) {
            editText.setText("");
        } else {
            editText.setText(settings.getEmail());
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
    public void handleResponse(ServerResponse response, RequestType requestType) {
        switch (requestType) {

            case CHECK_USER:

                // The dialog is dismissed before any navigation or alert below.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // This start does not return, so the error-code checks below still run afterwards.
                if (AppPreferences.isUpgradeRequired(this)) {
                    startActivity(new Intent(this, SetPasswordActivity.class));
                }

                try {
                    // Error code 3 shows the blocked-account alert and stops. This screen is not
                    // finished here; what happens next is left to AccountBlockedListener2.
                    if (response.getErrorCode() == 3) {
                        DialogFactory.showAlert(this, "Account Blocked", "Your email has been blocked due to 10 incorrect password attempts. To verify your identity and unblock your account, send an email to account@vendor.example", new AccountBlockedListener2(this));
                        return;
                    }

                    // While an upgrade is pending, code 7 opens the upgrading mode only. Any other
                    // code adds "existing" and marks the user registered; that still runs after
                    // finish(), because finish does not end the method.
                    if (AppPreferences.isUpgradePending(this)) {
                        if (response.getErrorCode() == 7) { // new user while upgrade
                            Log.d(getLocalClassName(), "########################### UPGRADING NEW USER ##################");
                            Intent registerIntent = new Intent(this, SetPasswordActivity.class);
                            registerIntent.putExtra("upgrading", true);
                            startActivity(registerIntent);
                            finish();
                            return;
                        } else { // existing user while upgrade
                            Log.d(getLocalClassName(), "######################## UPGRADING EXISTING USER  ##################");
                            Intent loginIntent = new Intent(this, SetPasswordActivity.class);
                            loginIntent.putExtra("upgrading", true);
                            loginIntent.putExtra("existing", true);
                            startActivity(loginIntent);
                            finish();
                            AppPreferences.setUserRegistered(this, true);
                            return;
                        }
                    }
                    // Without a pending upgrade, code 7 starts a plain SetPasswordActivity, and
                    // any other code, for example 5, adds "existing".
                    if (response.getErrorCode() == 7) {
                        Log.d(getLocalClassName(), "########################### NEW USER  ##################");
                        startActivity(new Intent(this, SetPasswordActivity.class));
                        finish();
                    } else {
                        Log.d(getLocalClassName(), "########################### EXISTING  ##################");
                        Intent intent = new Intent(this, SetPasswordActivity.class);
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
}
