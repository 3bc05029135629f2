/*
 * Base screen for sync. startSync checks that the stored user name looks like an e-mail address,
 * then shows a progress dialog and starts a SyncThread with syncHandler, the address, the port and
 * the database path. A result key passed to handleResponse clears the sync state. showMessage then
 * turns that key into a success call on the subclass's notifyResult, an error dialog or a visible
 * help link. The syncing flag and last response are static and are also written to the saved
 * state, so after recreation onCreate replays an unread response and onResume reopens the progress
 * dialog.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

public abstract class SyncActivityBase extends LockBaseActivity {

    private enum mSyncDirection {
        SyncModeSynchronization,
        SyncModeIphoneOverides,
        SyncModeDesktopOverides,
    }
    public static boolean mSyncHasToStop = false;
    public static String mSyncModeDirection;

    protected Dialog alertDialog;
    private ProgressDialog progressDialog;

    /**
     * DONE is the options-menu item id that onMenuItemSelected handles the same way as the home
     * button.
     */
    public static final int DONE = 0;
    public static final int AUTO_SYNC = 1;
    public static final int MANUAL_SYNC = 2;
    public static final int HELP_SYNC = 16;
    public static final int SYNC_COMPLETED = 100;
    public static final int SYNC_FAILED = -1;

    // These are the keys that are passed back with the sync message
    public static final String IP_ERR_KEY_PWDMISMATCH = "00000001";
    /**
     * Each key constant pairs with a _MSG text, and showMessage compares keys with equals, so a
     * response must match the full eight-character string.
     */
    public static final String IP_ERR_KEY_PWDMISMATCH_MSG = "The SplashID password on the phone and Desktop don't match. You must set same password in both the phone application and the Desktop application. Passwords are case sensitive.";

    public static final String IP_ERR_KEY_OUTOFDATE = "00000002";
    public static final String IP_ERR_KEY_OUTOFDATE_MSG = "Your SplashID application on Desktop is out of date. Please upgrade to the latest version.";

    public static final String IP_ERR_KEY_DBCORRUPTED = "00000003";
    public static final String IP_ERR_KEY_DBCORRUPTED_MSG = "SplashID sync is not compatible with this version of SQLite. Please contact us at support@vendor.example for more info";

    public static final String IP_ERR_KEY_SUCCESS = "00000000";
    public static final String IP_ERR_KEY_SUCCESS_MSG = "Sync operation completed.";

    public static final String IP_ERR_KEY_SUCCESS_NOFILE = "00000004";
    public static final String IP_ERR_KEY_SUCCESS_NOFILE_MSG = "Sync operation completed.";

    public static final String IP_ERR_KEY_DESKTOPLOCKED = "00000005";
    public static final String IP_ERR_KEY_DESKTOPLOCKED_MSG = "Unexpected error. Please check your network settings and make sure SplashID Desktop is unlocked.";

    public static final String IP_ERR_KEY_CONNECTFAILURE = "00000006";
    public static final String IP_ERR_KEY_CONNECTFAILURE_MSG = "Cannot connect to Desktop application. Please check your network settings and try again.";

    public static final String IP_ERR_KEY_RCVDFILECORRUPT = "00000007";
    public static final String IP_ERR_KEY_RCVDFILECORRUPT_MSG = "Database file recieved is corrupted. Please sync again.";

    public static final String IP_ERR_KEY_VERSIONMISMATCH = "00000008";
    public static final String IP_ERR_KEY_VERSIONMISMATCH_MSG = "In order to synchronize, you need to update your desktop version of SplashID Safe to 6.2 or later.";

    /**
     * Static so the in-progress state outlives a recreated activity; startSync sets it, and
     * stopSync and loadHelp clear it.
     */
    protected static boolean syncing;
    protected static Handler syncHandler;
    /**
     * Holds the last result key; an empty value means nothing is waiting to be shown, and the
     * alert's OK button resets it to empty.
     */
    protected static String syncResponse = "";

    protected boolean syncCancelled = false;
    private TextView Help;
    String syncHost;
    String syncAddress;
    String dbPath;
    int syncPort;
    private SyncThread sync;

    /**
     * The dialog cannot be cancelled, so the user must press OK, which clears syncResponse and
     * keeps onCreate from showing the same message again after recreation.
     */
    private void alert(String errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                syncResponse = "";
            }
        });
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * msg must not be null. Both success keys call notifyResult with -1 and the same completion
     * text. The connect-failure key and any unrecognised key open no dialog and only reveal the
     * help link. Each other known key opens its matching alert; for example, 00000002 shows the
     * out-of-date text.
     */
    private void showMessage(String msg) {
        if (msg.equals(IP_ERR_KEY_SUCCESS))
            notifyResult(-1, IP_ERR_KEY_SUCCESS_MSG);
        else if (msg.equals(IP_ERR_KEY_SUCCESS_NOFILE))
            notifyResult(-1, IP_ERR_KEY_SUCCESS_MSG);
        else if (msg.equals(IP_ERR_KEY_PWDMISMATCH))
            alert(IP_ERR_KEY_PWDMISMATCH_MSG);
        else if (msg.equals(IP_ERR_KEY_OUTOFDATE))
            alert(IP_ERR_KEY_OUTOFDATE_MSG);
        else if (msg.equals(IP_ERR_KEY_DBCORRUPTED))
            alert(IP_ERR_KEY_DBCORRUPTED_MSG);
        else if (msg.equals(IP_ERR_KEY_CONNECTFAILURE))
        {
            if (Help != null)
                Help.setVisibility(View.VISIBLE);
        }
        else if (msg.equals(IP_ERR_KEY_RCVDFILECORRUPT))
            alert(IP_ERR_KEY_RCVDFILECORRUPT_MSG);
        else if (msg.equals(IP_ERR_KEY_DESKTOPLOCKED))
            alert(IP_ERR_KEY_DESKTOPLOCKED_MSG);
        else if (msg.equals(IP_ERR_KEY_VERSIONMISMATCH))
            alert(IP_ERR_KEY_VERSIONMISMATCH_MSG);
        else {
            if (Help != null)
                Help.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressDialog() {
        // A new dialog is created only if none is showing, so a resume during a sync does not
        // stack a second one. It is indeterminate and the user cannot cancel it.
        if (progressDialog == null || !progressDialog.isShowing()) progressDialog = ProgressDialog.show(this, null, getString(R.string.msg_sync_in_progress), true, false, null);
    }

    /**
     * The key is stored before it is shown so onSaveInstanceState can carry it across recreation.
     */
    protected void handleResponse(String msg) {
        syncResponse = msg;
        stopSync();
        showMessage(syncResponse);
    }

    abstract void notifyResult(int result, String message);

    protected void startSync() {
        String strUserName = SplashIDSharedPreferences.getUserName(this);
        // The name must be non-empty and contain both '@' and '.'; otherwise an alert asks for an
        // e-mail address and no thread is started.
        if (strUserName == null || strUserName.equals("") || strUserName.indexOf("@") < 0 || strUserName.indexOf(".") < 0) {
            SplashIDUtils.showAlertDlg(this, getString(R.string.msg_enter_mailid_to_sync));
            return;
        }
        showProgressDialog();
        sync = new SyncThread(this, syncHandler, syncAddress, dbPath, syncPort);
        sync.start();
        syncing = true;
    }

    protected void stopSync() {
        // Setting the field to null after dismissal lets the next showProgressDialog build a fresh
        // dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        syncing = false;
        ((TextView) findViewById(R.id.selectsyncmessage)).setText("Sync stopped");
    }

    public void loadHelp() {
        // Clearing syncing before leaving keeps onResume from reopening the progress dialog when
        // the user comes back from help.
        syncing = false;
        Intent i = new Intent(this, HelpAboutSync.class);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContent(R.layout.sync);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The launching intent must carry extras with a dbpath string; with no extras, getExtras
        // returns null and this line throws.
        dbPath = getIntent().getExtras().getString("dbpath");

        // The help link starts hidden, and both a tap and a long press open the help screen.
        Help = ((TextView) findViewById(R.id.needhelp));
        Help.setVisibility(View.INVISIBLE);
        Help.getPaint().setUnderlineText(true);
        Help.setFocusable(true);
        Help.setFocusableInTouchMode(true);
        Help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadHelp();
            }
        });
        Help.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                loadHelp();
                return true;
            }
        });

        // On recreation, the saved response and syncing flag overwrite the static values and the
        // status label is restored. Any non-empty response is shown again, while an empty one
        // shows nothing.
        if (savedInstanceState != null) {
            syncResponse = savedInstanceState.getString("response");
            syncing = savedInstanceState.getBoolean("syncing");
            TextView tv = (TextView) findViewById(R.id.selectsyncmessage);
            tv.setText(savedInstanceState.getString("selectsyncmessage"));
            if (syncResponse.equals(IP_ERR_KEY_SUCCESS) || syncResponse.equals(IP_ERR_KEY_SUCCESS_NOFILE))
                showMessage(syncResponse);
            else if (!syncResponse.equals(""))
                showMessage(syncResponse);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, DONE, 0, R.string.done);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed before destruction so they do not outlive the activity's
        // window.
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Both DONE and the home button finish the screen, and the event is still passed to the
        // superclass.
        switch (item.getItemId()) {
        case DONE:
        case android.R.id.home:
            finish();
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onResume() {
        // Reopens the progress dialog after recreation while the static flag says a sync is
        // running. The help link is hidden on every resume until a new failure reveals it.
        if (syncing) showProgressDialog();
        super.onResume();
        if (Help != null)
            Help.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the status label text, the last response and the syncing flag under the keys that
        // onCreate reads back.
        TextView tv = (TextView) findViewById(R.id.selectsyncmessage);
        outState.putString("selectsyncmessage", tv.getText().toString());
        outState.putString("response", syncResponse);
        outState.putBoolean("syncing", syncing);
        super.onSaveInstanceState(outState);
    }

}
