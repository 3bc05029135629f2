package com.branovik.android.splashid.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branovik.android.splashid.controller.TabPagerAdapter.PasswordOptions;
import com.branovik.android.splashid.customcontrols.CustomViewPager;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import java.util.List;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView.Cell;

/**
 * The pattern tab of TabPagerAdapter: LockPatternActivity's pattern screen (its layout, stages and
 * checks) as a tab of UserPasswordActivity or NewLockScreenActivity. The drawn pattern's text is
 * the password, and AlphaNumericFragment's flows take it from there: unlock, sign in, sign up or
 * change the password, as the extras that TabPagerAdapter puts ask.
 */
public class LockPatternFragment extends AlphaNumericFragment {

	TextView infoView;
	LockPatternView patternView;
	Button confirmButton;
	/** Null while comparing; while creating, the stage of LockPatternActivity's create mode. */
	LockPatternActivity.PatternStage stage;
	String patternString = "", secondString = "";

	public static LockPatternFragment newInstance(Intent intent) {
		Bundle args = intent.getExtras();
		args.putString("action", intent.getAction());
		LockPatternFragment fragment = new LockPatternFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.alp_lock_pattern_activity, container, false);
		Bundle args = getArguments();
		infoView = (TextView) layout.findViewById(R.id.alp_textview_info);
		patternView = (LockPatternView) layout.findViewById(R.id.alp_view_lock_pattern);
		confirmButton = (Button) layout.findViewById(R.id.alp_button_confirm);
		patternView.setOnPatternListener(patternListener);

		// The fields that AlphaNumericFragment's flows read the password from.
		passwordField = new EditText(getActivity());
		confirmField = new EditText(getActivity());
		newPasswordField = new EditText(getActivity());
		hintField = (EditText) layout.findViewById(R.id.alp_hint);
		signInButton = confirmButton;
		loadingDialog = new ProgressDialog(getActivity());

		if (args.getBoolean("LOCK_SCREEN")) {
			passwordOption = args.getBoolean("SHOW_CURRENT_PWD") ? PasswordOptions.GET_CURRENT_PWD
					: PasswordOptions.LOCK;
		} else if (args.getBoolean("IS_SIGNUP_REQUEST")) {
			passwordOption = PasswordOptions.SIGNUP;
		} else if (args.getBoolean("CHANGE_PWD")) {
			passwordOption = PasswordOptions.CHANGE_PWD;
		} else {
			passwordOption = PasswordOptions.SIGNIN;
		}
		isSignUp = passwordOption == PasswordOptions.SIGNUP;
		isChangePassword = passwordOption == PasswordOptions.CHANGE_PWD;
		if (args.getBoolean("IS_PWD_CHANGE")) {
			isPasswordChange = true;
			oldPassword = args.getString("OLD_PWD");
		}

		if (LockPatternActivity.ACTION_CREATE_PATTERN.equals(args.getString("action"))) {
			stage = LockPatternActivity.PatternStage.CONTINUE;
			hintField.setVisibility(View.VISIBLE);
			layout.findViewById(R.id.alp_viewgroup_footer).setVisibility(View.VISIBLE);
			confirmButton.setText(R.string.alp_cmd_continue);
			confirmButton.setOnClickListener(confirmClickListener);
			infoView.setText(R.string.alp_msg_draw_an_unlock_pattern);
			if (isChangePassword) {
				new WebServiceManager().getPwdHint(getActivity(), this);
			}
		} else {
			infoView.setText(R.string.alp_msg_draw_pattern_to_unlock);
		}
		return layout;
	}

	final Runnable clearPatternRunnable = new Runnable() {
		@Override
		public void run() {
			patternView.clearPattern();
		}
	};

	/** The pager does not swipe while a finger draws on the grid. */
	final LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
		@Override
		public void onPatternStart() {
			CustomViewPager.isEnabled = false;
			patternView.removeCallbacks(clearPatternRunnable);
		}

		@Override
		public void onPatternCleared() {
			CustomViewPager.isEnabled = true;
		}

		@Override
		public void onPatternDetected(List<Cell> pattern) {
			CustomViewPager.isEnabled = true;
			if (LockPatternActivity.isTooShort(pattern, LockPatternActivity.DEFAULT_MIN_WIRED_DOTS,
					patternView, infoView, clearPatternRunnable)) {
				return;
			}
			String drawn = LockPatternActivity.patternToString(pattern);
			if (stage == null) {
				passwordField.setText(drawn);
				submitPattern();
			} else {
				if (stage == LockPatternActivity.PatternStage.CONTINUE) {
					patternString = drawn;
				} else {
					secondString = drawn;
				}
				confirmButton.setEnabled(LockPatternActivity.showDrawnPattern(stage, patternString,
						drawn, infoView, patternView));
			}
		}
	};

	/** Continue moves to the stage that draws the pattern again; Confirm hands both on. */
	final View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (stage == LockPatternActivity.PatternStage.CONTINUE) {
				stage = LockPatternActivity.PatternStage.DONE;
				LockPatternActivity.showConfirmStage(patternView, infoView, confirmButton);
			} else {
				// A change reads the new password from newPasswordField, the rest from passwordField.
				(isChangePassword ? newPasswordField : passwordField).setText(patternString);
				confirmField.setText(secondString);
				submitPattern();
			}
		}
	};

	/** submitPassword stores the text tabs' login preference; the pattern's is 2. */
	void submitPattern() {
		submitPassword();
		if (getActivity() != null) {
			SplashIDSharedPreferences.setLoginPreference(getActivity(), 2);
		}
	}
}
