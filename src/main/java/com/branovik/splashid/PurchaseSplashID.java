/*
 * Opens a purchase page in a WebView, choosing it from the "account_type" extra and passing the
 * user's email, which is read briefly from the database. Type 1 loads a yearly or monthly
 * subscription page, chosen by the "yearly" extra, and also sends the session token. Type 2 and
 * any other value, including a missing extra (-1), load two other pages. A Done menu item finishes
 * the screen when it is shown.
 */
package com.branovik.splashid;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.splashidandroid.R;

public class PurchaseSplashID extends BaseActivity {
	ProgressDialog progressDialog;
	boolean showDoneOption = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.view_web_subscribe);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(true);
		// Set before anything else, so leaving by back or Up reports RESULT_CANCELED unless
		// something later sets another result.
		setResult(RESULT_CANCELED);

		// The database is opened only to read the email and is closed straight away.
		DatabaseHelper databaseHelper = DatabaseHelper.open(this);
		LockSettings lockSettings = LockSettings.load(this, databaseHelper.database);
		String userMailId = lockSettings.getEmail();
		databaseHelper.close();

		WebView webView = (WebView) findViewById(R.id.webview);
		// JavaScript is enabled for the loaded pages. PurchaseWebViewClient is given this activity
		// and receives the WebView's page events.
		webView.getSettings().setJavaScriptEnabled(true);
		int purchaseType = getIntent().getIntExtra("account_type", -1);
		if (purchaseType == 1) {
			String url;
			boolean isYearly = getIntent().getBooleanExtra("yearly", false);
			if (isYearly) {
				url = "https://billing.vendor.example/subscribe/safe_personal_edition_yearly?email="
						+ userMailId + "&account_code=" + SplashID.sessionToken;
				webView.loadUrl(url);
			} else {
				url = "https://billing.vendor.example/subscribe/safe_personal_edition_monthly?email="
						+ userMailId + "&account_code=" + SplashID.sessionToken;
				webView.loadUrl(url);
			}
		} else if (purchaseType == 2) {
			webView.loadUrl("https://www.vendor.example/personal/webclient/purchasewifisync.php?email="
					+ userMailId);
		} else {
			webView.loadUrl("https://www.vendor.example/personal/webclient/purchasenosync.php?email="
					+ userMailId);
		}

		WebViewClient webViewClient = new PurchaseWebViewClient(this);
		webView.setWebViewClient(webViewClient);
		SessionManager.markVisible(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.done_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu); 
		MenuItem doneItem = menu.findItem(R.id.action_done);
		// Visibility follows showDoneOption each time the menu is prepared, so the item stays
		// hidden while the field is false.
		doneItem.setVisible(showDoneOption);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == R.id.action_done) 
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
