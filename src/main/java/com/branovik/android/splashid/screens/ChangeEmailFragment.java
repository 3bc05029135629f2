package com.branovik.android.splashid.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Changes the account's email from the account settings. The password is checked against the
 * stored one (as the home screen's change-email dialog checks it), the new email must match its
 * confirmation and be well formed, then the server changes it; an account that is not activated
 * yet uses the request that also resends the activation link. Results 1 and 2 keep the new email
 * in the settings and as the database's user name, and the screen closes once the message is read.
 */
public class ChangeEmailFragment extends Fragment implements WebServiceCallback {

	EditText newEmailField;
	EditText confirmEmailField;
	EditText passwordField;
	String newEmail;
	Context appContext;
	ProgressDialog loadingDialog;

	public static ChangeEmailFragment newInstance(boolean activated) {
		ChangeEmailFragment fragment = new ChangeEmailFragment();
		Bundle args = new Bundle();
		args.putBoolean("activated", activated);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_change_email, container, false);
		((EditText) view.findViewById(R.id.et_old_email)).setText(SplashIDSharedPreferences.getUserName(getActivity()));
		newEmailField = (EditText) view.findViewById(R.id.et_new_email);
		confirmEmailField = (EditText) view.findViewById(R.id.et_confirm_email);
		passwordField = (EditText) view.findViewById(R.id.et_password);
		view.findViewById(R.id.btn_change).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChangeEmail();
			}
		});
		return view;
	}

	void onChangeEmail() {
		newEmail = newEmailField.getText().toString();
		String password = passwordField.getText().toString();
		byte[] storedCrib = new SplashIDDatabaseHandler(getActivity()).getEncryptedPwd();
		// Checks run in order: password, matching confirmation, address pattern; the first
		// failure shows its own message.
		if (TextUtils.isEmpty(password)
				|| !Arrays.equals(SplashBlowfishCryptor.createRecordDecryptor(password).encryptCrib(), storedCrib)) {
			SplashIDUtils.showAlertDlg(getActivity(), "Incorrect Password", "You entered incorrect password. Please try again");
			// Only the password field is cleared; the typed emails stay.
			passwordField.setText("");
		} else if (!newEmail.equals(confirmEmailField.getText().toString())) {
			SplashIDUtils.showAlertDlg(getActivity(), "Error", "New email and Confirm email do not match.");
		} else if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
			SplashIDUtils.showAlertDlg(getActivity(), "Error", "Please enter a valid email id.");
		} else {
			appContext = getActivity().getApplicationContext();
			loadingDialog = SplashIDUtils.createLoadingDailog(getActivity());
			loadingDialog.show();
			String currentEmail = SplashIDSharedPreferences.getUserName(getActivity());
			if (getArguments().getBoolean("activated")) {
				new WebServiceManager().changeEmail(Operation.CHANGE_ACTIVATED_EMAIL, newEmail, currentEmail, this,
						getActivity());
			} else {
				new WebServiceManager().changeNonActivatedEmail(Operation.CHANGE_NONACTIVATED_EMAIL, newEmail,
						currentEmail, this, getActivity());
			}
		}
	}

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Result codes: 0 invalid input, 1 changed and link sent, 2 changed but the link failed, 3 the
	 * update failed, 5 the email has an account already.
	 */
	@Override
	public void onSuccess(Operation operation, int status, String message, Object result) {
		dismissLoading();
		final boolean changed = status == 1 || status == 2;
		// The account has the new email now, so it is kept even when the screen has closed.
		if (changed) {
			SplashIDSharedPreferences.setUserName(appContext, newEmail);
			new SplashIDDatabaseHandler(appContext).saveUserName(newEmail);
		}
		if (!isAdded()) {
			return;
		}
		String text;
		if (changed) {
			text = status == 1 ? "Email changed successfully. Activation link was sent to your email"
					: "Email changed successfully. Failed to send activation link";
		} else if (status == 0) {
			text = "Email change is unsuccessful. Please provide valid input";
		} else if (status == 3) {
			text = "Failed to update email";
		} else {
			text = "Email already exists. Please choose a different email.";
		}
		SplashIDUtils.showAlertDlg(getActivity(), "Change Email", text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (changed && isAdded()) {
					getFragmentManager().popBackStack();
				}
			}
		});
	}

	@Override
	public void onSuccess(Operation operation, int status, String message, ArrayList<?> list) {
	}

	@Override
	public void onFailure(Operation operation, SplashIDException exception) {
		dismissLoading();
		if (isAdded())
			SplashIDUtils.showToast(getString(R.string.internal_server_error), Toast.LENGTH_SHORT, getActivity());
	}

	@Override
	public void onFailure(Operation operation, int status, String message) {
		dismissLoading();
		if (isAdded())
			SplashIDUtils.showToast(message != null ? message : getString(R.string.error_response),
					Toast.LENGTH_SHORT, getActivity());
	}
}
