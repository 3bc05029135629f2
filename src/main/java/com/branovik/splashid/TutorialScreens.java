/*
 * Walks the user through four tutorial pages and, after the last one, marks the tutorial done and
 * returns RESULT_OK with result "true". counter holds the step after the one on screen: onCreate
 * shows counter and then increments it, and the value is saved across recreation. Advancing is
 * handed to NextButtonListener. On resume it sends the user to the password prompt when a lock is
 * due, and it rebuilds the cipher key from the password the prompt returns.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.splashidandroid.R;

public class TutorialScreens extends BaseActivity {

	TextView ListText;
	TextView BodyText;
	android.widget.Button buttons;
	/**
	 * One past the step currently shown once onCreate has run; it starts at 1 so the first launch
	 * shows step 1.
	 */
	int counter = 1;
	/**
	 * Set only when showStep falls past the last page and finishes the activity.
	 */
	boolean mbm_Exit = false;
	protected boolean mbm_Pause = false;

	protected ActivityTimer activityTimer;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// do not allow taking screen shot on
		// device of print screen of the activity
		if (Build.VERSION.SDK_INT > 10) {
			// FLAG_SECURE is applied only when the SDK version is above 10.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		activityTimer = ActivityTimer.getInstance();
		setTitle("Getting Started 1/4");
		if (savedInstanceState != null) {
			counter = savedInstanceState.getInt("counter");
			// The saved value is one past the visible step, so it is stepped back: a saved 3 shows
			// step 2 again and then returns to 3.
			counter--;
		}

		setLayout(R.layout.tutorial);

		ListText = (TextView) findViewById(R.id.listview_text);
		BodyText = (TextView) findViewById(R.id.main_text);
		buttons = (Button) findViewById(R.id.next);
		buttons.requestFocus();
		buttons.setOnClickListener(new NextButtonListener(this));
		showStep(counter);

		buttons.requestFocus();
		// Moves counter past the step just shown.
		counter++;

	}

	@Override
	protected void onResume() {
		// if password is on and the call back is
		// true then forward
		// the user to password screen
		if (SecuritySettings.isPasswordOn(this)
				&& SettingsHelper.isCallbackPause(this)
				&& ActivityTimer.isLockRequired(this)) {

			// Unlike the sync screen, this check does not depend on setup being done.
			mbm_Pause = false;			
			Intent main;
			main = new Intent(this, BlankActivity.class);
			// 9 is the request code of the login screen
			startActivityForResult(main, 9);
			activityTimer = ActivityTimer.getInstance();
			activityTimer.reset();

		} else if (SecuritySettings.isPasswordOn(this)
				&& mbm_Pause
				&& ActivityTimer.isLockRequired(this)) {

			mbm_Pause = false;
			// Timeout minutes are turned into milliseconds as a long; for example, 2 minutes gives
			// 120000 ms, compared with the time since the last key event.
			long timeout = SecuritySettings.getTimeoutMinutes(this) * 60000L;
			long lastPressTime = activityTimer.lastActivity;
			if ((System.currentTimeMillis() - lastPressTime) > timeout) {
				Intent main;
				main = new Intent(this, BlankActivity.class);
				startActivityForResult(main, 9);
				activityTimer.reset();
			}
		}
		
		// Registers this screen with ActivityTimer as the one now in front.
		ActivityTimer.setCurrentActivity(this);

		super.onResume();
	}

	/**
	 * Reset the activity timer for idle time each time a key event occurs
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(activityTimer != null)
			activityTimer.setLastActivity(System.currentTimeMillis());
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(activityTimer != null)
			activityTimer.setLastActivity(System.currentTimeMillis());
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// we check what the result was for the requestCode passed. Every
		// activity that needs to return some result should have its requestCode
		// defined and then it can be used in its parent activity

		if (resultCode == RESULT_OK && data != null) {

			String result = data.getStringExtra("result");
			if (result != null && result.equals("false")) {
				Intent intent = new Intent();
				intent.putExtra("result", "false");
				// A new intent carrying only result "false" is returned, so the password and any
				// other extras are not passed up.
				setResult(RESULT_OK, intent);
				finish();
				return;
			}
		}

		// 9 is the request code of the login screen
		if (requestCode == 9) {
			if (data != null) {
				SplashID.password = data.getStringExtra("password");

				String pass = SplashID.password;

				CipherKey key = null;
				EmptyCipherKey ecKey = new EmptyCipherKey();
				key = ecKey;

				byte[] bpassword = PasswordHasher.hashPassword(pass);
				// A hash of one byte or less leaves the empty key in place; a longer one is
				// unpacked, trimmed and turned into a key with deriveKey.
				if (bpassword != null && bpassword.length > 1) {

					key = new PasswordHasher();
					byte[] arrPass = PasswordHasher.unpack(bpassword);

					String str = new String(arrPass);
					str = str.trim();

					((PasswordHasher) key).setKey(DatabaseHelper.deriveKey(str));
				}
				// Published globally for the rest of the app once a password has come back.
				CipherHolder.cipherKey = key;
			}

			// if cloud sync is on and autologin is off then we need to start
			// sync here
			
			if (!SettingsHelper.isAutoLoginSet(this)
					&& SyncHelper.isCloudSyncOn(this)) {
				// Sync starts only when auto-login is not set, cloud sync is on and syncing is
				// enabled.
				if (SettingsHelper.isSyncEnabled(
						TutorialScreens.this)) {
					new SyncTask()
							.execute(this);
				}
			}
		}
	}

	protected void onPause() {
		// Marks the pause so the next onResume measures idle time.
		mbm_Pause = true;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves counter as it is, one past the visible step; onCreate steps it back on restore.
		outState.putInt("counter", counter);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Steps 1 to 4 set the title and text, and step 4 also relabels the button "Done". Any other
	 * step, such as 5 or 0, ends the tutorial.
	 */
	final void showStep(int step) {
		switch (step) {
		case 1:

			setTitle("Getting Started 1/4");
			ListText.setText("List View");

			break;
		case 2:

			setTitle("Getting Started 2/4");
			ListText.setText("Edit View");
			BodyText.setText(R.string.tutorial_2);

			break;
		case 3:
			setTitle("Getting Started 3/4");
			ListText.setText("Set Password");
			BodyText.setText(R.string.tutorial_3);

			break;
		case 4:
			setTitle("Getting Started 4/4");
			ListText.setText("Done");
			BodyText.setText(R.string.tutorial_4);

			buttons.setText("Done");
			break;

		default:
			// Marks the tutorial done and returns result "true" before finishing, so the caller
			// can tell it finished from a cancelled password prompt.
			mbm_Exit = true;
			Intent intent = new Intent();
			intent.putExtra("result", "true");
			setResult(RESULT_OK, intent);
			SettingsHelper.setTutorialDone(this,
					true);
			finish();

		}

		buttons.requestFocus();
	}
}
