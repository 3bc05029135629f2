/*
 * Runs a sync with one computer whose IP address, host name and port come from the launching
 * intent's extras, while SyncActivityBase holds the sync state and logic. The Sync button calls
 * startSync, and sync messages arrive on syncHandler on the main thread. Both code 100 and code -1
 * clear syncing, stop the sync and pass the message text to handleResponse; code 100 also stores
 * the current time as the last Wi-Fi update. notifyResult shows a dialog that cannot be cancelled,
 * whose OK sets the result code and finishes. Key presses and each resume reset the lock timer.
 */
package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

/*
 * Activity that manages the auto detect sync feature
 * Provides the IP address of the computer to which the
 * device must be synced and offers option to sync
 */
public class AutoDetectSync extends SyncActivityBase {
	protected boolean connecting = false;
	
	@Override
	protected void notifyResult(final int returnResultCode, String message)
	{
		// No dialog is built once the activity is finishing.
		if(isFinishing()) return;
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
				{
					// syncResponse is cleared before the result is set and the activity closes.
					syncResponse ="";
					setResult(returnResultCode);
					finish();
				}
			});
			
			builder.setMessage(message);
			// Without cancel, only OK can dismiss the dialog, so the result is always set.
			builder.setCancelable(false);
			alertDialog = builder.create();
			alertDialog.show();
	}

	@Override
	protected void stopSync()
	{
		super.stopSync();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A child result whose "result" extra is exactly "false" is passed up with its data and
		// closes this screen; any other result keeps the screen open.
		if(resultCode == Activity.RESULT_OK && data != null)
		{
			String connectionFailed = data.getStringExtra("result");
			if(connectionFailed != null && connectionFailed.equals("false"))
			{
				setResult(Activity.RESULT_OK, data);            
				finish();
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState ) 
	{

		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		/*
		 * Fetch the IP address of the computer from intent provided when
		 * the activity was launched 
		 */
		Bundle extras = getIntent().getExtras();
		// All three extras are read without checks, and "portno" must parse as an integer, or new
		// Integer throws NumberFormatException.
		syncAddress = extras.getString("ipaddress");
		syncHost = extras.getString("hostname");
		syncPort = new Integer(extras.getString("portno"));

		String computerText = String.format("Click sync button for syncing database  with %s", syncHost);
		String ipaddress = String.format("IP Address: %s", syncAddress);
		((TextView)findViewById(R.id.selectsyncmessage)).setText(computerText);
		((TextView)findViewById(R.id.ipaddress)).setText(ipaddress);
		((TextView)findViewById(R.id.ipaddress)).setTextSize(15);
		/*
		 * Create a handler to handle sync state messages
		 */
		syncHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				// Other message codes are ignored.
				switch(msg.what){
				case 100:
					syncing = false;
					stopSync();
					handleResponse(msg.obj.toString());
					SplashIDSharedPreferences.setLastUpdatedWiFiTime(AutoDetectSync.this, 
							String.valueOf(System.currentTimeMillis()));	
					super.handleMessage(msg);
					break;
				case -1:
					syncing = false;
					stopSync();
					handleResponse(msg.obj.toString());
					super.handleMessage(msg);
					break;
				}
			}
		};


		/*
		 * Set up the click listener for the Start Sync button 
		 */
		final Button startSyncButton = (Button)findViewById(R.id.startsyncbutton);
		startSyncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				startSync();
			}
		}
		);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press or release counts as user activity for the lock timer.
		LockTimerTask timerTask = LockTimerTask.getTimerTask();
		if(timerTask != null)
			timerTask.resetTime(System.currentTimeMillis());

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		LockTimerTask timerTask = LockTimerTask.getTimerTask();
		if(timerTask != null)
			timerTask.resetTime(System.currentTimeMillis());

		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The lock timer's recipient is set to this activity on every resume.
		if(LockTimerTask.getTimerTask() != null)
			LockTimerTask.getTimerTask().resetRecipient(this);
	}
}
