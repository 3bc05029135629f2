/*
 * Shows a quit-or-continue dialog about a runtime password change; its buttons are handled by
 * QuitDialogListener and ContinueDialogListener, each given this activity. When a child started
 * with request code 12 returns OK, this screen stores any returned password in SplashID.password,
 * marks the app logged in with a valid session, and finishes.
 */
package com.branovik.splashid;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.splashidandroid.R;

public class WrongPasswordActivity extends BaseActivity {

	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getString(R.string.quit_text), new QuitDialogListener(this));
		builder.setNegativeButton(getString(R.string.continue_text), new ContinueDialogListener(this));
		builder.setTitle(getString(R.string.password_change_runtime_heading));
		builder.setMessage(getString(R.string.password_change_runtime_msg));
		dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog on destroy keeps it from outliving this activity's window.
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 12:
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					// Without intent data the previous password is kept, but the flags below are
					// still set.
					SplashID.password = intent.getStringExtra("password");
				}
				SplashID.loggedIn = true;
				SplashID.sessionValid = true;
				finish();
			}
			break;
		}
	}

}
