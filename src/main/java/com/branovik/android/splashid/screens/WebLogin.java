/*
 * Shows a web page inside the app and fills its login fields with credentials passed in the
 * launching intent. onCreate reads url, userName and password from the extras and loads the page.
 * It then installs a client whose onPageFinished injects a JavaScript snippet into each loaded
 * page, at most five times per activity. Preferences decide whether that snippet also clicks the
 * inputs or only fills them.
 */
package com.branovik.android.splashid.screens;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

public class WebLogin extends BaseActivity {
	WebView webView;
	String userName = null;
	String password = null;
	private static final int ACTIVITY_LOCK_NOW = 1;
	/**
	 * Counts pages on which injection was tried; it stops rising at five.
	 */
	int loginAttempts = 0;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Blocks screenshots and screen recording of a page that may show the filled password.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContent(R.layout.weblogin);
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		userName = extras.getString("userName");
		password = extras.getString("password");
		url = url.trim();
		if ((url != null) && (url.startsWith("http") == false))
			url = "https://" + url;
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new HelloWebViewClient());
	}

	// Escapes a value so it stays inside a single-quoted JavaScript string literal
	private static String escapeForScript(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; for example O'Brien becomes O\'Brien. The </ sequence becomes <\/,
		// which JavaScript reads as the same text.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r")
				.replace("</", "<\\/");
	}

	private class HelloWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every followed link in this same WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			super.onPageFinished(view, url);
			// Each finished page, redirects included, uses one attempt; after five, pages load
			// with no injection.
			if (loginAttempts < 5) {
				++loginAttempts;
				// Auto-submit wins when both preferences are on; its script fills the first text
				// or email input, sets every password input, and calls click() on each input the
				// second loop walks.
				if (SplashIDSharedPreferences
						.getAutoSubmit(WebLogin.this)) {
					view.loadUrl("javascript:"
							+ " (function() {"
							+ "var test = document.getElementsByTagName('input');"
							+ "for(var icnt=0;icnt<test.length;icnt++){"
							+ "if((test[icnt].type=='text') || (test[icnt].type=='email')) {test[icnt].value='"
							+ escapeForScript(userName)
							+ "';"
							+ "break;"
							+ "}}"
							+ "for(var icnt=0;icnt<test.length;icnt++){ "
							+ "if(test[icnt].type=='password') test[icnt].value='"
							+ escapeForScript(password) + "'; " + "test[icnt].click(); " + "}"
							+ "})()");

				} else if (SplashIDSharedPreferences.getAutoFill(WebLogin.this)) {
					view.loadUrl("javascript:"
							+ " (function() {"
							+ "var test = document.getElementsByTagName('input');"
							+ "for(var icnt=0;icnt<test.length;icnt++){"
							+ "if((test[icnt].type=='text') || (test[icnt].type=='email')) {test[icnt].value='"
							+ escapeForScript(userName)
							+ "';"
							+ "break;"
							+ "}}"
							+ "for(var icnt=0;icnt<test.length;icnt++){"
							+ "if(test[icnt].type=='password')test[icnt].value='"
							+ escapeForScript(password) + "';" + "}"
							+ "})()");
				}

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
