/*
 * Collects an opt-out code typed by the user and hands this activity to OptOutTask to process it.
 * Back presses are ignored.
 */
package com.branovik.splashid;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.splashidandroid.R;

public class OptOutActivity extends BaseActivity {
	
	ProgressDialog progressDialog;
	String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.screen_optout_code);
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing on this screen
	}

	public void onClickOK(View view) {
		EditText editText = (EditText) findViewById(R.id.edit_code);
		// The code is read into the field at click time, before the task is started.
		code = editText.getText().toString();
		new OptOutTask(this).execute(); 
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Dismisses any progress dialog still held, so it does not outlive the activity.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
