/*
 * Lets the user pick an icon from a grid that IconAdapter fills, scrolled to the index passed as
 * "iconIndex"; IconClickListener2 handles taps. It follows the shared lock cycle: onPause sets
 * paused, and onResume may open BlankActivity with request code 9. onActivityResult for that code
 * rebuilds the global cipher key. Key events refresh the session timestamp, and onDestroy resets
 * the session.
 */
package com.branovik.splashid;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;

import com.splashidandroid.R;

public class IconPickerActivity extends BaseActivity {
	/**
	 * Stays 0 when the intent has no extras.
	 */
	int selectedIndex;
	SessionManager session;
	protected boolean paused = false;

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    session = SessionManager.getInstance();
    setContentLayout(R.layout.icongridlayout);

    // Enable up button on Action bar
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    Bundle extras = getIntent().getExtras();
    if(extras != null){
    	// getInt also returns 0 when the key is missing.
    	selectedIndex = extras.getInt("iconIndex");
    }

    GridView gridView = (GridView) findViewById(R.id.myGrid);
    gridView.setAdapter(new IconAdapter(this, this));
	// Scrolls the grid so the passed index is in view.
	gridView.setSelection(selectedIndex);

    gridView.setOnItemClickListener(new IconClickListener2(this));
  }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK && data != null) {
                String result = data.getStringExtra("result");
                // A "false" result forwards the same data and closes this screen without running
                // the code 9 handling.
                if(result!=null && result.equals("false")) {
                    // Pass the result on and close this activity
                    setResult(RESULT_OK,data);
                    finish();
                    return;
                }
            }
            // Request code 9 is the BlankActivity started in onResume.
            if(requestCode==9) {
                if(data!=null) {
                    SplashID.password = data.getStringExtra("password");
                    String password = SplashID.password;
                    // Default to the empty key
                    CipherKey key = new EmptyCipherKey();
                    byte[] finalPwd = PasswordHasher.getPasswordBytes(password);
                    // If a password exists, build the key from it
                    if(finalPwd!=null && finalPwd.length > 1) {
                        PasswordHasher hasher = new PasswordHasher();

                        key = hasher;
                        byte[] hashed = PasswordHasher.decodeKey(finalPwd);
                        // Leading and trailing characters at or below a space are trimmed before
                        // conversion, so they never reach the key.
                        String s = new String(hashed).trim();
                        byte[] pwd = DatabaseHelper.toKeyBytes(s);
                        hasher.setKey(pwd);
                    }
                    // Set up global copy of active key
                    CipherHolder.activeKey = key;
                }
                //Do a Sync immediately after logging-in using a password; to sync any pending data.
                boolean deleteDB = AppPreferences.shouldDeleteDb(this);
                // If deleteDB flag is set, then skip sync
                if(!deleteDB){
                    // See if the network is available
                    boolean checkNetwork = NetworkUtil.isNetworkAvailable(this);
                    // Sync runs only if the delete flag is clear, the network is up and sync is
                    // enabled.
                    if(checkNetwork) {
                        // See if sync is enabled
                        boolean flag = AppPreferences.isSyncEnabled(this);
                        if(flag) {
                            new SyncTask().execute(this);
                        }
                    }
                }
            }
        }

  @Override
  public void onPause(){
    super.onPause();
    // Here paused is set after super.onPause, unlike the other screens.
    paused = true;
  }

  @Override
  public void onResume(){
    super.onResume();
    // Check for password lock
    if(LockSettings.isLockEnabled(this) && (AppPreferences.isLockPending(this)) && SessionManager.isLockAllowed(this)){
              paused = false;
              final Intent intent = new Intent(this, BlankActivity.class);
              startActivityForResult(intent, 9);
              SessionManager.getInstance().reset();
    }else if(LockSettings.isLockEnabled(this) && paused && SessionManager.isLockAllowed(this)) {
        paused = false;
        // For example, 3 minutes gives 180000 ms of allowed idle time.
        long timeout = 60000L * LockSettings.getLockTimeoutMinutes(this);
        if(System.currentTimeMillis() - SessionManager.getInstance().lastActivityTime > timeout) {
            final Intent intent = new Intent(this, BlankActivity.class);
            startActivityForResult(intent, 9);
            SessionManager.getInstance().reset();
        }
    }
    // Registration happens on every resume, whichever branch ran.
    SessionManager.register(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (session != null) {
      // Key activity refreshes lastActivityTime, which the onResume timeout compares against.
      session.setLastActivityTime(System.currentTimeMillis());
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (session != null) {
      session.setLastActivityTime(System.currentTimeMillis());
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onDestroy() {
    if( session != null ){
      // Calls reset on the shared SessionManager instance when this activity is destroyed.
      session.reset();
    }
    super.onDestroy();
  }
}
