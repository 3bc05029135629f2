/*
 * Drives the password screen for sign-in, sign-up, account upgrade and password change, choosing
 * its mode from the integer "password_option" argument and from the "upgrading" and "existing"
 * flags. onCreateView shows and configures the fields for that mode. submitPassword checks the
 * input locally and then either calls WebServiceManager or passes the text to the hosting
 * NewLockScreenActivity. Server results come back through the WebServiceCallback methods. On LOGIN
 * these install a record cryptor and open the next screen; on password changes they run
 * finishPasswordFlow, which saves the new password, re-encrypts records, types and categories, and
 * finishes the host activity. The password strings stored in fields carry state from submit to the
 * callbacks, and progressHandler shows and dismisses the loading dialog from any thread.
 */
package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.util.Base64DecoderException;
import com.branovik.android.splashid.datahandler.CategoryDBHandler;
import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.TypeDBHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.encryptionhandler.SplashIDWorldObject;
import com.branovik.android.splashid.entities.DataBaseRecord;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.AsyncJob;
import com.branovik.android.splashid.utils.AsyncListener;
import com.branovik.android.splashid.utils.SecretKeyWrapper;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class AlphaNumericFragment extends Fragment implements WebServiceCallback {
    private static final int REQ_CREATE_PATTERN = 12;
    private static final int REQ_ENTER_PATTERN = 11;
    Button signInButton = null;
    EditText passwordField = null;
    EditText confirmField = null;
    EditText hintField = null;
    /**
     * Holds the new password in change-password mode; validatePassword reads its text whenever
     * option 2 or 4 is submitted.
     */
    EditText newPasswordField = null;
    /**
     * Set only when password_option is 2; it makes the confirm and hint fields visible, sends
     * LOGIN success to SyncSelectionActivity and picks the populateSamples(true, ...) call.
     */
    boolean isSignUp = false;
    /**
     * Set only when password_option is 4; onCreateView then hides the main field and shows the
     * new, confirm and hint fields.
     */
    boolean isChangePassword = false;
    /**
     * Static, so every instance shares one reference; each new error dialog replaces the previous
     * reference without dismissing the older dialog.
     */
    private static AlertDialog mAlertDialog;

    /**
     * Created in onCreateView and shown or dismissed through progressHandler.
     * requestPasswordChange and changePasswordOffline replace it with another dialog, so later
     * dismiss messages act on that replacement.
     */
    ProgressDialog loadingDialog = null;
    TextView usernameView = null;
    TextView passwordChangedView = null;

    /**
     * Read from the arguments in onCreateView: 1 is sign-in, 2 sign-up, 3 sign-in inside a pager,
     * 4 change password and 5 "enter the current password". A missing key reads as 0, which
     * matches no branch.
     */
    int passwordOption = 0;
    /**
     * oldPassword comes from the OLD_PWD argument in option 1 or from HomeScreenActivity.STR_PWD
     * in option 4; encryptDB builds the decryptor for the existing data from it when it is
     * non-null.
     */
    String oldPassword, newPassword, confirmPassword, passwordHint;
    /**
     * The text captured by loginRequest and the submit branches; after a successful LOGIN it
     * becomes the active password and the key source for the record cryptor.
     */
    String typedPassword;
    /**
     * Passed as the current password to isPasswordSuitable in change-password mode; when it is
     * null, the current-password comparison there is skipped.
     */
    String cachedPassword;
    /**
     * When true, finishPasswordFlow deletes and rebuilds the database before it encrypts anything.
     */
    boolean wipeDatabase;
    /**
     * Copied from the IS_PWD_CHANGE argument in option 1. It makes encryptDB and
     * storeFingerprintAsync use typedPassword instead of newPassword, and it routes LOGIN success
     * into finishPasswordFlow.
     */
    boolean isPasswordChange = false;
    /**
     * Both flags come from intent extras; submitPassword checks the pair first, ahead of
     * passwordOption.
     */
    private boolean mbIsUpgradingUser = false;
    private boolean mbIsExistingUser = false;

    /**
     * Filled from the EU, Email and Marketing extras when EU is present; signUpUser and saveUser
     * send the static LaunchRegDetailsActivity values instead.
     */
    String euConsent, emailConsent, marketingConsent;

    /**
     * Routes taps on the hint link to the hint email request and taps on the sign-in button to
     * submitPassword.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.tv_email_hint) {
                emailPasswordHint();
            } else if (id == R.id.btn_sign_in) {
                submitPassword();
            }
        }
    };

    /**
     * Always returns false, so the EditText still handles the touch itself (focus, caret
     * placement) after the visibility toggle.
     */
    View.OnTouchListener passwordToggleListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Toggles password visibility when the eye icon on the right is tapped
            if (event.getAction() == MotionEvent.ACTION_UP && view instanceof EditText) {
                EditText editText = (EditText) view;
                // Index 2 of getCompoundDrawables is the right-hand drawable. With getRight() at
                // 1000 and an icon 60 wide, a release at raw X 940 or more counts as a tap on the
                // eye.
                if (event.getRawX() >= view.getRight()
                        - editText.getCompoundDrawables()[2].getBounds().width()) {
                    // A null transformation means the text is currently shown in plain form, so
                    // the tap masks it again and swaps in the closed-eye icon.
                    if (editText.getTransformationMethod() == null) {
                        editText.setTransformationMethod(new PasswordTransformationMethod());
                        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_close, 0);
                    } else {
                        editText.setTransformationMethod(null);
                        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_open, 0);
                    }
                    // Changing the transformation method moves the caret, so it is put back after
                    // the last character.
                    editText.setSelection(editText.getText().length());
                }
            }
            return false;
        }
    };

    /**
     * Copies the launching intent's extras into the fragment arguments; getIntent later rebuilds
     * an Intent from them, so all reads of the mode keys go through these arguments.
     */
    public static AlphaNumericFragment newInstance(Intent intent) {
        AlphaNumericFragment fragment = new AlphaNumericFragment();
        fragment.setArguments(intent.getExtras());

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.alpha_numeric_fragment, container, false);
        passwordChangedView = (TextView) layout.findViewById(R.id.password_changed_msg);
        // A static flag on NewLockScreenActivity decides whether the "password changed" message is
        // shown.
        if (NewLockScreenActivity.mIspwdChanger) {
            passwordChangedView.setVisibility(View.VISIBLE);
        } else {
            passwordChangedView.setVisibility(View.GONE);
        }
        if (getIntent().hasExtra("EU")) {
            euConsent = getIntent().getStringExtra("EU");
            emailConsent = getIntent().getStringExtra("Email");
            marketingConsent = getIntent().getStringExtra("Marketing");
        }
        signInButton = (Button) layout.findViewById(R.id.btn_sign_in);
        passwordField = ((EditText) layout.findViewById(R.id.et_actual_password));
        passwordField.setOnTouchListener(passwordToggleListener);
        usernameView = (TextView) layout.findViewById(R.id.tv_username);
        newPasswordField = (EditText) layout.findViewById(R.id.et_new_password);


        loadingDialog = new ProgressDialog(getActivity());

        // Every later mode branch depends on this value. Each getIntent() call here builds a fresh
        // Intent from the arguments.
        passwordOption = getIntent().getExtras().getInt("password_option");

        if (passwordOption == 2) {
            isSignUp = true;

            // Sign-up raises the keyboard straight away; option 4 does not.
            showKeyboard();
        } else if (passwordOption == 4) {
            isChangePassword = true;
        } else if (passwordOption == 1) {
            // Only the sign-in modes (1 and 3) let the keyboard's Done key submit from the main
            // field; in sign-up and upgrade, the hint field gets this listener instead.
            passwordField.setOnEditorActionListener(editorActionListener);

            // The IS_PWD_CHANGE flag is read only in option 1. It brings in OLD_PWD so that a
            // successful login re-encrypts the data from the old password to the typed one.
            if (getIntent().getExtras().getBoolean("IS_PWD_CHANGE")) {
                isPasswordChange = getIntent().getExtras().getBoolean("IS_PWD_CHANGE");
                oldPassword = getIntent().getExtras().getString("OLD_PWD");
                layout.findViewById(R.id.new_pwd_msg).setVisibility(View.VISIBLE);
            }
            showKeyboard();
        } else if (passwordOption == 5) {
            // Option 5 only relabels the screen; submitPassword has no branch for it, so its text
            // goes to NewLockScreenActivity.done like option 3.
            layout.findViewById(R.id.new_pwd_msg).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.new_pwd_msg)).setText("Enter the current password");
            signInButton.setText("Next");
        } else if (passwordOption == 3) {
            passwordField.setOnEditorActionListener(editorActionListener);

            // In option 3 the keyboard is raised only when the host pager shows page 0 or 1.
            if (getActivity() != null) {
                if (getActivity() instanceof NewLockScreenActivity) {
                    ViewPager viewPager = ((NewLockScreenActivity) getActivity()).viewPager;

                    if (viewPager.getCurrentItem() == 0
                            || viewPager.getCurrentItem() == 1) {
                        showKeyboard();
                    }
                } else if (getActivity() instanceof UserPasswordActivity) {
                    ViewPager viewPager = ((UserPasswordActivity) getActivity()).viewPager;

                    if (viewPager.getCurrentItem() == 0
                            || viewPager.getCurrentItem() == 1) {
                        showKeyboard();
                    }
                }
            }

        }

        usernameView.setText("User : "
                + SplashIDSharedPreferences.getUserName(getActivity()));

        mbIsUpgradingUser = this.getIntent().getBooleanExtra("upgrading", false);
        mbIsExistingUser = this.getIntent().getBooleanExtra("existing", false);

        // An upgrading user with no stored password gets the confirm and hint fields, as in
        // sign-up, but keeps the sign-in button label and field hint.
        if (mbIsUpgradingUser) {
            if (!isPasswordSet()) {
                confirmField = (EditText) layout
                        .findViewById(R.id.et_confirm_password);
                hintField = (EditText) layout.findViewById(R.id.et_hint);
                hintField.setOnEditorActionListener(editorActionListener);
                confirmField.setVisibility(View.VISIBLE);
                confirmField.setOnTouchListener(passwordToggleListener);
                hintField.setVisibility(View.VISIBLE);
            }
        } else {
            // The sign-up and change-password layouts apply only when the user is not upgrading.
            if (isSignUp) {
                confirmField = (EditText) layout
                        .findViewById(R.id.et_confirm_password);
                hintField = (EditText) layout.findViewById(R.id.et_hint);
                hintField.setOnEditorActionListener(editorActionListener);
                confirmField.setVisibility(View.VISIBLE);
                confirmField.setOnTouchListener(passwordToggleListener);
                hintField.setVisibility(View.VISIBLE);
                signInButton.setText("Sign up");
                passwordField.setHint("Set password");
            } else if (isChangePassword) {
                hintField = (EditText) layout.findViewById(R.id.et_hint);
                hintField.setVisibility(View.VISIBLE);
                passwordField.setVisibility(View.GONE);
                confirmField = (EditText) layout
                        .findViewById(R.id.et_confirm_password);
                confirmField.setVisibility(View.VISIBLE);
                confirmField.setOnTouchListener(passwordToggleListener);
                newPasswordField.setVisibility(View.VISIBLE);
                newPasswordField.setOnTouchListener(passwordToggleListener);
                signInButton.setText("Change Password");
                // Option 4 asks the server for the saved hint; the GET_PWD_HINT result fills
                // hintField.
                getPwdHintFromServer();
            }
        }

        // The is_numeric argument chooses input type 19 for numeric entry; otherwise the fields
        // get a text password type without suggestions. Both paths mask the text.
        if (getIntent().getExtras().getBoolean("is_numeric")) {
            passwordField.setInputType(19);
            passwordField
                    .setTransformationMethod(new android.text.method.PasswordTransformationMethod());
            if (isSignUp) {
                // confirmField is bound only in the sign-up or upgrade branches above; an
                // upgrading user who already has a stored password leaves it null.
                if (confirmField != null) {

                    confirmField.setInputType(19);
                    confirmField
                            .setTransformationMethod(new android.text.method.PasswordTransformationMethod());
                }

            } else if (isChangePassword) {
                // In change-password mode, the confirm and new-password fields get the same
                // numeric type as the main field.
                confirmField.setInputType(19);
                confirmField
                        .setTransformationMethod(new android.text.method.PasswordTransformationMethod());
                newPasswordField.setInputType(19);
                newPasswordField
                        .setTransformationMethod(new android.text.method.PasswordTransformationMethod());
            }

        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            passwordField
                    .setTransformationMethod(new android.text.method.PasswordTransformationMethod());
            if (isSignUp) {
                if (confirmField != null) {

                    confirmField.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    confirmField
                            .setTransformationMethod(new android.text.method.PasswordTransformationMethod());
                }

            } else if (isChangePassword) {
                confirmField.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                confirmField
                        .setTransformationMethod(new android.text.method.PasswordTransformationMethod());
                newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                newPasswordField
                        .setTransformationMethod(new android.text.method.PasswordTransformationMethod());
            }
        }

        // One listener serves the button; clickListener tells the views apart by id.
        signInButton.setOnClickListener(clickListener);


        // The version label is made visible only after getPackageInfo succeeds; on
        // NameNotFoundException it keeps its layout visibility.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            ((TextView) layout.findViewById(R.id.tv_app_version)).setVisibility(View.VISIBLE);

            ((TextView) layout.findViewById(R.id.tv_app_version))
                    .setText("SplashID Safe " + info.versionName
                            + SplashIDConstants.getAppVersionTag());


        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        return layout;
    }

    /**
     * True when the database holds a non-empty encrypted password; a null or zero-length array
     * means no local password has been set.
     */
    private boolean isPasswordSet() {
        SplashIDDatabaseHandler dbhandler = new SplashIDDatabaseHandler(
                getActivity());
        byte[] storedPassword = dbhandler.getEncryptedPwd();

        if (storedPassword != null && storedPassword.length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Bound to the main looper, so network callbacks on any thread can send messages here. what 0
     * shows "Loading..." and any other value dismisses the dialog.
     */
    Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                loadingDialog.setMessage("Loading...");
                loadingDialog.show();
            } else {
                loadingDialog.dismiss();

            }
        }
    };


    /**
     * Builds a new Intent from the arguments on every call, so changes made to a returned Intent
     * are not seen by later calls.
     */
    Intent getIntent() {
        Intent intent = new Intent();

        intent.putExtras(getArguments());

        return intent;

    }

    /**
     * Returns the telephony device id when READ_PHONE_STATE is granted; without that permission it
     * falls back to Settings.Secure.ANDROID_ID.
     */
    public String getDeviceUID() {
        TelephonyManager teleManager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return teleManager.getDeviceId();
    }

    /**
     * Focuses the main field, then toggles the soft keyboard; a toggle hides the keyboard if it is
     * already showing.
     */
    void showKeyboard() {
        passwordField.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    /**
     * Uses the main field's window token; nothing happens before onCreateView has bound
     * passwordField.
     */
    void hideKeyboard() {
        if (passwordField != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }
    }

    /**
     * Shows the loading dialog and asks the server to email the hint for the stored user name; the
     * reply arrives as MAIL_PWD_HINT.
     */
    void emailPasswordHint() {
        progressHandler.sendEmptyMessage(0);
        new WebServiceManager().emailHint(
                SplashIDSharedPreferences.getUserName(getActivity()), this, getActivity());
    }

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Masking with IME_MASK_ACTION drops flag bits from actionId, so Done is still
            // recognised when flags are set. Returning true consumes the event.
            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                submitPassword();
                return true;
            }

            return false;
        }
    };

    /**
     * Counts only ASCII letters and digits: "abc123" gives true, "abcdef" gives false, and an
     * empty string gives false.
     */
    boolean hasLetterAndDigit(String str) {
        boolean letter = false, digit = false;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) >= 'A' && str.charAt(i) <= 'Z'
                    || str.charAt(i) >= 'a' && str.charAt(i) <= 'z') {
                letter = true;
            }
            if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                digit = true;
            }
        }

        return letter && digit;
    }

    /**
     * The check applies only when isVolumeLicensedUser returns 10. The new password must then be
     * at least 12 characters with a letter and a digit: "abcdefghij12" passes and "abcdefghijkl"
     * fails. Every other user passes here.
     */
    boolean validatePassword() {
        if (SplashIDSharedPreferences.isVolumeLicensedUser(getActivity()) == 10) {
            if (newPasswordField.getText().toString().length() < 12
                    || !hasLetterAndDigit(newPasswordField.getText().toString())) {
                SplashIDUtils
                        .showToast(
                                getString(R.string.password_should_be_minimum_8_character_alphanumeric_value),
                                Toast.LENGTH_SHORT, getActivity().getApplicationContext());
                return false;
            }
        }

        return true;
    }

    void submitPassword() {

        // The login preference (1 for numeric, 0 otherwise) is stored before any validation, so it
        // changes even when the submit is rejected.
        if (getIntent().getExtras().getBoolean("is_numeric")) {

            SplashIDSharedPreferences.setLoginPreference(getActivity(), 1);
        } else {
            SplashIDSharedPreferences.setLoginPreference(getActivity(), 0);
        }
        // Sign-up and change-password submits both run validatePassword, which reads
        // newPasswordField in either mode.
        if (passwordOption == 4
                || passwordOption == 2) {
            if (!validatePassword()) {
                return;
            }
        }

        // Upgrading existing user. With no stored password, a login request is sent and the code
        // still goes on to updateUser. With a stored password, the typed text must reproduce it or
        // the field is cleared. The UPDATE_UPGRADE_USER reply then sends a login.
        if (mbIsUpgradingUser && mbIsExistingUser) {
            typedPassword = confirmPassword = passwordField.getText()
                    .toString();
            SplashIDDatabaseHandler dbhandler = new SplashIDDatabaseHandler(
                    getActivity());
            byte[] storedPassword = dbhandler.getEncryptedPwd();
            if (storedPassword == null || storedPassword.length == 0) {
                loginRequest();
            } else {
                if (!compareWithLocalPassword(typedPassword)) {
                    SplashIDUtils.showAlertDlg(getActivity(), "Error",
                            getString(R.string.msg_pwd_incorrect));
                    passwordField.setText("");
                    return;
                }
            }
            passwordHint = SplashIDSharedPreferences.readHint(getActivity());
            updateUser(passwordHint);

        } else if (mbIsUpgradingUser) {

            typedPassword = confirmPassword = passwordField.getText()
                    .toString();

            // Its upgradation flow. so first check if password is already set
            // at local db
            if (!isPasswordSet()) {
                // set this password in local db

                if (isPasswordSuitable(null, null, typedPassword,
                        confirmPassword, getActivity())) {
                    finishPasswordFlow();
                } else {
                    return;
                }

            } else {
                if (!compareWithLocalPassword(typedPassword)) {
                    SplashIDUtils.showAlertDlg(getActivity(), "Error",
                            getString(R.string.msg_pwd_incorrect));
                    passwordField.setText("");
                    return;
                }
            }

            passwordHint = SplashIDSharedPreferences.readHint(getActivity());
            saveUser(passwordHint, mbIsUpgradingUser);
            hideKeyboard();
            return;

        } else {
            // Not upgrading: the mode picks sign-up, login or password change. Any other option (3
            // or 5) hands the text to NewLockScreenActivity.done when that activity hosts the
            // fragment.
            if (passwordOption == 2) {
                signUpUser();
                hideKeyboard();
                return;
            } else if (passwordOption == 1) {

                loginRequest();
            } else if (passwordOption == 4) {

                // The current password is taken from HomeScreenActivity.STR_PWD, which a
                // successful LOGIN and encryptDB set.
                oldPassword = HomeScreenActivity.STR_PWD;
                newPassword = newPasswordField.getText().toString();
                confirmPassword = confirmField.getText().toString();
                passwordHint = hintField.getText().toString();

                SplashIDDatabaseHandler dbhandler = new SplashIDDatabaseHandler(
                        getActivity());
                byte[] storedPassword = dbhandler.getEncryptedPwd();
                // Checks the new password against the stored encrypted bytes, so it cannot be
                // empty or unconfirmed, cannot equal the current password, and must have two
                // distinct characters.
                if (isPasswordSuitable(cachedPassword, storedPassword,
                        newPassword, confirmPassword, getActivity())) {

                    int syncOption = SplashIDSharedPreferences.getSyncMethod(getActivity());

                    // Sync method 1 changes the password through the server; 2 or 3 use the
                    // offline save. Any other value ends the submit without a request.
                    if (syncOption == 1) {
                        requestPasswordChange();

                    } else if (syncOption == 2 || syncOption == 3) {
                        changePasswordOffline();
                    }
                }

            } else if (getActivity() instanceof NewLockScreenActivity) {
                NewLockScreenActivity lockScreenActivity = (NewLockScreenActivity) getActivity();
                lockScreenActivity.done(passwordField.getText().toString(), this);
            }
        }
        // Reached by the login, change-password and delegate branches; the sign-up and upgrade
        // branches hide the keyboard before they return, and rejected input returns without hiding
        // it.
        hideKeyboard();
    }

    /**
     * When the opt-out is not yet validated, this sets the changed flag and sends the offline
     * save, whose reply arrives as CHANGE_PASSWORD_OFFLINE. Otherwise it re-encrypts locally at
     * once, with no server call.
     */
    private void changePasswordOffline() {

        if (!SplashIDSharedPreferences.isOptOutValidated(getActivity())) {
            loadingDialog = SplashIDUtils.createLoadingDailog(getActivity());
            loadingDialog.show();

            // Mark the password as changed locally before syncing to server
            SplashIDSharedPreferences.setPasswordChanged(getActivity(), 1);

            new WebServiceManager().savePasswordOffline(newPassword, oldPassword, passwordHint, getActivity(), this);
        } else {

            finishPasswordFlow();
        }
    }

    /* change password */
    private void requestPasswordChange() {
        if (!SplashIDSharedPreferences.isOptOutValidated(getActivity())) {
            loadingDialog = SplashIDUtils.createLoadingDailog(getActivity());
            loadingDialog.show();

            // Mark the password as changed locally before syncing to server
            SplashIDSharedPreferences.setPasswordChanged(getActivity(), 1);

            new WebServiceManager().changePassword(newPassword, oldPassword, passwordHint, getActivity(), this);
        } else {

            finishPasswordFlow();
        }
    }

    /**
     * Sends the stored hint for the upgrading user; a successful UPDATE_UPGRADE_USER reply
     * triggers loginRequest.
     */
    private void updateUser(String hint) {
        progressHandler.sendEmptyMessage(0);
        new WebServiceManager().updateUser(hint, this, getActivity());
    }

    /**
     * With wipeDatabase set, encryption waits for deleteDB's completion callback. Otherwise it
     * runs here and is followed by the fingerprint store when that is enabled. encryptDB finishes
     * the host activity in both paths.
     */
    protected void finishPasswordFlow() {
        if (wipeDatabase) {
            deleteDB();
        } else {
            encryptDB();

            if (SplashIDSharedPreferences.getFingerprintUse(getActivity())) {
                storeFingerprintAsync();
            }
        }
    }

    /**
     * Runs on a plain background thread. It wraps the active password with SecretKeyWrapper under
     * the "splashid" alias and stores the result in the database; any exception is only printed,
     * so the password flow goes on without stored fingerprint data.
     */
    void storeFingerprintAsync() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    SecretKeyWrapper keyWrapper = new SecretKeyWrapper(getActivity(), "splashid");

                    byte[] encrypted = keyWrapper.
                            RSAEncrypt(isPasswordChange ? typedPassword : newPassword);

                    SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
                    dbHandler.storeFingerprint(encrypted);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Re-reads the field, so a password set elsewhere in typedPassword is replaced. An empty field
     * shows a toast and sends nothing. The LOGIN reply is handled in onSuccess.
     */
    void loginRequest() {
        typedPassword = passwordField.getText().toString();

        if (typedPassword.length() == 0) {
            SplashIDUtils.showToast(getString(R.string.empty_password),
                    Toast.LENGTH_SHORT, getActivity());
            return;
        }

        progressHandler.sendEmptyMessage(0);
        // The changed flag is set before the request; a rejected LOGIN resets it to 0.
        if (isPasswordChange) {
            SplashIDSharedPreferences.setPasswordChanged(getActivity(), 1);
        }
        new WebServiceManager().login(
                SplashIDSharedPreferences.getUserName(getActivity()), typedPassword,
                this, getActivity());
    }

    /**
     * Checks the password and its confirmation locally, then registers the user with isUpgrade
     * false; a SAVE_USER reply with save 1 leads straight into loginRequest.
     */
    void signUpUser() {
        typedPassword = passwordField.getText().toString();
        String confirm = confirmField.getText().toString();
        String hint = hintField.getText().toString();

        if (!isPasswordSuitable(null,
                null, typedPassword, confirm, getActivity())) {
            return;
        }

        progressHandler.sendEmptyMessage(0);

        /* Save the user details */

        new WebServiceManager().saveUser(
                SplashIDSharedPreferences.getUserName(getActivity()),
                typedPassword, hint, false, this, getActivity(), LaunchRegDetailsActivity.StrEU, LaunchRegDetailsActivity.StrEmail, LaunchRegDetailsActivity.StrMarketing);
    }

    /**
     * Takes the user name from the database rather than from shared preferences, and the password
     * straight from the field.
     */
    private void saveUser(String hint, boolean isUpgrade) {

        progressHandler.sendEmptyMessage(0);
        SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
        String userName = dbHandler.readStoredUserName();

        new WebServiceManager().saveUser(
                userName,
                passwordField.getText().toString(), hint, isUpgrade, this, getActivity(), LaunchRegDetailsActivity.StrEU, LaunchRegDetailsActivity.StrEmail, LaunchRegDetailsActivity.StrMarketing);
    }

    /**
     * The reply arrives as GET_PWD_HINT and fills hintField.
     */
    private void getPwdHintFromServer() {
        new WebServiceManager().getPwdHint(getActivity(), this);
    }

    /**
     * Rewrites records, unassigned types, assigned types and categories, in that order, with the
     * new cryptor. encryptDB installs the old-password cryptor in
     * SplashIDWorldObject.cryptorRecords before calling this.
     */
    void reencryptData(SplashCryptor cryptor) {
        reencryptRecords(cryptor);
        reencryptTypes(cryptor, false);
        reencryptTypes(cryptor, true);
        reencryptCategories(cryptor);
    }

    /**
     * Column 0 is the category name used as the update key; column 1 is the stored blob, turned
     * into a string and encrypted again. An empty cursor only gets closed.
     */
    void reencryptCategories(SplashCryptor cryptor) {
        CategoryDBHandler handler = new SplashIDDatabaseHandler(getActivity()).getCategoryDBHandler();

        Cursor catCursor = handler.getAllCategoryCursor();
        int len = catCursor.getCount();
        int index = 0;
        if (len > 0 && catCursor.moveToFirst()) {
            while (index < len) {
                String name = catCursor.getString(0);
                byte[] data = catCursor.getBlob(1);

                byte[] newDataEncrypted = cryptor.encryptString(SplashIDEncryptorUtil.convertBlobToString(data));

                handler.updateEncryptedCategory(name, newDataEncrypted);

                index++;
                catCursor.moveToNext();
            }
        }
        catCursor.close();
    }

    /**
     * Collects every duid first and closes the cursor before any row is rewritten, then loads,
     * re-encrypts and updates one record at a time.
     */
    void reencryptRecords(SplashCryptor cryptor) {

        RecordDBHandler handler = new SplashIDDatabaseHandler(getActivity()).getRecordsDBHandler();

        Cursor recCursor = handler.getAllRecDuidCursor();
        long[] duids = null;
        int len = recCursor.getCount();
        int index = 0;
        if (len > 0 && recCursor.moveToFirst()) {
            duids = new long[len];

            while (index < len) {
                duids[index++] = recCursor.getLong(0);
                recCursor.moveToNext();
            }
        }
        recCursor.close();

        if (len > 0) {
            for (long duid : duids) {
                SplashIDRecord record = handler.getDataRecord(duid);

                SplashIDRecord encryptedRecord = new SplashIDRecord();
                // SplashIDEncryptedDataRecord is an inner class, so it needs an enclosing
                // SplashIDRecord instance to be created.
                SplashIDRecord.SplashIDEncryptedDataRecord newRecord = encryptedRecord.new SplashIDEncryptedDataRecord();
                newRecord.duid = record.duid;
                newRecord.uid = record.uid;
                newRecord.notes = cryptor.encryptString(record.notes);

                // A record carries exactly 10 value slots, and each is encrypted on its own.
                newRecord.values = new byte[10][];
                for (int j = 0; j < 10; ++j)
                    newRecord.values[j] = cryptor.encryptString(record.values[j]);

                newRecord.attachmentName = cryptor.encryptString(record.attachmentName);

                newRecord.attachmentKey = cryptor.encryptString(record.attachmentKey);
                handler.updateEncryptedRecord(newRecord, false);

            }
        }
    }

    /**
     * The assigned flag selects which set of types is read and written back. Type names are
     * gathered first so the cursor is closed before updates.
     */
    void reencryptTypes(SplashCryptor cryptor, boolean assigned) {

        TypeDBHandler handler = new SplashIDDatabaseHandler(getActivity()).getTypesDBHandler();

        Cursor typeCursor = handler.getAllTypes(assigned);
        String[] typeNames = null;
        int typesCount = typeCursor.getCount();
        int index = 0;

        if (typesCount > 0 && typeCursor.moveToFirst()) {
            typeNames = new String[typesCount];
            while (index < typesCount) {
                typeNames[index++] = typeCursor.getString(0);
                typeCursor.moveToNext();
            }
        }

        typeCursor.close();

        if (typesCount > 0) {
            for (String name : typeNames) {
                SplashIDType type = handler.getType(name, assigned);
                SplashIDType encryptedType = new SplashIDType();
                SplashIDType.SplashIDEncryptedType newType = encryptedType.new SplashIDEncryptedType();
                newType.fields = new byte[10][];
                // Icon, mask and uid are copied over as they are; only the name and the 10 fields
                // are encrypted.
                newType.idIcon = type.idIcon;
                newType.mask = type.mask;
                newType.uid = type.uid;
                newType.name = cryptor.encryptString(type.name);
                for (int j = 0; j < 10; ++j)
                    newType.fields[j] = cryptor.encryptString(type.fields[j]);

                handler.updateEncryptedType(newType, assigned);

            }
        }
    }

    /**
     * Shows a loading dialog and runs the wipe on AsyncJob. onComplete dismisses the dialog and
     * calls encryptDB whether the wipe succeeded or not.
     */
    private void deleteDB() {
        final ProgressDialog loading = SplashIDUtils.createLoadingDailog(getActivity());
        loading.show();
        AsyncJob asyncJob = new AsyncJob(new AsyncListener() {
            @Override
            public void onProgressUpdate(long progress) {

            }

            @Override
            public void onComplete(boolean success) {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
                encryptDB();
            }

        });

        asyncJob.execute(new Runnable() {
            @Override
            public void run() {
                SplashIDDatabaseHandler dbhandler = new SplashIDDatabaseHandler(
                        getActivity());
                try {
                    String userName = SplashIDSharedPreferences.getUserName(getActivity());

                    // Deletes the database file, then drops and recreates the tables through the
                    // handler, so a fresh schema exists before the sample data goes in.
                    File dbFile = new File(dbhandler.getSQLDBPath());
                    if (dbFile.exists()) {
                        dbFile.delete();
                    }

                    dbhandler.dropTables();
                    dbhandler.reCreateTables();

                    TelephonyManager teleManager = (TelephonyManager) getActivity()
                            .getSystemService(Context.TELEPHONY_SERVICE);

                    // The sample data is keyed by the telephony device id when READ_PHONE_STATE is
                    // granted, and by ANDROID_ID otherwise.
                    String UID = "";

                    if (ContextCompat
                            .checkSelfPermission(getActivity(),
                                    android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                        // Without phone state permission fall back to ANDROID_ID
                        UID = Settings.Secure.getString(getActivity()
                                        .getBaseContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                    } else {

                        UID = teleManager.getDeviceId();
                    }

                    dbhandler.populateSamples(UID, userName, getActivity());

                    // The last-updated time is reset to "0" after the rebuild.
                    SplashIDSharedPreferences.setLastUpdatedTime(getActivity(), "0");

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure reports false and returns, so the success report below is skipped.
                    asyncJob.notifyComplete(false);
                    return;
                }

                asyncJob.notifyComplete(true);
            }
        });
    }

    /**
     * savePassword stores the new password and returns its cryptor. When oldPassword is set, the
     * old-password decryptor is installed globally first, and the new cryptor replaces it after
     * re-encryption. An exception yields RESULT_CANCELED, but the result intent is still sent and
     * the activity finishes.
     */
    private void encryptDB() {
        int result = 0;
        try {
            SplashCryptor cryptor;
            if (isPasswordChange) {
                cryptor = new SplashIDDatabaseHandler(getActivity())
                        .savePassword(typedPassword);
            } else {
                cryptor = new SplashIDDatabaseHandler(getActivity())
                        .savePassword(newPassword);
            }

            if (oldPassword != null) {
                SplashIDWorldObject.cryptorRecords = SplashBlowfishCryptor
                        .createRecordDecryptor(oldPassword);
            }

            reencryptData(cryptor);
            SplashIDWorldObject.cryptorRecords = cryptor;

            result = Activity.RESULT_OK;
        } catch (Exception e) {
            result = Activity.RESULT_CANCELED;
            e.printStackTrace();
        }

        Intent resultData = new Intent();
        // With IS_PWD_CHANGE, the typed password becomes current and HomeScreenActivity.SHOLUDSYNC
        // is set; otherwise newPassword becomes current. Either way the password goes back in the
        // "password" extra.
        if (isPasswordChange) {
            HomeScreenActivity.STR_PWD = typedPassword;
            HomeScreenActivity.SHOLUDSYNC = true;
            resultData.putExtra("password", typedPassword);
        } else {
            HomeScreenActivity.STR_PWD = newPassword;
            resultData.putExtra("password", newPassword);
        }
        getActivity().setResult(result, resultData);
        getActivity().finish();
    }


    /**
     * Builds a cryptor from the typed text and encrypts the crib with it. The result matches the
     * stored bytes only when the same password produced them; a null stored value gives false.
     */
    private boolean compareWithLocalPassword(String typedPassword) {
        SplashIDDatabaseHandler dbhandler = new SplashIDDatabaseHandler(
                getActivity());
        byte[] encryptPassword = dbhandler.getEncryptedPwd();
        SplashCryptor cryptor = SplashBlowfishCryptor
                .createRecordDecryptor(typedPassword);
        byte[] dataEncry = cryptor.encryptCrib();
        return typedPassword != null && encryptPassword != null
                && Arrays.equals(dataEncry, encryptPassword);
    }

    /**
     * Runs the checks in order and shows the first failure in an alert. A null oldPassword skips
     * the current-password test, and a null storedPassword never matches the same-as-current test.
     */
    private static boolean isPasswordSuitable(String oldPassword,
                                              byte[] storedPassword, String newPassword,
                                              String confirmPassword, Context context) {

        boolean hasError = false;
        String errorMsg = "";

        // trim() makes whitespace-only input count as empty: "   " fails here, while "a b" passes
        // this check.
        if ((oldPassword != null && oldPassword.trim().length() == 0)
                || newPassword.trim().length() == 0
                || confirmPassword.trim().length() == 0) {
            hasError = true;
            errorMsg = "Password can not be empty.";
            mAlertDialog = SplashIDUtils.createAlertDialog(errorMsg, context);
            mAlertDialog.show();
            return false;
        }

        byte[] dataEncryold = null;
        if (oldPassword != null) {
            SplashCryptor cryptorold = SplashBlowfishCryptor
                    .createRecordDecryptor(oldPassword);
            dataEncryold = cryptorold.encryptCrib();
        }
        byte[] dataEncrynew = null;
        SplashCryptor cryptornew = SplashBlowfishCryptor
                .createRecordDecryptor(newPassword);
        dataEncrynew = cryptornew.encryptCrib();

        // The current password is checked only when both the old text and the stored bytes are
        // present.
        if (oldPassword != null && storedPassword != null
                && !Arrays.equals(dataEncryold, storedPassword)) {
            errorMsg = context.getString(R.string.msg_wrong_current_pwd);
            hasError = true;
        } else if (!newPassword.equals(confirmPassword)) {
            errorMsg = context.getString(R.string.msg_new_confirm_pwd_mismatch);
            hasError = true;
        } else if (dataEncrynew != null && Arrays.equals(dataEncrynew, storedPassword)) {
            errorMsg = context.getString(R.string.msg_ensure_old_new_different);
            hasError = true;
        } else if (newPassword.length() < 2) {
            errorMsg = context.getString(R.string.msg_pwd_must_have_2chars_2unique_chars);
            hasError = true;
        } else {
            // the password needs at least two distinct characters
            errorMsg = context.getString(R.string.msg_pwd_must_have_2chars_2unique_chars);
            hasError = true;
            // Starts as an error and clears on the first character that differs from the first
            // one: "aab" passes at index 2, while "aaaa" keeps the error.
            char firstChar = newPassword.charAt(0);
            for (int i = 1; i < newPassword.length(); ++i) {
                if (firstChar != newPassword.charAt(i)) {
                    hasError = false;
                    break;
                }
            }
        }

        if (hasError) {
            mAlertDialog = SplashIDUtils.createAlertDialog(errorMsg, context);
            mAlertDialog.show();
        }

        return !hasError;
    }

    /**
     * Dismisses the progress dialog first, even when the fragment is detached. Exception types
     * 1026, 1027 and 1065 show the server's own message; every other type shows a generic error.
     */
    @Override
    public void onFailure(SplashIDConstants.Operation operation, SplashIDException exception) {
        progressHandler.sendEmptyMessage(1);

        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exception.getExecptionType() == 1026 || exception.getExecptionType() == 1027 || exception.getExecptionType() == 1065) {
                    SplashIDUtils.showToast(exception.getMessage(), Toast.LENGTH_SHORT, getActivity());
                } else {
                    SplashIDUtils.showToast(getString(R.string.internal_server_error), Toast.LENGTH_SHORT, getActivity());
                }
            }
        });
    }


    /**
     * List results only dismiss the progress dialog; no operation here acts on them.
     */
    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int statusCode,
                          String serverResponse, ArrayList<?> list) {
        progressHandler.sendEmptyMessage(1);

    }

    /**
     * Each case below runs on the callback's thread; the UI changes are posted with runOnUiThread
     * in most cases.
     */
    @Override
    public void onSuccess(SplashIDConstants.Operation operation, int statusCode,
                          String serverResponse, Object result) {
        progressHandler.sendEmptyMessage(1);
        switch (operation) {
            case SAVE_USER:
                // A detached fragment drops the SAVE_USER reply. A save value of 1 signs the user
                // in; any other value shows a not-saved alert, and a null result shows an error
                // toast.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            User user = (User) result;
                            if (user.getSave() == 1) {
                                loginRequest();
                            } else {
                                String errorMsg = "";
                                errorMsg = getString(R.string.user_not_saved_msg);
                                mAlertDialog = SplashIDUtils.createAlertDialog(errorMsg, getActivity());
                                mAlertDialog.show();

                            }

                        } else {
                            SplashIDUtils.showToast(getString(R.string.error_response), Toast.LENGTH_SHORT, getActivity().getApplicationContext());
                        }
                    }
                });

                break;
            case MAIL_PWD_HINT:
                if (result != null) {
                    final int status = ((User) result).getStatus();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Status 1 reports the hint as sent and status 3 reports that no
                                // hint was set; any other status shows nothing.
                                if (status == 1) {
                                    mAlertDialog = SplashIDUtils.createAlertDialog("Hint was succesfully sent to your mailbox", getActivity());
                                    mAlertDialog.setTitle("Password Hint Mail");
                                    mAlertDialog.show();
                                } else if (status == 3) {
                                    mAlertDialog = SplashIDUtils.createAlertDialog("You have not set a password hint", getActivity());
                                    mAlertDialog.setTitle("Password Hint Mail");
                                    mAlertDialog.show();
                                }
                            }
                        });
                    }
                }
                break;
            case UPDATE_UPGRADE_USER:
                // The upgrade update is followed by a login with the field's current text.
                progressHandler.sendEmptyMessage(1);
                loginRequest();
                break;
            case LOGIN:
                // Status 2 or 4 means a wrong password: the field is cleared and the changed flag
                // set by loginRequest is reset to 0.
                if (statusCode == 2 || statusCode == 4) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            passwordField.setText("");
                            SplashIDSharedPreferences
                                    .setPasswordChanged(getActivity(), 0);
                            mAlertDialog = SplashIDUtils.createAlertDialog(getString(R.string.msg_pwd_incorrect), getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            mAlertDialog.show();
                        }
                    });


                } else {
                    // Any other status proceeds only when the stored isPwdCorrect preference is
                    // true; otherwise the reply ends with the dialog dismissed and nothing else.
                    if (SplashIDSharedPreferences.isPwdCorrect(getActivity())) {
                        SplashCryptor cryptor = SplashBlowfishCryptor
                                .createRecordDecryptor(typedPassword);

                        HomeScreenActivity.STR_PWD = typedPassword;
                        SplashIDWorldObject.cryptorRecords = cryptor;

                        // Sample data is added only when no cloud-sync option has been recorded,
                        // with true for a new sign-up and false for a returning user.
                        if (isSignUp
                                && !SplashIDSharedPreferences
                                .isCloudSyncOptionProvided(getActivity())) {
                            new SplashIDDatabaseHandler(getActivity())
                                    .populateSamples(true, getActivity());
                        }

                        if (!isSignUp
                                && !SplashIDSharedPreferences
                                .isCloudSyncOptionProvided(getActivity())) {
                            new SplashIDDatabaseHandler(getActivity())
                                    .populateSamples(false, getActivity());
                        }

                        SplashIDSharedPreferences.setResetTime(getActivity(),
                                System.currentTimeMillis());
                        SplashIDSharedPreferences.setScreenLocked(getActivity(),
                                false);

                        // With IS_PWD_CHANGE, the data is re-encrypted from OLD_PWD to the typed
                        // password and the activity finishes with it, skipping the setup and
                        // navigation below.
                        if (isPasswordChange) {
                            finishPasswordFlow();
                            return;
                        } else {
                            SplashIDUtils.initializeAESKeys(SplashIDSharedPreferences.getUserName(getActivity()), typedPassword);
                            // Records the database name, version 15, platform, user, password and
                            // device id before the user leaves this screen.
                            DataBaseRecord record = new DataBaseRecord("SplashIDDataBase.db", 15, "Android", SplashIDSharedPreferences.getUserName(getActivity()), typedPassword, SplashIDUtils.getDeviceId(getActivity()));
                            SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
                            dbHandler.insertDBInfo(record);

                            Intent intent = new Intent();
                            // A new sign-up goes to sync selection; otherwise two-factor
                            // authentication is used only when it is required and a non-zero
                            // reference id is stored, and the home screen is the default.
                            if (isSignUp) {
                                intent.setClass(getActivity(), SyncSelectionActivity.class);
                            } else if (SplashIDUtils.is2FactorAuthRequired(getActivity()) == 1 && SplashIDSharedPreferences.get2FactorRefId(getActivity()) != 0) {
                                intent.setClass(getActivity(), TwoFactorAuthActivity.class);
                            } else {
                                intent.setClass(getActivity(), HomeScreenActivity.class);
                            }
                            SplashIDSharedPreferences.setSplashIDSevenSetupDone(getActivity(), true);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }

                }
                break;
            case GET_PWD_HINT:
                progressHandler.sendEmptyMessage(1);
                // Only status 1 carries a hint. It is Base64-decoded and decrypted with a cryptor
                // built from SplashIDEncryptorUtil.ENCRYPTION_KEY; a decode failure is printed and
                // the field is left empty.
                if (result != null && ((User) result).getStatus() == 1) {
                    try {
                        SplashBlowfishCryptor cryptor = new SplashBlowfishCryptor();
                        cryptor.initWithPlainTextPassword(SplashIDEncryptorUtil.ENCRYPTION_KEY);

                        passwordHint = cryptor.decryptString(Base64.decode(((User) result).getHint()));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hintField.setText(passwordHint);
                            }
                        });

                    } catch (Base64DecoderException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case CHANGE_PASSWORD:
                progressHandler.sendEmptyMessage(1);
                int auth = 0;
                int save = 0;

                if (result != null) {
                    User user = (User) result;
                    auth = user.getAuth();
                    save = user.getSave();
                }
                // Success needs auth 1 or 13 together with save 1; a null result leaves both at 0
                // and shows the error alert.
                if ((auth == 1 || auth == 13) && save == 1) {
                    // The transaction id is invalidated before re-encryption, and the login type
                    // is set to false after it.
                    SplashIDSharedPreferences.setTransIDValid(getActivity(), false);
                    finishPasswordFlow();
                    // The cloud still holds what the old password encrypted: it all goes up again.
                    new SplashIDDatabaseHandler(getActivity()).addRecordsToSyncTable();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.msg_password_success), Toast.LENGTH_LONG).show();
                        }
                    });
                    SplashIDSharedPreferences.setLoginType(getContext(), false);

                } else {
                    mAlertDialog = SplashIDUtils.createAlertDialog(getString(R.string.error_msg), getActivity());
                    mAlertDialog.show();
                }

                break;
            case CHANGE_PASSWORD_OFFLINE:
                progressHandler.sendEmptyMessage(1);
                int saveData = 0;
                if (result != null) {
                    User user = (User) result;
                    saveData = user.getSave();
                }
                // A save value of 1 marks HomeScreenActivity as the login caller, then re-encrypts
                // locally and reports success; any other value, including a null result, shows the
                // error alert.
                if (saveData == 1) {
                    HomeScreenActivity.mIsLoginCaller = true;
                    finishPasswordFlow();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.msg_password_success), Toast.LENGTH_LONG).show();
                        }
                    });
                    SplashIDSharedPreferences.setLoginType(getContext(), false);
                } else {
                    mAlertDialog = SplashIDUtils.createAlertDialog(getString(R.string.error_msg), getActivity());
                    mAlertDialog.show();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Failures that carry a status code only dismiss the progress dialog; no message is shown to
     * the user.
     */
    @Override
    public void onFailure(SplashIDConstants.Operation operation, int statusCode, String cause) {
        progressHandler.sendEmptyMessage(1);

    }
}
