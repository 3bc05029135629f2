/*
 * Loads one stored type by the uid in the launching intent, or rebuilds it from saved instance
 * state after recreation, and shows its name, icon, nine field labels and nine mask check boxes
 * for editing. readFormIntoType copies the form back into workingType. saveType then writes the
 * encrypted values to typestable, while deleteType removes the type and moves its records to
 * another type uid, each inside a database transaction. Both paths upload or delete through a
 * background task when sync is possible, or log a pending sync event otherwise, and then finish
 * the activity.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.splashid.util.DialogFactory;
import com.branovik.splashid.util.Logger;
import com.splashidandroid.R;

/**
 * The Class EditTypeActivity allows editing existing types
 */
public class EditTypeActivity extends BaseActivity {
	/**
	 * Index i in both arrays matches fields[i] and bit i of workingType.mask; onCreate fills them
	 * and readFormIntoType reads them.
	 */
	EditText[] fieldEdits = new EditText[9];
	CheckBox[] maskChecks = new CheckBox[9];
	/**
	 * The type being edited; when the store returns null the form is left unpopulated.
	 */
	TypeRow workingType;
	EditText typeNameEdit;
	ImageButton iconButton;
	SQLiteDatabase database;
	Dialog dialog;
    SessionManager session = null;
	/**
	 * Cursor on the edited type's row, opened at the end of onCreate and passed to DeleteTypeTask
	 * on an online delete.
	 */
	Cursor recordsCursor;
	/**
	 * Set in onPause and cleared in onResume, so the idle-timeout check runs only after the
	 * activity has really been in the background.
	 */
	protected boolean paused=false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default result, so leaving or deleting reports cancellation; only a successful save
		// replaces it with RESULT_OK.
		setResult(RESULT_CANCELED, new Intent());
		// keep the form out of screenshots and the recent apps list
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		session = SessionManager.getInstance();
		database = DatabaseHelper.getInstance(this).db;
		// A fresh launch reads the type from the database; after recreation the values kept by
		// onSaveInstanceState are used instead, so they survive rotation.
		if (savedInstanceState == null) {
			// The launching intent must carry extras with a uidType string; without any extras
			// getExtras returns null and this line throws.
			String dbUidType = getIntent().getExtras().getString("uidType");
			workingType = RecordStore.getInstance(this,database).getType(dbUidType , false);
		} else {
            workingType = new TypeRow();
            workingType.uid = savedInstanceState.getString("working_uid");
            workingType.name = savedInstanceState.getString("working_name");
            workingType.iconIndex = savedInstanceState.getInt("working_idIcon");
            workingType.fields = savedInstanceState.getStringArray("working_fields");
            workingType.mask = savedInstanceState.getInt("working_mask");
        }
		setContentLayout(R.layout.addedittypelayout);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    setTitle("Edit Type");

		fieldEdits[0] = (EditText) findViewById(R.id.field1edit);
		fieldEdits[1] = (EditText) findViewById(R.id.field2edit);
		fieldEdits[2] = (EditText) findViewById(R.id.field3edit);
		fieldEdits[3] = (EditText) findViewById(R.id.field4edit);
		fieldEdits[4] = (EditText) findViewById(R.id.field5edit);
		fieldEdits[5] = (EditText) findViewById(R.id.field6edit);
		fieldEdits[6] = (EditText) findViewById(R.id.field7edit);
		fieldEdits[7] = (EditText) findViewById(R.id.field8edit);
		fieldEdits[8] = (EditText) findViewById(R.id.field9edit);

		maskChecks[0] = (CheckBox) findViewById(R.id.mask1);
	    maskChecks[1] = (CheckBox) findViewById(R.id.mask2);
	    maskChecks[2] = (CheckBox) findViewById(R.id.mask3);
	    maskChecks[3] = (CheckBox) findViewById(R.id.mask4);
	    maskChecks[4] = (CheckBox) findViewById(R.id.mask5);
	    maskChecks[5] = (CheckBox) findViewById(R.id.mask6);
	    maskChecks[6] = (CheckBox) findViewById(R.id.mask7);
	    maskChecks[7] = (CheckBox) findViewById(R.id.mask8);
	    maskChecks[8] = (CheckBox) findViewById(R.id.mask9);

