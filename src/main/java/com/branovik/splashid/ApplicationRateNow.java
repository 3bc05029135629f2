/*
 * Shows a dialog asking the user to rate the app, with rate now, remind later and no thanks
 * buttons. Each button's listener handles that choice, and RateKeyListener receives key events
 * while the dialog is up.
 */
package com.branovik.splashid;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.splashidandroid.R;

public class ApplicationRateNow extends BaseActivity {
	DatabaseHelper dbHelper = null;
	AlertDialog rateDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = DatabaseHelper.getInstance(this);
		AlertDialog.Builder abtDialog = new AlertDialog.Builder(this);
		abtDialog.setTitle("Rate the Application");
		abtDialog.setMessage(getString(R.string.msg_please_rate_application));
		abtDialog.setPositiveButton("Rate Now", new RateNowListener(this));
		abtDialog.setNeutralButton("Remind me later", new RemindLaterListener(
				this));
		abtDialog.setNegativeButton("No Thanks", new NoThanksListener(this));
		
		abtDialog.setOnKeyListener(new RateKeyListener(this));
		rateDialog = abtDialog.create();
		rateDialog.show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning false for back skips the default handling, which would otherwise finish the
		// activity. Other keys are handled as usual.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onDestroy() {

		// The dialog is dismissed before the activity goes away, and the helper's database is
		// closed if it is open.
		if (rateDialog != null) {
			rateDialog.dismiss();
		}

		if (dbHelper.database != null) {
			dbHelper.database.close();
		}
		super.onDestroy();
	}
}
