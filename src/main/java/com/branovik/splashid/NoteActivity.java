/*
 * Shows a read-only note passed in by the caller and closes with a cancelled result from its Done
 * menu item. Key events refresh the shared session timer, and onResume may show the lock screen
 * under request code 9. onActivityResult uses that screen's password to reset the cipher key and
 * may start a sync, or it passes a "false" result back to the caller.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.splashidandroid.R;

public class NoteActivity extends BaseActivity {
	
	TextView noteText;
	LinearLayout noteLayout;
	String noteString;
	SessionManager sessionTimer;
	/**
	 * Starts true, so the first onResume after creation can already run the idle-timeout check.
	 */
	protected boolean wasPaused = true;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentLayout(R.layout.notelayout);
		sessionTimer = SessionManager.getInstance();
		noteText = (TextView) findViewById(R.id.notetext);
		noteLayout = (LinearLayout) findViewById(R.id.notelayout);
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			// Without the "noteString" extra the field stays null, and setText(null) leaves the
			// text view empty.
			noteString = extras.getString("noteString");
		}
		noteText.setText(noteString);
		noteLayout.invalidate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		// Item id 1 is matched in onMenuItemSelected.
		menu.add(Menu.NONE, 1, 0, R.string.menu_done);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		super.onMenuItemSelected(featureId, item);
		switch(item.getItemId()) 
		{
		case 1:
			closeNote();
			break;
		}
		return true;
	}
	
	public void closeNote() {
		if(sessionTimer != null) {
			// Resets the session timer, then reports RESULT_CANCELED with no data before
			// finishing.
			sessionTimer.reset();
		}
		setResult(Activity.RESULT_CANCELED);
	    finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(sessionTimer != null)
		{
			sessionTimer.updateLastActivity(System.currentTimeMillis());
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(sessionTimer != null)
		{
			sessionTimer.updateLastActivity(System.currentTimeMillis());
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		wasPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With lock-on-resume, the lock screen opens whenever the session says to lock. Otherwise,
		// after a pause, it opens only when the idle time exceeds the timeout; for example, a
		// 2-minute setting gives 120000 ms.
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
				// With data, the hash of the new password decides the key. A hash longer than one
				// byte builds a PasswordHasher keyed from the derived bytes, and anything else
				// leaves the DefaultCipherKey.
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
			
			// Auto-sync needs online mode, a network connection and the auto-sync setting, all at
			// once.
			if(!AppPreferences.isOfflineMode(this) && NetworkUtil.isConnected(this) 
					&& AppPreferences.isAutoSyncEnabled(this))
				new SyncTask().execute(new Activity[]{ this });
		}
	}
	
}