	    TextWatcher tw = new FieldTextWatcher2(this);

	    // Empty stored labels are shown as "Custom n", n from 1 to 9, so the empty-field check in
	    // saveType only fires if the user clears a box.
	    if (workingType!=null) {
	    	for (int i=0; i<9; i++) {
		    	if (!workingType.fields[i].equals("")) {
		    		fieldEdits[i].setText(workingType.fields[i]);
		    	}
		    	else
		    		fieldEdits[i].setText("Custom " + (i+1));
		    	fieldEdits[i].addTextChangedListener(tw);
		    	fieldEdits[i].setOnFocusChangeListener(new FieldFocusListener2(this));

		    	// Bit i marks field i+1 as masked; for example mask 5 (binary 101) checks the
		    	// first and third boxes.
		    	if ((workingType.mask & (1 << i)) != 0) {
		    		maskChecks[i].setChecked(true);
		    	}
		    }

		    typeNameEdit = (EditText) findViewById(R.id.typeedit);
		    typeNameEdit.setText(workingType.name);

		    iconButton = (ImageButton) findViewById(R.id.typeiconimage);
		    // Only indices below 330 are looked up in IconResources.icons; larger values keep the
		    // layout's default image.
		    if (workingType.iconIndex < 330)
		    	iconButton.setImageResource(IconResources.icons[workingType.iconIndex]);

		    iconButton.setOnClickListener(new IconClickListener(this));
	    }

