/*
 * Shows the list of record types for editing and writes changes straight to the local database.
 * onCreate opens the database and builds the adapter, onStart and onResume reload it, and the menu
 * either starts the add or edit screen or deletes the selected type in place. Deleting a type
 * removes it, logs its uid as deleted and moves its records to a fixed type uid, marking each
 * record as edited. Results from child screens and from the lock screen (request code 9) arrive in
 * onActivityResult. The database helper opened in onCreate is closed in onDestroy.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.splashid.common.DialogFactory;
import com.splashidandroid.R;

public class ModifyTypesActivity extends BaseListActivity {

	DatabaseHelper databaseHelper;
	TypesAdapter typesAdapter;
	/**
	 * selectedPosition starts from the caller's "selectedPosition" extra, which reads as 0 when
	 * absent. It is overwritten from the list's current selection before an edit, and onResume
	 * uses it to restore the selection.
	 */
	String selectedType;
	int selectedPosition;
	SessionManager sessionTimer = null;
	/**
	 * Set on every pause and cleared once onResume has run its idle-timeout check, so that check
	 * runs only after a real pause. It starts false here.
	 */
	protected boolean wasPaused = false;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		databaseHelper = DatabaseHelper.open(this);
		Bundle extras = getIntent().getExtras();
		sessionTimer = SessionManager.getInstance();
		if (extras != null) 
		{
			selectedType = extras.getString("selectedType");
			selectedPosition = extras.getInt("selectedPosition");
		}
		
		setTitle("Edit Types");
		getListView().setFocusable(true);
		getListView().setFocusableInTouchMode(true);
		// The adapter is given the open database, so it has to be built after DatabaseHelper.open
		// above.
		typesAdapter = new TypesAdapter(this, this, databaseHelper.database);
		getListView().setOnItemClickListener(new TypeItemClickListener(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.add_done_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		super.onMenuItemSelected(featureId, item);
		switch(item.getItemId())
		{
		case R.id.action_new:
			startAddType();
			break;
		case R.id.action_done:
			finishWithSuccess();
			break;
		// Item id 3 deletes the selected row and then reloads and refreshes the adapter so the
		// removed type disappears. An empty list skips all of this.
		case 3:
			if (getListView().getCount() > 0)
			{
				deleteSelectedType();
				typesAdapter.reload();
				typesAdapter.notifyDataSetChanged();
			}
			break;
		case 2:
			// getSelectedItemPosition returns -1 when nothing is selected, and editSelectedType
			// turns that into a message instead of an edit.
			selectedPosition = getListView().getSelectedItemPosition();
			editSelectedType();
			break;
		default:
			break;
		}
		return true;
	}
	
	private void startAddType()
	{
		Intent intent = new Intent(this, AddTypeActivity.class);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	final void editSelectedType()
	{
		if (selectedPosition >= 0)
		{
			// The adapter item at this position is the type string, passed on as "uidType". The
			// edit screen uses request code 2, which onActivityResult does not branch on, so the
			// reloads in onStart and onResume are what show the edit.
			String type = (String) getListView().getAdapter().getItem(selectedPosition);
			Intent intent = new Intent(this, EditTypeActivity.class);
			intent.putExtra("uidType", type);
			startActivityForResult(intent, 2);
		}
		else
			DialogFactory.showMessage(this, getString(R.string.msg_plz_select_an_item_to_edit));
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
			if(data != null)
			{
				String t = data.getStringExtra("result");
				if(t != null)
				{
					// A "false" result from any child is passed up unchanged and this screen
					// closes, skipping the lock and add-type handling below.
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
				// The lock screen returns the password, which replaces the global one and selects
				// the cipher key. With no data the current key is left as it is, but the auto-sync
				// check below still runs.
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
		// Returning from the add-type screen closes this screen, whatever the result.
		if (requestCode == 1)
		{
			finish();
		}
	}
	
	public void deleteSelectedType() 
	{
		if (getListView().getSelectedItemPosition() < 0)
		{
			DialogFactory.showMessage(this, getString(R.string.msg_plz_select_an_item_to_delete));
		}
		else
		{
			// The uid comes from the selected row's view, so that view must be a TypeItemView or
			// the cast throws.
			TypeItemView typeView = (TypeItemView) getListView().getSelectedView();
			String uid = typeView.getUid();
			// All writes share one transaction. If any statement throws, endTransaction runs
			// without setTransactionSuccessful and every change is rolled back.
			databaseHelper.database.beginTransaction();
			try
			{
				databaseHelper.database.execSQL("DELETE FROM typestable WHERE uid = ?;", new Object[]{ uid });
				databaseHelper.database.execSQL("INSERT INTO deletedtypestable values(?);", new Object[]{ uid });
				Cursor c = databaseHelper.database.rawQuery("SELECT duid, uid FROM recordstable WHERE typeuid = ?", new String[]{ uid });
				
				int n = c.getCount();
				if (n > 0 && c.moveToFirst())
				{
					// Records of the deleted type fall back to the default type
					for (int i=0; i<n; i++)
					{
						long duid = c.getLong(0);
						String ruid = c.getString(1);
						// duid is a long, so it is concatenated into the clause as a number. Each
						// record is reassigned and then queued in editedrecordstable, where INSERT
						// OR REPLACE overwrites a conflicting row instead of failing.
						String whereClause = "duid = " + duid;
						ContentValues cv = new ContentValues();
						cv.put("typeuid", "0000000000000000");
						databaseHelper.database.update("recordstable", cv, whereClause, null);
						databaseHelper.database.execSQL("INSERT OR REPLACE INTO editedrecordstable VALUES (?, ?);", new Object[]{ ruid, duid });
						c.moveToNext();
					}
				}
				c.close();
				databaseHelper.database.setTransactionSuccessful();
			}
			finally
			{
				databaseHelper.database.endTransaction();
			}
		}
	}
	
	public void finishWithSuccess() 
	{
		setResult(RESULT_OK, null);
		finish();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		typesAdapter.reload();
		// onStart reloads before attaching the adapter, and onResume, which follows, reloads again
		// and restores the selection.
		setListAdapter(typesAdapter);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		wasPaused = true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		typesAdapter.reload();
		typesAdapter.notifyDataSetChanged();
		getListView().requestFocus();
		getListView().setSelected(true);
		getListView().setSelection(selectedPosition);
		if(LockSettings.isLockEnabled(this) && 
				AppPreferences.isLockOnResume(this) && SessionManager.shouldLock(this))
		{
			wasPaused = false;
			Intent intent = new Intent(this, BlankActivity.class);
			startActivityForResult(intent, 9);
			SessionManager.getInstance().reset();
		} else if (LockSettings.isLockEnabled(this) && wasPaused 
				&& SessionManager.shouldLock(this))
		{
			wasPaused = false;
			// The timeout setting is in minutes, so for example 5 gives 300000 ms. The lock screen
			// opens only if the last recorded activity is older than that.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key press moves the session's last activity time forward, and that time is what the
		// idle check in onResume compares against.
		if(sessionTimer != null)
		{
			sessionTimer.updateLastActivity(System.currentTimeMillis());
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(sessionTimer != null)
		{
			sessionTimer.updateLastActivity(System.currentTimeMillis());
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (databaseHelper != null) {
			databaseHelper.close();
		}
	}
}
