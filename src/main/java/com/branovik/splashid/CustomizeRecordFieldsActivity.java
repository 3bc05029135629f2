/*
 * Lets the user rename the nine fields of a record type and choose which fields are masked, then
 * returns the edited labels and a bit mask to the caller. The labels and mask arrive in the
 * launching intent's extras and fill parallel EditText and CheckBox arrays. saveFields reads them
 * back when the Done menu item is chosen. It re-locks on resume: onPause sets paused, onResume may
 * start BlankActivity, and onActivityResult rebuilds the record cipher from the returned password
 * and may start an auto sync.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.splashidandroid.R;

public class CustomizeRecordFieldsActivity extends BaseActivity {

    /**
     * Index i in both arrays stands for field i and for bit i of the mask.
     */
    EditText fieldEdits[] = new EditText[9];
    CheckBox maskChecks[] = new CheckBox[9];
    boolean isaCustomType;
    String uidType;
    Dialog dialog;
    SessionManager sessionManager;
    /**
     * Set in onPause and cleared when onResume starts the lock screen, so the pause-based lock
     * branch fires only after this screen was paused.
     */
    protected boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.customizefieldsview);
        setTitle("Customize Fields");

        sessionManager = SessionManager.getInstance();
        fieldEdits[0] = (EditText) findViewById(R.id.recordfield1edit);
        fieldEdits[1] = (EditText) findViewById(R.id.recordfield2edit);
        fieldEdits[2] = (EditText) findViewById(R.id.recordfield3edit);
        fieldEdits[3] = (EditText) findViewById(R.id.recordfield4edit);
        fieldEdits[4] = (EditText) findViewById(R.id.recordfield5edit);
        fieldEdits[5] = (EditText) findViewById(R.id.recordfield6edit);
        fieldEdits[6] = (EditText) findViewById(R.id.recordfield7edit);
        fieldEdits[7] = (EditText) findViewById(R.id.recordfield8edit);
        fieldEdits[8] = (EditText) findViewById(R.id.recordfield9edit);

        maskChecks[0] = (CheckBox) findViewById(R.id.recordmask1);
        maskChecks[1] = (CheckBox) findViewById(R.id.recordmask2);
        maskChecks[2] = (CheckBox) findViewById(R.id.recordmask3);
        maskChecks[3] = (CheckBox) findViewById(R.id.recordmask4);
        maskChecks[4] = (CheckBox) findViewById(R.id.recordmask5);
        maskChecks[5] = (CheckBox) findViewById(R.id.recordmask6);
        maskChecks[6] = (CheckBox) findViewById(R.id.recordmask7);
        maskChecks[7] = (CheckBox) findViewById(R.id.recordmask8);
        maskChecks[8] = (CheckBox) findViewById(R.id.recordmask9);

        FieldTextWatcher watcher = new FieldTextWatcher(this);
        Bundle b = getIntent().getExtras();
        // With no extras, the fields keep their layout text and get no watchers or focus
        // listeners.
        if (b != null) {
            isaCustomType = b.getInt("isaCustomType") == 1;
            uidType = b.getString("uidType");
            // labels must hold at least nine entries, indexed 0 to 8; a shorter array throws here
            // or in the loop below.
            String[] labels = b.getStringArray("labels");
            fieldEdits[0].setText(labels[0]);
            fieldEdits[0].addTextChangedListener(watcher);
            // Field 0 gets a different focus listener from the other fields, and its checkbox is
            // not set from the mask.
            fieldEdits[0].setOnFocusChangeListener(new FieldFocusListener(this));
            
            int mask = (int) b.getInt("mask");
            // Bits 1 to 8 set the matching checkboxes; for example, mask 10 (binary 1010) checks
            // boxes 1 and 3.
            for (int i = 1; i < 9; i++) {
                if (((mask >> i) & 1) == 1) {
                    maskChecks[i].setChecked(true);
                }
                fieldEdits[i].setText(labels[i]);
                fieldEdits[i].addTextChangedListener(watcher);
                fieldEdits[i].setOnFocusChangeListener(new FieldMaskFocusListener(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the id that onMenuItemSelected maps to saveFields.
        menu.add(0, 1, 0, R.string.menu_done);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);

        switch (item.getItemId()) {
            case 1:
                // finished customization (save names)
                saveFields();
                break;
        }
        return true;
    }

    /**
     * Reads all nine labels, trimmed. The first empty label shows an alert, takes focus and aborts
     * without setting a result. Otherwise each checked box i adds bit i, so boxes 0 and 2 give
     * mask 1|4 = 5. The labels and mask are returned inside a Bundle under the result extra, with
     * RESULT_OK.
     */
    public void saveFields() {
        int mask = 0;
        String[] labels = new String[9];
        for (int i = 0; i < 9; i++) {
            labels[i] = fieldEdits[i].getText().toString().trim();
            if (labels[i].length() == 0) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage(getString(R.string.msg_plz_ensure_non_empty_fields));
                b.setPositiveButton("OK", null);
                dialog = b.create();
                dialog.show();
                fieldEdits[i].requestFocus();
                return;
            }

            if (maskChecks[i].isChecked()) {
                mask = mask | (1 << i);
            }
        }
        Bundle b = new Bundle();
        b.putStringArray("labels", labels);
        b.putInt("mask", mask);
        Intent i = new Intent();
        i.putExtra("result", b);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A child that returns result "false" has that result passed straight up to this screen's
        // caller, and this screen closes.
        if (resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            if (result != null && result.equals("false")) {
                setResult(RESULT_OK, data);
                finish();
                return;
            }
        }
        switch (requestCode) {
            case 1:
            // Both request codes come from the lock-screen launches in onResume: 9 after an
            // explicit lock and 1 after a pause.
            case 9:
                if (data != null) {
                    SplashID.password = data.getStringExtra("password");
                    String password = SplashID.password;
                    // Records stay with PlainCipher unless a stored key longer than one byte is
                    // found for the password. In that case the key is unwrapped, trimmed as text,
                    // parsed and set on a KeyCipher, which becomes the shared cipher.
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
                // Auto sync starts only when sync is not disabled, the device is online and auto
                // sync is enabled.
                if (!AppPreferences.isSyncDisabled(CustomizeRecordFieldsActivity.this)) {
                    if (NetworkUtil.isOnline(CustomizeRecordFieldsActivity.this)) {
                        if (AppPreferences.isAutoSyncEnabled(CustomizeRecordFieldsActivity.this)) {
                            new SyncTask().execute(CustomizeRecordFieldsActivity.this);
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first branch handles the stored locked flag. The second locks after any pause while
        // locking is enabled and allowed, with no elapsed-time check, unlike DeDupe. Otherwise the
        // session timer restarts with the configured timeout.
        if (LockSettings.isLockEnabled(CustomizeRecordFieldsActivity.this) && AppPreferences.isLocked(CustomizeRecordFieldsActivity.this) && SessionManager.isLockAllowed(CustomizeRecordFieldsActivity.this)) {
            paused = false;
            Intent startIntent = new Intent(CustomizeRecordFieldsActivity.this, BlankActivity.class);
            startActivityForResult(startIntent, 9);
            SessionManager.getInstance().reset();
        }
        else if (LockSettings.isLockEnabled(CustomizeRecordFieldsActivity.this) && paused && SessionManager.isLockAllowed(CustomizeRecordFieldsActivity.this)) {
            paused = false;
            Intent i = new Intent(CustomizeRecordFieldsActivity.this, BlankActivity.class);
            startActivityForResult(i, 1);
            SessionManager.getInstance().reset();

        }
        else {
            SessionManager.getInstance().startTimer(LockSettings.getTimeoutMinutes(this), this);
        }
    }

}
