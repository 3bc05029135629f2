/*
 * Shows the activation layout, uses an optional userType string extra to set the subscribe
 * button's label and listener, and binds the no-thanks button to a CloseClickListener built with
 * this activity.
 */
package com.branovik.splashid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.branovik.splashid.util.DialogFactory;
import com.splashidandroid.R;

public class Subscription extends BaseActivity {
	private Button subscribeButton;
	private Button remindLaterButton;
	private Button noThanksButton;
	private Button infoButton;
	private String userType;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWithCustomTitle(R.layout.activation_dialog);

		subscribeButton = (Button)findViewById(R.id.subscribe);
		infoButton = (Button)findViewById(R.id.info);
		remindLaterButton = (Button)findViewById(R.id.remind_later);
		noThanksButton = (Button)findViewById(R.id.no_thanks);

		Intent intent = getIntent();
		progressDialog = DialogFactory.createProgressDialog(this);

		// A missing intent or userType extra leaves the subscribe button with its layout text and
		// no listener from this method.
		if(intent != null && intent.hasExtra("userType")) {
			userType = intent.getStringExtra("userType");
			if(userType.equals(7)){
				subscribeButton.setText("Free 30 Day Trial");
				subscribeButton.setOnClickListener(new TrialClickListener(this, intent));
			}
			else if(userType.equals(13)){
				subscribeButton.setText("Subscribe 0.99$/month");
			}
			else if(userType.equals(1)){
				
			}
		}

		bindButtons();
	}

	private void bindButtons() {
		noThanksButton.setOnClickListener(new CloseClickListener(this));
	}

	protected void onMessage(String message) {
		
	}
	

}
