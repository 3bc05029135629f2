/*
 * Entry screen that shows an onboarding pager with a Get Started button and checks permissions on
 * every resume. The check asks for contacts, phone state and storage access (all-files access on
 * API 30 and up). It does this through runtime requests, a rationale dialog, a settings redirect
 * or the manage-storage screen, and it is repeated until everything is granted. Once granted, it
 * copies the stored username into preferences. It then either prepares the database for first
 * setup (backing up and upgrading an existing one), wipes user data and sets up again when
 * two-factor is required, or opens HomeScreenActivity. The resumed flag, permissionRequestTime and
 * several shared-preference flags connect these steps across callbacks.
 */
package com.branovik.android.splashid.screens;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.branovik.android.splashid.circleindicator.CirclePageIndicator;
import com.branovik.android.splashid.controller.ViewPagerAdapter;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.DataBaseRecord;
import com.branovik.android.splashid.utils.FileUtils;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class LaunchScreenActivity extends BaseActivity {

	/**
	 * Holds the custom dialog from showManageStorageDialog or showSettingsRedirectDialog; it is
	 * set to null once dismissed.
	 */
	private AlertDialog permissionDialog;
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static Context CONTEXT;
	Button getStartedButton;
	/**
	 * Time of the last runtime request from mayRequestPermissions. onRequestPermissionsResult uses
	 * it to measure how fast the answer came.
	 */
	private long permissionRequestTime = 0;
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed = false;
	/**
	 * 1001 is matched in onRequestPermissionsResult, and 1002 in onActivityResult for the
	 * all-files access settings screen.
	 */
	public final int REQUEST_PERMISSION              = 1001;
	public final int REQUEST_PERMISSION_R           = 1002;

	/**
	 * Any exception is printed and swallowed, so setupDataSources goes on to updateToNewDatabase
	 * even when a copy fails.
	 */
	private void backUpDB() {

		try {
			String dataBaseFilePath = new SplashIDDatabaseHandler(LaunchScreenActivity.this).getSQLDBPath();
			String destinationFilePath = "/sdcard/splashid/com.splashid_records.db";
			// copyFile keeps only the last segment of this path and writes into
			// FileUtils.getFileDirectory().
			copyFile(dataBaseFilePath, destinationFilePath);

			dataBaseFilePath =  "/data/data/com.splashidandroid/shared_prefs/splashid.xml";

			destinationFilePath = "/sdcard/splashid/splashid.xml";
			copyFile(dataBaseFilePath, destinationFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void checkForCrashes() {
		AppCenter.start(getApplication(), SplashIDConstants.getAppCenterSecret(),
				Analytics.class, Crashes.class);
	}

	/**
	 * Clears the previous setup preferences.
	 */
	private void clearPrevSetupPrefs() {
		SplashIDSharedPreferences.setFirstPasswordSetShown(LaunchScreenActivity.this, false);
		SplashIDSharedPreferences.setUserNameSaved(LaunchScreenActivity.this, false);

	}
	/**
	 * Copies the file at <backUpPath> into the app's file directory,
	 * named after the last path segment of <extractDirPath>.
	 */
	private static void copyFile(String backUpPath, String extractDirPath)
			throws IOException {
		byte[] buffer = new byte[4096];
		FileInputStream fis;
		FileOutputStream fos;
		int len;
		// Trace: "/sdcard/splashid/splashid.xml" gives index 17 and fileName "splashid.xml". A
		// path without "/" gives index 0, so the whole string is used.
		int index = extractDirPath.lastIndexOf("/") + 1;
		String fileName = extractDirPath.substring(index);
		File extractFile = null;
		File extractDir = null;
		extractDir = FileUtils.getFileDirectory();

		// mkdir creates only the last directory level, and its result is not checked.
		extractDir.mkdir();
		extractFile = new File(extractDir, fileName);

		// The source is opened first, so a missing source throws before the destination file is
		// created. The nested finally blocks close the output, then the input.
		fis = new FileInputStream(backUpPath);
		try {
			fos = new FileOutputStream(extractFile);
			try {
				while ((len = fis.read(buffer, 0, buffer.length)) > 0) {
					fos.write(buffer, 0, len);
				}
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}

	}

	/**
	 * Runs on the background thread of resetAndSetup. It clears preferences, deletes the database
	 * file and every file in the app's files directory, then removes the preference XML and .bak
	 * files. It always returns null, which becomes the AsyncTask result.
	 */
	private String deleteUserData()
	{
		SplashIDSharedPreferences.clearAll(LaunchScreenActivity.this);
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(
				LaunchScreenActivity.this);
		String dbPath = dbHandler.getSQLDBPath();
		// The handler's cursor is closed before its database file is deleted.
		dbHandler.closeCursor();

		File file = new File(dbPath);
		if (file.exists())
		{
			file.delete();
		}
		String[] fileList = fileList();
		for (String string : fileList)
		{
			deleteFile(string);
		}

		// The parent of the files directory is the app's data directory, which holds shared_prefs.
		String path = getFilesDir().getParent();
		File xmlFile = new File(path + "/shared_prefs/" + SplashIDSharedPreferences.SHARED_PREFERENCE + ".xml");
		xmlFile.delete();
		xmlFile = new File(path + "/shared_prefs/" + SplashIDSharedPreferences.SHARED_PREFERENCE + ".bak");
		xmlFile.delete();
		xmlFile = new File(path + "/shared_prefs/" + "password" + ".xml");
		xmlFile.delete();
		xmlFile = new File(path + "/shared_prefs/" + "password" + ".bak");
		xmlFile.delete();
		return null;
	}

	/**
	 * On API 30 and up, write access means all-files access. On 23 to 29 it is the runtime
	 * WRITE_EXTERNAL_STORAGE grant. Below 23 it is always true.
	 */
	private boolean hasWritePermission() {
		int status;
		if (Build.VERSION.SDK_INT >= 30) {
			return Environment.isExternalStorageManager();
		} else {
			if (Build.VERSION.SDK_INT >= 23) {
				status = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				return status == PackageManager.PERMISSION_GRANTED;
			}
		}
		return true;

	}

	/**
	 * Returns true only when every needed permission is held. Otherwise it starts a request or
	 * shows one dialog and returns false, and the next resume or permission result repeats the
	 * check.
	 */
	private boolean mayRequestPermissions() {
		int sysVersion = Build.VERSION.SDK_INT;
		// This test also requires WRITE_EXTERNAL_STORAGE. When that is not granted on API 30, the
		// next test can still pass through hasWritePermission, which checks all-files access
		// instead.
		if (sysVersion >= 30 && Environment.isExternalStorageManager() 
				&& checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		if (sysVersion >= 23) {
			if (hasWritePermission() && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} else {
			return true;
		}

		if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
				|| shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				|| shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
			// The rational flag recorded here sends a later check without a rationale to the
			// settings redirect dialog.
			showPermissionRequiredDialog();
			SplashIDSharedPreferences.setRationalCalled(this, true);
		} else {
			if (SplashIDSharedPreferences.isRationalCalled(this)) {
				showSettingsRedirectDialog();
			} else {
				// On API 30 and up without all-files access, the manage-storage dialog comes
				// first; the runtime request waits for a later check.
				if (Build.VERSION.SDK_INT < 30 
						|| (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager())) {
					requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
					SplashIDSharedPreferences.setRationalCalled(this, false);
					permissionRequestTime = System.currentTimeMillis();
				} else {
					showManageStorageDialog();
				}
			}
		}
		return false;
	}

	/**
	 * With no records table, the tables are dropped and recreated and a database record with
	 * version 15 and the device id is inserted. With a table and a stored username, the files are
	 * backed up before the upgrade.
	 */
	private void setupDataSources() {
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(LaunchScreenActivity.this);
		if (!dbHandler.getRecordsDBHandler().haveRecordsTable()) {
			dbHandler.dropTables();
			dbHandler.reCreateTables();

			DataBaseRecord record = new DataBaseRecord( "SplashIDDataBase.db", 15,
					"Android", SplashIDUtils.getDeviceId(LaunchScreenActivity.this));
			dbHandler.insertDBInfo(record);
		} else {
			String prevUserName = dbHandler.readStoredUserName();
			if (prevUserName != null && prevUserName.length() > 0) {
				backUpDB();
				dbHandler.updateToNewDatabase();
			} else {
				FileUtils.getFileDirectory().mkdir();

			}
		}
	}
	/**
	 * Called on every resume and after a permission result that arrives while resumed, so every
	 * branch must be able to run again.
	 */
	public void checkPermissionAndProceed() {
		if (mayRequestPermissions()) {
			SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(this);
			String prevUserName = dbHandler.readStoredUserName();
			// The database username fills preferences only when the preference value is empty.
			if (prevUserName != null && SplashIDSharedPreferences.getUserName(this).length() == 0)
				SplashIDSharedPreferences.setUserName(this, prevUserName);
			if (!SplashIDSharedPreferences.isSplashIDSevenSetupDone(LaunchScreenActivity.this)) {
				// An old database version of 9 marks the older database as present and clears the
				// setup flags before setupDataSources runs.
				if (new SplashIDDatabaseHandler(LaunchScreenActivity.this).getOldDBVersion(LaunchScreenActivity.this) == 9) {
					SplashIDSharedPreferences.setSixPointTwoDBExist(LaunchScreenActivity.this, true);
					clearPrevSetupPrefs();
				} else {
					SplashIDSharedPreferences.setSixPointTwoDBExist(LaunchScreenActivity.this, false);
				}
				setupDataSources();
			} else if (SplashIDUtils.is2FactorAuthRequired(this) == 1) {
				resetAndSetup();
			} else {
				Intent i = new Intent();
				i.setClass(LaunchScreenActivity.this, HomeScreenActivity.class);
				startActivity(i);
				finish();
			}
		}
	}

	/**
	 * deleteUserData runs off the main thread; onPostExecute then repeats the first-setup branch
	 * of checkPermissionAndProceed when the setup-done flag reads false.
	 */
	protected void resetAndSetup() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return deleteUserData();
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!SplashIDSharedPreferences.isSplashIDSevenSetupDone(LaunchScreenActivity.this)) {
					if (new SplashIDDatabaseHandler(LaunchScreenActivity.this).getOldDBVersion(LaunchScreenActivity.this) == 9) {
						SplashIDSharedPreferences.setSixPointTwoDBExist(LaunchScreenActivity.this, true);
						clearPrevSetupPrefs();
					} else {
						SplashIDSharedPreferences.setSixPointTwoDBExist(LaunchScreenActivity.this, false);
					}

					setupDataSources();
				}
			}
		}.execute();
	}

	/**
	 * While the progress flag is set, repeated resumes show no new dialog. The flag is set when
	 * the button is pressed and cleared in onActivityResult for 1002 on a non-OK result.
	 */
	void showManageStorageDialog() {
		if (SplashIDSharedPreferences.is30PermissionInProgress(this)) {
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		LayoutInflater li = LayoutInflater.from(this);
		View dialogView = li.inflate(R.layout.permission_dialog, null);
		alertDialog.setView(dialogView);
		Button allowPermission = dialogView
				.findViewById(R.id.btnAllowPermission);
		allowPermission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The package-specific settings screen is tried first; the generic one is used
					// when none resolves it or the start throws.
					Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
					intent.addCategory("android.intent.category.DEFAULT");
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					if (intent.resolveActivity(getPackageManager()) == null) {
						intent = new Intent();
						intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
						startActivityForResult(intent, REQUEST_PERMISSION_R);
					} else {
						startActivityForResult(intent, REQUEST_PERMISSION_R);
					}
				} catch (Exception e) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
					startActivityForResult(intent, REQUEST_PERMISSION_R);
				}
				SplashIDSharedPreferences.set30PermissionProgress(LaunchScreenActivity.this, true);
				permissionDialog.dismiss();
				permissionDialog = null;
			}
		});
		alertDialog.setCancelable(false);
		permissionDialog = alertDialog.show();
	}

	/**
	 * "Allow" requests the three permissions again, and "Deny" finishes the activity.
	 */
	void showPermissionRequiredDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage("Without permissions app will not work.");
		alertDialog.setTitle("SplashID Safe");
		alertDialog.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (Build.VERSION.SDK_INT >= 23) {
					requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
				}
				dialogInterface.dismiss();
			}
		});
		alertDialog.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				LaunchScreenActivity.this.finish();
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.create().show();
	}

	void showSettingsRedirectDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		LayoutInflater li = LayoutInflater.from(this);
		View dialogView = li.inflate(R.layout.permission_dialog, null);
		alertDialog.setView(dialogView);
		Button allowPermission = dialogView
				.findViewById(R.id.btnAllowPermission);
		allowPermission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The activity finishes only when permissionDialog is still set.
				SplashIDUtils.redirectToPermissions(LaunchScreenActivity.this);
				if (permissionDialog != null) {
					permissionDialog.dismiss();
					permissionDialog = null;
					finish();
				}
			}
		});
		alertDialog.setCancelable(false);
		permissionDialog = alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// RESULT_OK finishes the activity for any request code. Other results for 1002 on API 30
		// and up clear the progress flag and report the access state.
		if (resultCode == RESULT_OK) {
			finish();
		} else if (requestCode == REQUEST_PERMISSION_R) {
			if (Build.VERSION.SDK_INT >= 30) {
				SplashIDSharedPreferences.set30PermissionProgress(LaunchScreenActivity.this, false);
				if (Environment.isExternalStorageManager()) {
					Toast.makeText(this, "Allow permissions granted", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar

		setContent(R.layout.launchscreen);
		ViewPagerAdapter adapter = new ViewPagerAdapter(this);

		ViewPager myPager = (ViewPager) findViewById(R.id.viewpager);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);

		CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		titleIndicator.setViewPager(myPager);
		getStartedButton = (Button) findViewById(R.id.btn_get_started);
		getStartedButton.setOnClickListener(getStartedClickListener);
		CONTEXT = this;

		checkForCrashes();


	}

	/**
	 * Opens UserNameActivity and finishes this screen.
	 */
	View.OnClickListener getStartedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(LaunchScreenActivity.this, UserNameActivity.class);
			startActivity(i);
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CONTEXT = null;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION) {
			// A result that arrives within 250 ms of the request sets the rational flag. When no
			// rationale is due, the next check then shows the settings redirect instead of
			// requesting again.
			if (System.currentTimeMillis() - permissionRequestTime < 250) {
				SplashIDSharedPreferences.setRationalCalled(this, true);
			}
			// When paused, the following onResume runs the check.
			if (resumed) {
				checkPermissionAndProceed();
			}
		}
	}

	@Override
	protected void onPause() {
		// Cleared so that permission results arriving while paused wait for onResume.
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Runs the check on every resume, so grants made in a settings screen are picked up on
		// return.
		checkPermissionAndProceed();

	}
}