	    // Positions the cursor on its first row so it is ready to hand to DeleteTypeTask.
	    if (workingType != null) {
	    recordsCursor = RecordStore.getInstance(this,database).getTypeCursor(workingType.uid , false);
	    recordsCursor.moveToFirst();
	    Logger.debug("EDITTYPE::", "After moving to 1 row");
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.edit_type, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for every item after the base class has seen it. Delete only shows a
	 * confirmation dialog here; its positive button is handled by DeleteConfirmListener.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId())
		{
			case R.id.action_done:
			{
				saveType();
				break;
			}
			case R.id.action_delete:
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this);
			    b.setMessage(getString(R.string.delete_type_msg));
			    b.setPositiveButton(getString(R.string.confirm), new DeleteConfirmListener(this));
			    b.setNegativeButton(R.string.cancel_text, null);
			    b.create().show();
				break;
			}
		}
		return true;
	}

 	/**
 	 * Request code 1 routes the picked index to the case 1 branch of onActivityResult; the current
 	 * index goes along as the iconIndex extra.
 	 */
 	public void openIconPicker() {
		Intent i = new Intent(this, IconPickerActivity.class);
		i.putExtra("iconIndex", workingType.iconIndex);
		startActivityForResult(i, 1);
	}

	/**
	 * Removes the type and points every record that used it at the type uid 0000000000000000,
	 * logging each change in editedrecordstable. The server delete is started or logged before the
	 * local transaction runs.
	 */
	public void deleteType() {
		String uidType = workingType.uid;
		// Remote deletion needs online mode off, a network connection and sync enabled; otherwise
		// the delete is logged through SyncLogger instead.
		if (!AppPreferences.isOfflineMode(this) && NetworkUtil.isOnline(EditTypeActivity.this) 
            	&& AppPreferences.isSyncEnabled(EditTypeActivity.this)) {
    		long ts = TimeUtil.currentTimestamp();
    		new DeleteTypeTask(this, ts, uidType).execute(recordsCursor);
    	} else {    		
    		SyncLogger.getInstance(EditTypeActivity.this, database).log(3, uidType, 3);
    	}
		
		// The delete, the deletedtypestable insert and all record updates commit together; any
		// exception is printed and endTransaction then rolls back, because
		// setTransactionSuccessful was not reached.
		database.beginTransaction();
		try {
			database.execSQL("DELETE FROM typestable WHERE uid = ?;", new Object[]{uidType});
			// log delete
			database.execSQL("INSERT INTO deletedtypestable values(?);", new Object[]{uidType});
			
			Cursor c = database.rawQuery("SELECT duid, uid FROM recordstable " +
					"WHERE typeuid = ?", new String[]{uidType});
			int	nRows = c.getCount();
			// do not process cursor if it is empty
			if(nRows > 0 && c.moveToFirst()) {
				for(int i=0; i<nRows; i++) {
					long duid = c.getLong(0);
					String uid = c.getString(1);
					// duid comes from the cursor as a long, so the concatenated where clause only
					// ever holds digits.
					String whereClause = "duid = " + duid;
	 	    		ContentValues cv = new ContentValues();
	 	    		cv.put("typeuid", "0000000000000000");
	 	    		database.update("recordstable", cv, whereClause, null);
	 	    		// log record edit
	 	    		database.execSQL("INSERT OR REPLACE INTO editedrecordstable VALUES (?, "
	 	    		    + duid + ");", new Object[]{uid});
					c.moveToNext();
				}
			}
			c.close();
			database.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			database.endTransaction();
		}

		// Deletion still reports RESULT_CANCELED, so the caller receives no "result" name.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Fetches the helper itself and calls closeDatabase on it after logging, while the rest of the
	 * activity keeps using the database field.
	 */
	final void logEvent(int eventCode, String uid, int status) {
		DatabaseHelper h = DatabaseHelper.getInstance(EditTypeActivity.this);
		SyncLogger.getInstance(EditTypeActivity.this, h.db).log(eventCode, uid, status);
		h.closeDatabase();
	}

	/**
	 * Rebuilds the mask from zero: the bit starts at 1 and shifts left once per box, so checked
	 * boxes 1 and 3 give 1 | 4 = 5. Labels and name are trimmed, so input that is only spaces
	 * counts as empty.
	 */
	private void readFormIntoType() {
		workingType.mask = 0;
		int mask = 1;
	    for(int i=0; i<9; i++) {
	    	workingType.fields[i] = fieldEdits[i].getText().toString().trim();
	    	if (maskChecks[i].isChecked()) {
	    		workingType.mask |= mask;
	    	}
	    	mask = mask << 1;
	    }
	    workingType.name = typeNameEdit.getText().toString().trim();
	}
	
    /**
     * An empty name shows a message and keeps the activity open; the first empty label aborts the
     * save with focus moved to it. In both cases the database is not touched.
     */
    public void saveType() {
    	readFormIntoType();
		if (!workingType.name.equals("")) {
			
			ContentValues cv = new ContentValues();
			String whereClause = "uid = ?";
			
			cv.put("uid", workingType.uid);
			// The name and field labels pass through DatabaseHelper.encrypt; uid, icon index and
			// mask are stored as they are.
			cv.put("name", DatabaseHelper.encrypt(workingType.name));
			cv.put("iconid", workingType.iconIndex);
			cv.put("mask", workingType.mask);
			
			for(int i=0; i<9; i++) {
				if (workingType.fields[i].length() == 0) {
					DialogFactory.showMessage(EditTypeActivity.this, getString(R.string.msg_plz_ensure_non_empty_fields));
					fieldEdits[i].requestFocus();
					return;
				}
				cv.put("field" + (i+1), DatabaseHelper.encrypt(workingType.fields[i]));
			}
			
			// Marks the uid as edited for the next sync; insert or replace lets the same uid be
			// recorded again on every save.
			String edited = "insert or replace into editedtypestable values(?);";
			
			try {
	    		database.beginTransaction();
	    		cv.put("DATESTAMP", TimeUtil.currentTimestamp());
	    		database.update("typestable", cv, whereClause, new String[]{workingType.uid});
	    		database.execSQL(edited, new Object[]{workingType.uid});
	    		database.setTransactionSuccessful();
	    		
	    		// The upload task or the sync log call runs after setTransactionSuccessful; the
	    		// finally block's endTransaction commits either way.
	    		if (!AppPreferences.isOfflineMode(this) && NetworkUtil.isOnline(EditTypeActivity.this) 
	                	&& AppPreferences.isSyncEnabled(EditTypeActivity.this)) {
	        		String uidType = workingType.uid;
	        		Cursor c = RecordStore.getInstance(this,database).getTypeCursor(workingType.uid , false);
	        	    c.moveToFirst();
	        	    new UploadTypeTask(this).execute(c);
	        	} else {    		
	        		SyncLogger.getInstance(EditTypeActivity.this, database).log(3, workingType.uid, 2);
	        	}
	    		
	    	}finally {
	    		database.endTransaction();
	    	}
			
			
			// The trimmed new name goes back as the "result" extra with RESULT_OK.
			Intent i = new Intent();
			i.putExtra("result", workingType.name);
			setResult(RESULT_OK, i);
			finish();
			return;
		}else {
			DialogFactory.showMessage(this, getString(R.string.msg_provide_valid_type_name));
		}
    	
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		//set paused after onpause
		paused=true;
	}


	/**
	 * With lock-immediately set, any resume with an active session locks at once. Otherwise a
	 * resume after onPause locks only when idle time exceeds the timeout; a 5 minute setting gives
	 * 300000 ms. Locking starts BlankActivity with request code 9, and updateSession always runs
	 * afterwards.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// lock right away, or once the configured timeout has passed
		if (LockSettings.isLockEnabled(this) && AppPreferences.lockImmediately(this)
				&& SessionManager.isSessionActive(this)) {
			paused=false;
			startActivityForResult(new Intent(this, BlankActivity.class), 9);
			SessionManager.getInstance().lock();
		}else if (LockSettings.isLockEnabled(this) && paused && SessionManager.isSessionActive(this)) {
			paused=false;
			long lockoutTimeMs = LockSettings.getLockTimeout(this) * 60000L;
	        if (System.currentTimeMillis() - SessionManager.getInstance().lastActiveTime > lockoutTimeMs) {
	        	startActivityForResult(new Intent(this, BlankActivity.class), 9);
				SessionManager.getInstance().lock();
	        }
		}
		// update session lock
		SessionManager.updateSession(this);
		
	}

	/**
	 * A child returning RESULT_OK with result "false" also ends this screen and passes the same
	 * data to its caller, before the request code is examined.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode ==RESULT_OK && data!=null){
			String crm=data.getStringExtra("result");
			if (crm!=null && crm.equals("false")) {
				setResult(RESULT_OK, data);
				finish();
				return;
			}
		}

		switch (requestCode) {

		case 1:
			// icon picker result
			if (resultCode == RESULT_OK && data != null) {
				// Falls back to index 0 when the picker sends no iconIndex.
				workingType.iconIndex = data.getIntExtra("iconIndex", 0);
				iconButton.setImageResource(IconResources.icons[workingType.iconIndex]);
			}
			break;
		// Returns from BlankActivity. A returned password replaces SplashID.password and rebuilds
		// CipherHolder.cipherKey, keeping the EmptyCipherKey unless hashing yields more than one
		// byte. A sync starts whenever online sync is possible, even if no data came back.
		case 9:

			if (data!=null) {
				
				//password raw
				SplashID.password =data.getStringExtra("password");
				 
				
				String mPassword=SplashID.password;
				CipherKey cipherKey = new EmptyCipherKey();

			byte[] b = PasswordHasher
					.hashPassword(mPassword);
			if ((b != null) && (b.length > 1)) {
				cipherKey = new PasswordHasher();
				b = PasswordHasher.deriveKey(b);
			    ((PasswordHasher) cipherKey).setKey(DatabaseHelper.decodeKey(new String(b)
						.trim()));
			}

			CipherHolder.cipherKey = cipherKey;
				
			}
			if (!AppPreferences.isOfflineMode(EditTypeActivity.this) 
			        && NetworkUtil.isOnline(EditTypeActivity.this) 
			        && AppPreferences
					.isSyncEnabled(EditTypeActivity.this)) {
				new SyncTask().execute(this);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Closes the database taken in onCreate and dismisses any dialog still showing.
	 */
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (database != null)
    	    database.close();
    	
    	if(dialog!=null && dialog.isShowing()) {
    		dialog.dismiss();
    	}
    }
	
	/**
	 * Stores workingType's values, which change only through readFormIntoType and the icon picker;
	 * onCreate reads the same five keys back when the bundle is not null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("working_uid", workingType.uid);
        outState.putString("working_name", workingType.name);
        outState.putInt("working_idIcon", workingType.iconIndex);
        outState.putStringArray("working_fields", workingType.fields);
        outState.putInt("working_mask", workingType.mask);
	}
	
}
