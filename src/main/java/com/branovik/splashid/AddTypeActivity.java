/*
 * Lets the user define a new record type: a name, nine field labels, a mask checkbox per field and
 * an icon. The result is set to cancelled at the start. saveType replaces it with RESULT_OK and
 * the new type name only after the name passes its checks and the type is written through
 * RecordStore. The icon comes back from IconPickerActivity on request code 1, while request code 9
 * is the same lock-screen flow the other screens use. The database handle from DatabaseHelper is
 * kept for the activity's life and closed in onDestroy.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.splashid.dialog.DialogFactory;
import com.splashidandroid.R;

public class AddTypeActivity extends BaseActivity {
    /**
     * The type being built. It has ten name slots: the last is fixed to "Date Mod" and the first
     * nine come from the form.
     */
    TypeRow typeRecord;
    /**
     * Index i here matches fieldNames[i], maskChecks[i] and bit i of maskBits.
     */
    EditText[] fieldEdits = new EditText[9];
    EditText typeNameEdit;
    CheckBox[] maskChecks = new CheckBox[9];
    ImageButton iconButton;
    /**
     * Taken from the helper in onCreate and closed in onDestroy. Both RecordStore instances below
     * use it.
     */
    SQLiteDatabase database;
    protected boolean paused = false;
    SessionManager timer = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Leaving this screen any way other than a successful save reports the result as
        // cancelled.
        setResult(Activity.RESULT_CANCELED, new Intent());

        if (Build.VERSION.SDK_INT > 10) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        timer = SessionManager.getInstance();
        DatabaseHelper helper = DatabaseHelper.getHelper(this);
        database = helper.database;

        typeRecord = new TypeRow();
        typeRecord.fieldNames = new String[10];
        typeRecord.fieldNames[9] = "Date Mod";
        // This is the starting index into IconResources.icons. Any value used here or returned by
        // the picker must be within that array's bounds.
        typeRecord.iconIndex = 24;

        setTitle("Add New Type");
        setLayout(R.layout.addedittypelayout);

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

        typeNameEdit = (EditText) findViewById(R.id.typeedit);
        iconButton = (ImageButton) findViewById(R.id.typeiconimage);
        iconButton.setImageResource(IconResources.icons[typeRecord.iconIndex]);
        iconButton.setOnClickListener(new IconPickClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.done_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The return value of super is ignored, and true is always returned. Item id 2 opens the
        // icon picker, and the done item saves.
        super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
            case 2:
                openIconPicker();
                break;
            case R.id.action_done:
                saveType();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (timer != null) {
            timer.touch(System.currentTimeMillis());
        }
        // Each key press refreshes the session activity time before normal handling.
        return super.onKeyDown(keyCode, event);
    }

    public void openIconPicker() {
        Intent iconPickerIntent = new Intent(AddTypeActivity.this,
                IconPickerActivity.class);
        // The current index is passed so the picker can start from it. The choice comes back under
        // request code 1.
        iconPickerIntent
                .putExtra("iconIndex", typeRecord.iconIndex);
        startActivityForResult(iconPickerIntent, 1);
    }

    private void collectFieldValues() {
        // maskBits is reset before OR-ing, so a second save attempt does not keep old bits. For
        // example, with boxes 1 and 3 checked, i=0 adds bit 1 and i=2 adds bit 4, giving 5.
        typeRecord.maskBits = 0;
        for (int i = 0, bit = 1; i < 9; i++, bit = bit << 1) {
            // Labels are trimmed, and an empty label is stored as an empty string.
            typeRecord.fieldNames[i] = fieldEdits[i].getText().toString()
                    .trim();

            if (maskChecks[i].isChecked()) {
                typeRecord.maskBits |= bit;
            }
        }
        
        typeRecord.typeName = typeNameEdit.getText().toString().trim();
    }

    public void saveType() {
        collectFieldValues();
        // The checks run in order: empty name, then reserved or invalid name, then uniqueness.
        // Each failure shows a dialog and leaves the screen open, so the user can edit and save
        // again.
        if (typeRecord.typeName.equals("")) {
            DialogFactory.show(this, null,
                    getString(R.string.msg_provide_valid_type_name));
            return;
        }

        else if (!NameValidator.isReservedName(typeRecord.typeName)
                && !NameValidator.isInvalidName(typeRecord.typeName)) {
            if (!isTypeNameUnique(typeRecord.typeName)) {
                DialogFactory.show(this, null,
                        getString(R.string.msg_type_name_already_exists));
                return;
            } else {
                // extra is set to null before writing. The caller receives the new type's name in
                // the "result" extra.
                typeRecord.extra = null;
                RecordStore store = new RecordStore(this, database);
                store.writeType(typeRecord, false);
                Intent retn = new Intent();
                retn.putExtra("result", typeRecord.typeName);
                setResult(Activity.RESULT_OK, retn);
                finish();
                return;
            }
        } else {
            DialogFactory.show(this, null,
                    getString(R.string.msg_type_name_cannot_be_added));
            return;
        }
    }

    /**
     * Walks every row from listTypes(false) and turns the blob in column 1 into text. Names are
     * compared ignoring case, so "Email" and "email" clash. An empty cursor means the name counts
     * as unique.
     */
    private boolean isTypeNameUnique(String typeName) {
        boolean retn = true;
        RecordStore rs = new RecordStore(this, database);
        Cursor c = rs.listTypes(false);

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);

            byte blob[] = c.getBlob(1);
            String existingTypeName = DatabaseHelper.blobToString(blob);

            if (existingTypeName.equalsIgnoreCase(typeName)) {
                retn = false;
                break;
            }
        }
        c.close();
        return retn;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the next onResume to run the idle-timeout check.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lock check: if the lock is on, a password is stored and the session requires a lock, the
        // lock screen opens at once. Otherwise, after a pause, it opens only if the idle time
        // exceeds the timeout.
        if (LockSettings.isLockEnabled(this)
                && AppPreferences.hasPassword(AddTypeActivity.this)
                && SessionManager.isLockRequired(this)) {
            paused = false;
            Intent i = new Intent(AddTypeActivity.this, BlankActivity.class);
            startActivityForResult(i, 9);
            SessionManager.getInstance().resetSession();
        } else if (LockSettings.isLockEnabled(this) && paused
                && SessionManager.isLockRequired(this)) {
            paused = false;
            // Timeout minutes are turned into milliseconds with long arithmetic. For example, 2
            // minutes gives 120000 ms.
            long minInMilli = LockSettings.getTimeoutMinutes(this) * 60000L;
            long curr = System.currentTimeMillis();
            long last = SessionManager.getInstance().lastActivity;
            if ((curr - last) > minInMilli) {
                Intent i = new Intent(AddTypeActivity.this, BlankActivity.class);
                startActivityForResult(i, 9);
                SessionManager.getInstance().resetSession();
            }
        }
        // The timer is updated after the check, so the check used the previous activity time.
        SessionManager.updateTimer(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A "false" result is passed up with the same data and this screen closes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String finish = data.getStringExtra("result");
            if (finish != null && finish.equals("false")) {
                setResult(Activity.RESULT_OK, data);
                finish();
                return;
            }
        }

        switch (requestCode) {
            case 1:
                // If the picker result has no iconIndex extra, the icon falls back to index 0. The
                // button image is then replaced and redrawn.
                if (resultCode == Activity.RESULT_OK) {
                    typeRecord.iconIndex = data.getIntExtra(
                            "iconIndex", 0);
                    iconButton
                            .setImageResource(IconResources.icons[typeRecord.iconIndex]);
                    iconButton.invalidate();
                }

                break;
            case 9:
                if (data != null) {
                    SplashID.password = data
                            .getStringExtra("password");

                    String passwordHex = SplashID.password;

                    CipherKey key = new EmptyCipherKey();

                    // The key is rebuilt from the returned password: decode, then decrypt and
                    // derive only when more than one byte comes back. Otherwise an EmptyCipherKey
                    // is stored.
                    byte[] pkStore = PasswordHasher.decode(passwordHex);

                    if (pkStore != null && pkStore.length > 1) {

                        key = new PasswordHasher();
                        byte[] keyBytes = PasswordHasher.decrypt(pkStore);
                        String passwordStr = new String(keyBytes).trim();
                        byte[] derivedBytes = DatabaseHelper
                                .deriveKey(passwordStr);
                        ((PasswordHasher) key).setKey(derivedBytes);
                    }
                    CipherHolder.key = key;
                }

                // A sync starts only if none is done yet, the device is online and auto sync is
                // enabled.
                if (!AppPreferences.isSyncDone(this)
                        && NetworkUtil.isOnline(this)
                        && AppPreferences.isAutoSyncEnabled(this)) {
                    new SyncTask().execute(this);
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Closes the handle taken from DatabaseHelper in onCreate.
        if (database != null) {
            database.close();
        }
    }
}
