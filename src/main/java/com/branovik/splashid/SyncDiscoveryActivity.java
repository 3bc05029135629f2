/*
 * Shows a list backed by HostAdapter, which a DiscoveryThread started in onCreate and again on
 * Refresh works with, and uses DiscoveryHandler as its UI handler. openSyncWith turns a listed
 * name into an address and port and starts AutoDetectSync under request code 0. onResume can cover
 * the screen with BlankActivity under request code 9 when the lock rules apply. onActivityResult
 * finishes with RESULT_OK after a successful sync and rebuilds the cipher after the lock screen.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.splashidandroid.R;

import java.util.ArrayList;
import java.util.Timer;

public class SyncDiscoveryActivity extends BaseActivity {

	protected ListView listView;
	protected boolean paused = false;
	protected HostAdapter adapter;
	ArrayList<DesktopHost> hosts;
	Timer scanTimer;
	ScanTask scanTask;
	Handler uiHandler;
	private Dialog errorDialog;

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// FLAG_SECURE is added only above API 10; it keeps the window out of screenshots and off
		// non-secure displays.
		if( Build.VERSION.SDK_INT > 10 )
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		setContentViewWithCustomTitle(R.layout.sync_discovery);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Any exception while building the adapter, timer, scan task or discovery thread is caught
		// and dropped; uiHandler is still created afterwards.
		try
		{
			adapter = new HostAdapter(this, this);
			listView = (ListView)findViewById(android.R.id.list);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ItemClickListener(this));
			scanTimer = new Timer();
			scanTask = new ScanTask(this);

			DiscoveryThread discoveryThread = new DiscoveryThread(this, this);
			discoveryThread.start();
		}
		catch (Exception e) {
		}

		uiHandler = new DiscoveryHandler(this);

	}

	/**
	 * Static, so one value is shared by every instance and survives the activity being recreated.
	 */
	static int retryCount = 0;

	// Tells that SplashID Desktop is not running and offers to try again
	protected void showDesktopNotRunningDialog(){
		// Any progress dialog is dismissed first so the error dialog shows alone; the error dialog
		// is kept in errorDialog so that onDestroy can dismiss it.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.msg_splashid_desktop_not_running));
		builder.setPositiveButton("OK", new OkClickListener(this));

		builder.setNegativeButton("Try again", new RetryClickListener(this));

		errorDialog = builder.create();
		errorDialog.show();

	}



	ProgressDialog progressDialog;

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// The progress dialog is dismissed and dropped before state is saved, so it does not
		// outlive its window when the activity is recreated.
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// paused marks that the activity left the foreground, and onResume checks the timeout only
		// after such a pause.
		paused = true;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Two routes lead to BlankActivity under code 9. The first needs a lock to be required.
		// The second runs only after a pause, when the time since lastActiveTime exceeds the
		// timeout: a timeout of 5 minutes gives 300000 ms, so a gap of 300001 ms locks and one of
		// 300000 ms does not.
		if( LockSettings.isLockEnabled(this) && AppPreferences.isLockRequired(this) && LockManager.shouldLock(this))
		{
			paused = false;
			Intent blankActivity = new Intent(this, BlankActivity.class);
			startActivityForResult(blankActivity, 9);
			LockManager.getInstance().markLocked();
		}
		else if( LockSettings.isLockEnabled(this) && paused && LockManager.shouldLock(this) )
		{
			paused = false;
			long prefsMilliseconds = LockSettings.getLockTimeoutMinutes(this) * 60000L;
			long currentMilliseconds = java.lang.System.currentTimeMillis();
			long myMilliseconds = LockManager.getInstance().lastActiveTime;
			long milliseconds = currentMilliseconds - myMilliseconds;
			if( milliseconds > prefsMilliseconds )
			{
				Intent blankActivity = new Intent(this, BlankActivity.class);                           
				startActivityForResult(blankActivity, 9);
				LockManager.getInstance().markLocked();
			}
		}
		LockManager.markResumed(this);
	}

	@Override
	protected void onDestroy() 
	{

		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(errorDialog != null && errorDialog.isShowing())
			errorDialog.dismiss();
		scanTimer.cancel();
		scanTask.cancel();
		super.onDestroy();
	}

	//Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		// Ids 1 and 2 are the cases that onMenuItemSelected switches on.
		menu.add(0, 1, 0, R.string.refresh);
		menu.add(0, 2, 0, R.string.done);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, 
			MenuItem item) 
	{
		switch(item.getItemId())
		{
		case 1: //refresh
			try
			{
				// Builds a fresh adapter and a new DiscoveryThread, the same pair onCreate
				// creates, so the entries held by the old adapter are no longer shown.
				adapter = new HostAdapter(this, this);
				listView.setAdapter(adapter);
				DiscoveryThread discoveryThread = new DiscoveryThread(this, this);
				discoveryThread.start();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2: //done
			finish();
			break;
		}	
		// super runs for both handled ids and for any other item.
		return super.onMenuItemSelected(featureId, item);
	}




	/**
	 * Looks up name in addressesByName and splits the value on "-": for "A-5000", "A" is sent as
	 * ipaddress and "5000" as portno, and any further parts are ignored. A name with no entry, or
	 * a value with fewer than two parts, starts nothing. The name picks the entry, while id goes
	 * out as hostname.
	 */
	protected void openSyncWith(String name, String id) {

		String str = adapter.addressesByName.get(name);

		// stored as "address-port"
		if( str != null )
		{
			String []tokens = str.split("-");
			if( tokens.length >= 2 )
			{
				String ipAddress = tokens[0];
				String port = tokens[1];

				Intent intent = new Intent(this, AutoDetectSync.class);
				Bundle extras = getIntent().getExtras();
				// The dbpath extra comes from the intent that started this activity and is passed
				// on unchanged.
				String dbPath = extras.getString("dbpath");
				intent.putExtra("dbpath", dbPath);
				intent.putExtra("hostname", id);
				intent.putExtra("ipaddress", ipAddress);
				intent.putExtra("portno", port);
				startActivityForResult(intent, 0);
			}			
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A child returning RESULT_OK with the result extra "false" makes this activity finish
		// with a new intent that carries the same "false" value, so the signal passes further up.
		if(resultCode == RESULT_OK && data != null)
		{
			String result = data.getStringExtra("result");
			if(result!=null)
			{
				if(result.equals("false")){
					Intent intent = new Intent();
					intent.putExtra("result", "false");
					this.setResult(RESULT_OK, intent);
					finish();
					return;
				}
			}
		}
		switch (requestCode) {
		case 0:
			// Code 0 is the AutoDetectSync request; only RESULT_OK finishes this activity with
			// RESULT_OK, and any other result keeps the list open.
			if(resultCode == RESULT_OK){
				if(progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				this.setResult(RESULT_OK);
				finish();
			}
			break;
		case 9:
			// Back from the lock screen: rebuild the cipher from the entered password
			if(data != null)
			{
				SplashID.password = data.getStringExtra("password");
				String pwd = SplashID.password;
				CipherKey cipher = new EmptyCipherKey();
				byte[] encryptedPassword = PasswordHasher.encrypt(pwd);
				if( encryptedPassword != null && encryptedPassword.length > 1 )
				{
					PasswordHasher hasher = new PasswordHasher();
					cipher = hasher;
					byte[] decryptedPassword = PasswordHasher.decrypt(encryptedPassword);
					hasher.setKey(DatabaseHelper.deriveKey((new String(decryptedPassword)).trim()));
				}
				CipherHolder.cipher = cipher;
			}
			// After unlocking, a sync starts only when sync is not blocked, the network is
			// available and sync is enabled.
			if (!AppPreferences.isSyncBlocked(this) &&
					NetworkUtil.isNetworkAvailable(this) && AppPreferences.isSyncEnabled(this)) {
				new SyncTask().execute(this);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
