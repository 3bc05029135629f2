/*
 * Opens a URL from the launch intent in a WebView with JavaScript enabled, and keeps the userName
 * and password extras in fields while WebLoginClient, given this activity, handles page events. On
 * resume it applies the lock check: it locks at once when lock is enabled, the user is logged in
 * and the session is active, or after a pause it locks when the timeout has passed, starting
 * BlankActivity with request code 9.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.splashidandroid.R;

public class WebLogin extends BaseActivity {

	String userName = null;
	String password = null;

	WebView webView;

	SessionManager lockState;

	protected boolean paused = false;

	int retryCount = 0;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE stops screenshots and hides the window's contents in the recent-apps view.
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		setLayout(R.layout.weblogin);

		lockState = SessionManager.getInstance();

		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("url");
		userName = bundle.getString("userName");
		password = bundle.getString("password");

		url = url.trim();
		if (url != null && !url.startsWith("http"))
			url = "https://" + url;

		webView = (WebView) findViewById(R.id.webview);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.loadUrl(url);
		webView.setWebViewClient(new WebLoginClient(this));
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (LockSettings.isLockEnabled(this) && AppPreferences.isLoggedIn(this) && !SessionManager.isActive(this)) {
			paused = false;
			startActivityForResult(new Intent(this, BlankActivity.class), 9);
			SessionManager.getInstance().lock();
		} else if (LockSettings.isLockEnabled(this) && paused && SessionManager.isActive(this)) {
			paused = false;
			long timeoutMillis = LockSettings.getTimeoutMinutes(this) * 60000L;
			if (System.currentTimeMillis()
					- SessionManager.getInstance().lastActivity > timeoutMillis) {
				startActivityForResult(new Intent(this, BlankActivity.class), 9);
				SessionManager.getInstance().lock();
			}
		}

		SessionManager.touch(this);
	}
}
