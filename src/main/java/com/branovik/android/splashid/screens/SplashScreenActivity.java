/*
 * Shows the splash layout, then after a two-second delay routes the user. If the seven-setup flag
 * is not set, it records whether an old database of version 9 exists, prepares the tables and
 * opens the launch screen. Otherwise it either wipes local data, when
 * SplashIDUtils.is2FactorAuthRequired returns 1, or opens the home screen. The routing task is
 * posted in onResume and cancelled in onPause, so leaving the screen before the delay ends stops
 * navigation and coming back restarts the full wait. The static CONTEXT holds the live instance
 * between onCreate and onDestroy.
 */
package com.branovik.android.splashid.screens;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.DataBaseRecord;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Points at this activity from onCreate until onDestroy and is null at other times, so code
     * that reads it must check for null.
     */
    public static Context CONTEXT = null;
    /**
     * Created while the activity is constructed on the main thread, so the delayed routing task
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContent(R.layout.activity_splashscreen);
        SplashScreenActivity.CONTEXT = this;

        // The logo view is made visible only when isVolumeLicensedUser returns 10; otherwise it
        // keeps the visibility set in the layout.
        if(SplashIDSharedPreferences.isVolumeLicensedUser(this)==10)
            findViewById(R.id.adobe_logo).setVisibility(View.VISIBLE);
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        SplashScreenActivity.CONTEXT = null;
    }

    /**
     * Left empty so the back key does nothing while the splash delay runs.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing every pending message drops the routing task, so no screen is started while
        // this activity is paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing first keeps a repeated resume from queuing a second routing task, and each
        // resume restarts the full 2000 ms wait.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashIDDatabaseHandler splashIDDB = new SplashIDDatabaseHandler(SplashScreenActivity.this);
                String userName = splashIDDB.readStoredUserName();
                // The user name stored in the database is copied into preferences only when the
                // preference is empty, so an existing preference value is not overwritten here.
                if (userName != null && SplashIDSharedPreferences.getUserName(SplashScreenActivity.this).length() == 0) {
                    SplashIDSharedPreferences.setUserName(SplashScreenActivity.this, userName);
                }
                if(!SplashIDSharedPreferences.isSplashIDSevenSetupDone(SplashScreenActivity.this)) {

                    // An old database version of 9 sets the SixPointTwoDBExist flag to true and
                    // resets the first-password and user-name-saved flags; any other version sets
                    // the flag to false.
                    if(new SplashIDDatabaseHandler(SplashScreenActivity.this).getOldDBVersion(SplashScreenActivity.this) == 9){
                        SplashIDSharedPreferences.setSixPointTwoDBExist(SplashScreenActivity.this,true );
                        clearPrevSetupPrefs();
                    }else {
                        SplashIDSharedPreferences.setSixPointTwoDBExist(SplashScreenActivity.this,false);
                    }

                    setupDataSources();
                    Intent intent = new Intent(SplashScreenActivity.this, LaunchScreenActivity.class);
                    SplashScreenActivity.this.startActivity(intent);
                    finish();
                }
                else {
                    // A result of 1 wipes stored data in the background instead of going home; the
                    // launch screen is then opened from that task's completion.
                    if(SplashIDUtils.is2FactorAuthRequired(SplashScreenActivity.this)==1) {
                        resetAndProceed();
                    }else {
                        Intent activityIntent = new Intent();
                        activityIntent.setClass(SplashScreenActivity.this, HomeScreenActivity.class);
                        startActivity(activityIntent);
                        finish();
                    }
                }
            }
        }, 2000);
    }

    private void clearPrevSetupPrefs(){
        SplashIDSharedPreferences.setFirstPasswordSetShown(this, false);
        SplashIDSharedPreferences.setUserNameSaved(this, false);
    }

    /**
     * Without a records table the database is treated as new: tables are dropped, recreated and
     * given an info row holding version 15, the platform name and this device's id. With a records
     * table, a copy is taken before updateToNewDatabase changes the data.
     */
    private void setupDataSources() {
        SplashIDDatabaseHandler splashIDDB = new SplashIDDatabaseHandler(SplashScreenActivity.this);
        if(!splashIDDB.getRecordsDBHandler().haveRecordsTable()){
            splashIDDB.dropTables();
            splashIDDB.reCreateTables();
            splashIDDB.insertDBInfo(new DataBaseRecord("SplashIDDataBase.db",15,"Android",SplashIDUtils.getDeviceId(this)));
        }else {
            backUpDB();
            splashIDDB.updateToNewDatabase();
        }
    }

    /**
     * Copies the database file and the splashid.xml preferences into a splashid folder, creating
     * the folder if needed; if it is neither present nor creatable, nothing is copied. Any
     * exception is printed and swallowed, so a failed copy does not stop the upgrade that follows.
     */
    private void backUpDB(){
        try {
            File dir = new File("/sdcard/splashid");
            if(dir.isDirectory() || dir.mkdir()) {
                SplashIDDatabaseHandler dbh = new SplashIDDatabaseHandler(this);
                copyFile(dbh.getSQLDBPath(), "/sdcard/splashid/com.splashid_records.db");
                copyFile("/data/data/com.splashidandroid/shared_prefs/splashid.xml", "/sdcard/splashid/splashid.xml");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    private static void copyFile(String src, String dst) throws IOException{
        // Copies in 4096-byte chunks until read reports end of file. The destination is truncated
        // because append is false, and try-with-resources closes both streams even when a write
        // throws.
        int BUFF_SIZE = 4096;
        byte[] buffer = new byte[BUFF_SIZE];
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst, false)) {

        while(true){
            int readcount = in.read(buffer, 0, BUFF_SIZE);
            if(readcount <= 0){
                break;
            }
            out.write(buffer, 0, readcount);
        }

        }
    }
    /**
     * Runs the wipe off the main thread. onPostExecute then runs on the main thread and opens the
     * launch screen only if the seven-setup flag reads as not done; otherwise no screen is started
     * and the splash stays open.
     */
    protected void resetAndProceed() {
        AsyncTask<Void, Void, String> deleteSplashIDDataTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return deleteUserData();
            }
            @Override
            protected void onPostExecute(String o) {
                super.onPostExecute(o);
                if(!SplashIDSharedPreferences.isSplashIDSevenSetupDone(SplashScreenActivity.this)) {

                    if(new SplashIDDatabaseHandler(SplashScreenActivity.this).getOldDBVersion(SplashScreenActivity.this) == 9){
                        SplashIDSharedPreferences.setSixPointTwoDBExist(SplashScreenActivity.this,true );
                        clearPrevSetupPrefs();
                    }else {
                        SplashIDSharedPreferences.setSixPointTwoDBExist(SplashScreenActivity.this,false);
                    }

                    setupDataSources();
                    Intent intent = new Intent(SplashScreenActivity.this, LaunchScreenActivity.class);
                    SplashScreenActivity.this.startActivity(intent);
                    finish();
                }
            }
        };
        deleteSplashIDDataTask.execute();
    }

    /**
     * Clears preferences, then deletes the database file, every file in the app's private files
     * directory, and the preference and password XML files along with their .bak copies.
     * closeCursor is called before the database file is deleted. The method returns null in every
     * case, and onPostExecute does not use that value.
     */
    private String deleteUserData() {
        SplashIDSharedPreferences.clearAll(this);
        //remove existing database records
        SplashIDDatabaseHandler splashIDDB = new SplashIDDatabaseHandler(this);
        String DBPath = splashIDDB.getSQLDBPath();
        splashIDDB.closeCursor();
        File file = new File(DBPath);
        if (file.exists())
            file.delete();
        //remove all the pending files from file system
        String[] fileList = fileList();
        for (int i = 0; i < fileList.length; i++)
            deleteFile(fileList[i]);

        // reset the shared preferences
        String sharedPrefFilePath = getFilesDir().getParent();
        File file1 = new File(sharedPrefFilePath + "/shared_prefs/" + SplashIDSharedPreferences.SHARED_PREFERENCE + ".xml");
        file1.delete();
        File file2 = new File(sharedPrefFilePath + "/shared_prefs/" + SplashIDSharedPreferences.SHARED_PREFERENCE + ".bak");
        file2.delete();

        File file3 = new File(sharedPrefFilePath + "/shared_prefs/" + "password.xml");
        file3.delete();
        File file4 = new File(sharedPrefFilePath + "/shared_prefs/" + "password.bak");
        file4.delete();

        return null;
    }

    /**
     * Returns ANDROID_ID when READ_PHONE_STATE is not granted, and the telephony device id when it
     * is.
     */
    public String getDeviceUID(){
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        final boolean havePermission = ContextCompat.checkSelfPermission(SplashScreenActivity.this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
            return Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        }
        return manager.getDeviceId();
    }

}
