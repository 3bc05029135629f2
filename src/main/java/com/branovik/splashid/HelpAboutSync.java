/*
 * Sync help screen that blocks screenshots on newer devices, loads a help page in a
 * JavaScript-enabled WebView and closes through a Back menu item or a key listener. It keeps the
 * same lock cycle as the other screens: onPause sets paused, and onResume may open BlankActivity
 * with request code 9. onActivityResult for that code rebuilds the global cipher key and may start
 * a sync. Key presses refresh the session's last activity time, which the timeout check reads.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.splashidandroid.R;

public class HelpAboutSync extends com.branovik.splashid.BaseActivity {

  /**
   * Shared SessionManager instance, used to timestamp key presses.
   */
  protected SessionManager session;
  WebView webView;
  ScrollView scrollView;
  protected boolean paused = false;

  @SuppressLint("NewApi")
  @Override
	public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // SDK_INT greater than 10 means API 11 and above; older devices get no flag.
    if (Build.VERSION.SDK_INT > 10) {
      // Disable screen shots.  3.0 and greater use new SECURE flag
      getWindow().addFlags(8192); // WindowManager.LayoutParams.FLAG_SECURE
    } 

    setTitle(R.string.synchelp);
    setContentLayout(R.layout.synchelp);

    session = SessionManager.getInstance();

    webView = (WebView) findViewById(R.id.link_view);
    // JavaScript is enabled before loadUrl so scripts on the page run on first load.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl("https://help.vendor.example/android/sync.htm");

    scrollView = (ScrollView) findViewById(R.id.helpscrolllayout);
    scrollView.setFocusableInTouchMode(true);
    scrollView.setFocusable(true);
    // The ScrollView is made focusable so it can receive the key events that BackKeyListener
    // handles.
    scrollView.setOnKeyListener(new BackKeyListener(this));

  }

  @Override
  protected void onResume() {
    // Check for password lock
    if(LockSettings.isLockEnabled(this) && (AppPreferences.isLockPending(this)) && SessionManager.isLockAllowed(this)){
            // Same two-branch lock check as the other screens: a pending lock always shows
            // BlankActivity, while a resume after a pause shows it only when the timeout has
            // passed.
            paused = false;
            final Intent intent = new Intent(this, BlankActivity.class);
            startActivityForResult(intent, 9);
            SessionManager.getInstance().reset();
    }else if(LockSettings.isLockEnabled(this) && paused && SessionManager.isLockAllowed(this)) {
        paused = false;
        // For example, a 10 minute setting gives 600000 ms.
        long timeout = 60000L * LockSettings.getLockTimeoutMinutes(this);
        if(System.currentTimeMillis() - SessionManager.getInstance().lastActivityTime > timeout) {
            final Intent intent = new Intent(this, BlankActivity.class);
            startActivityForResult(intent, 9);
            SessionManager.getInstance().reset();
        }
    }
    SessionManager.register(this);
    // Here super.onResume runs last, after the lock check and registration.
    super.onResume();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (session != null) {
      // Every key press or release moves lastActivityTime forward, which delays the timeout lock.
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
  protected void onPause() {
    paused = true;
    super.onPause();
  }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            // Unlike the other screens, this builds a new intent that carries only "result" set to
            // "false" instead of forwarding data.
            if(result!=null && result.equals("false")) {
                // Pass the result on and close this activity
                Intent i = new Intent();
                i.putExtra("result","false");
                setResult(RESULT_OK,i);
                finish();
                return;
            }
        }
        // Request code 9 is the BlankActivity launched from onResume.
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
                    // The trim changes the string that toKeyBytes receives, so it affects the key.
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
                // Sync needs the delete flag clear, a network and sync enabled.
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
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Adds a Back item with id 1, which onMenuItemSelected matches.
    menu.add(0, 1, 0, R.string.menu_back);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // The base handler runs first, but its result is ignored and this method always returns true.
    super.onMenuItemSelected(featureId, item);
    switch (item.getItemId()) {
    case 1:
      cancelAndClose();
      break;
    }
    return true;
  }

  public void cancelAndClose() {
    // The caller receives RESULT_CANCELED with no data.
    setResult(RESULT_CANCELED);
    finish();
  }

}
