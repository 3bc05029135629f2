/*
 * Shows a web page in a WebView with JavaScript enabled and enforces the app lock whenever the
 * screen comes back to the foreground. onPause sets paused. onResume then either locks at once
 * (lock enabled, logged in, session active) or, after a pause, locks only when the time since
 * SessionManager's lastActivity exceeds the configured timeout; key presses refresh that time.
 * Locking starts BlankActivity with request code 9. onActivityResult uses the password it returns
 * to rebuild the shared CipherHolder key and may start a sync, and it passes a "false" result on
 * to the caller before closing.
 */
package com.branovik.splashid;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.splashidandroid.R;

public class UserGuide extends BaseActivity {

    WebView webView;

    ScrollView scrollView;

    SessionManager lockState;

    protected boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.user_guide);
        setLayout(R.layout.synchelp);
        lockState = SessionManager.getInstance();
        webView = (WebView) findViewById(R.id.link_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.vendor.example/product/userguide/android/");
        scrollView = (ScrollView) findViewById(R.id.helpscrolllayout);
        // A view must be able to take focus to receive key events, so the scroll view is made
        // focusable for its key listener.
        scrollView.setFocusableInTouchMode(true);
        scrollView.setFocusable(true);
        scrollView.setOnKeyListener(new UserGuideKeyListener(this));
    }

    @Override
    protected void onResume() {

        // A logged-in user whose session is no longer active gets the login screen; an active
        // session locks only after the timeout below.
        if (LockSettings.isLockEnabled(this) && AppPreferences.isLoggedIn(this) && !SessionManager.isActive(this)) {
            paused = false;
            startActivityForResult(new Intent(this, BlankActivity.class), 9);
            SessionManager.getInstance().lock();
        } else if (LockSettings.isLockEnabled(this) && paused && SessionManager.isActive(this)) {
            paused = false;
            // The long literal makes the product a long. With 5 minutes the limit is 300000 ms: a
            // lastActivity 400000 ms ago locks, while one 200000 ms ago does not.
            long timeoutMillis = LockSettings.getTimeoutMinutes(this) * 60000L;
            if (System.currentTimeMillis()
                    - SessionManager.getInstance().lastActivity > timeoutMillis) {
                startActivityForResult(new Intent(this, BlankActivity.class), 9);
                SessionManager.getInstance().lock();
            }
        }
        // touch runs after both checks, so it cannot affect the elapsed-time comparison above.
        SessionManager.touch(this);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (lockState != null) {
            // Any key press counts as activity and pushes back the timeout checked in onResume.
            lockState.setLastActivity(System.currentTimeMillis());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (lockState != null) {
            lockState.setLastActivity(System.currentTimeMillis());
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Marks the pause so that the next onResume takes the timeout branch.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This check runs for every request code. A "false" result is forwarded to the caller in
        // the same form and this screen closes.
        if (resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            if (result != null && result.equals("false")) {
                Intent intent = new Intent();
                intent.putExtra("result", "false");
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
        }

        // 9 is the request code used when starting BlankActivity in onResume.
        if (requestCode == 9) {
            if (data != null) {
                SplashID.password = data.getStringExtra("password");
                String fileName = SplashID.password;

                // The key stays an EmptyCipherKey unless encode yields at least two bytes; in that
                // case a PasswordHasher keyed from the decoded, trimmed and decrypted value
                // replaces it.
                CipherKey key = new EmptyCipherKey();

                byte[] value = PasswordHasher.encode(fileName);
                if (value != null && value.length > 1) {
                    PasswordHasher hasher = new PasswordHasher();
                    key = hasher;
                    byte[] mappedValue = PasswordHasher.decode(value);
                    String sourceValue = new String(mappedValue);
                    hasher.setKey(DatabaseHelper.decrypt(sourceValue.trim()));
                }
                // This shared static key is replaced every time code 9 returns with data.
                CipherHolder.key = key;
            }

            // The sync starts only when no upgrade is required, a network is available and records
            // are pending. It runs even when data is null.
            if (!AppPreferences.isUpgradeRequired(this) && NetworkUtil.isNetworkAvailable(this) && AppPreferences.isRecordsPending(this)) {
                new SyncTask().execute(this);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 1 is the id matched in onMenuItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_back);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);

        switch (item.getItemId()) {
            case 1:
                cancel();
                break;
        }

        // Returns true for every item, after super has run.
        return true;
    }

    public void cancel() {
        // RESULT_CANCELED lets the caller tell this exit apart from the "false" result sent with
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }
}
