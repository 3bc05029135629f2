/*
 * Shows the sync help page in a web view with JavaScript turned on, under a secure window flag. It
 * offers one menu item that closes the screen with a cancelled result. The title and layout are
 * set through the lock base class before the web view and scroll view are looked up.
 */
package com.branovik.android.splashid.screens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.splashidandroid.R;

/**
 * This activity shows the sync help page in a web view.
 */
public class HelpAboutSync extends LockBaseActivity {

	/**
	 * Id of the only menu item; onMenuItemSelected matches it to close the screen.
	 */
	private static final int DONE = Menu.FIRST;
	
	WebView webView;
	ScrollView scrollView; 
	protected boolean enabled = false;

	/**
	 * Finishes without setting a result, unlike returnBack.
	 */
	public void backToSync() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setTitle(R.string.synchelp);
		setContent(R.layout.synchelp);
		
		
		webView = (WebView) findViewById ( R.id.link_view ) ;
	    webView.getSettings().setJavaScriptEnabled(true);
	    // Loads a fixed remote help page each time the activity is created.
	    webView.loadUrl ( "https://www.vendor.example/app/android/sync.htm" ) ;
	    scrollView = (ScrollView)findViewById(R.id.helpscrolllayout);
	    
	    // The scroll view is made focusable so it can receive key events. Its listener returns
	    // false, so every key goes on to normal handling.
	    scrollView.setFocusableInTouchMode(true);
	    scrollView.setFocusable(true);
	    scrollView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				return false;
			}
		});
    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, DONE, 0, R.string.menu_back);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		if(item.getItemId() == DONE){
			returnBack();
		}
		
		// Returns true for every item after the base class has handled it.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void returnBack() {
		// RESULT_CANCELED tells the starting activity that nothing was completed here.
		setResult(RESULT_CANCELED);
		finish();
	}

}
