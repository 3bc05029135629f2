/*
 * Builds random passwords from user-chosen character classes and a length slider, and shows a
 * strength meter as the settings change. The slider length and checkbox states are kept as strings
 * in the "password" shared preferences and restored in onCreate. The length is saved when a slider
 * drag ends. Checkbox clicks and the generate and select buttons go to separate listener objects,
 * while focus changes and slider touches refresh the session timer. generatePassword packs the
 * choices into bit flags for PasswordEngine. onResume and onActivityResult run the lock-screen and
 * cipher-key handling under request code 9.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.splashidandroid.R;

public class PasswordGenerator extends BaseActivity implements OnFocusChangeListener, OnSeekBarChangeListener {
	SeekBar lengthSeekBar;
	TextView lengthLabel;
	ProgressBar progressBar;
	TextView passwordView;
	SharedPreferences prefs;
	/**
	 * The class flags default to false and keep that value when no preference is stored for them.
	 */
	boolean smallChars = false;
	boolean capitalChars = false;
	boolean numbers = false;
	boolean specialChars = false;
	boolean specialSymbols = false;
	String password = "";
	int strength = 0;
	SessionManager sessionTimer;
	protected boolean wasPaused = false;

	PasswordEngine generator = new PasswordEngine();
	/**
	 * The Handler is created with the activity on the main thread, so posted runnables update the
	 * meter on that thread.
	 */
	private Handler handler = new Handler();

	OnClickListener generateClick = new GenerateClickListener(this);
	OnClickListener checkBoxClick = new CheckBoxClickListener(this);

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		setContentLayout(R.layout.passwordgenerator);
		sessionTimer = SessionManager.getInstance();
		// Mode 0 is private mode. Every value this file stores is saved as a string.
		prefs = getSharedPreferences("password", 0);
		lengthSeekBar = (SeekBar) findViewById(R.id.seek);
		lengthSeekBar.setOnFocusChangeListener(this);
		lengthLabel = (TextView) findViewById(R.id.seekprogress);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		lengthSeekBar.setOnSeekBarChangeListener(this);
		passwordView = (TextView) findViewById(R.id.password);
		restoreSettings();
	}

	private void restoreSettings() {
		String progress = prefs.getString("progress", null);
		if (progress != null) {
			// Integer.parseInt throws NumberFormatException on a stored value that is not a
			// number. With nothing stored, the length starts at 3.
			lengthSeekBar.setProgress(Integer.parseInt(progress));
		} else {
			lengthSeekBar.setProgress(3);
		}
		
		String sc = prefs.getString("smallchars", null);
		if (sc != null)
		{
			smallChars = Boolean.parseBoolean(sc);
		}
		
		String cc = prefs.getString("capitalchars", null);
		if (cc != null)
		{
			capitalChars = Boolean.parseBoolean(cc);
		}
		
		String nums = prefs.getString("numbers", null);
		if (nums != null)
		{
			numbers = Boolean.parseBoolean(nums);
		}
		
		String spc = prefs.getString("spchars", null);
		if (spc != null)
		{
			specialChars = Boolean.parseBoolean(spc);
		}
		
		String spsymbols = prefs.getString("spsymbols", null);
		if (spsymbols != null)
		{
			specialSymbols = Boolean.parseBoolean(spsymbols);
		}
		updateStrength();

		// Each checkbox shows its restored flag and shares the same focus listener and click
		// listener.
		CheckBox checkBox = (CheckBox) findViewById(R.id.passwordsmallcharacters);
		checkBox.setChecked(smallChars);
		checkBox.setOnFocusChangeListener(this);
		checkBox.setOnClickListener(checkBoxClick);

		checkBox = (CheckBox) findViewById(R.id.passwordcapitalcharacters);
		checkBox.setChecked(capitalChars);
		checkBox.setOnFocusChangeListener(this);
		checkBox.setOnClickListener(checkBoxClick);

		checkBox = (CheckBox) findViewById(R.id.passwordnumbers);
		checkBox.setChecked(numbers);
		checkBox.setOnFocusChangeListener(this);
		checkBox.setOnClickListener(checkBoxClick);

		checkBox = (CheckBox) findViewById(R.id.passwordspcharacters);
		checkBox.setChecked(specialChars);
		checkBox.setOnFocusChangeListener(this);
		checkBox.setOnClickListener(checkBoxClick);

		checkBox = (CheckBox) findViewById(R.id.passwordspsymbols);
		checkBox.setChecked(specialSymbols);
		checkBox.setOnFocusChangeListener(this);
		checkBox.setOnClickListener(checkBoxClick);

		Button button = (Button) findViewById(R.id.passwordgenerate);
		button.setOnClickListener(generateClick);
		// Both buttons share generateClick.
		button = (Button) findViewById(R.id.passwordselect);
		button.setOnClickListener(generateClick);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		//refresh timer
		if(sessionTimer != null)
		{
			sessionTimer.updateLastActivity(System.currentTimeMillis());
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Every slider change, whether from the user or from setProgress, relabels the length and
		// recomputes the strength.
		lengthLabel.setText("Password Length: " + progress);
		updateStrength();
	}

	public void updateStrength() {
		// Score from the selected character classes, scaled by the length
		strength = 0;
		if (smallChars)
			strength += 10;
		if (capitalChars)
			strength += 10;
		if (numbers)
			strength += 10;
		if (specialChars)
			strength += 30;
		if (specialSymbols)
			strength += 30;
		
		// With no class selected the score is forced to 0. Otherwise 100 is added, so lowercase
		// alone scores 110.
		if (!(smallChars||capitalChars||numbers||specialChars||specialSymbols)) strength=0;
		else strength+=100;
		
		// These four steps compute score × length / 30 with integer truncation. Example: lowercase
		// plus numbers gives 120; at length 12, 120 × 12 × 100 / 30 / 100 = 48, which maps to
		// level 2.
		strength *= (lengthSeekBar.getProgress());
		strength *= 100;
		strength /= 30;
		strength /= 100;

		handler.post(new Runnable() {
			@Override
			public void run() {
				// The runnable reads the field when it runs, so a later updateStrength may already
				// have changed it. Levels are 0 for a score of 0, 1 up to 33, 2 up to 66, 3 up to
				// 99 and 4 above that. The view must be a ProgressBarView or the cast throws.
				progressBar.setProgress(strength);
				if (strength == 0) {
					((ProgressBarView) progressBar).setLevel(0);
				} else if (strength <= 33) {
					((ProgressBarView) progressBar).setLevel(1);
				} else if (strength <= 66) {
					((ProgressBarView) progressBar).setLevel(2);
				} else if (strength <= 99) {
					((ProgressBarView) progressBar).setLevel(3);
				} else
					((ProgressBarView) progressBar).setLevel(4);
				progressBar.invalidate();
			}
		});
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//refresh timer
		if(sessionTimer != null)
		{
			sessionTimer.updateLastActivity(System.currentTimeMillis());
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		SharedPreferences.Editor edit = prefs.edit();
		// Saved only when a drag ends, and commit writes synchronously. Changes made by
		// setProgress alone are not stored.
		edit.putString("progress", seekBar.getProgress() + "");
		edit.commit();
	}

	public String generatePassword() {
		int len = lengthSeekBar.getProgress();
		
		// Bit flags of the selected character classes; 64 is always set
		int charSet = 64;
		
		// Example: lowercase plus numbers gives 64 | 65 | 4 = 69, and capitals alone give 64 | 2 =
		// 66.
		if (smallChars) charSet |= 65;
		if (capitalChars) charSet |= 2;
		if (numbers) charSet |= 4;
		if (specialChars) charSet |= 8;
		if (specialSymbols) charSet |= 16;
		
		// The buffer holds at least 3 chars, even for shorter lengths. trim drops leading and
		// trailing whitespace from the returned chars.
		char[] buf = new char[len < 3 ? 3 : len];
		char[] generated = generator.generate(len, charSet, buf);

		String res = new String(generated).trim();
		return res;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		wasPaused = true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(LockSettings.isLockEnabled(this) && 
				AppPreferences.isLockOnResume(this) && SessionManager.shouldLock(this))
		{
			wasPaused = false;
			Intent intent = new Intent(this, BlankActivity.class);
			startActivityForResult(intent, 9);
			SessionManager.getInstance().reset();
		} else if (LockSettings.isLockEnabled(this) && wasPaused 
				&& SessionManager.shouldLock(this))
		{
			wasPaused = false;
			// The timeout setting is in minutes, converted to milliseconds and compared with the
			// time since the session's last recorded activity.
			long lockTime = LockSettings.getLockTimeout(this) * 60000L;
			if ((System.currentTimeMillis() - SessionManager.getInstance().lastActivityTime) > lockTime) {
				Intent intent = new Intent(this, BlankActivity.class);
				startActivityForResult(intent, 9);
				SessionManager.getInstance().reset();
			}
		}
		SessionManager.markVisible(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(RESULT_OK == resultCode)
		{
			if(data != null)
			{
				String t = data.getStringExtra("result");
				if(null!= t)
				{
					if(t.equals("false")) 
					{
						setResult(RESULT_OK, data);
						finish();
						return;
					}
				}
			}
		}
		if (requestCode == 9)
		{
			if (data != null)
			{
				// The lock screen's password replaces the global one. Its hash picks either a
				// PasswordHasher with a derived key or the DefaultCipherKey, and the result
				// becomes the current cipher key.
				SplashID.password = data.getStringExtra("password");
				CipherKey key = new DefaultCipherKey();
				byte[] hash = PasswordHasher.hash(SplashID.password);
				if (hash != null && hash.length > 1)
				{
					// A usable password hash replaces the default key
					PasswordHasher hasher = new PasswordHasher();
					key = hasher;
					byte[] keyBytes = PasswordHasher.deriveKey(hash);
					hasher.setKey(DatabaseHelper.toKey(new String(keyBytes).trim()));
				}
				CipherHolder.current = key;
			}
			
			if(!AppPreferences.isOfflineMode(this) && NetworkUtil.isConnected(this) 
					&& AppPreferences.isAutoSyncEnabled(this))
				new SyncTask().execute(new Activity[]{ this });
		}
	}
}
