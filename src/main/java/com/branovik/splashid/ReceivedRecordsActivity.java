/*
 * Lists records received from the server and refreshes that list on demand. onCreate clears the
 * new-record count and calls fetchReceivedRecords, which shows a progress dialog and sends a
 * RECEIVE_REC_SUMMARY request with this activity as the listener. onRequestResult stores the
 * records and posts a message so messageHandler can show an error, toggle the empty-list layout
 * and dismiss the dialog. A child screen started with request code 1 that returns RESULT_OK
 * triggers another fetch. Request code 9 is the lock screen shown from onResume.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.branovik.splashid.common.DialogFactory;
import com.branovik.splashid.common.ReceivedRecord;
import com.branovik.splashid.common.ResultListener;
import com.branovik.splashid.common.ServerResponse;
import com.splashidandroid.R;

import java.util.ArrayList;

public class ReceivedRecordsActivity extends BaseActivity implements ResultListener
{
	ListView recordList = null;
	protected boolean wasPaused = true;
	RecordsAdapter adapter = null;
	View emptyView = null;
	/**
	 * Each successful response replaces this list as a whole rather than filling it in place.
	 */
	ArrayList<ReceivedRecord> records = new ArrayList<>();
	LinearLayout loadingLayout = null;
	ProgressDialog progressDialog;
	/**
	 * Request code compared in onActivityResult, so the list is fetched again after a child screen
	 * returns RESULT_OK.
	 */
	int pendingRequestCode = 1;
	
	OnItemClickListener itemClickListener = new RecordItemClickListener(this);
	OnItemLongClickListener itemLongClickListener = new RecordItemLongClickListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentLayout(R.layout.activity_export_record);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Opening this screen resets the stored count of new records to 0.
		AppPreferences.setNewRecordCount(this, 0);
		
		recordList = (ListView) findViewById(R.id.lv_export_list);
		recordList.setOnItemClickListener(itemClickListener);
		
		adapter = new RecordsAdapter(this, this);
		recordList.setAdapter(adapter);
		
		recordList.setOnItemLongClickListener(itemLongClickListener);
		
		fetchReceivedRecords();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(LockSettings.isLockEnabled(this) && 
				AppPreferences.isLockOnResume(this) && SessionManager.shouldLock(this))
		{
			wasPaused = false;
			Intent intent = new Intent(this, BlankActivity.class);
			startActivityForResult(intent, 9);
			SessionManager.getInstance().reset();
		} 
		else if (LockSettings.isLockEnabled(this) && wasPaused 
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
	public void onPause()
	{
		super.onPause();
		wasPaused = true;
	}

	@Override
	public void onRequestResult(ServerResponse response, RequestType requestCode) 
	{
		if (response != null)
		{
			// Status 0 is treated as failure: message 0 hides the empty-list layout and shows the
			// connection error.
			if (response.getStatus() == 0)
			{
				messageHandler.sendEmptyMessage(0);
			}
			else
			{
				// A non-empty list hides the empty-list layout through message 2, and an empty one
				// shows it through message 1.
				if (response.getRecords() != null)
				{
					records = response.getRecords();
					adapter.notifyDataSetChanged();
					if(null != records && records.size() > 0) {
						messageHandler.sendEmptyMessage(2);
					}
					else
					{
						messageHandler.sendEmptyMessage(1);
					}
				}
				else
				{
					messageHandler.sendEmptyMessage(1);
				}
			}
		}
		else
		{
			messageHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * The Handler is built on the main thread with the activity, so the view changes requested
	 * from onRequestResult run there. Every message, whatever its code, also dismisses and clears
	 * the progress dialog.
	 */
	Handler messageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				LinearLayout ll = (LinearLayout) findViewById(R.id.ll_blank_layout);
				ll.setVisibility(View.GONE);
				DialogFactory.showAlert(ReceivedRecordsActivity.this, getString(R.string.popup_cant_connect_host),
		                getString(R.string.popup_err_sending_record_message));
				break;
			case 1:
				ll = (LinearLayout) findViewById(R.id.ll_blank_layout);
				ll.setVisibility(View.VISIBLE);
				break;
			case 2:
				ll = (LinearLayout) findViewById(R.id.ll_blank_layout);
				ll.setVisibility(View.GONE);
				break;
			}
			
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};
	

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
					// A "false" result from a child is passed up unchanged and this screen closes
					// before any other handling.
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
				// The lock screen's password replaces the global one. A hash longer than one byte
				// selects a PasswordHasher keyed from the derived bytes, and otherwise the
				// DefaultCipherKey becomes current.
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

			if(!AppPreferences.isOfflineMode(this) && NetworkUtil.isConnected(this)
					&& AppPreferences.isAutoSyncEnabled(this))
				new SyncTask().execute(new Activity[]{ this });
		}
		else if (requestCode == pendingRequestCode)
		{
			// Reached only when the code is not 9. With the default code 1, a RESULT_OK return
			// fetches the list again.
			if (resultCode == RESULT_OK)
			{
				fetchReceivedRecords();
			}
		}
	}
	
	void fetchReceivedRecords()
	{
		// Without a connection, no request is sent and a centred long toast is shown instead.
		if (NetworkUtil.isConnected(this))
		{
			progressDialog = DialogFactory.createProgressDialog(this);
			// The dialog is kept in the field so messageHandler can dismiss it when the response
			// arrives.
			progressDialog.show();
			ServerRequest request = new ServerRequest(this);
			request.send(RequestType.RECEIVE_REC_SUMMARY);
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_mailid_not_reg_due_to_network), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
