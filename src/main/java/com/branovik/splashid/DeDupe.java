/*
 * Lists only the records that have duplicates, so those duplicates can be removed. onCreate loads
 * every record through RecordDetailLoader, narrows the list in place with removeDuplicates, and
 * hands that same list to DuplicateRecordAdapter. The delete-all menu option appears only while
 * the list is non-empty. Locking on resume and rebuilding the cipher follow the same steps as the
 * other record screens, and the database helper is closed in onDestroy.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.splashidandroid.R;

import java.util.ArrayList;

public class DeDupe extends BaseActivity {

    DatabaseHelper dbHelper = null;
    ArrayList<DuplicateRecord> records = null;
    DuplicateRecordAdapter adapter = null;
    protected SessionManager sessionManager;
    protected boolean paused = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is added only above API 10; it keeps the window's content out of screenshots
        // and non-secure displays.
        if (Build.VERSION.SDK_INT > 10) {
            getWindow().addFlags(LayoutParams.FLAG_SECURE);
        }        

        setContentLayout(R.layout.dedupe_layout);
        
        dbHelper = DatabaseHelper.openInstance(this);
        RecordDetailLoader loader = new RecordDetailLoader(this, dbHelper.db);
        records = loader.loadRecords();
        sessionManager = SessionManager.getInstance();
        // Filtering happens before the adapter is built, because the adapter receives this same
        // list object.
        this.removeDuplicates();
        adapter = new DuplicateRecordAdapter(this, records, this);
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setEmptyView((TextView) findViewById(android.R.id.empty));
        lv.setAdapter(adapter);        

    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }
    @Override 
    protected void onResume() {
        // An explicit lock always shows the lock screen. After a pause, the lock screen is shown
        // only if the time since the session's last activity exceeds the timeout.
        if (LockSettings.isLockEnabled(DeDupe.this) && AppPreferences.isLocked(DeDupe.this) && SessionManager.isLockAllowed(DeDupe.this)) {
            paused = false;
            Intent startIntent = new Intent(DeDupe.this, BlankActivity.class);
            startActivityForResult(startIntent, 9);
            SessionManager.getInstance().reset();
        }
        else if (LockSettings.isLockEnabled(DeDupe.this) && paused && SessionManager.isLockAllowed(DeDupe.this)) {
            int timescription = LockSettings.getTimeoutMinutes(this);
            // Minutes become milliseconds; a 5-minute timeout gives 300000 ms, and the long
            // literal keeps the product in long arithmetic.
            long timeOut = timescription * 60000L;
            paused = false;
           
            if ((System.currentTimeMillis() - SessionManager.getInstance().lastActivityTime) > timeOut) {
                Intent i = new Intent(DeDupe.this, BlankActivity.class);
                startActivityForResult(i, 9);
                SessionManager.getInstance().reset();
            }
        }
        // The session is attached on every resume, whichever branch ran, before the superclass
        // resume.
        SessionManager.attach(DeDupe.this);
        
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            if (result != null && result.equals("false")) {
                setResult(RESULT_OK, data);
                finish();
                return;
            }
        }
        switch (requestCode) {
            // Only code 9 is handled here, since both lock-screen launches in onResume use it.
            case 9:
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
                if (!AppPreferences.isSyncDisabled(DeDupe.this)) {
                    if (NetworkUtil.isOnline(DeDupe.this)) {
                        if (AppPreferences.isAutoSyncEnabled(DeDupe.this)) {
                            new SyncTask().execute (DeDupe.this);   
                        }
                    }
                }
                break;
        }
    }

    /**
     * Keeps each record that has an equal record later in the list and marks it duplicate. The
     * last copy in each group has no later match and is dropped, as are unique records. For A, B,
     * A2, A3 where the A's are equal, A and A2 stay while B and A3 go, so deleting everything
     * shown leaves one copy. Equality comes from DuplicateRecord.equals, and the inner loop stops
     * at the first match.
     */
    public void removeDuplicates() {
        ArrayList<DuplicateRecord> duplicates = new ArrayList<DuplicateRecord>();
        int nSize = records.size();
        for( int i = 0; i < nSize;i++){
            for( int j = i + 1; j < nSize;j++){
                DuplicateRecord r1 = records.get(i);
                DuplicateRecord r2 = records.get(j);
                // The identity check skips a comparison when the same object appears at two
                // positions in the list.
                if( r1 != r2 && r1.equals(r2)){
                    r1.duplicate = true; 
                    duplicates.add(r1);
                    break;
                }
            }
        }
        records.clear();
        records.addAll(duplicates);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Group 0 is cleared on every preparation, so delete-all is re-added only while duplicates
        // remain.
        menu.removeGroup(0);
        super.onCreateOptionsMenu(menu);
        if (records.size() > 0) {
            menu.add(0, 1, 0, R.string.menu_delete_all);
        }
        return true;
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // delete all duplicate records
                confirmDeleteAll();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Deletion is left to DeleteAllDupesListener and happens only after OK; Cancel just closes the
     * dialog.
     */
    public void confirmDeleteAll() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.msg_ays_delete_all_dupes));
        dialog.setPositiveButton("OK", new DeleteAllDupesListener(this));
        dialog.setNegativeButton("Cancel", null);
        dialog.create().show();
    }

    @Override
    protected void onDestroy() {
            
        if( dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }



}
