/*
 * The main screen of the password-manager app once it is unlocked. A sliding drawer swaps section
 * fragments into content_frame, and each feature is gated by the stored user type, licence and
 * sync method. Static fields carry session state across activity instances and fragments: STR_PWD
 * holds the password in memory, and SELECTED_OPTION, SHOLUDSYNC and pendingListRefresh travel with
 * it. onResume is the hub: it locks when no password is held, otherwise it schedules the lock
 * timer, ensures a record list is shown and starts cloud sync or a user check. Web-service results
 * arrive through the WebServiceCallback methods and billing events through BillingListener, and
 * both feed the same validity check, isValidUser.
 */
package com.branovik.android.splashid.screens;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.util.ServiceException;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.branovik.android.splashid.billing.BillingHelper;
import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.controller.ProDialog;
import com.branovik.android.splashid.datahandler.SplashIDDatabase;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.BinConverter;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptorNullObject;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.encryptionhandler.SplashIDWorldObject;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.FileUtils;
import com.branovik.android.splashid.utils.FontsOverride;
import com.branovik.android.splashid.utils.IconMapReader;
import com.branovik.android.splashid.utils.SplashIDApplication;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * This class creates the main home screen for this app.
 */

public class HomeScreenActivity extends LockBaseFragmentActivity implements  WebServiceCallback, ProDialog, BillingHelper.BillingListener {

	/**
	 * The drawer panel itself; every openDrawer and closeDrawer call passes it to drawerLayout.
	 */
	LinearLayout slidingDrawerLayout;

	/**
	 * Index into menuTitles and one of the SLIDING_DRAWER_OPTION values. It is static, so the
	 * chosen section survives recreation of the activity, and onCreate and the drawer-closed
	 * callback both title the action bar with menuTitles[SELECTED_OPTION]. Backing out of a
	 * section and logging out reset it to 0.
	 */
	public static int SELECTED_OPTION = 0;

	/**
	 * One-shot switch: while true, the next lockNow opens the password lock screen even when
	 * fingerprint use is enabled, and lockNow clears it straight afterwards.
	 */
	public static boolean NO_FINGERPRINT = false;

	/**
	 * Password of the unlocked session. A null or empty value means locked: onResume and
	 * doCloudSync then call lockNow. It is filled from the lock-screen result in onActivityResult,
	 * set to an empty string on quit or logout, and set to null in onDestroy when lock-on-exit is
	 * on.
	 */
	public static String STR_PWD = null;
	/**
	 * Gates the automatic CloudSyncTask in onResume once a cloud sync option has been stored.
	 * onCreate, unlocking and a SET_SYNC save code of 1 or 5 set it; quitting and logging out
	 * clear it.
	 */
	public static boolean SHOLUDSYNC = true;

	/**
	 * When true, a record-details pane (fl_recorddetails) sits beside content_frame. Section
	 * methods resize content_frame through its layout weight: 1.0 shares the row with the pane,
	 * and 2.0 is used for the dashboard and backup after the pane is removed. onDestroy clears it.
	 */
	static boolean isTwoPaneLayout;
	/**
	 * Deferred refresh request for the record list. resetBackStack copies it into
	 * RecordListFragment.shouldRefreshList and clears it, and setUpList sets it when the list is
	 * not on screen.
	 */
	static boolean pendingListRefresh;
	public static boolean bShowActivationAlert;
	/**
	 * Held statically so that every path that shows the activation reminder first checks whether
	 * one is already showing, and no second copy opens; onDestroy drops the reference.
	 */
	private static AlertDialog mActivationAlertDialog;
	private static AlertDialog mAlertDialog;
	public static boolean mIsLoginCaller;

	/**
	 * Created in isValidUser for most user types, for type 12 and by the subscription dialog's
	 * Allow button. Until then the logo tap does nothing, and the billing callbacks read it.
	 */
	BillingHelper billingHelper;
	public long retryTime;

	/**
	 * Shared by showMessage and showSyncOptions; whichever ran last owns the reference, and the
	 * sync dialog's buttons dismiss it through this field.
	 */
	Dialog dialog;
	/**
	 * showSyncOptions resets it to 1 each time it opens; the OK button starts
	 * SyncDiscoveryActivity with request 13 for 1, or ManualSync with request 15 for 2.
	 */
	int syncOption = 1; //1-Auto detect 2- ManualDetection
	private boolean mbSwitchToSyncMode = false;

	LockTimerTask lockTimerTask = null;
	/**
	 * Set from the quitApp intent extra or from any successful result whose "result" extra is
	 * "false"; each of those paths finishes the activity at once.
	 */
	boolean quitRequested = false;
	/**
	 * Keeps the isolation flag from before onPurchasesUpdated clears it. onSuccess writes it back
	 * after the validity check passes, then resets it to false.
	 */
	boolean wasIsolated = false;

	/*** Account View Elements  START **/
	LinearLayout accountInfoLayout = null;

	/** Account View Elements END **/

	// SlidingDrawerLayout
	DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;
	LinearLayout syncLayout;
	TextView lastSyncText = null;
	TextView userIdText = null;
	TextView syncModeText = null;
	TextView licenseText = null;
	ImageView logoImage = null;

	/**
	 * Titles indexed by the SLIDING_DRAWER_OPTION constants 0 to 7, so the order here must match
	 * those values; menuTitles[0] is also the title restored when backing out of a section.
	 */
	String menuTitles[] = { "SplashID Safe", "SplashID Dashboard", "SplashID Backup",
			"SplashID Shield", "Settings", "Edit Categories", "Edit Types", "Help Center" };

	/**
	 * Drawer positions used as SELECTED_OPTION values and as indexes into menuTitles.
	 */
	interface SLIDING_DRAWER_OPTION {
		int SPLASHIDSAFE = 0;
		int DASHBOARD = 1;
		int SPLASHID_BACKUP = 2;
		int SPLASHID_SHIELD = 3;
		int SETTINGS = 4;
		int EDIT_CATEGORIES = 5;
		int EDIT_TYPES = 6;
		int HELP_CENTER = 7;
    }

	/**
	 * CloudSyncTask started by onResume when a cloud sync option has been stored; doCloudSync and
	 * SET_SYNC results start their own separate tasks.
	 */
	private CloudSyncTask mAsynTask;

	/**
	 * Recomputed by checkAppStatus from user type, sync method, trial days and purchase flags.
	 * doCloudSync reads it to show the activation dialog when a valid user cannot start a cloud
	 * sync.
	 */
	public boolean mIsAppReadOnly;

	/**
	 * True when onCreate rebuilt the activity from saved state rather than after a lock-screen
	 * orientation change. onResume then only redraws the last-sync label instead of syncing again,
	 * and clears the flag.
	 */
	boolean restoringState = false;
	public int MAX_RETRY = 5;
	SplashCryptor cryptor = null;

	boolean pendingAction = false;

	/**
	 * Login task started by doCloudSync; it is kept in a field so its isCancelled state can be
	 * checked from doInBackground.
	 */
	private AsyncTask<Void, String, String> mAsyncTask;

	/**
	 * Raises both refresh flags: the list refreshes when shown now, and resetBackStack hands the
	 * pending flag to RecordListFragment again on the next drawer navigation.
	 */
	static void markListForRefresh() {
		pendingListRefresh = true;
		RecordListFragment.shouldRefreshList = true;
	}

