/*
 * Collects three yes/no answers (EU, email, marketing) from radio groups and moves the user on to
 * password setup. Each group's listener writes its answer into static fields, sets that group's
 * answered flag, and shows or hides the later groups, the sorry text and the continue button. The
 * EU answer drives the rest: "Yes" clears and reopens the email and marketing groups, and "No"
 * hides them. The continue listener reads the static flags to decide between opening
 * UserPasswordActivity with a sign_up extra and showing a prompt.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

public class LaunchRegDetailsActivity extends BaseActivity {

	/**
	 * Hidden in onCreate; a choice in the EU or marketing group, or an email "Yes", makes it
	 * visible.
	 */
	Button regDetailsButton;
    /**
     * Shown only after an email "No"; any EU choice or an email "Yes" hides it.
     */
    TextView sorryEuText;
    /**
     * Each *Bool flag records whether its group has been answered, and each Str* field holds "Y"
     * or "N". Being static, they are shared across instances of this activity within the
     * process, and onCreate resets the answered flags.
     */
    public static boolean StrEUBool=false;
    public static String StrEU;
    public static boolean StrEmailBool=false;
    public static String StrEmail;
    public static boolean StrMarketingBool=false;
    public static String StrMarketing;
    private RadioGroup radioEUGroup,radioEmailGroup,radioMarketingGroup;
    private RadioButton radioButtonEmailYes,radioButtonMarketingYes,radioButtonEmailNo,radioButtonMarketingNo;
    private LinearLayout linearEmailGroup,linearMarketingGroup,linearEUGroup;

	
	TextView usernameText = null;
	
	/**
	 * Starts App Center with analytics and crash reporting, using the secret from
	 * SplashIDConstants; onCreate calls it after every listener is set.
	 */
	private void checkForCrashes() {
        AppCenter.start(getApplication(), SplashIDConstants.getAppCenterSecret(),
              Analytics.class, Crashes.class);
    }

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContent(R.layout.launch_reg_details);
        usernameText = (TextView)findViewById(R.id.tv_username);
        sorryEuText = (TextView)findViewById(R.id.tv_sorry_eu);
        radioEUGroup = (RadioGroup) findViewById(R.id.radioEU);
        radioEmailGroup = (RadioGroup) findViewById(R.id.radioEmail);
        radioMarketingGroup = (RadioGroup) findViewById(R.id.radioMarketing);
        radioButtonEmailYes=(RadioButton)findViewById(R.id.radioButtonEmailYes);
        radioButtonEmailNo=(RadioButton)findViewById(R.id.radioButtonEmailNo);
        radioButtonMarketingYes=(RadioButton)findViewById(R.id.radioButtonMarketingYes);
        radioButtonMarketingNo=(RadioButton)findViewById(R.id.radioButtonMarketingNo);
        linearEUGroup = (LinearLayout) findViewById(R.id.linearEU);
        linearEmailGroup = (LinearLayout) findViewById(R.id.linearEmail);
        linearMarketingGroup = (LinearLayout) findViewById(R.id.linearMarketing);
        usernameText.setText("User : " + SplashIDSharedPreferences.getUserName(getApplicationContext()));
        regDetailsButton = (Button)findViewById(R.id.btn_reg_details);
        regDetailsButton.setOnClickListener(continueClickListener);
        // The continue button stays hidden until at least one group has an answer.
        regDetailsButton.setVisibility(View.GONE);
        // The static flags outlive earlier instances of this screen, so they are cleared before
        // any listener can fire.
        StrEUBool=false;
        StrEmailBool=false;
        StrMarketingBool=false;

        radioEUGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // checkedId is the button the group reports; the isChecked test below skips the
                // update when that button is not checked.
                RadioButton eu =(RadioButton) group.findViewById(checkedId);
                boolean isChecked = eu.isChecked();
                // The EU group counts as answered as soon as it fires, before isChecked is tested.
                StrEUBool=true;
                sorryEuText.setVisibility(View.GONE);
                if(isChecked)
                {
                	regDetailsButton.setVisibility(View.VISIBLE);
                    if (eu.getText().equals("Yes"))
                    {
                        StrEU="Y";
                        // Email and marketing are preset to "Y", but their buttons are cleared and
                        // their flags reset, so both groups must be answered again before the
                        // first onClick branch can pass.
                        StrEmail="Y";
                        StrMarketing="Y";
                        radioButtonEmailYes.setChecked(false);
                        radioButtonEmailNo.setChecked(false);
                        radioButtonMarketingYes.setChecked(false);
                        radioButtonMarketingNo.setChecked(false);
                        StrEmailBool=false;
                        StrMarketingBool=false;
                        linearEmailGroup.setVisibility(View.VISIBLE);
                        linearMarketingGroup.setVisibility(View.VISIBLE);
                    }
                    else{
                        // An EU "No" hides the email and marketing groups and marks them
                        // unanswered, so the second branch of onClick lets the user continue.
                        StrEU="N";
                        StrEmailBool=false;
                        StrMarketingBool=false;
                        // The hidden email and marketing values are still stored as "Y".
                        StrEmail="Y";
                        StrMarketing="Y";
                        linearEmailGroup.setVisibility(View.GONE);
                        linearMarketingGroup.setVisibility(View.GONE);
                    }
                }
            }
        });
        radioEmailGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton eu =(RadioButton) group.findViewById(checkedId);
                boolean isChecked = eu.isChecked();
                // The email flag becomes true for either answer, which keeps the second onClick
                // branch from passing afterwards.
                StrEmailBool=true;
                if(isChecked)
                {
                    if (eu.getText().equals("Yes"))
                    {
                        // Only "Yes" writes StrEmail; "No" leaves it at the value the EU listener
                        // set.
                        StrEmail="Y";
                        sorryEuText.setVisibility(View.GONE);
                        linearMarketingGroup.setVisibility(View.VISIBLE);
                        regDetailsButton.setVisibility(View.VISIBLE);

                    }
                    else{
                        // After an email "No" the marketing group and the continue button are
                        // hidden. The user can move on only by switching email to "Yes" or by
                        // choosing in the EU group again.
                        sorryEuText.setVisibility(View.VISIBLE);
                        linearMarketingGroup.setVisibility(View.GONE);
                        regDetailsButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        radioMarketingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton eu =(RadioButton) group.findViewById(checkedId);
                boolean isChecked = eu.isChecked();
                StrMarketingBool=true;
                // The continue button is shown for either marketing answer.
                regDetailsButton.setVisibility(View.VISIBLE);

                if(isChecked)
                {
                    if (eu.getText().equals("Yes"))
                    {
                        StrMarketing="Y";
                    }
                    else{
                        StrMarketing="N";
                    }
                }
            }
        });

        checkForCrashes();
	}

	
	/**
	 * Built when the activity is constructed, so it already exists when onCreate attaches it to
	 * regDetailsButton.
	 */
	View.OnClickListener continueClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The user continues when all three groups are answered, or when only the EU group is
			// answered with "No" (the EU "No" path). Any other mix shows the prompt below.
			if((StrEUBool)&&(StrEmailBool)&&(StrMarketingBool))
            {
				// finish() removes this screen, so going back from password setup does not return
				// here.
				Intent i = new Intent(LaunchRegDetailsActivity.this, UserPasswordActivity.class);
		        i.putExtra("sign_up", true);
		        startActivity(i);
		        finish();
            }
            else if((StrEUBool)&&(StrEmailBool==false)&&(StrMarketingBool==false)&&("N".equals(StrEU)))
            {
            	Intent i = new Intent(LaunchRegDetailsActivity.this, UserPasswordActivity.class);
		        i.putExtra("sign_up", true);
		        startActivity(i);
		        finish();
            }
            else
            {
                AlertDialog.Builder alertDialog;
                alertDialog = new AlertDialog.Builder(LaunchRegDetailsActivity.this);
                alertDialog.setMessage("Please enter all the details.");
                alertDialog.setPositiveButton(LaunchRegDetailsActivity.this.getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            	// Confirming the prompt hides the continue button, so another
                            	// radio choice is needed to bring it back.
                            	regDetailsButton.setVisibility(View.GONE);
                            }
                        });
                Dialog retry_dialog = alertDialog.create();
                retry_dialog.show();
            }
		}
	};
	
	@Override
    protected void onResume() {
		super.onResume();
	}

}
