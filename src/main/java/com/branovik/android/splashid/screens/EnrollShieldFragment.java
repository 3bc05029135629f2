/*
 * Collects a user's name, address, email, birth date, identity and card numbers, builds a CSIDUser
 * from the trimmed values and sends it through WebServiceManager with the enrollment operation,
 * this fragment acting as the callback. progressHandler shows an Enrolling dialog before the
 * request. The message-failure, plain-success and list-success callbacks dismiss it; a failure
 * toasts the server message, and an ID verification result with entries opens
 * IDVerificationFragment. Field text is saved in onSaveInstanceState and put back in
 * onActivityCreated when the fragment is recreated.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.shield.entities.CSIDUser;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

public class EnrollShieldFragment extends Fragment implements
		WebServiceCallback {

	public static EnrollShieldFragment newInstance() {
		EnrollShieldFragment enrollFragment = new EnrollShieldFragment();
		return enrollFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Bound in onCreateView; read when Enroll is pressed and saved and restored by key across
	 * recreation.
	 */
	EditText firstNameField;
	EditText lastNameField;
	EditText addressField;
	EditText cityField;
	EditText stateField;
	EditText zipCodeField;
	EditText emailField;
	EditText dobField;
	EditText ssnField;
	EditText creditCardField;

	Button enrollButton;
	Button cancelButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_enroll, null);

		firstNameField = (EditText) view.findViewById(R.id.et_first_name);
		lastNameField = (EditText) view.findViewById(R.id.et_last_name);
		addressField = (EditText) view.findViewById(R.id.et_address);
		cityField = (EditText) view.findViewById(R.id.et_city);
		stateField = (EditText) view.findViewById(R.id.et_state);
		zipCodeField = (EditText) view.findViewById(R.id.et_zip_code);
		emailField = (EditText) view.findViewById(R.id.et_email_address);
		dobField = (EditText) view.findViewById(R.id.et_dob);
		ssnField = (EditText) view.findViewById(R.id.et_ssn);
		creditCardField = (EditText) view
				.findViewById(R.id.et_credit_card_number);

		enrollButton = (Button) view.findViewById(R.id.btn_enroll);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);

		cancelButton.setOnClickListener(clickListener);
		enrollButton.setOnClickListener(clickListener);

		return view;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_enroll) {
				CSIDUser user = new CSIDUser();
				user.setFirstName(firstNameField.getText().toString().trim());
				user.setLastName(lastNameField.getText().toString().trim());
				user.setAddress(addressField.getText().toString().trim());
				user.setCity(cityField.getText().toString().trim());
				user.setState(stateField.getText().toString().trim());
				user.setEmailAddress(emailField.getText().toString().trim());
				// The zip code and the date of birth (MMDDYYYY) are read as numbers: an empty or
				// non-numeric one is refused here, before any request is made.
				try {
					user.setZipCode(Integer.parseInt(zipCodeField.getText()
							.toString().trim()));
					user.setDOB(Long.valueOf(dobField.getText().toString().trim()));
				} catch (NumberFormatException e) {
					SplashIDUtils.showToast(getString(R.string.shield_msg_zip_dob),
							Toast.LENGTH_SHORT, getActivity().getApplicationContext());
					return;
				}
				user.setSSN(ssnField.getText().toString().trim());
				user.setCreditCardNumber(creditCardField.getText().toString()
						.trim());

				// The dialog opens only after both numbers parsed, so a refused zip code or birth
				// date never leaves it showing.
				progressHandler.sendEmptyMessage(1);

				WebServiceManager wsManager = new WebServiceManager();

				// The outcome arrives through this fragment's WebServiceCallback methods, which
				// close the dialog.
				wsManager.getDetails(Operation.ENROL_REQ_CODE, user,
						EnrollShieldFragment.this, getActivity());

			} else if (v.getId() == R.id.btn_cancel) {
				getActivity().onBackPressed();
			}
		}
	};

	ProgressDialog progressDialog = null;

	/**
	 * Here what 1 shows the dialog and any other value hides it. The dialog is created once and
	 * reused, and hiding first checks that it is showing, so extra hide messages do no harm.
	 */
	Handler progressHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getActivity());
				}
				progressDialog.setMessage("Enrolling..");
				progressDialog.show();
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so the fields exist; keys must match those written in
		// onSaveInstanceState, and a missing key restores an empty field.
		if (savedInstanceState != null) {
			firstNameField.setText(savedInstanceState.getString("fname", ""));
			lastNameField.setText(savedInstanceState.getString("lname", ""));
			addressField.setText(savedInstanceState.getString("address", ""));
			cityField.setText(savedInstanceState.getString("city", ""));
			stateField.setText(savedInstanceState.getString("state", ""));
			zipCodeField.setText(savedInstanceState.getString("zip", ""));
			emailField.setText(savedInstanceState.getString("email", ""));
			dobField.setText(savedInstanceState.getString("dob", ""));
			ssnField.setText(savedInstanceState.getString("ssn", ""));
			creditCardField.setText(savedInstanceState.getString("credit_card",
					""));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Raw text is saved, not parsed values, so a zip code or date that would be refused comes
		// back exactly as typed.
		outState.putString("fname", firstNameField.getText().toString());
		outState.putString("lname", lastNameField.getText().toString());
		outState.putString("address", addressField.getText().toString());
		outState.putString("city", cityField.getText().toString());
		outState.putString("state", stateField.getText().toString());
		outState.putString("zip", zipCodeField.getText().toString());
		outState.putString("email", emailField.getText().toString());
		outState.putString("dob", dobField.getText().toString());
		outState.putString("ssn", ssnField.getText().toString());
		outState.putString("credit_card", creditCardField.getText().toString());
	}

	@Override
	public void onFailure(Operation operation,
			final SplashIDException exception) {

	}

	@Override
	public void onSuccess(Operation operation, int successCode, String message,
			Object obj) {

	}

	@Override
	public void onFailure(Operation operation, int errorCode,
			final String message) {
		// Dismisses the dialog first, then toasts through runOnUiThread; with no attached activity
		// the message is dropped.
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

	@Override
	public void onSuccess(Operation operation, int successCode, String message) {
		// A plain success only closes the dialog; nothing further follows.
		progressHandler.sendEmptyMessage(0);
	}

	@Override
	public void onSuccess(Operation operation, int successCode, String message,
			final ArrayList<?> list) {
		progressHandler.sendEmptyMessage(0);
		// Only an ID verification result with at least one entry leads on; the list goes unchanged
		// to IDVerificationFragment, shown through goToPortraitView, so the host activity must be
		// a HomeScreenActivity.
		if (operation == Operation.ID_VERIFICATION_REQ_CODE) {
			if (list.size() > 0) {

				if (getActivity() != null) {

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							IDVerificationFragment idVerificationFragment = IDVerificationFragment
									.newInstance((ArrayList) list);
							((HomeScreenActivity) getActivity())
									.goToPortraitView(idVerificationFragment,
											null, null);
						}
					});

				}

			}
		}

	}

}
