/*
 * Shows a splash layout and, each time the activity starts, posts a DelayedStartTask built with
 * this activity to run two seconds later. The other members prepare local storage for other
 * classes to call. resetFlags clears the sync and upload running flags. initDatabase either builds
 * a new database or backs up and upgrades an existing one. clearAllData deletes the database,
 * every app file and three preference sets.
 */
package com.branovik.splashid;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.branovik.splashid.util.Logger;
import com.splashidandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SplashScreen extends BaseActivity{

	LockSettings dbUploader;
	DatabaseHelper dbHelper;
	Handler handler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentViewWithCustomTitle(R.layout.screen_splash);

		getIntent().getData();

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on the main thread after 2000 ms; onStart fires whenever the activity becomes
		// visible, so returning to this screen posts another task.
		handler.postDelayed(new DelayedStartTask(this), 2000);
	}

	final void resetFlags()
	{
		AppPreferences.setSyncRunning(this, false);
		AppPreferences.setUploadRunning(this, false);
	}

	/**
	 * Whether recordstable exists picks the path. A missing table means a new database: tables and
	 * defaults are created, and an UploadRequest for SplashIDDataBase.db with the device id is
	 * saved. An existing table is copied out first and then upgraded. finishSetup runs in both
	 * cases.
	 */
	final void initDatabase()
	{
		dbHelper = DatabaseHelper.getInstance(this);
		dbUploader = LockSettings.getInstance(this, dbHelper.database);
		Logger.debug("TAG","-----------------haveRecordsTable(dbSplashID.sqldb) = "+this.haveRecordsTable2(dbHelper.database));
		if( !this.haveRecordsTable2(dbHelper.database) )
		{
			Logger.debug("TAG","-----------------inside !haveRecordsTable");
			dbHelper.createTables();
			dbHelper.insertDefaults();
			UploadRequest request = new UploadRequest("SplashIDDataBase.db", 10, "Android", getDeviceId2());
			dbUploader.save(request);
		}
		else
		{
			// The backup runs before the upgrade, so the copies hold the database and the splashid
			// preferences as they were before it; copy errors are caught inside and do not stop
			// the upgrade.
			backupToSdcard();
			dbHelper.upgrade();
		}
		dbHelper.finishSetup();
	}
	private void backupToSdcard() {
		try {
			File sdcard = new File("/sdcard/splashid");
			boolean success = false;
			// An existing directory is reused, otherwise it is created; if mkdir fails, nothing is
			// copied.
			if( sdcard.isDirectory() )
				success = true;
			else
				success = sdcard.mkdir();
			if(success){
				copyFile(this.dbHelper.database.getPath(), "/sdcard/splashid/com.splashid_records.db");				
				copyFile("/data/data/com.splashidandroid/shared_prefs/splashid.xml", "/sdcard/splashid/splashid.xml");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies in 4096-byte chunks until read returns 0 or -1, overwriting the target because append
	 * is false.
	 */
	private static void copyFile(String p_sFrom, String p_sTo)
			throws IOException
	{
		byte[] baTemp = new byte[4096];
		FileInputStream fin = new FileInputStream( p_sFrom);
		FileOutputStream fout = new FileOutputStream( p_sTo, false);
		int iBytesRead;
		while (true)
		{
			iBytesRead = fin.read( baTemp, 0, baTemp.length);
			if (iBytesRead <= 0)
				break;
			fout.write( baTemp, 0, iBytesRead);
		}
		fin.close();
		fout.close();
	}
	/**
	 * Relies on rawQuery throwing SQLiteException when recordstable is missing; any other outcome,
	 * an empty table included, counts as present.
	 */
	boolean haveRecordsTable2(SQLiteDatabase sqldb)
	{
		boolean isTablePresent = false;
		Cursor cursor = null;
		try
		{
			final String sql = "select * from recordstable";
			cursor = sqldb.rawQuery(sql, null);
			cursor.close();
			isTablePresent = true;
		}
		catch(SQLiteException e)
		{
			// the table does not exist
		}
		return isTablePresent;
	}
	/**
	 * Prefers the telephony device id and falls back to the ANDROID_ID setting when it is null.
	 */
	public String getDeviceId2() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String deviceId = tm.getDeviceId();
		if(deviceId == null)
		{
			deviceId = Settings.Secure.getString(
					getBaseContext().getContentResolver(),
					Settings.Secure.ANDROID_ID); 
		}
		return deviceId;
	}

	protected void runMigrationTask()
	{
		new MigrationTask(this).execute();
	}

	/**
	 * Closes the database before deleting its file, then deletes every file in the app's files
	 * directory. Each preference set is cleared and committed before its .xml and .bak files are
	 * removed, which also empties the in-memory copies that getSharedPreferences hands out.
	 */
	final String clearAllData()
	{
		String result = null;
		SharedPreferences prefs = getSharedPreferences("splashid",
				Context.MODE_PRIVATE);

		DatabaseHelper dbHelper = DatabaseHelper.getCurrentInstance(this);
		final String dbPath = dbHelper.database.getPath();

		System.out.println("dbPath"+dbPath);
		File file = new File(dbPath);
		dbHelper.database.close();
		if( file.exists() )
			file.delete();

		String[] fileNames = fileList();  
		for( int k = 0 ; k < fileNames.length ; ++k )
		{
			deleteFile(fileNames[k]);
		}	

		SharedPreferences.Editor  editor = prefs.edit();
		editor.clear();
		editor.commit();

		SharedPreferences prefs2 = getSharedPreferences("executionstate", 
				MODE_PRIVATE);
		SharedPreferences.Editor editor2 = prefs2.edit();
		editor2.clear();
		editor2.commit();

		SharedPreferences prefs3 = getSharedPreferences("password", 0);
		SharedPreferences.Editor passEditor = prefs3.edit();
		passEditor.clear();
		passEditor.commit();

		// The parent of the files directory is the app's data directory, so the paths below point
		// into its shared_prefs folder.
		String dataPath = getFilesDir().getParent();
		File prefsFile = new File(dataPath + "/shared_prefs/"
				+ "splashid" + ".xml");
		if (prefsFile.exists()) {
			prefsFile.delete();
		}

		prefsFile = new File(dataPath + "/shared_prefs/"
				+ "splashid" + ".bak");
		if (prefsFile.exists()) {
			prefsFile.delete();
		}

		prefsFile = new File(dataPath + "/shared_prefs/"
				+ "executionstate" + ".xml");
		if (prefsFile.exists()) {
			prefsFile.delete();
		}

		prefsFile = new File(dataPath + "/shared_prefs/"
				+ "executionstate" + ".bak");
		if (prefsFile.exists()) {
			prefsFile.delete();
		}

		prefsFile = new File(dataPath + "/shared_prefs/"
				+ "password" + ".xml");
		if (prefsFile.exists()) {
			prefsFile.delete();
		}

		prefsFile = new File(dataPath + "/shared_prefs/"
				+ "password" + ".bak");
		if (prefsFile.exists()) {
			prefsFile.delete();
		}

		return result;
	}


}
