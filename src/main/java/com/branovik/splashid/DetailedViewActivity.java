/*
 * Hosts DetailViewFragment to show one record and routes the action-bar commands to it: edit,
 * duplicate, delete, emailing a view ID and sending securely. Each of these first shows a trial or
 * read-only dialog instead when appStatus is true. It locks the app on demand, or after a pause
 * that exceeds the timeout, by starting BlankActivity with request 9. It then rebuilds the record
 * cipher from the password that screen returns, and handles request 10 by saving a changed icon
 * for the shown record. Key presses refresh the session's last-activity time, and server results
 * are forwarded to a handler as status codes.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.splashid.util.DialogFactory;
import com.branovik.splashid.util.ResultListener;
import com.branovik.splashid.util.ServerResponse;
import com.splashidandroid.R;

public class DetailedViewActivity extends SherlockActivityBase implements ResultListener, RecordFilter{
    
    /**
     * Read from the launching extras; when true, every modifying or sharing action shows
     * showTrialOrReadOnly instead of running.
     */
    private boolean appStatus;
    DatabaseHelper dbHelper;
    int startingIndex;
    int currentIndex = 0;
    /**
     * locking is set to true by lockApp before it starts the lock screen.
     */
    boolean locking = false,active = true;
    protected boolean paused = false;
    DetailViewFragment fragment =  null;
    DialogInterface.OnClickListener purchaseNowListener = new PurchaseNowListener(this);
    DialogInterface.OnClickListener purchaseLaterListener = new PurchaseLaterListener(this);
    /**
     * Receives the status codes posted by onRequestResult.
     */
    Handler handler = new ResultHandler(this);
    SessionManager sessionManager;
    /**
     * The record whose icon is changed by request 10 and whose category, type and duid are saved
     * with instance state; both paths skip it when it is null.
     */
    Record detailState;
    Dialog dialog;
    
    /**
     * Builds the launch intent. appStatus and gotoEdit are not put here, so onCreate reads both as
     * false for intents made this way.
     */
    public static Intent createIntent(Context context, String type,
			String category, String uid, long duid,
			int startingIndex, int numRecords) {
		Intent i = new Intent(context, DetailedViewActivity.class);
		i.putExtra("category", category);
		i.putExtra("type", type);
		i.putExtra("startingIndex", startingIndex);
		i.putExtra("uid", uid);
		i.putExtra("duid", duid);
		i.putExtra("numRecords", numRecords);
		return i;
	}

    public static void showRecordInfo(RecordId recordId) {
        DetailViewFragment.setRecordList(recordId);
    }

	/**
	 * Each key down or key up calls this, so key presses count as activity for the lock timeout
	 * checked in onResume.
	 */
	@Override
	public void refreshSession() {
		if(sessionManager!=null)
		{
			sessionManager.setLastActivityTime(System.currentTimeMillis());
		}
		
	}
	
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults the result to cancelled; only edit, duplicate and a propagated "false" result
        // change it to RESULT_OK.
        setResult(RESULT_CANCELED);
        sessionManager = SessionManager.getInstance();
        // The intent must carry extras, because b is read without a null check.
        Bundle b = getIntent().getExtras();
        appStatus = b.getBoolean("appStatus");
         
        dbHelper = DatabaseHelper.openInstance(this);
        
        setContentLayout(R.layout.activity_detailview);
        fragment = (DetailViewFragment) getSupportFragmentManager().a(R.id.id_detailview);
        // The fragment restores its state from the launch extras, not from savedInstanceState.
        fragment.restoreState(b);
        fragment.setStorageLocation(dbHelper);
        fragment.setFilter(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Record Info");
        
        // After recreation, the static password may be empty, so it is taken from the saved
        // "keyword" and the cipher is rebuilt the same way as after unlocking.
        if(savedInstanceState != null)
        {
        	 if (TextUtils.isEmpty(SplashID.password)) {
                 SplashID.password = savedInstanceState.getString("keyword");
                 String password = SplashID.password;
                 RecordCipher cipher = new PlainCipher();
                 byte[] keyBytes = KeyCipher.readKey(password);
                 if (keyBytes != null && keyBytes.length > 1) {
                     KeyCipher keyCipher = new KeyCipher();
                     cipher = keyCipher;
                     byte[] unwrapped = KeyCipher.unwrapKey(keyBytes);
                     keyCipher.setKey(DatabaseHelper.parseKey(new String(unwrapped).trim()));
                 }
                 CipherHolder.cipher = cipher;
             }
                      
             startingIndex = savedInstanceState.getInt("startingIndex");
        }
        
        // gotoEdit opens the editor straight away for the duid in the extras.
        if ( b.getBoolean("gotoEdit")) {
        	fragment.editRecordById(getIntent().getExtras().getLong("duid"));
        }   
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // The share-securely menu is used only when that feature is available and not disabled.
        if (DialogFactory.isShareSecurelyAvailable(this) && !DialogFactory.isShareSecurelyDisabled(this))
            getSupportMenuInflater().inflate(R.menu.detailview_with_sharesecurely,  menu);
        else
            getSupportMenuInflater().inflate(R.menu.detailview, menu);

        super.onCreateOptionsMenu(menu);
        return true;    
    }
    @Override
    public boolean onKeyDown(int arg0, KeyEvent arg1) {
        refreshSession();
        return super.onKeyDown(arg0, arg1);
    }
    @Override
    public boolean onKeyUp(int arg0, KeyEvent arg1) {
        refreshSession();
        return super.onKeyUp(arg0, arg1);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Every item returns true, so a selection is reported as consumed whether or not it was
        // handled.
        super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.action_edit:
            // refreshNeeded is cleared before the read-only check, so it is cleared even when the
            // action is refused.
            SplashID.refreshNeeded = false;
           
            if (appStatus) {
                showTrialOrReadOnly();
                return true;
            }
            
            fragment.editRecord();
            // RESULT_OK is set only after the edit or duplicate has started; delete leaves the
            // result unchanged.
            setResult(RESULT_OK);
            return true;
        case R.id.action_duplicate:
            SplashID.refreshNeeded = false;
            if (appStatus) {
                showTrialOrReadOnly();
                return true;
            }
            
            fragment.duplicateRecord();
            setResult(RESULT_OK);
            return true;
        case R.id.action_delete:
            SplashID.refreshNeeded = false;
            if (appStatus) {
                showTrialOrReadOnly();
                return true;
            }
            fragment.confirmDeleteRecord();
           
            return true;
        case R.id.action_lock:
            LockSettings ls = LockSettings.getInstance(this, dbHelper.db);
            // Locking needs a password set in LockSettings; without one, the user is told to set a
            // password.
            if (ls.hasPassword())
                lockApp();
            else {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage(getString(R.string.msg_plz_set_password));
                b.setPositiveButton("OK", null);
                dialog = b.create();
                dialog.show();
            }
            return true;
        case R.id.action_email_vid:
        	if (appStatus)
                showTrialOrReadOnly();
            else if (AppPreferences.getAppMode(this) == 13) {
                
                showMessage(getString(R.string.msg_cannot_mail_vid_in_trial));  
            }
            else {
                
                fragment.showSetPasswordDialog();
            }
            return true;
            
        case R.id.action_send_securely:
        	 	if (appStatus)
                    showTrialOrReadOnly(); 
                else if (AppPreferences.getAppMode(this) == 13) {             
                    showMessage(getString(R.string.msg_cannot_mail_vid_in_trial));
                }
                else{
                	fragment.showSendRecDialog();
                }
            break;
        }
        return true;
    }

    private void showMessage(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(msg);
        b.setPositiveButton("OK", null);
        dialog = b.create();
        dialog.show();
    }

    
    /**
     * An expired trial gets a purchase dialog whose buttons go to the purchase listeners;
     * otherwise the read-only message is shown.
     */
    private void showTrialOrReadOnly() {
        if (DialogFactory.isTrialExpired(this)) {
            AlertDialog d = DialogFactory.createMessageDialog("You SplashID Safe trial has expired and it is now running in limited mode. To use the fully functional version of SplashID Safe, Purchase Now", 
                    this, null);
            d.setTitle("SplashID Trial Expired");
            d.setButton(DialogInterface.BUTTON_POSITIVE, "Purchase Now", purchaseNowListener);
            d.setButton(DialogInterface.BUTTON_NEGATIVE, "Purchase Later", purchaseLaterListener);
            d.show();
        }
        else {
            dialog = DialogFactory.createMessageDialog(getString(R.string.app_read_only_msg), this, null);
            dialog.show();
        }
    }
    
    public void lockApp() {
        // The locked flag is stored before the lock screen starts, so a resume in between also
        // finds the flag set and locks.
        AppPreferences.setLocked(this, true);
        locking = true;
        Intent blankIntent = new Intent(DetailedViewActivity.this, BlankActivity.class);
        blankIntent.putExtra("isLocking", true);
        startActivityForResult(blankIntent, 9);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment sees every result first, including the "false" result that then closes this
        // screen.
        if(fragment != null)
        	fragment.handleActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            if (result != null && result.equals("false")) {
                // A fresh intent carries only result "false" upward, dropping any other extras.
                Intent i = new Intent();
                i.putExtra("result", "false");
                setResult(RESULT_OK, i);
                finish();
                return;
            }
            // Request 10 returns a chosen icon index. getIconRecord returns null when that index
            // equals the current one, so nothing is written in that case.
            if (requestCode == 10) {
                if (data != null && detailState != null) {
                    TypeRow record = getIconRecord(data.getIntExtra("iconIndex", 0));
                    
                    System.out.println ( detailState.customIcon +"   getIntExtra:"+data.getIntExtra("iconIndex", 0)+"---"+record);
                    if (record != null) {
                        RecordStore iconStore = RecordStore.getInstance(this, dbHelper.db);
                        String id = null;
                        // customIcon 0 means the shown icon is not yet a custom one, so a new row
                        // is inserted and its id stored; otherwise the existing row under iconId
                        // is updated. Either way, the record is then pointed at that id and marked
                        // custom.
                        if (detailState.customIcon == 0 ) {
                            // for a new pre-stored icon, generate a new icon id
                            record.iconId = null;
                            id = iconStore.insert(record, false);
                            detailState.iconId = id;
                            
                        }
                        else {
                            // for an editing pre-stored icon, indicating that the non-default icon in public store needs updating
                            record.iconId = detailState.iconId;
                            id = detailState.iconId;
                            iconStore.update(record, true);
                        }
                        RecordDao recordStore = RecordDao.getInstance(this, dbHelper.db);
                        detailState.customIcon = 1;
                        recordStore.setIcon(id, detailState.uid, detailState.duid);
                    }
                }
            }
        }
        switch (requestCode) {
            case 9:
                // A KeyCipher replaces PlainCipher only when a stored key longer than one byte is
                // found for the returned password. Auto sync then runs only if sync is not
                // disabled, the device is online and auto sync is enabled.
                if (data != null) {
                    SplashID.password = data.getStringExtra("password");
                    String password = SplashID.password;
                    RecordCipher cipher = new PlainCipher();
                    byte[] keyBytes = KeyCipher.readKey(password);
                    if (keyBytes != null && keyBytes.length > 1) {
                        KeyCipher keyCipher = new KeyCipher();
                        cipher = keyCipher;
                        byte[] unwrapped = KeyCipher.unwrapKey(keyBytes);
                        keyCipher.setKey(DatabaseHelper.parseKey(new String(unwrapped).trim()));
                    }
                    
                    CipherHolder.cipher = cipher;
                }
                if (!AppPreferences.isSyncDisabled(DetailedViewActivity.this)) {
                    if (NetworkUtil.isOnline(DetailedViewActivity.this)) {
                        if (AppPreferences.isAutoSyncEnabled(DetailedViewActivity.this)) {
                            new SyncTask().execute(DetailedViewActivity.this);
                        }
                    }
                }
                break;
        }
    }
    
    
    /**
     * Looks up the icon row for the shown record's type, custom or stock according to customIcon,
     * and sets the new index. With iconIndex 4, index 4 returns null and index 7 returns the row
     * with iconIndex 7. fields[9] is set on the row in either case.
     */
    protected TypeRow getIconRecord(int index) {
       
        RecordStore iconStore = RecordStore.getInstance(this, dbHelper.db);
        TypeRow iconRecord = iconStore.find(detailState.typeId, detailState.customIcon == 1);
        boolean changed = false;
        if (index != iconRecord.iconIndex) {
            iconRecord.iconIndex = index;
            changed = true;
        }
        iconRecord.fields[9] = "Date Mod";        
        return changed ? iconRecord  : null;
    }
    
    
    @Override 
    protected void onPause() {
        super.onPause();
        paused = true;
    }
    @Override 
    protected void onResume() {
        // super.onResume runs first here, unlike DeDupe. An explicit lock always shows the lock
        // screen. After a pause, it shows only when the time since the last activity exceeds the
        // timeout minutes times 60000.
        super.onResume();
        if (LockSettings.isLockEnabled(DetailedViewActivity.this) && AppPreferences.isLocked(DetailedViewActivity.this) && SessionManager.isLockAllowed(DetailedViewActivity.this)) {
            paused = false;
            Intent i = new Intent(this, BlankActivity.class);
            startActivityForResult(i, 9);
            SessionManager.getInstance().reset();
            
        }
        else if (LockSettings.isLockEnabled(DetailedViewActivity.this) && paused && SessionManager.isLockAllowed(DetailedViewActivity.this)) {
            int timeuration = LockSettings.getTimeoutMinutes(this);
            long timeOut = timeuration * 60000L;
            paused = false;
            if ((System.currentTimeMillis() - SessionManager.getInstance().lastActivityTime) > timeOut) {
                Intent i = new Intent(this, BlankActivity.class);
                startActivityForResult(i, 9);
                SessionManager.getInstance().reset();
            }
        }
        SessionManager.attach(DetailedViewActivity.this);
        
    }
    
    @Override
    protected void onDestroy() {
        
		Log.d("ONDESTROY", "ON DESTROY !!!!!!!!!!!!!!!!!!!!!!!");
        // Cleanup runs after super.onDestroy, and any exception from closing the helper or
        // dismissing the dialog is ignored.
        super.onDestroy();

        try {
            if (dbHelper != null)
                dbHelper.close();

            if (dialog != null)
                if (dialog.isShowing())
                    dialog.dismiss();
        }
        catch (Exception ex) {}

    }    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Only while finishing, the fragment goes through a support fragment transaction before
    	// state is written.
    	if ( isFinishing() )
    	{
    		android.support.v4.app.z transaction = getSupportFragmentManager().a();
             transaction.a(fragment);
             transaction.b();
    	}
        outState.putInt("startingIndex", startingIndex);
        // The password is saved under "keyword" so that onCreate or onRestoreInstanceState can
        // rebuild the cipher after recreation.
        outState.putString("keyword", SplashID.password);
        
        if (detailState != null) {
            outState.putString("category", detailState.category);
            outState.putString("type", detailState.type);
            outState.putLong("duid", detailState.duid);
        }
        super.onSaveInstanceState(outState);
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
        	 // Repeats the restore done in onCreate; the empty check keeps a password that is
        	 // already set from being replaced.
        	 if (TextUtils.isEmpty(SplashID.password)) {
                 SplashID.password = savedInstanceState.getString("keyword");
                 String password = SplashID.password;
                 RecordCipher cipher = new PlainCipher();
                 byte[] keyBytes = KeyCipher.readKey(password);
                 if (keyBytes != null && keyBytes.length > 1) {
                     KeyCipher keyCipher = new KeyCipher();
                     cipher = keyCipher;
                     byte[] unwrapped = KeyCipher.unwrapKey(keyBytes);
                     keyCipher.setKey(DatabaseHelper.parseKey(new String(unwrapped).trim()));
                 }
                 CipherHolder.cipher = cipher;
             }
             startingIndex = savedInstanceState.getInt("startingIndex");
        }
        
       
    }

	@Override
	public void onRequestResult(ServerResponse result, RequestType requestType) {
		// A null result is posted as status 0, so the handler still receives a message.
		if (result != null)
            handler.sendEmptyMessage(result.getStatusCode());
        else {
            handler.sendEmptyMessage(0);
        }
		
	}

}