	/**
	 * Without the password in memory (the app is locked) a screen of the session removes itself:
	 * true then, and the caller skips the rest of its setup.
	 */
	static boolean removeWhenLocked(Fragment fragment) {
		if (STR_PWD != null)
			return false;
		// commit() only schedules the removal, so the fragment is still attached when this
		// returns; callers must stop their setup on true rather than rely on the fragment being
		// gone.
		fragment.getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		return true;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private String GetEncryptedHexString(String aPlainString) {
		String plainText = aPlainString.trim();
		String strHexValue = plainText;
		if (cryptor != null) {
			byte[] pwdbytes = cryptor.encryptString(plainText);
			strHexValue = BinConverter.bytesToHexStr(pwdbytes);
			try {
				byte[] blob = SplashIDEncryptorUtil
						.convertStringToBlob(plainText);
				strHexValue = SplashIDUtils.getHex(blob);
				strHexValue = strHexValue.toUpperCase();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return strHexValue;
	}

	/**
	 * Copies the bundled icons_map.csv out of the APK assets into FileUtils.getFileDirectory() in
	 * 1024-byte chunks and returns the copy's path, or null on any failure. loadIconMap parses
	 * this copy, and onDestroy deletes it, so it is written again each session. On an exception
	 * both streams are closed quietly before returning null.
	 */
	private String copyAssets() {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = getAssets().open("icons_map.csv");
			File assetpath = FileUtils.getFileDirectory();
			// The directory may not exist yet; without mkdirs the FileOutputStream below would
			// fail and the method would return null.
			if (!assetpath .exists()) {
				assetpath .mkdirs();
			}
			File newfilePath = new File(assetpath, "icons_map.csv");
			outputStream = new FileOutputStream(newfilePath);
			byte[] byteBuffer = new byte[1024];
			int length;
			while ((length = inputStream.read(byteBuffer)) > 0) {
				outputStream.write(byteBuffer, 0, length);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
			return newfilePath.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) { }
			try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) { }
			return null;
		}
	}

	/**
	 * Builds the activation reminder for the stored email. Setting activationDialogShowing first
	 * makes doCloudSync and onSuccess skip isValidUser while it is up, so they open no duplicate
	 * dialogs or billing connections. Each of its three buttons goes to activationClickListener,
	 * which clears the flag as it dismisses.
	 */
	private AlertDialog createActivationAlert() {
		activationDialogShowing = true;
		AlertDialog.Builder activationReminderDialog = new AlertDialog.Builder(
				HomeScreenActivity.this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layoutView = inflater.inflate(R.layout.view_activation_reminder,
				null);
		TextView emailId = layoutView.findViewById(R.id.tv_mail_id);
		emailId.setText(SplashIDSharedPreferences.getUserName(this));
		activationReminderDialog.setView(layoutView);
		layoutView.findViewById(R.id.btn_change_email).setOnClickListener(activationClickListener);
		layoutView.findViewById(R.id.btn_resend_link).setOnClickListener(activationClickListener);
		layoutView.findViewById(R.id.btn_activated).setOnClickListener(activationClickListener);
		activationReminderDialog.setTitle(R.string.app_name);
		activationReminderDialog.setCancelable(true);

		return activationReminderDialog.create();

	}

	/**
	 * Wipes local account data on the logout background thread. It clears the preferences, closes
	 * the database cursor before deleting the SQLite file, deletes every file in the private files
	 * directory, then removes the XML and .bak files of both preference sets. It always returns
	 * null, which is only the AsyncTask result.
	 */
	private String deleteUserData() {
		SplashIDSharedPreferences.clearAll(this);
		SplashIDDatabaseHandler databaseHandler = new SplashIDDatabaseHandler(this);
		String filepath = databaseHandler.getSQLDBPath();
		databaseHandler.closeCursor();
		File tempFile = new File(filepath);
		if (tempFile.exists()) {
			tempFile.delete();
		}
		String[] filesToDelete = fileList();
		for (int i = 0; i < filesToDelete.length; i++) {
			deleteFile(filesToDelete[i]);
		}
		String rootpath = getFilesDir().getParent();
		File file = new File(rootpath + "/shared_prefs/"+SplashIDSharedPreferences.SHARED_PREFERENCE+".xml");
		file.delete();
		file = new File(rootpath + "/shared_prefs/"+SplashIDSharedPreferences.SHARED_PREFERENCE+".bak");
		file.delete();
		file = new File(rootpath + "/shared_prefs/password.xml");
		file.delete();
		file = new File(rootpath + "/shared_prefs/password.bak");
		file.delete();
		return null;
	}

	/**
	 * Cloud sync in two steps: a background login with the in-memory password, then in
	 * onPostExecute, on the UI thread, a refresh of the drawer labels and the app status. It
	 * starts CloudSyncTask only when login returned a user id, isValidUser passes, and the user
	 * type is not 9 with sync method 1.
	 */
	private void doCloudSync() {
		if (STR_PWD == null || TextUtils.isEmpty(STR_PWD)) {
			lockNow();
			return;
		}
		final ProgressDialog progressDialog;

		progressDialog = SplashIDUtils.createLoadingDailog(HomeScreenActivity.this);
		progressDialog.setMessage("Initiating sync");
		progressDialog.show();

		mAsyncTask = new AsyncTask<Void, String, String>() {

			@Override
			protected String doInBackground(Void... params) {
				WebServiceManager manager = new WebServiceManager();
				String userID = manager.login(STR_PWD, HomeScreenActivity.this);
				// A cancelled task reports no user id, so no sync decision is made from a late
				// login result.
				if (isCancelled()) {
					userID = null;
				}
				return userID;
			}

			@Override
			protected void onPostExecute(String userID) {
				super.onPostExecute(userID);
				setSyncMethod();

				// Exceptions from cancelling the progress dialog are ignored, so the sync decision
				// below still runs.
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				} catch (Exception e) {

				}
				if (userID != null) {
					checkAppStatus();
					boolean isValidUser;
					// While the activation reminder is up, isValidUser is not called at all, which
					// avoids a second reminder, a billing connection or an offline toast on top of
					// it.
					if(activationDialogShowing)
						isValidUser = false;else
					isValidUser = isValidUser();
					int userType = SplashIDSharedPreferences
							.getUserType(HomeScreenActivity.this);
					if (isValidUser) {
						// Example: user type 1 with sync method 1 passes isValidUser and reaches
						// CloudSyncTask. Type 9 also passes isValidUser but is excluded here, so
						// it only falls through to the read-only check.
						if (STR_PWD != null && userType != 9
								&& SplashIDSharedPreferences.getSyncMethod(HomeScreenActivity.this) == 1) {
							new CloudSyncTask(HomeScreenActivity.this)
									.execute(HomeScreenActivity.this);
						} else if (mIsAppReadOnly) {
							showActivationDialog();
						}
					}					
				}
			}
		};
		mAsyncTask.execute();
	}

	/**
	 * Returns true only for user types 1, 13, 14 and 9, and for those it reaches the switch only
	 * after the network check. Every other branch acts and returns false: 2 and 8 lock the app, 16
	 * shows the expired label and alert, 12 connects billing, 10 shows the activation reminder,
	 * and unlisted types just return false. For types 1, 13 and 14 it also records whether cloud
	 * sync is in use.
	 */
	private boolean isValidUser() {
		int userType = SplashIDSharedPreferences
				.getUserType(HomeScreenActivity.this);
		int syncMethod = SplashIDSharedPreferences.getSyncMethod(this);
		// With sync method 1 and no network it returns false before any branch below, so offline
		// there is no billing connection, lock or dialog, only the toast.
		if ((syncMethod == 1)
				&& !SplashIDUtils.isNetworkAvailable(this)) {
			SplashIDUtils.showToast(getString(R.string.no_internet_connection_error_message),
					Toast.LENGTH_SHORT, this);
			return false;
		}
		if ((userType != 8)
				&& (userType != 2)
				&& (userType != 1)
				&& (userType != 9)) {

			// Connecting triggers onBillingSetupFinished, which requests the SKU list; the price
			// then lands in onSkuDetailsResponse.
			billingHelper = new BillingHelper(HomeScreenActivity.this, this);
			billingHelper.connectToBillingService();
		}
		switch (userType) {
		case 1:
		case 13:
		case 14:
			if (syncMethod == 1) {
				SplashIDSharedPreferences.setCloudSyncOption(this, true);
				return true;
			} else {
				SplashIDSharedPreferences.setCloudSyncOption(this, false);
				return true;
			}
		case 9:
			return true;

		case 2:
		case 8:
			lockNow();
			return false;

		// Subscription-expired path: it refreshes the drawer, swaps the last-sync label for a
		// purchase prompt and stops the list's refresh spinner before showing the licence alert.
		case 16:
			setSyncMethod();
			if(lastSyncText != null){
				lastSyncText.setText("Subscription expired. Tap to purchase.");
				lastSyncText.setVisibility(View.VISIBLE);
			}
		Fragment fragment = getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		if (fragment != null && fragment instanceof RecordListFragment) {
			((RecordListFragment) fragment).stopRefreshing();
		}
		showAlert();
		return false;
		case 12:
			billingHelper = new BillingHelper(HomeScreenActivity.this, this);
			billingHelper.connectToBillingService();
			return false;
		// Activation pending: the reminder opens unless one is already showing, and the caller is
		// told the user is not valid.
		case 10:
			bShowActivationAlert = false;
			if (mActivationAlertDialog == null || !mActivationAlertDialog.isShowing()) {
				mActivationAlertDialog = createActivationAlert();
				mActivationAlertDialog.show();
			}
			return false;
		}
		return false;
	}

	/**
	 * Shows a loading dialog; the reply comes back as RESEND_ACTIVATION_LINK in onSuccess, which
	 * dismisses it.
	 */
	private void resendActivationLink() {
		loadingDialog = SplashIDUtils.createLoadingDailog(HomeScreenActivity.this);
		loadingDialog.show();
		new WebServiceManager().resendActivationLink(
				this, this);
	}

	/**
	 * The static BillingHelper.isSendingPurchaseReceipt flag drops a second send while one is in
	 * flight, for example when both the acknowledge and the update callbacks deliver the same
	 * purchase. The SAVE_ANDROID_RECEIPT branch of onSuccess clears it again.
	 */
	private void savePurchaseReceipt(Purchase purchase) {
		if (BillingHelper.isSendingPurchaseReceipt) {
			return;
		}
		BillingHelper.isSendingPurchaseReceipt = true;
		loadingDialog = SplashIDUtils.createLoadingDailog(HomeScreenActivity.this);
		loadingDialog.setMessage("Sending receipt details to server...");
		loadingDialog.show();
		new WebServiceManager().saveAndroidReceipt(
                purchase, this, this);
	}

	/**
	 * Runs addRecordsToSyncTable on a background thread and discards its boolean result; the
	 * backup and dashboard prompts call it just before asking the server to switch to cloud sync.
	 */
	private void saveRecordsToSyncTable() {
		AsyncTask<Activity, String, Boolean> asyncTask = new AsyncTask<Activity, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Activity... activities) {
				boolean response;
				response = new SplashIDDatabaseHandler(HomeScreenActivity.this).addRecordsToSyncTable();
				return response;
			}

			@Override
			protected void onPostExecute(Boolean response) {
				super.onPostExecute(response);
			}
		};
		asyncTask.execute();
	}

	/**
	 * Upgrades the database, then re-saves the stored password blob through savePassword after
	 * decrypting it; a null or empty blob leaves the database as it is.
	 */
	private void setupDataSources(boolean isFirstLaunch) {
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(this);
		dbHandler.updateToNewDatabase();
		byte[] byteborPass = dbHandler.readStoredPassword();
		if (byteborPass==null||byteborPass.length<=0) return;
		String strStoredPwd = SplashBlowfishCryptor.decryptPassword(byteborPass);
		dbHandler.savePassword(strStoredPwd);
	}

	/**
	 * Posts to the UI thread an alert titled Change Email whose OK only dismisses it; every caller
	 * is an email-change result in onSuccess.
	 */
	private void showAlertAndExit(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SplashIDUtils.showAlertDlg(HomeScreenActivity.this, "Change Email", message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		});
	}

	private void showMessage(String message) {
		AlertDialog.Builder noInternet = new AlertDialog.Builder(this);
		noInternet.setTitle(getString(R.string.app_name));
		noInternet.setMessage(message);
		noInternet.setPositiveButton("OK", null);
		dialog = noInternet.create();
		dialog.show();
	}

	/**
	 * Builds the sync chooser with automatic detection preselected. The two checked listeners only
	 * record the choice; the OK button launches the matching sync activity and onActivityResult
	 * handles its return.
	 */
	private void showSyncOptions() {
		dialog = new Dialog(this);
		dialog.setTitle(R.string.synchronize);
		dialog.setContentView(R.layout.syncselection);

		CompoundButton mDetctCheck = dialog.findViewById(R.id.manualdetect_check);
		CompoundButton mAutoCheck = dialog.findViewById(R.id.autodetect_check);

		View mOk = dialog.findViewById(R.id.sync_ok);

		View mCancel =  dialog.findViewById(R.id.sync_cancel);
		mAutoCheck.setChecked(true);
		syncOption = 1;

		mAutoCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							syncOption = 1;
						}
					}
				});

		mDetctCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							syncOption = 2;
						}
					}
				});

		mOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				if (syncOption == 1) {
					// checkBackground is cleared before starting another activity from here, as in
					// openUpgradeScreen and sendFeedbackEmail.
					checkBackground = false;
					Intent syncIntent = new Intent(HomeScreenActivity.this,SyncDiscoveryActivity.class);
					SQLiteDatabase mDb_obj = SplashIDDatabase.getInstance(HomeScreenActivity.this)
							.getReadableDatabase();
					// The sync activity gets the file path of the same database this screen reads,
					// not an open connection.
					syncIntent.putExtra("dbpath", mDb_obj.getPath());

					mbSwitchToSyncMode = true;
					startActivityForResult(syncIntent,
							13);
				}

				else if(syncOption == 2){
					checkBackground = false;
					Intent manualIntent = new Intent(HomeScreenActivity.this,ManualSync.class);
					SQLiteDatabase mDb_obj = SplashIDDatabase.getInstance(HomeScreenActivity.this)
							.getReadableDatabase();
					manualIntent.putExtra("dbpath", mDb_obj.getPath());
					manualIntent.putExtra("hostname", "");
					manualIntent.putExtra("ipaddress", "");
					mbSwitchToSyncMode = true;
					startActivityForResult(manualIntent, 15);
				}
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Locks the session. It opens the fingerprint screen when fingerprint use is stored and
	 * NO_FINGERPRINT is not set, otherwise the password screen, and onActivityResult handles the
	 * result with request 9. It then stops the lock timer and stores the locked state, which makes
	 * onResume call lockNow again until that state is cleared.
	 */
	public void lockNow() {
		Intent launchIntent;
		if(!NO_FINGERPRINT && SplashIDSharedPreferences.getFingerprintUse(this))
			launchIntent = new Intent(this, FingerprintActivity.class);
          else
			launchIntent = new Intent(this, NewLockScreenActivity.class);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchIntent.putExtra("isLocking", true);
		NO_FINGERPRINT = false;
		startActivityForResult(launchIntent, 9);
		if(LockTimerTask.getTimerTask() != null)
			LockTimerTask.getTimerTask().stop();
		SplashIDSharedPreferences.setScreenLocked(this, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any successful result carrying "result" = "false" means the user chose to quit, whatever
		// the request code, so it finishes before the per-request handling below.
		if (resultCode == RESULT_OK && data != null) {
			String result = data.getStringExtra("result");
			if (result != null&&result.equals("false")) {
				quitRequested = true;
				HomeScreenActivity.this.finish();
				return;
			}
		}

		// Unlock result. "forgotPassword" leaves STR_PWD untouched, so the session stays locked;
		// any other value is taken as the password.
		if((requestCode == 9 || requestCode == 99) && resultCode == RESULT_OK){
			String result = data.getStringExtra("result");
			if(result.equals("false"))
				finish();
			else if (!result.equals("forgotPassword")) {
				String password = data.getStringExtra("password");

				// The null-object cryptor stays in place unless encryptPassword yields more than
				// one byte. In that case the password goes through encryption and back to bytes,
				// trim() drops leading and trailing characters at or below space, including NUL
				// bytes, and the ASCII bytes initialise the Blowfish record cryptor.
				SplashCryptor lpCryptor = new SplashCryptorNullObject();
				byte[] pwdBytes = SplashBlowfishCryptor.encryptPassword(password);
				if (pwdBytes != null && pwdBytes.length > 1) {
					SplashBlowfishCryptor lCryptor = new SplashBlowfishCryptor();
					lpCryptor = lCryptor;
					byte[] lPassword = SplashBlowfishCryptor.decryptPasswordToByteBuffer(pwdBytes);
					String pwdStr = new String(lPassword);
					pwdStr = pwdStr.trim();
					byte[] bytepwd = SplashIDEncryptorUtil.getASCIIBytesForString(pwdStr);
					lCryptor.initWithByteBufferPassword(bytepwd);
				}

				// The record cryptor is installed before STR_PWD is set, so any code that sees a
				// password also finds a matching cryptor.
				SplashIDWorldObject.cryptorRecords = lpCryptor;
				STR_PWD = password;
				SHOLUDSYNC = true;
		}
	}
		else if(requestCode == 13 || requestCode == 15){
			// Requests 13 and 15 are the automatic and manual sync activities; after either, the
			// label is rebuilt, including the "Not yet synced" case, and a shown list reloads.
			updateLastSyncLabel();
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment instanceof RecordListFragment  && fragment != null)
				((RecordListFragment)fragment).updateListView();
		}
		else if(requestCode == 17){
			// Request 17 is the purchase screen; checkUser refreshes the account after a possible
			// upgrade.
			checkUser();
		}
	}

	@Override
	public void onBackPressed() {
		// Runs committed transactions first so that findFragmentById and the back-stack count
		// below reflect the screen actually shown.
		getSupportFragmentManager().executePendingTransactions();
		if (RecordDetailsFragment.hasUnsavedChanges) {
			showUnsavedChangesDialog();
		}else{
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// At the root record list, back first leaves search mode and only a second press
			// closes the activity.
			if(fragment != null && getSupportFragmentManager().getBackStackEntryCount() == 0 &&  fragment instanceof RecordListFragment){
				RecordListFragment recordfragment = (RecordListFragment)fragment;
				if(recordfragment.isSearchMode){
					recordfragment.cancelSearchButton.performClick();
				}else
					super.onBackPressed();
			}else if(fragment != null && getSupportFragmentManager().getBackStackEntryCount() == 1 && (fragment instanceof BackupFragment || fragment instanceof TypeListFragment ||fragment instanceof
                    CategoriesListFragment || fragment instanceof DashboardFragment ||fragment instanceof
                    EnrollShieldFragment || fragment instanceof IDVerificationFragment ||
                fragment instanceof SplashIDShieldListFragment || fragment instanceof SettingsListFragment || fragment instanceof HelpCenterFragment )){
				// A section opened from the drawer sits one entry deep, so popping it returns to
				// the record list; the title, SELECTED_OPTION and the two-pane width are reset to
				// match.
				super.onBackPressed();
				getActionBar().setTitle(menuTitles[0]);
				SELECTED_OPTION = 0;
				if(isTwoPaneLayout){
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					findViewById(R.id.content_frame).setLayoutParams(param);
				}
			} else
				super.onBackPressed();
		}
	}

	@Override
	public void onBillingServiceDisconnected(Activity activity) {
		// The billing listener can report for other activities, so events for any activity other
		// than this one are ignored; on disconnect it reconnects at once.
		if(!HomeScreenActivity.class.isInstance(activity))
			return;
		SplashIDUtils.SplashLog("SplashIDPurchase Home", "onBillingServiceDisconnected");
		billingHelper.connectToBillingService();
	}

	@Override
	public void onBillingSetupFinished(Activity activity, BillingResult billingResult) {
		if(!HomeScreenActivity.class.isInstance(activity))
			return;
		SplashIDUtils.SplashLog("SplashIDPurchase Home", "onBillingSetupFinished : "+billingResult.getDebugMessage());
		// A ready client moves on to the SKU query. Otherwise showProblemDialog shows the debug
		// message, and its OK button finishes this activity.
		if (billingHelper.billingClient.isReady()) {
			billingHelper.getSKUList();
		} else {
			showProblemDialog("Problem setting up In-App billing",
					billingResult.getDebugMessage());
		}
	}

	/**
	 * Verifies the typed password before changing the email. It encrypts the crib with a cryptor
	 * built from that password and compares the bytes with the stored encrypted value. Then it
	 * checks that the two new emails match and the format is valid, and picks the endpoint by user
	 * type: type 10 uses the non-activated change, which also resends the link.
	 */
	public void onChangeEmail() {
		currentEmail = SplashIDSharedPreferences.getUserName(this);
		collectData();
		if (TextUtils.isEmpty(password)) {
			SplashIDUtils.showToast("You entered incorrect password. Please try again",Toast.LENGTH_SHORT, this);
			return;
		}

		byte[] encryptedBytes = null;
		SplashCryptor tempCryptor = SplashBlowfishCryptor.createRecordDecryptor(password);
		encryptedBytes = tempCryptor.encryptCrib();
		SplashIDDatabaseHandler handler = new SplashIDDatabaseHandler(this);
		byte[] storedPwdbytes = handler.getEncryptedPwd();
		if (Arrays.equals(encryptedBytes, storedPwdbytes)) {
			if (newEmail.equals(confirmEmail)) {
				if (Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
					if(SplashIDSharedPreferences.getUserType(this) == 10)
						changeEmailAndResendLink();
					else
						changeEmail();
				} else {
					SplashIDUtils.showToast("Please enter a valid email id.",Toast.LENGTH_SHORT,this);
				}
				return;
			} else {
				SplashIDUtils.showToast("New email and Confirm email do not match.",Toast.LENGTH_SHORT,this);
				return;
			}
		} else {
			SplashIDUtils.showToast("You entered incorrect password. Please try again",Toast.LENGTH_SHORT,this);
			// Only a wrong password clears the password field; mismatched or malformed emails keep
			// the dialog's text, though the dialog was already dismissed.
			passwordField.setText("");
			return;
		}
	}
	EditText oldEmailField;
	EditText newEmailField;
	EditText confirmEmailField;
	EditText passwordField;
	Button changeEmailButton;

	String currentEmail;
	String newEmail;
	String confirmEmail;
	String password;
	ProgressDialog  loadingDialog;

	/**
	 * Reads the fields that showChangeEmailDialog assigned, so onChangeEmail can only run after
	 * that dialog has been built.
	 */
	private void collectData() {
		newEmail = newEmailField.getText().toString();
		confirmEmail = confirmEmailField.getText().toString();
		password = passwordField.getText().toString();
	}

	/**
	 * The server reply arrives as CHANGE_ACTIVATED_EMAIL in onSuccess, which stores newEmail
	 * locally on result 1 or 2.
	 */
	private void changeEmail() {
		loadingDialog = SplashIDUtils.createLoadingDailog(this);
		loadingDialog.show();
		new WebServiceManager().changeEmail(
				SplashIDConstants.Operation.CHANGE_ACTIVATED_EMAIL, newEmail,
				currentEmail, this, this);
	}

	/**
	 * The reply arrives as CHANGE_NONACTIVATED_EMAIL; it differs from changeEmail only in
	 * operation and endpoint.
	 */
	private void changeEmailAndResendLink() {
		loadingDialog = SplashIDUtils.createLoadingDailog(this);
		loadingDialog.show();
		new WebServiceManager().changeNonActivatedEmail(
				SplashIDConstants.Operation.CHANGE_NONACTIVATED_EMAIL, newEmail,
				currentEmail, this, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a lock-screen orientation change the activity is treated as new, so onResume may
		// sync again. A plain state restore instead marks restoringState so that onResume only
		// redraws the last-sync time. Both cases ask for a list refresh.
		if(NewLockScreenActivity.mIsOrientationChanged) {
			restoringState =false;
			pendingListRefresh = true;
		}
		else if(savedInstanceState!= null) {
			restoringState = true;
			pendingListRefresh = true;
		}
		setContent(R.layout.home_screen, R.layout.home_screen_land);
		getActionBar().setTitle(menuTitles[SELECTED_OPTION]);
		getActionBar().setIcon(R.drawable.ic_launcher);
		mIsLoginCaller = true;
		SHOLUDSYNC = true;
		Intent intent = getIntent();

		// The quitApp and quitAndStartFresh extras end the session before any view setup: the
		// password is cleared, sync is disabled and the activity finishes, in the second case
		// after opening the launch screen.
		if (intent != null) {
			quitRequested =intent.getBooleanExtra("quitApp", false);
			if(quitRequested){
				STR_PWD = "";
				SHOLUDSYNC = false;
				this.finish();
				return;
			}
			else if (intent.getBooleanExtra("quitAndStartFresh", false)) {
				STR_PWD = "";
				SHOLUDSYNC = false;
				Intent iLaunch = new Intent(this,LaunchScreenActivity.class);
				startActivity(iLaunch);
				this.finish();
				return;
			}
		}

		// The database upgrade and stored-password re-save run before any fragment is shown.
		setupDataSources(!SplashIDSharedPreferences.isSampleDBPopulated(this));
		lockTimerTask = LockTimerTask.getTimerTask();
		RecordDetailsFragment.hasUnsavedChanges = false;
		RecordListFragment.shouldRefreshList = true;

		accountInfoLayout = findViewById(R.id.ll_account_info);
		accountInfoLayout.setOnClickListener(drawerItemListener);
		lastSyncText = findViewById(R.id.tv_last_updated_time);

		syncLayout = findViewById(R.id.ll_sync_layout);
		syncLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The sync row offline only warns; online it syncs only while a password is held,
                // so a locked session ignores the tap.
                if(!SplashIDUtils.isNetworkAvailable((HomeScreenActivity.this))){
                    SplashIDUtils.showToast(getString(R.string.no_internet_connection_error_message),
                            Toast.LENGTH_SHORT, HomeScreenActivity.this);
                }
				else if(STR_PWD != null)
					performSyncAction();
			}
		});
		slidingDrawerLayout = findViewById(R.id.slidingdrawer_layout);

		findViewById(R.id.ll_splashid_safe).setOnClickListener(drawerItemListener);
		findViewById(R.id.ll_backup).setOnClickListener(drawerItemListener);
		findViewById(R.id.ll_splashid_shield).setOnClickListener(drawerItemListener);
		findViewById(R.id.ll_dashboard).setOnClickListener(drawerItemListener);
		findViewById(R.id.ll_edit_types).setOnClickListener(drawerItemListener);
		findViewById(R.id.ll_edit_category).setOnClickListener(drawerItemListener);
		findViewById(R.id.ll_settings).setOnClickListener(drawerItemListener);
		findViewById(R.id.ll_help_center).setOnClickListener(drawerItemListener);
		findViewById(R.id.btn_lock_now).setOnClickListener(drawerItemListener);

		userIdText = findViewById(R.id.tv_account_userid);
		syncModeText = findViewById(R.id.tv_sync_mode);
		licenseText = findViewById(R.id.tv_license);
		logoImage = findViewById(R.id.iv_logo);
		logoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The logo re-queries purchases only once a billing helper exists, which happens
				// after isValidUser or the subscription dialog created one.
				if (billingHelper != null)
					billingHelper.queryPurchase();
			}
		});
		userIdText.setText(SplashIDSharedPreferences.getUserName(this));

		// Slide out menu
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		setMenuFont();

		// Closing the drawer restores the section title; opening it shows the plain app title.
		// Both invalidate the options menu so onPrepareOptionsMenu runs again.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close
		) {
					@Override
					public void onDrawerClosed(View view) {
						getActionBar().setTitle(menuTitles[SELECTED_OPTION]);
						invalidateOptionsMenu();
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						ActionBar ab = getActionBar();
						ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
						ab.setDisplayHomeAsUpEnabled(true);
						ab.setHomeButtonEnabled(true);
						ab.setTitle("SplashID");
						invalidateOptionsMenu();
					}
				};
		drawerToggle.syncState();
		drawerLayout.addDrawerListener(drawerToggle);
		// The drawer opens by itself on start until this stored flag is turned off, which happens
		// right after the first time.
		if (SplashIDSharedPreferences.showSlideOutMenuOnStart(this)) {
			drawerLayout.openDrawer(slidingDrawerLayout);
			SplashIDSharedPreferences.disableSlideOutMenuOnStart(this, false);
		}

		// Reopens the upgrade prompt saved by onSaveInstanceState: 1 is the pro dialog and 2 the
		// install dialog.
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt("is_pro_dialog_showing") != 0) {
				if (savedInstanceState.getInt("is_pro_dialog_showing") == 1) {
					SplashIDUtils.showFUDPro(this, this );
				} else {
					SplashIDUtils.showFUDProInstall(this, this );
				}
			}
		}
	}

	// Cleared when a dialog decides whether the drawer closes
	boolean closeDrawerOnSelect = true;

	/**
	 * Handles every drawer row and the lock button. It first updates the unsaved-edit and refresh
	 * flags, then opens the chosen section, then closes the drawer unless a section's dialog took
	 * over that decision, and finally retitles the action bar.
	 */
	View.OnClickListener drawerItemListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Leaving for another section drops any unsaved record edits without asking; only
			// locking keeps them.
			if (id != R.id.btn_lock_now) {
				RecordDetailsFragment.hasUnsavedChanges = false;
			}
			closeDrawerOnSelect = true;
			// Example: shouldRefreshList is true and the user taps Safe, so pendingListRefresh
			// becomes true and shouldRefreshList false; resetBackStack then moves true back into
			// shouldRefreshList. Tapping Settings instead clears shouldRefreshList and leaves
			// pendingListRefresh as it was.
			if(id == R.id.ll_splashid_safe && RecordListFragment.shouldRefreshList)
				pendingListRefresh = true;

			RecordListFragment.shouldRefreshList = false;

			switch (v.getId()) {

			case R.id.ll_splashid_safe:
				// Popping the whole back stack reveals the root record list; no fragment is
				// created here.
				resetBackStack();
				SELECTED_OPTION = SLIDING_DRAWER_OPTION.SPLASHIDSAFE;
				break;

			case R.id.ll_dashboard:
				resetBackStack();
				openDashboardScreen();
				break;

			case R.id.ll_backup:
				// Backup skips resetBackStack because openBackupScreen runs its licence and
				// sync-method checks first and clears the back stack itself only when the screen
				// opens.
				openBackupScreen();
				break;
			case R.id.ll_splashid_shield:
				resetBackStack();
				showShieldScreen();
				SELECTED_OPTION = SLIDING_DRAWER_OPTION.SPLASHID_SHIELD;
				break;
			case R.id.ll_edit_types:
				resetBackStack();
				showTypeListScreen(0);
				SELECTED_OPTION = SLIDING_DRAWER_OPTION.EDIT_TYPES;
				break;

			case R.id.ll_edit_category:
				resetBackStack();
				showCategoriesScreen();
				SELECTED_OPTION = SLIDING_DRAWER_OPTION.EDIT_CATEGORIES;
				break;

			case R.id.ll_settings:
				resetBackStack();
				showSettingsScreen(0);
				SELECTED_OPTION = SLIDING_DRAWER_OPTION.SETTINGS;
				break;

			case R.id.ll_help_center:
				resetBackStack();
				goToPortraitView(HelpCenterFragment.newInstance(), "record_list_fragment", null);
				SELECTED_OPTION = SLIDING_DRAWER_OPTION.HELP_CENTER;
				break;
			case R.id.ll_account_info:
			case R.id.tv_license:
				// Account info and licence taps open the upgrade prompt for non-pro users; pro
				// users get the settings list at position -2.
				if(!SplashIDUtils.isProUser(HomeScreenActivity.this)){
					SplashIDUtils.showFUDPro(HomeScreenActivity.this, HomeScreenActivity.this);
					break;
				}
				resetBackStack();
				showSettingsScreen(-2);
				break;

			case R.id.btn_lock_now:
					lockNow();
				break;
			default:
				break;
			}
			// openDashboardScreen clears this flag when its own dialog buttons close the drawer.
			if (closeDrawerOnSelect)
				drawerLayout.closeDrawer(slidingDrawerLayout);
			updateActionBarTitle();
		}
	};

	/**
	 * Both import listeners clear the shared-records flag; import now also opens settings at
	 * position -1.
	 */
	DialogInterface.OnClickListener importNowListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SplashIDSharedPreferences.setRecSharedFlag(HomeScreenActivity.this, 0);
			showSettingsScreen(-1);
		}
	};

	DialogInterface.OnClickListener importLaterListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SplashIDSharedPreferences.setRecSharedFlag(HomeScreenActivity.this, 0);
			dialog.dismiss();
		}
	};

	/**
	 * Clears the shared-records flag before showing, so the notice appears once. Cloud sync
	 * (method 1) offers import now or later; other methods point the user to the email link.
	 */
	void showSharedRecordsDialog() {
		SplashIDSharedPreferences.setRecSharedFlag(this, 0);
		if (SplashIDSharedPreferences.getSyncMethod(this) == 1) {
			AlertDialog sharedDialog = SplashIDUtils.createAlertDialog("SplashID record(s) have been shared with you",
					this, null);
			sharedDialog.setTitle("Shared Record(s)");
			sharedDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Import now", importNowListener);
			sharedDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Import later", importLaterListener);
			sharedDialog.show();
		} else {
			AlertDialog sharedDialog = SplashIDUtils.createAlertDialog(
					"SplashID Safe record(s) have been shared with you. Please check your email to access via a secure link.",
					this, null);
			sharedDialog.setTitle("Shared record(s)");
			sharedDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", importLaterListener);
			sharedDialog.show();
		}
	}

	/**
	 * For type 10 or free users it resets the selection to the records list and leaves the current
	 * title as it is; for others it titles the action bar with menuTitles[SELECTED_OPTION].
	 */
	void updateActionBarTitle() {
		if (SplashIDSharedPreferences.getUserType(this) == 10
				|| SplashIDUtils.isFreeUser(this)) {
			SELECTED_OPTION = SLIDING_DRAWER_OPTION.SPLASHIDSAFE;
		}
		else
			getActionBar().setTitle(menuTitles[SELECTED_OPTION]);
	}

	/**
	 * Dispatches on the stored sync method: 1 runs doCloudSync, 2 checks the user and subscription
	 * before offering Wi-Fi sync options, and 3 only explains that sync is disabled. Methods 2 and
	 * 3 stop the list's refresh spinner, since no cloud sync will end it.
	 */
	void performSyncAction() {
		int syncMethod = SplashIDSharedPreferences.getSyncMethod(this);
		Fragment fragment;
		if (syncMethod == 1) {
			doCloudSync();
		} else if (syncMethod == 2) {
			fragment = getSupportFragmentManager().findFragmentById(
					R.id.content_frame);
			if (fragment instanceof RecordListFragment) {
				RecordListFragment listFgmt = (RecordListFragment) fragment;
				listFgmt.stopRefreshing();
			}
			checkUser();
			// Both times are in seconds. Example: a stored end of 1000 and a current time of 1500
			// count as expired. A missing or empty end date leaves expiry at 0, so an isolated app
			// on any plan other than Lifetime is treated as expired.
			long currTime = System.currentTimeMillis() / 1000;
			long expiryTime = 0;
			if(SplashIDSharedPreferences.getSubscriptionEndDate(this) != null  && SplashIDSharedPreferences.getSubscriptionEndDate(this).length() > 0)
				expiryTime = Long.parseLong(SplashIDSharedPreferences.getSubscriptionEndDate(this));

				// The else binds to this if: expired goes to the subscription dialog, otherwise
				// non-pro users get the upgrade prompt, and only pro users reach the sync chooser.
				if(SplashIDSharedPreferences.isIsolatedApp(this) && currTime > expiryTime && !SplashIDSharedPreferences.getUserPlan(this).equalsIgnoreCase("Lifetime"))
					showSubscriptionExpiredDialog();
			 else
			 if(!SplashIDUtils.isProUser(this)){
				SplashIDUtils.showFUDPro(this, this);
			}else {
				showSyncOptions();
			}

		} else if (syncMethod == 3) {
			fragment = getSupportFragmentManager().findFragmentById(
					R.id.content_frame);
			if (fragment instanceof RecordListFragment) {
				RecordListFragment listFgmt = (RecordListFragment) fragment;
				listFgmt.stopRefreshing();
			}
			showMessage("Your sync settings do not allow you to sync. Please change your sync settings if you would like to sync");
		}
	}

	void showSubscriptionExpiredDialog(){
		String message = getString(R.string.sub_expired);
		// One listener serves both buttons and tells them apart by the which argument.
		DialogInterface.OnClickListener subscribeClickListener = allowSubscriptionListener;
		SplashIDUtils.showAlertDlg(this, null, message, "Allow", "Do not allow",
                subscribeClickListener,
                subscribeClickListener);
	}

	DialogInterface.OnClickListener allowSubscriptionListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Allow only creates the helper; connectToBillingService is not called from here.
				billingHelper = new BillingHelper(HomeScreenActivity.this, HomeScreenActivity.this);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * Opens the purchase screen with request 17; when it returns, onActivityResult runs checkUser
	 * to pick up a new licence.
	 */
	void openUpgradeScreen() {
		checkBackground = false;
		Intent intent = new Intent(this, SplashIDPurchaseActivity.class);
		intent.putExtra("pro", true);
		startActivityForResult(intent, 17);
	}

	/**
	 * Backup needs a pro user and cloud sync. A pro user on another method is offered a switch,
	 * which queues local records for sync and asks the server to change the method. Otherwise the
	 * back stack is cleared and BackupFragment is added one level deep, so back returns to the
	 * list.
	 */
	void openBackupScreen(){
		if(!SplashIDUtils.isProUser(this)){
			SplashIDUtils.showFUDPro(this, this);
		}else if (SplashIDSharedPreferences.getSyncMethod(this) != 1) {
			SplashIDUtils.showAlertDlg(this, "SplashID Safe",
					"To enable this feature, you need to switch your sync method to cloud sync. Switch to cloud sync?", "Yes", "No",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							HomeScreenActivity.SHOLUDSYNC = true;
							SplashIDSharedPreferences.setCloudSyncOption(HomeScreenActivity.this, true);
							saveRecordsToSyncTable();
							// The server reply arrives as SET_SYNC in onSuccess, which logs in
							// again and starts CloudSyncTask when the save code is 1 or 5.
							changeSyncMethod(1, HomeScreenActivity.STR_PWD);
						}
					}, null);
		}else{
			HomeScreenActivity.SELECTED_OPTION = SLIDING_DRAWER_OPTION.SPLASHID_BACKUP;
			getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// Executing the pop immediately makes the lookup below see the root list rather than
			// the section being left.
			getSupportFragmentManager().executePendingTransactions();
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment == null || !(fragment instanceof BackupFragment)){
				BackupFragment fragmentBackup = BackupFragment.newInstance();
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.content_frame, fragmentBackup, "backup");
				fragmentTransaction.addToBackStack("record_list_fragment");
				fragmentTransaction.commit();
			}
			if(isTwoPaneLayout){
				fragment = getSupportFragmentManager().findFragmentById(R.id.fl_recorddetails);
				if(fragment != null){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.remove(fragment);
					transaction.commit();
				}
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
				findViewById(R.id.content_frame).setLayoutParams(param);
			}
		}
	}

	/**
	 * Opens the system chooser for a prefilled feedback email; a failure to start it is only
	 * logged.
	 */
	void sendFeedbackEmail() {
		try {
			checkBackground = false;
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "Android feedback");
			startActivity(Intent.createChooser(i, ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dashboard needs a pro user. With cloud sync it opens directly. Otherwise volume-licence
	 * values 2 and 10 open it directly, and everyone else chooses between switching to cloud sync
	 * and a limited view, with both buttons closing the drawer.
	 */
	void openDashboardScreen() {
		if(!SplashIDUtils.isProUser(this)){
			SplashIDUtils.showFUDPro(this, this);
		}
		else if (SplashIDSharedPreferences.getSyncMethod(this)
				!= 1) {
			if(SplashIDSharedPreferences.isVolumeLicensedUser(this) == 2 ||
					SplashIDSharedPreferences.isVolumeLicensedUser(this) == 10){
				drawerLayout.closeDrawer(slidingDrawerLayout);
				showDashboard();
				updateActionBarTitle();
			} else {
				// The drawer stays open behind the dialog; each dialog button closes it.
				closeDrawerOnSelect = false;
				SplashIDUtils.showAlertDlg(this, "SplashID Safe",
						"You need to switch to Cloud sync to view your complete Dashboard", "Switch to cloud sync", "View in limited mode",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								drawerLayout.closeDrawer(slidingDrawerLayout);
								HomeScreenActivity.SHOLUDSYNC = true;
								SplashIDSharedPreferences.setCloudSyncOption(HomeScreenActivity.this, true);
								saveRecordsToSyncTable();
								changeSyncMethod(1, HomeScreenActivity.STR_PWD);
							}
						},
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								drawerLayout.closeDrawer(slidingDrawerLayout);
								showDashboard();
								updateActionBarTitle();
							}
						});
			}
		}else{
			showDashboard();
		}
	}

	void showDashboard() {
		HomeScreenActivity.SELECTED_OPTION = SLIDING_DRAWER_OPTION.DASHBOARD;
		getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getSupportFragmentManager().executePendingTransactions();
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if(fragment == null || !(fragment instanceof DashboardFragment)){
			DashboardFragment fragmentDashboard = DashboardFragment.newInstance();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, fragmentDashboard);
			fragmentTransaction.addToBackStack("record_list_fragment");
			fragmentTransaction.commit();
			// Executing the commit at once puts the dashboard in content_frame before the details
			// pane is removed and the width is changed.
			getSupportFragmentManager().executePendingTransactions();
		}
		if(isTwoPaneLayout){
			fragment = getSupportFragmentManager().findFragmentById(R.id.fl_recorddetails);
			if(fragment != null){
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    2.0f);
			findViewById(R.id.content_frame).setLayoutParams(param);
		}
	}
	
	/**
	 * Save calls saveRecordType on whichever pane holds the details fragment, the side pane in
	 * two-pane mode and content_frame otherwise. Discard clears the unsaved flag and calls
	 * onBackPressed again, which now gets past the unsaved check and navigates.
	 */
	void showUnsavedChangesDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Your record has been edited but not saved");
		builder.setTitle("SplashID Safe");
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(isTwoPaneLayout){
					Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_recorddetails);
					if(fragment != null && fragment instanceof RecordDetailsFragment)
						((RecordDetailsFragment)fragment).saveRecordType();
				}else{
					Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
					if(fragment != null && fragment instanceof RecordDetailsFragment)
						((RecordDetailsFragment)fragment).saveRecordType();
				}
			}
		});
		builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RecordDetailsFragment.hasUnsavedChanges = false;
				HomeScreenActivity.this.onBackPressed();
				
			}
		});
		builder.create().show();
	}

	/**
	 * Type 10 only gets the activation reminder and free users the install prompt; others get a
	 * type list one level deep. Unlike most sections, an open details pane is left in place.
	 */
	void showTypeListScreen(int recordPosition) {
		if(SplashIDSharedPreferences.getUserType(this) == 10){
			showActivationDialog();
		}
		else if(SplashIDUtils.isFreeUser(this)){
			SplashIDUtils.showFUDProInstall(this, this);
			return;
		}else {
			getSupportFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getSupportFragmentManager().executePendingTransactions();
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					R.id.content_frame);
			if (fragment == null || !(fragment instanceof TypeListFragment)) {
				TypeListFragment recordListFragment = TypeListFragment
						.newInstance(recordPosition);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.content_frame,
						recordListFragment);
				fragmentTransaction.addToBackStack("record_list_fragment");
				fragmentTransaction.commit();
			}
			if (isTwoPaneLayout) {

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				findViewById(R.id.content_frame).setLayoutParams(param);
			}
		}
	}

	/**
	 * Same gating as the type list, but settings opens at the given list position, and callers
	 * pass 0, -1 and -2; in two-pane mode the details pane is removed.
	 */
	void showSettingsScreen(int position) {
	   if(SplashIDSharedPreferences.getUserType(this) == 10){
			showActivationDialog();
			return;
		}
		else if(SplashIDUtils.isFreeUser(this)){
			SplashIDUtils.showFUDProInstall(this, this);
			return;
		}

		getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getSupportFragmentManager().executePendingTransactions();
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if(fragment == null || !(fragment instanceof SettingsListFragment)){
			SettingsListFragment recordListFragment = SettingsListFragment.newInstance(position);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, recordListFragment);
			fragmentTransaction.addToBackStack("record_list_fragment");
			fragmentTransaction.commit();
		}
		if(isTwoPaneLayout){
			fragment = getSupportFragmentManager().findFragmentById(R.id.fl_recorddetails);
			if(fragment != null){
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			findViewById(R.id.content_frame).setLayoutParams(param);
		}
	}

	/**
	 * Categories follow the same gating and pane handling as settings.
	 */
	void showCategoriesScreen(){
		if(SplashIDSharedPreferences.getUserType(this) == 10){
			showActivationDialog();
		}
		else if(SplashIDUtils.isFreeUser(this)){
			SplashIDUtils.showFUDProInstall(this, this);
		}else {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getSupportFragmentManager().executePendingTransactions();
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment == null || !(fragment instanceof CategoriesListFragment)) {
				CategoriesListFragment categoriesFragment = CategoriesListFragment.newInstance();
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.content_frame, categoriesFragment);
				fragmentTransaction.addToBackStack("record_list_fragment");
				fragmentTransaction.commit();
			}
			if (isTwoPaneLayout) {
				fragment = getSupportFragmentManager().findFragmentById(R.id.fl_recorddetails);
				if (fragment != null) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.remove(fragment);
					transaction.commit();
				}
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				findViewById(R.id.content_frame).setLayoutParams(param);
			}
		}
	}

	/**
	 * Identity protection: its reports once the user is subscribed, the enrolment form before.
	 */
	void showShieldScreen() {
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getSupportFragmentManager().executePendingTransactions();
		// The subscribed flag decides between the report list and enrolment. The fragment is
		// always replaced, even if the same screen is showing, and content_frame's width is left
		// as it is.
		Fragment fragment = SplashIDSharedPreferences.getShieldSubscribed(this)
				? SplashIDShieldListFragment.newInstance() : EnrollShieldFragment.newInstance();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment);
		fragmentTransaction.addToBackStack("record_list_fragment");
		fragmentTransaction.commit();
		if (isTwoPaneLayout) {
			fragment = getSupportFragmentManager().findFragmentById(R.id.fl_recorddetails);
			if (fragment != null) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		}
	}

		/**
		 * Opens a record list filtered by field and values from the dashboard. Its back-stack
		 * label is "dashboard", so back returns there; if a record list is already showing, it is
		 * kept.
		 */
		void showFilteredRecordList(int fieldNameId, ArrayList categoryFldValues, int type, String title) {
		getActionBar().setTitle(title);
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.content_frame);
		if (fragment == null || !(fragment instanceof RecordListFragment)) {
			RecordListFragment recordListFragment = RecordListFragment
					.newInstance(categoryFldValues, fieldNameId, type);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction
					.replace(R.id.content_frame, recordListFragment,
							"listFragment");
			fragmentTransaction.addToBackStack("dashboard");

			fragmentTransaction.commit();

		}
		if (isTwoPaneLayout) {

			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			findViewById(R.id.content_frame).setLayoutParams(param);
		}
	}

	/**
	 * Makes the record list the root screen again. It is committed without a back-stack entry, so
	 * back from it leaves the activity.
	 */
	void showRecordListScreen(int recordPosition) {
	SELECTED_OPTION = SLIDING_DRAWER_OPTION.SPLASHIDSAFE;
	getActionBar().setTitle(menuTitles[SELECTED_OPTION]);
	getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment == null || !(fragment instanceof RecordListFragment) || SELECTED_OPTION != SLIDING_DRAWER_OPTION.SPLASHIDSAFE) {
			RecordListFragment recordListFragment = RecordListFragment.newInstance(recordPosition);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, recordListFragment, "listFragment");
			fragmentTransaction.commit();
		}
		if (isTwoPaneLayout) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			findViewById(R.id.content_frame).setLayoutParams(param);
		}
	}

	void resetBackStack() {
		// Hand the pending refresh flag over to the record list
		RecordListFragment.shouldRefreshList = pendingListRefresh;
		// Clearing after the handover means a pending refresh is applied once, on the next drawer
		// navigation.
		pendingListRefresh = false;
		if (isTwoPaneLayout) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			findViewById(R.id.content_frame).setLayoutParams(param);
		}
		// popBackStack is asynchronous; callers that look up content_frame afterwards pop and
		// execute pending transactions themselves.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onUpgradeClicked() {
		openUpgradeScreen();
	}

	@Override
	public void onNotnowClicked() {
		checkUser();
		showSyncOptions();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPurchasesAcknowledge(Activity activity, BillingResult billingResult, Purchase purchase, String skuDetails) {
		// Toasts, then sends any acknowledged purchase's receipt, relying on savePurchaseReceipt
		// to drop a duplicate send.
		Toast.makeText(this, "Acknowledging Purchases" + skuDetails,
				Toast.LENGTH_LONG).show();
		if (purchase != null) {
			savePurchaseReceipt(purchase);
		}
	}

	@Override
	public void onPurchasesUpdated(Activity activity, BillingResult billingResult, Purchase purchase, String skuDetails) {
		if(!HomeScreenActivity.class.isInstance(activity))
			return;
		SplashIDUtils.SplashLog("SplashIDPurchase Home", "onPurchasesUpdated : " + billingResult.getDebugMessage());
		// The isolation flag is cleared before deciding and wasIsolated keeps the old value for
		// onSuccess. Without a purchase, a formerly isolated app whose stored flag now reads
		// cleared only rechecks the user. In every other case the screen shows the expired prompt
		// and licence alert.
		wasIsolated = SplashIDSharedPreferences.isIsolatedApp(this);
		SplashIDSharedPreferences.isolateApp(this, false);
		if (purchase != null) {
			savePurchaseReceipt(purchase);
		}else {
			if(wasIsolated && !SplashIDSharedPreferences.isIsolatedApp(this)){
				checkUser();
				return;
			}

			setSyncMethod();
			if(lastSyncText != null){
				lastSyncText.setText("Subscription expired. Tap to purchase.");
				lastSyncText.setVisibility(View.VISIBLE);
			}
			Fragment fragment = getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);
			if (fragment != null && fragment instanceof RecordListFragment) {
				((RecordListFragment) fragment).stopRefreshing();
			}
			showAlert();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadIconMap();
		// No password in memory, an empty one, or a stored locked state each send the user to the
		// lock screen; none of the setup below runs then.
		if(STR_PWD == null || TextUtils.isEmpty(STR_PWD))
			lockNow();else
		if ((SplashIDSharedPreferences.getShouldLockOnExit(this) && STR_PWD == null)
				|| STR_PWD == null || SplashIDSharedPreferences.isScreenLocked(this)) {
			lockNow();
		} else {
			long currentTime = System.currentTimeMillis();
			long storedTime = SplashIDSharedPreferences.getResetTime(this);
			// The readout time is in minutes. Example: 5 gives 300000 ms, so a resume more than
			// five minutes after the stored reset time locks, unless lock-on-exit is on. A value
			// of 0 disables both the timeout and the timer.
			long autoReadOut = SplashIDSharedPreferences.getReadoutTime(this) * 60000L;
			if (currentTime - storedTime > autoReadOut
					&& !SplashIDSharedPreferences.getShouldLockOnExit(this)
					&& autoReadOut != 0) {
				lockNow();
			} else {
				// A resume without a timeout counts as a successful entry, so the failed-attempt
				// count goes back to 0.
				SplashIDSharedPreferences.setIncorrectAttempt(this, 0);
			if(autoReadOut != 0) {
					LockTimerTask.schedule(this,
							SplashIDSharedPreferences.getReadoutTime(this),
							60000L);
				}
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				// Restores content_frame's weight for the restored section: 2.0 for dashboard and
				// backup, except when the dashboard has opened a filtered record list, and 1.0
				// otherwise.
				if(isTwoPaneLayout){
					if(SELECTED_OPTION == SLIDING_DRAWER_OPTION.DASHBOARD || SELECTED_OPTION == SLIDING_DRAWER_OPTION.SPLASHID_BACKUP){
					 	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
						findViewById(R.id.content_frame).setLayoutParams(param);
						if(SELECTED_OPTION == SLIDING_DRAWER_OPTION.DASHBOARD && fragment != null &&  fragment instanceof RecordListFragment){
							param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
							findViewById(R.id.content_frame).setLayoutParams(param);
						}
					}
					else{
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
						findViewById(R.id.content_frame).setLayoutParams(param);
					}
				}
				// A first start or a cleared stack leaves content_frame empty; the record list
				// becomes the root screen, without a back-stack entry.
				if (fragment== null && STR_PWD != null) {
					RecordListFragment recordListFragment = RecordListFragment
							.newInstance(0);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager()
							.beginTransaction();
					fragmentTransaction.replace(R.id.content_frame,
							recordListFragment, "listFragment");
					fragmentTransaction.commit();
				}

				// Without a stored cloud-sync choice, online cloud users who have not opted out
				// sync through doCloudSync, unless the activity is restoring state.
				if (!SplashIDSharedPreferences.isCloudSyncOptionProvided(this)) {
					if (STR_PWD != null
							&& !SplashIDSharedPreferences.getOptOut(this)
							&& SplashIDUtils.isNetworkAvailable(this)
							&& SplashIDSharedPreferences.getSyncMethod(this) == 1) {
						if(!restoringState)
							doCloudSync();
						else
							showLastSyncTime();
						restoringState = false;
					}
				}
				// Until the stored UDIDs have been changed on a database that isSixPointTwoDBExist
				// reports, the conversion task runs instead of the automatic sync.
				if (!SplashIDSharedPreferences.isDUIDSChaged(this)
						&& SplashIDSharedPreferences.isSixPointTwoDBExist(this)) {
					new ChangeDBTask().execute();
				} else {
					if (SplashIDSharedPreferences.isCloudSyncOptionProvided(this)	) {
						// With a stored cloud-sync choice the sync skips the login step of
						// doCloudSync: it checks the user and starts CloudSyncTask directly.
						if (SHOLUDSYNC && STR_PWD != null
								&& !SplashIDSharedPreferences.getOptOut(this)
								&& SplashIDUtils.isNetworkAvailable(this) ) {
							if(!restoringState) {
								checkUser();
								mAsynTask = new CloudSyncTask(this);
								mAsynTask.execute(this);
							}
							else showLastSyncTime();
							restoringState = false;
						}
					}
				}
				// These run on every unlocked resume: the spreadsheet refresh on its own thread,
				// then read-only status and drawer labels.
				fetchSpreadsheetData();
				checkAppStatus();
				setSyncMethod();
				// Non-cloud users see pending shared records here; cloud users get that notice
				// only through onSuccess.
				if (SplashIDSharedPreferences.getSharedRecFlag(this) &&
						SplashIDSharedPreferences.getSyncMethod(this) != 1
                )
					showSharedRecordsDialog();
				else {
					if (SplashIDSharedPreferences.getSyncMethod(this) != 1)
						checkUser();
				}

					int launchCount = SplashIDSharedPreferences.getLaunchCount(this);
					// Example: with a launch count of 10 and a non-pro user, 10 % 5 is 0, so the
					// upgrade prompt shows and the count is reset through
					// incrementLaunchCount(this, 0).
					if(launchCount != 0 && launchCount  % 5 == 0 && !SplashIDUtils.isProUser(this)){
						SplashIDUtils.showFUDPro(this, this);
						SplashIDSharedPreferences.incrementLaunchCount(this, 0);
					}

			}
		}

		// Runs even after a lock, so crash reporting starts whether or not the session is
		// unlocked.
		checkForCrashes();

		if (SplashIDSharedPreferences.getSyncMethod(this) == 2) {
			showLastSyncTime();
		}
	}

	/**
	 * Sets mIsAppReadOnly. Type 10 or an unlicensed user is always read-only. Under cloud sync
	 * only types 13 and 1 can write. Under Wi-Fi or no sync, type 9 needs trial days left or the
	 * matching purchase, and every other type can write.
	 */
	private void checkAppStatus() {
		int userType = SplashIDSharedPreferences
				.getUserType(HomeScreenActivity.this);
		int syncMethod = SplashIDSharedPreferences.getSyncMethod(this);
		int trialDaysRemaining = 0;
		try {
			// An unreadable trial count stays 0. Example: sync method 2, type 9, trial "0" and no
			// Wi-Fi purchase gives read-only, while trial "3" gives writable.
			trialDaysRemaining = Integer.parseInt(SplashIDSharedPreferences
					.getTrialDaysRemaining(HomeScreenActivity.this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean wifiAppPurchaseStatus = SplashIDSharedPreferences
				.getWifiAppPurchaseStatus(HomeScreenActivity.this);
		boolean noSyncAppPurchaseStatus = SplashIDSharedPreferences
				.getNoSyncAppPurchaseStatus(HomeScreenActivity.this);
		if ((userType != 10)
				&& SplashIDUtils.isLicensedUser(this)) {
			switch (syncMethod) {
			case 1:
				if ((userType == 13)
						|| (userType == 1)) {
					mIsAppReadOnly = false;
				} else
					mIsAppReadOnly = true;
				break;
			case 2:
				if (userType == 9) {
					if (trialDaysRemaining > 0 || wifiAppPurchaseStatus)
						mIsAppReadOnly = false;
					else
						mIsAppReadOnly = true;
				} else
					mIsAppReadOnly = false;
				break;
			case 3:
				if (userType == 9) {
					if (trialDaysRemaining > 0 || noSyncAppPurchaseStatus)
						mIsAppReadOnly = false;
					else
						mIsAppReadOnly = true;
				} else
					mIsAppReadOnly = false;
				break;
			}
		} else {
			mIsAppReadOnly = true;
		}
	}

	/**
	 * Starts App Center analytics and crash reporting with the configured secret; it runs on each
	 * onResume.
	 */
	private void checkForCrashes() {
		AppCenter.start(getApplication(), SplashIDConstants.getAppCenterSecret(),
				Analytics.class, Crashes.class);
	}

	private void checkUser() {
		// Skipped once the opt-out has been validated or the app is isolated; otherwise the server
		// reply comes back through the WebServiceCallback methods.
		if(!SplashIDSharedPreferences.isOptOutValidated(this) && !SplashIDSharedPreferences.isIsolatedApp(this))
		new WebServiceManager().checkUser(SplashIDSharedPreferences.getUserName(this),
				this, this);
	}

	/**
	 * Redraws the drawer's last-sync line. The cloud timestamp is stored in seconds and multiplied
	 * by 1000, so "1000" becomes Date(1000000); the Wi-Fi timestamp is already in milliseconds. A
	 * timestamp that does not parse leaves the label unchanged.
	 */
	void showLastSyncTime(){
		String lastUpdated = null;
		String lastUpdatedDateString;
		String lastUpdatedTimeString;
		lastUpdatedDateString =  "";
		lastUpdatedTimeString = "";
		Date lastUpdatedDate;
		SimpleDateFormat dateFormatter;
		SimpleDateFormat timeFormatter;
		int syncMethod = SplashIDSharedPreferences.getSyncMethod(this);
		if(syncMethod == 1){
			if(SplashIDSharedPreferences.getLastUpdatedTimeStamp(this)!="0"){
				try {
					lastUpdatedDate = new Date(Long.valueOf(SplashIDSharedPreferences.getLastUpdatedTimeStamp(this)) * 1000L);
					dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
					timeFormatter= new SimpleDateFormat("h:mm a");
					lastUpdatedDateString = dateFormatter.format(lastUpdatedDate);
					lastUpdatedTimeString = timeFormatter.format(lastUpdatedDate);
					// Joins the two formats as date, " at ", time, e.g. "Jan 05, 2020 at 3:07 PM".
					lastUpdated = lastUpdatedDateString + " at " + lastUpdatedTimeString;
					findViewById(R.id.sync_progress_msg).setVisibility(View.GONE);
					lastSyncText.setText("Last Sync : "+lastUpdated);
					lastSyncText.setVisibility(View.VISIBLE);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}else if(syncMethod == 2){
			if(SplashIDSharedPreferences.getLastUpdatedWiFiTimeStamp(this)!="0"){

				try {
					lastUpdatedDate = new Date(Long.valueOf(SplashIDSharedPreferences.getLastUpdatedWiFiTimeStamp(this)));
					dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
					timeFormatter= new SimpleDateFormat("h:mm a");
					lastUpdatedDateString = dateFormatter.format(lastUpdatedDate);
					lastUpdatedTimeString = timeFormatter.format(lastUpdatedDate);
					lastUpdated = lastUpdatedDateString + " at " + lastUpdatedTimeString;
					findViewById(R.id.sync_progress_msg).setVisibility(View.GONE);
					lastSyncText.setText("Last Sync : "+lastUpdated);
					lastSyncText.setVisibility(View.VISIBLE);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Same as showLastSyncTime, but it also writes "Not yet synced" when the timestamp check
	 * fails; onActivityResult calls it after the sync activities.
	 */
	protected void updateLastSyncLabel() {
		String lastUpdated = null;
		String lastUpdatedDateString;
		String lastUpdatedTimeString;
		lastUpdatedDateString =  "";
		lastUpdatedTimeString = "";
		Date lastUpdatedDate;
		SimpleDateFormat dateFormatter;
		SimpleDateFormat timeFormatter;
		int syncMethod = SplashIDSharedPreferences.getSyncMethod(this);
		if(syncMethod == 1){
			if(SplashIDSharedPreferences.getLastUpdatedTimeStamp(this)!="0"){
				try {
					lastUpdatedDate = new Date(Long.valueOf(SplashIDSharedPreferences.getLastUpdatedTimeStamp(this)) * 1000L);
					dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
					timeFormatter= new SimpleDateFormat("h:mm a");
					lastUpdatedDateString = dateFormatter.format(lastUpdatedDate);
					lastUpdatedTimeString = timeFormatter.format(lastUpdatedDate);
					lastUpdated = lastUpdatedDateString + " at " + lastUpdatedTimeString;
					findViewById(R.id.sync_progress_msg).setVisibility(View.GONE);
					lastSyncText.setText("Last Sync : "+lastUpdated);
					lastSyncText.setVisibility(View.VISIBLE);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}else{
				findViewById(R.id.sync_progress_msg).setVisibility(View.GONE);
				lastSyncText.setVisibility(View.VISIBLE);
				lastSyncText.setText("Not yet synced");
			}
		}else if(syncMethod == 2){
			if(SplashIDSharedPreferences.getLastUpdatedWiFiTimeStamp(this)!="0"){

				try {
					lastUpdatedDate = new Date(Long.valueOf(SplashIDSharedPreferences.getLastUpdatedWiFiTimeStamp(this)));
					dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
					timeFormatter= new SimpleDateFormat("h:mm a");
					lastUpdatedDateString = dateFormatter.format(lastUpdatedDate);
					lastUpdatedTimeString = timeFormatter.format(lastUpdatedDate);
					lastUpdated = lastUpdatedDateString + " at " + lastUpdatedTimeString;
					findViewById(R.id.sync_progress_msg).setVisibility(View.GONE);
					lastSyncText.setText("Last Sync : "+lastUpdated);
					lastSyncText.setVisibility(View.VISIBLE);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}else{
				findViewById(R.id.sync_progress_msg).setVisibility(View.GONE);
				lastSyncText.setVisibility(View.VISIBLE);
				lastSyncText.setText("Not yet synced");
			}

		}
	}

	@Override
	public void onSuccess(SplashIDConstants.Operation POSTSETSYNC,	final int result, final String StrMessage) {		
	}

	/**
	 * Shared reply handler for this screen's web calls. It closes the loading dialog, refreshes
	 * the drawer, then acts per operation. The email and activation branches return at once.
	 * SET_SYNC, a receipt reply without an object and any other operation go on to the validity
	 * check at the end.
	 */
	@Override
	public void onSuccess(SplashIDConstants.Operation GETSETSYNC,final int result, final String StrMessage, final Object objectList) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(loadingDialog!=null) {
					if(loadingDialog!=null&&loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
				setSyncMethod();
				switch (GETSETSYNC) {
				case CHANGE_ACTIVATED_EMAIL:
					// Result codes: 0 invalid input; 1 changed and link sent; 2 changed but no
					// link; 3 update failed; 5 address taken. On 1 and 2 the new email is stored
					// in preferences and in the database.
					int value = result;
					if (value == 0) {
						showAlertAndExit(
								"Email change is  unsuccessful. please provide valid input");
					} else if (value == 1) {
						SplashIDSharedPreferences.setUserName(HomeScreenActivity.this, newEmail);
						SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(HomeScreenActivity.this);
						dbHandler.updateUserName(newEmail);
						showAlertAndExit("Email changed successfully. Activation link was sent to your email");
					} else if (value == 2) {
						SplashIDSharedPreferences.setUserName(HomeScreenActivity.this, newEmail);
						SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(HomeScreenActivity.this);
						dbHandler.updateUserName(newEmail);
						showAlertAndExit("Email changed successfully. Failed to send activation link");
					} else if (value == 3)
						showAlertAndExit("Failed to update email");
					else if (value == 5) {
						showAlertAndExit("Email already exists. Please choose a different email.");
					}
					return;
				case CHANGE_NONACTIVATED_EMAIL:
					value = result;
					if (value == 0) {
						showAlertAndExit(
								"Email change is  unsuccessful. please provide valid input");
					} else if (value == 1) {
						SplashIDSharedPreferences.setUserName(HomeScreenActivity.this, newEmail);
						SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(HomeScreenActivity.this);
						dbHandler.updateUserName(newEmail);
						showAlertAndExit("Email changed successfully. Activation link was sent to your email");
					} else if (value == 2) {
						SplashIDSharedPreferences.setUserName(HomeScreenActivity.this, newEmail);
						SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(HomeScreenActivity.this);
						dbHandler.updateUserName(newEmail);
						showAlertAndExit("Email changed successfully. Failed to send activation link");
					} else if (value == 3)
						showAlertAndExit("Failed to update email");
					else
						showAlertAndExit("Email already exists. Please choose a different email.");
					return;
				case RESEND_ACTIVATION_LINK:
					User user = (User)objectList;
					if(user!=null) {
						int status = user.getStatus();
						// Status 1 means the link was resent. Status 3 means the account is
						// already active, so cloud sync starts and the reminder closes; anything
						// else is an error.
						if (status == 1) {
							String emailId = SplashIDSharedPreferences.getUserName(HomeScreenActivity.this);
							SplashIDUtils.showAlertDlg(HomeScreenActivity.this, "Your SplashID activation email has been resent to email \n" + emailId +
									"\n Please activate your account before you start using SplashID");
						}

						else if(status == 3){
							SplashIDUtils.showAlertDlg(HomeScreenActivity.this, "Error", "Account already activated.");
							doCloudSync() ;
							if (mActivationAlertDialog != null) {
								mActivationAlertDialog.dismiss();
							}
						}

						else{
							SplashIDUtils.showAlertDlg(HomeScreenActivity.this, "Error", "There was error while trying to send the activation mail. Please try again.");
						}
					}
					return;
				case SET_SYNC:
					if(objectList != null) {
						// Logs in again on a plain thread without waiting, while the CloudSyncTask
						// below may start at the same time.
						new Thread() {
							@Override
							public void run() {
								new WebServiceManager().login(
										STR_PWD, HomeScreenActivity.this);
							}
						}.start();
						User syncUser = (User) objectList;

						int save = syncUser.getSave();
						if (save == 1 || save == 5) {
							SHOLUDSYNC = true;
							if(SplashIDSharedPreferences.getSyncMethod(HomeScreenActivity.this) == 1){
								CloudSyncTask syncTask = new CloudSyncTask(HomeScreenActivity.this);
								syncTask.execute(HomeScreenActivity.this);
							}
						}
					}
					else{
						SplashIDUtils.showToast(getString(R.string.error_response), Toast.LENGTH_SHORT,
                                HomeScreenActivity.this.getApplicationContext());
					}
					break;
				case SAVE_ANDROID_RECEIPT:
					// Cleared first so that a new receipt can be sent even when the reply is empty
					// or an error.
					BillingHelper.isSendingPurchaseReceipt = false;
					if(objectList != null) {
						User u = (User) objectList;
						int status = u.getStatus();

						switch (status) {
							case 0:
								SplashIDUtils.showToast(
										"An error occurred while sending purchase details to server.",
										Toast.LENGTH_SHORT, HomeScreenActivity.this);
								break;

							case 1:
								checkUser();
								break;
						}
						return;
					}
					break;
				default:
					break;
				}

				// The validity check is skipped while the activation reminder or licence alert is
				// showing; in that case the code goes straight on to restoring the isolation flag.
				if (!activationDialogShowing && !isValidUser()) {
					return;
				}

				SplashIDSharedPreferences.isolateApp(HomeScreenActivity.this, wasIsolated);
				wasIsolated = false;

				if (SplashIDSharedPreferences.getSharedRecFlag(HomeScreenActivity.this)
						&&
						SplashIDSharedPreferences.getSyncMethod(HomeScreenActivity.this) != 1
                )
					showSharedRecordsDialog();
			}
		});
	}
	
	/**
	 * Shows the licence alert unless the activity is finishing, and sets activationDialogShowing
	 * so sync replies do not stack more dialogs. Unlicensed or expired users get a non-cancelable
	 * purchase prompt whose two buttons clear the flag, types 16 and 12 with subscription wording.
	 * Type 10 gets the activation reminder, and everyone else a read-only notice.
	 */
	public void showAlert(){

		if(!isFinishing()) {
			activationDialogShowing = true;
			String titleMsg = "SplashID Not Licensed";
			String alertMessage = "Your SplashID Safe is not licensed and it is now running in limited mode. To use the fully functional version of SplashID Safe, Purchase Now";
			int userType = SplashIDSharedPreferences.getUserType(this);
			if (SplashIDUtils.isLicenseExpired(this) || !SplashIDUtils.isLicensedUser(this)) {
				if ((userType == 16) ||
						(userType == 12)) {
					titleMsg = "SplashID Subscription Expired";
					alertMessage = "Your SplashID Safe subscription has expired and it is now running in limited mode. To use the fully functional version of SplashID Safe, Purchase Now";
				}
				mAlertDialog = SplashIDUtils.createAlertDialog(alertMessage, this, null);
				mAlertDialog.setTitle(titleMsg);
				mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						"Purchase Now",
						purchaseNowListener);
				mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						"Purchase Later",
						purchaseLaterListener);
				mAlertDialog.setCancelable(false);
				mAlertDialog.show();
			} else if (SplashIDSharedPreferences.getUserType(this) == 10) {
				if (mActivationAlertDialog == null || !mActivationAlertDialog.isShowing()) {
					mActivationAlertDialog = createActivationAlert();
					mActivationAlertDialog.show();
				}
			} else {
				mAlertDialog = SplashIDUtils.createAlertDialog(getString(R.string.app_read_only_msg), this, null);
				mAlertDialog.show();
			}
		}
	}

	/**
	 * Routes the reminder's buttons. Resend and change email close the reminder first. For
	 * "activated", doCloudSync is started before the flag is cleared, but its onPostExecute runs
	 * later on the UI thread, so by then the flag is false and isValidUser is consulted.
	 */
	View.OnClickListener activationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_resend_link:
				if (mActivationAlertDialog != null) {
					activationDialogShowing = false;
					mActivationAlertDialog.dismiss();
				}
				resendActivationLink();
				break;

			case R.id.btn_change_email:
				if (mActivationAlertDialog != null) {
					activationDialogShowing = false;
					mActivationAlertDialog.dismiss();
				}
				showChangeEmailDialog();
				break;

			case R.id.btn_activated:
					doCloudSync();
				if (mActivationAlertDialog != null) {
					activationDialogShowing = false;
					mActivationAlertDialog.dismiss();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Opens the activation reminder only for type 10 and only when it is not already showing.
	 */
	public void showActivationDialog() {
		if (SplashIDSharedPreferences.getUserType(this) == 10) {
			if (mActivationAlertDialog == null
					|| !mActivationAlertDialog.isShowing()) {
				mActivationAlertDialog = createActivationAlert();
				mActivationAlertDialog.show();
			}
		}
	}

	DialogInterface.OnClickListener purchaseNowListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activationDialogShowing = false;
			dialog.dismiss();
			openUpgradeScreen();
		}
	};

	DialogInterface.OnClickListener purchaseLaterListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activationDialogShowing = false;
			dialog.dismiss();
		}
	};
	
	/**
	 * True while the activation reminder or licence alert is up; doCloudSync and the end of
	 * onSuccess read it to skip isValidUser.
	 */
	boolean activationDialogShowing = false;

	/**
	 * Builds the change-email form and keeps its fields in the activity. The button closes the
	 * dialog before calling onChangeEmail, which still reads the text from those fields.
	 */
	void showChangeEmailDialog() {
		AlertDialog.Builder changeEmailDialog = new AlertDialog.Builder(
				HomeScreenActivity.this);

		View layoutView = getLayoutInflater().inflate(R.layout.screen_change_email, null);

		oldEmailField = layoutView.findViewById(R.id.et_old_email);
		oldEmailField.setText(SplashIDSharedPreferences.getUserName(this));
		newEmailField = layoutView.findViewById(R.id.et_new_email);
		confirmEmailField = layoutView.findViewById(R.id.et_confirm_email);
		passwordField = layoutView.findViewById(R.id.et_password);
		changeEmailButton = layoutView.findViewById(R.id.btn_change);
		changeEmailDialog.setView(layoutView);

		changeEmailDialog.setTitle(R.string.app_name);
		changeEmailDialog.setCancelable(true);

		final AlertDialog dialog = changeEmailDialog.create();

		changeEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activationDialogShowing = false;
				dialog.dismiss();
				onChangeEmail();
			}
		});

		dialog.show();
	}

	public void onLogOut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_log_out));
		builder.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Marks syncing as stopped, then deletes local data on a background thread. Only
				// after that does it stop the lock timer, clear the session password and open the
				// launch screen.
				SplashIDConstants.IS_SYNCING = false;
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						return deleteUserData();
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						if(LockTimerTask.getTimerTask() != null)
							LockTimerTask.getTimerTask().stop();
						STR_PWD = "";
						SHOLUDSYNC = false;
						// The next session opens on the records list, under its own title.
						SELECTED_OPTION = SLIDING_DRAWER_OPTION.SPLASHIDSAFE;
						Intent launchIntent = new Intent(HomeScreenActivity.this, LaunchScreenActivity.class);
						startActivity(launchIntent);
						finish();
					}
				}.execute();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@Override
	public void onFailure(SplashIDConstants.Operation POSTSETSYNC, int faultid,
						  String errMessage) {
	}

	@Override
	public void onFailure(SplashIDConstants.Operation operation, SplashIDException splashException) {
		
	}

	@Override
	public void onSuccess(SplashIDConstants.Operation operation, int status, String message, ArrayList<?> list) {
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 0 means no upgrade prompt, 1 the pro dialog, 2 the install dialog; onCreate reads the
		// value back to reopen the same prompt.
		int dialogFlag = 0;
		if(SplashIDUtils.mProDialog !=null && SplashIDUtils.mProDialog.isShowing()){
			dialogFlag = 1;
		}else if(SplashIDUtils.mProInstallDialog !=null && SplashIDUtils.mProInstallDialog.isShowing()){
			dialogFlag = 2;
		}
		outState.putInt("is_pro_dialog_showing", dialogFlag);
		
	}

	@Override
	public void onSkuDetailsResponse(Activity activity, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		if(!HomeScreenActivity.class.isInstance(activity))
			return;
		SplashIDUtils.SplashLog("SplashIDPurchase Home", "onSkuDetailsResponse : "+billingResult.getDebugMessage());
		// Only the first SKU's price is used, formatted as "Yearly: " plus the price; a null or
		// empty list keeps the previous value.
		if(skuDetailsList!=null&& skuDetailsList.size()>0)
			SplashIDConstants.YEARLY_PLAN_PRICE = "Yearly: "+skuDetailsList.get(0).getPrice();
	}

	void showProblemDialog(String Title, String Message) {
		showErrorAndFinish(Title, Message);
	}

	void showErrorAndFinish(String Title, String Message) {
		// Nothing is shown while finishing. OK finishes this activity, and if the dialog cannot be
		// shown the message appears as a long toast instead.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Title);
			builder.setMessage(Message);
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			try {
				AlertDialog dlg = builder.create();
				dlg.show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, Message, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows a loading dialog and asks the server to store the new method for the current user with
	 * STR_PWD; the reply arrives as SET_SYNC in onSuccess.
	 */
	private void changeSyncMethod(int syncMethod, String password) {
		loadingDialog = SplashIDUtils.createLoadingDailog(HomeScreenActivity.this);
		loadingDialog.show();
		new WebServiceManager().saveSyncMethod(syncMethod,
						SplashIDSharedPreferences.getUserName(this),
				STR_PWD, this, this);
	}

	/**
	 * The seven drawer labels are always present, so they are set without guards. The later groups
	 * sit in separate try blocks: if a view in one group is absent, the exception ends only that
	 * group and the next one still runs. The last group also overrides the action bar's fonts.
	 */
	public void setMenuFont(){
		TextView menuLabel ;
		menuLabel = findViewById(R.id.tv_splashid_safe);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		menuLabel = findViewById(R.id.tv_dashboard);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		menuLabel = findViewById(R.id.tv_backup);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		menuLabel = findViewById(R.id.tv_settings);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		menuLabel = findViewById(R.id.tv_edit_categories);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		menuLabel = findViewById(R.id.tv_edit_type);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);		
		menuLabel = findViewById(R.id.tv_help_center);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		
		try{
		userIdText.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		menuLabel = findViewById(R.id.lbl_Sync);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		}catch(Exception e){
			
		}
		try{
		syncModeText.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		menuLabel = findViewById(R.id.lbl_plan);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		
		}catch(Exception e){
			
		}
		
		try{
		licenseText.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		lastSyncText.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);	
		menuLabel = findViewById(R.id.sync_progress_msg);
		menuLabel.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		Button lock = findViewById(R.id.btn_lock_now);
		lock.setTypeface(((SplashIDApplication)getApplication()).mMenuFont);
		FontsOverride.forceOverrideFonts(this, getActionBarView());
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Refreshes the drawer's account panel: the user name, a sync label (1 is Cloud Sync, 2 is
	 * Wifi Sync, anything else No Sync) and the plan label.
	 */
	public void setSyncMethod() {
		userIdText.setText(SplashIDSharedPreferences.getUserName(this));
		String syncMethod = "No Sync";
		int method = SplashIDSharedPreferences.getSyncMethod(this);
		if (method == 1) {
			syncMethod = "Cloud Sync";
		}else if (method == 2) {
			syncMethod = "Wifi Sync";
		}
		syncModeText.setText(syncMethod);
		licenseText.setText(updatePlanLabel());
	}

	/**
	 * Swaps the logo for the pro variant as a side effect, then returns the stored plan name for
	 * the licence label.
	 */
	String updatePlanLabel(){
		if(SplashIDUtils.isProUser(this))
			logoImage.setImageResource(R.drawable.ic_logo_pro);
		else
			logoImage.setImageResource(R.drawable.ic_logo);

		return SplashIDSharedPreferences.getUserPlan(this);
	}

	public void setup() {
	}

	/**
	 * One-time database conversion, started from onResume. onPreExecute shows a non-cancelable
	 * progress dialog. The background step marks the UDIDs changed when updateUdid succeeds and
	 * runs the upgrade unless this is the first launch. onPostExecute closes the dialog and
	 * refreshes the list.
	 */
	private class ChangeDBTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progress;

		@Override
		protected String doInBackground(Void... params) {
			SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(
					HomeScreenActivity.this);
			if (dbHandler.getRecordsDBHandler().updateUdid()) {
				SplashIDSharedPreferences.setShouldChangeDUIDS(
						HomeScreenActivity.this, true);
			}
			boolean isFirstLaunch = SplashIDSharedPreferences
					.isFirstLaunch(HomeScreenActivity.this);
			if(!isFirstLaunch)
			{
				try{
					// Upgrade failures are only logged, so the list is still refreshed afterwards.
					dbHandler.modifyDBForUpgrade();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			setUpList();
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(HomeScreenActivity.this, "",
					getString(R.string.loading_msg));
			progress.setCancelable(false);
		}
	}

	/**
	 * Refreshes the record list now if it is showing; otherwise it leaves a pending refresh that
	 * the next drawer navigation hands over.
	 */
	public void setUpList() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.content_frame);
		if (fragment instanceof RecordListFragment) {
			RecordListFragment listFgmt = (RecordListFragment) fragment;
			listFgmt.refreshListView();
			listFgmt.stopRefreshing();
		} else {
			pendingListRefresh = true;
		}
	}

	/**
	 * Puts the given fragment in content_frame with a back-stack entry, so back returns to the
	 * screen it replaced.
	 */
	public void goToFileBrowser(Fragment fragment, String backStackLabel){
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment);
		fragmentTransaction.addToBackStack(backStackLabel);
		fragmentTransaction.commit();
	}

	public void goToPortraitView(Fragment fragment, String backStackLabel, String tag){
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Fragments are compared by simple class name, so choosing the section already shown does
		// nothing. A null label adds no back-stack entry.
		if(currentFragment == null || !fragment.getClass().getSimpleName().equals(currentFragment.getClass().getSimpleName())){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, fragment, tag);
			if(backStackLabel != null)
				fragmentTransaction.addToBackStack(backStackLabel);
			fragmentTransaction.commit();
		}
	}

	public void hideLogout(){
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Only acts when the settings list is in content_frame; otherwise the call does nothing.
		if(fragment != null && fragment instanceof SettingsListFragment)
			((SettingsListFragment)fragment).hideLogout();
	}

	/**
	 * Reads the public spreadsheet on a background thread and caches its rows. The first row whose
	 * Description starts with "Version" is compared with the stored version. A match stops the
	 * read and falls back to the database copy when nothing is in memory. A different version
	 * clears both lists, gathers that row and the rows after it into mDataList, writes them to the
	 * database and stores the new version.
	 */
	void fetchSpreadsheetData() {
		Thread t = new Thread(){
			@Override
			public void run() {
				if(SplashIDUtils.isNetworkAvailable(HomeScreenActivity.this)){
					SpreadsheetService service = new SpreadsheetService("v1");
					service.setProtocolVersion(SpreadsheetService.Versions.V3);
					URL listFeedUrl = null;
					String version = "";
					// 0: no version row seen yet, 1: stored version is current, 2: a new version was found
					int versionState = 0;
					try {
						// The sheet's address is a setting: runs here point it at this machine.
						listFeedUrl = new URL(System.getProperty("splashid.spreadsheet", "https://spreadsheets.google.com/feeds/list/SPREADSHEET_KEY/od6/public/values"));

						ListFeed listFeed = service.getFeed(listFeedUrl, ListFeed.class);
						for (ListEntry row : listFeed.getEntries()) {
							String targetTag = "Description";
							SplashIDConstants.SpreadSheetData data = new SplashIDConstants().new SpreadSheetData();
							for (String tag : row.getCustomElements().getTags()) {
								if(tag.equalsIgnoreCase(targetTag)){
									data.description = row.getCustomElements().getValue(tag);
									if(data.description.startsWith("Version")){
										String currentVersion = "Version="+SplashIDSharedPreferences.getSpreadSheetVersion(HomeScreenActivity.this);
										if(data.description.equals(currentVersion)){
											versionState = 1;
											break;
										}
										// Example: the row "Version=4" splits to "Version" and
										// "4", so version becomes "4" and versionState 2.
										version = data.description.split("=")[1];
										if(SplashIDConstants.mDataList != null )
											SplashIDConstants.mDataList.clear();
										if(SplashIDConstants.descList != null)
											SplashIDConstants.descList.clear();
										versionState = 2;
									}
									if(SplashIDConstants.descList == null)
										SplashIDConstants.descList = new TreeSet<String>();
									SplashIDConstants.descList.add(data.description);
								}
								else if(tag.equalsIgnoreCase("Weburl"))
									data.url = row.getCustomElements().getValue(tag);
								else if(tag.equalsIgnoreCase("Iconurl"))
									data.iconUrl = row.getCustomElements().getValue(tag);
							}
							if(versionState == 2){
								if(SplashIDConstants.mDataList != null)
									SplashIDConstants.mDataList.put(data.description, data);
							}else if(versionState == 1)
								break;
						}

						// A state other than 2 means no new version was found; the database copy
						// is loaded only when the in-memory list is missing or empty.
						if(versionState != 2){
							if((SplashIDConstants.mDataList==null || SplashIDConstants.mDataList.size()==0))
								new SplashIDDatabaseHandler(HomeScreenActivity.this).getSpreadSheetResponse();
							return;
						}
						new SplashIDDatabaseHandler(HomeScreenActivity.this).insertSpreadSheetInfo();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					} catch (ServiceException e) {
						e.printStackTrace();
						return;
					} catch(Exception e){
						e.printStackTrace();
						return;
					}
					try {
						// Example: a stored version of 3 and a sheet "Version=4" end with 4
						// stored. A non-numeric version is only logged and the stored value stays
						// the same.
						int newVersion = Integer.parseInt(version);
						SplashIDSharedPreferences.setSpreadSheetVersion(HomeScreenActivity.this, newVersion);
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
	}

	public View getActionBarView() {
	    Window window = this.getWindow();
	    final View v = window.getDecorView();
	    // Looks up the platform's action_bar_container id by name, because it is not exposed as a
	    // constant; setMenuFont uses the result for its font override.
	    int resId = getResources().getIdentifier("action_bar_container", "id", "android");
	    return v.findViewById(resId);
	} 
	void loadIconMap(){
		// Loads the icon map only when it is missing or empty. An IOException or
		// NullPointerException is logged and leaves ICONMAP as it was, so the next onResume tries
		// again.
		if(SplashIDConstants.ICONMAP == null || (SplashIDConstants.ICONMAP != null && SplashIDConstants.ICONMAP.size() == 0)){
			try {
				String path = copyAssets();
				IconMapReader iconMapReader = new IconMapReader(path);
				SplashIDConstants.ICONMAP = iconMapReader.parse();
				iconMapReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the static state this screen owns, stops the lock timer and clears the
		// spreadsheet and icon caches. It forgets the password when lock-on-exit is on. The icon
		// CSV copy is deleted on a separate thread, and copyAssets writes it again next session.
		bShowActivationAlert = false;
		isTwoPaneLayout = false;
		mActivationAlertDialog = null;
		mAlertDialog = null;
		if(SplashIDConstants.mDataList !=null)
			SplashIDConstants.mDataList.clear();
		if(SplashIDConstants.descList !=null)
			SplashIDConstants.descList.clear();
		if(LockTimerTask.getTimerTask() != null)
			LockTimerTask.getTimerTask().stop();
		if(SplashIDSharedPreferences.getShouldLockOnExit(this))
			STR_PWD = null;
		if(SplashIDConstants.ICONMAP !=null)
			SplashIDConstants.ICONMAP.clear();
		SplashIDConstants.ICONMAP  = null;
		final File tempFile = new File(FileUtils.getFileDirectory()+"/icons_map.csv");
		new Thread(){
			@Override
			public void run() {
				super.run();
				try{
					tempFile.delete();
				}catch(Exception e){
					
				}
			}
		}.start();
	}

	/**
	 * Same flow as lockNow(), except it sets NewLockScreenActivity.mIspwdChanger before launching
	 * the lock screen with request 9.
	 */
	public void lockNow(boolean lockForPasswordChange) {
		Intent launchIntent;
		if(!NO_FINGERPRINT&&SplashIDSharedPreferences.getFingerprintUse(this))
			launchIntent = new Intent(this, FingerprintActivity.class);
		else
			launchIntent = new Intent(this, NewLockScreenActivity.class);

		NewLockScreenActivity.mIspwdChanger=true;


		launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchIntent.putExtra("isLocking", true);
		NO_FINGERPRINT = false;
		startActivityForResult(launchIntent, 9);
		if(LockTimerTask.getTimerTask() != null)
			LockTimerTask.getTimerTask().stop();
		SplashIDSharedPreferences.setScreenLocked(this, true);
	}

}
