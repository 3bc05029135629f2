/*
 * Lets the user choose cloud, Wi-Fi or no sync, offers a purchase button for each, and sends the
 * user to the password prompt when a lock is due. The radio group and select button hand off to
 * listener objects, and server calls made with this activity come back through onRequestComplete.
 * That method dismisses the shared progress dialog p_Dialog and then finishes with RESULT_OK,
 * reloads data, or shows an alert. Returning from the login or purchase screens runs
 * onActivityResult, which may rebuild the cipher key and then re-checks the user so the purchase
 * buttons and selected option refresh.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.branovik.splashid.core.DialogFactory;
import com.branovik.splashid.core.OnSyncComplete;
import com.branovik.splashid.core.ServerResponse;
import com.splashidandroid.R;

/**
 * Implements OnSyncComplete so it can be handed to ServerRequest; replies are handled in
 * onRequestComplete.
 */
public class SyncMethodActivity extends BaseActivity implements OnSyncComplete {

	/**
	 * Dialog
	 */
	private AlertDialog mDialog;

	/**
	 * Select button
	 */
	private Button mp_Done;

	/**
	 * Radio group
	 */
	RadioGroup p_RadioGroup;

	Intent mIntent;

	/**
	 * Shared by every server call: each new request replaces it, and onRequestComplete and
	 * onDestroy dismiss whichever one is current.
	 */
	ProgressDialog p_Dialog;
	/**
	 * Taken from the "settings" extra; when true the select button is hidden.
	 */
	boolean mbm_RefreshSettings = false;
	/**
	 * Set in onPause and cleared in onResume; only while it is true does onResume run the
	 * idle-timeout check.
	 */
	protected boolean mbm_Pause = false;

	/**
	 * store last press time for idle timer
	 */
	protected ActivityTimer activityTimer;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle). Otherwise it is null.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cancel is set first so that any exit other than a successful server reply reports
		// RESULT_CANCELED; the success paths replace it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		setLayout(R.layout.syncselection_dialog);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mbm_RefreshSettings = getIntent().getBooleanExtra("settings", false);
		// The "upgrade" extra forces sync type 2 in checkAndSetChecksForSyncOption.
		mbm_UpgradePWM = getIntent().getBooleanExtra("upgrade", false);

		mp_Done = (Button) findViewById(R.id.sync_select);
		if (mbm_RefreshSettings)
			mp_Done.setVisibility(View.GONE);

		p_RadioGroup = (RadioGroup) findViewById(R.id.sync_option);
		// The listener is attached before the initial check, so RadioGroup.check also reports the
		// starting selection to SyncOptionListener.
		p_RadioGroup.setOnCheckedChangeListener(new SyncOptionListener(this));

		// Purchase buttons are hidden until setup is done; setVisibilityOfPurchaseButtons can hide
		// more later but never shows them again.
		if (!SettingsHelper.isSetupDone(this)) {
			findViewById(R.id.btn_purchase_cloudsync).setVisibility(View.GONE);
			findViewById(R.id.btn_purchase_wifisync).setVisibility(View.GONE);
			findViewById(R.id.btn_purchase_nosync).setVisibility(View.GONE);
		}

		checkAndSetChecksForSyncOption();

		// Set listeners
		mp_Done.setOnClickListener(new SyncSelectClickListener(this));
		activityTimer = ActivityTimer.getInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The done action is offered only after setup; before that the select button is the only
		// way to confirm.
		if (SettingsHelper.isSetupDone(this))
			getSupportMenuInflater().inflate(R.menu.done_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId,
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_done:
			// Routes the menu action through the select button's listener so both run the same
			// code; performClick calls the listener even when the button is GONE.
			mp_Done.performClick();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * onPause of the activity, set mbm_Pause to true
	 */
	
	public void onPause() {
		super.onPause();
		mbm_Pause = true;
	}

	/**
	 * onResume of the activity, check for callpause and session time out. if
	 * yes forward the user to BlankActivity for password authentication
	 */
	protected void onResume() {
		// Runs on every resume, so a purchase made in SplashIDPurchase is reflected when the user
		// returns.
		setVisibilityOfPurchaseButtons();

		// With the callback-pause flag set, the lock is immediate and no idle time is measured.
		if (SecuritySettings.isPasswordOn(this)
				&& SettingsHelper.isCallbackPause(this)
				&& ActivityTimer.isLockRequired(this)
				&& SettingsHelper.isSetupDone(this)) {
			mbm_Pause = false;
			Intent main;
			main = new Intent(this, BlankActivity.class);
			// 9 is the request code of the login screen
			startActivityForResult(main, 9);
			// Restarts the idle clock so the time spent on the login screen does not count.
			ActivityTimer.getInstance().reset();

		} else if (SecuritySettings.isPasswordOn(this) && mbm_Pause
				&& ActivityTimer.isLockRequired(this)
				&& SettingsHelper.isSetupDone(this)) {
			// Cleared so that a later resume without a new pause skips this check.
			mbm_Pause = false;
			// The L suffix keeps the product a long; with a 5-minute timeout the limit is 300000
			// ms, so a last key press 360000 ms ago triggers the lock.
			long timeout = SecuritySettings.getTimeoutMinutes(this) * 60000L;
			long lastPressTime = ActivityTimer.getInstance().lastActivity;
			if ((System.currentTimeMillis() - lastPressTime) > timeout) {
				Intent main;
				main = new Intent(this, BlankActivity.class);
				startActivityForResult(main, 9);
				ActivityTimer.getInstance().reset();
			}
		}

		// Registers this screen with ActivityTimer as the one now in front.
		ActivityTimer.setCurrentActivity(this);

		super.onResume();
	}

	/**
	 * Each purchased option swaps its buy button for its matching label; cloud sync also counts as
	 * owned when the account type is 1.
	 */
	private void setVisibilityOfPurchaseButtons() {
		if (SettingsHelper.getAccountType(this) == 1
				|| SettingsHelper.hasCloudSyncPurchased(this)) {
			findViewById(R.id.btn_purchase_cloudsync)
					.setVisibility(View.GONE);
			findViewById(R.id.tv_purchase_1).setVisibility(View.VISIBLE);
		}

		if (SettingsHelper.hasWifiSyncPurchased(this)) {
			findViewById(R.id.btn_purchase_wifisync).setVisibility(View.GONE);
			findViewById(R.id.tv_purchase_2).setVisibility(View.VISIBLE);
		}

		if (SettingsHelper.hasNoSyncPurchased(this)) {
			findViewById(R.id.btn_purchase_nosync).setVisibility(View.GONE);
			findViewById(R.id.tv_purchase_3).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Maps the stored type to a radio button: 1 is cloud, 2 Wi-Fi and 3 no sync; any other value,
	 * including an unset one, falls back to cloud.
	 */
	final void checkAndSetChecksForSyncOption() {
		int syncType = SettingsHelper.getSyncType(this);

		if (mbm_UpgradePWM) {
			// Also saved, so later reads of the setting agree with the forced selection.
			syncType = 2;
			SettingsHelper.setSyncType(this,
					2);
		}

		switch (syncType) {
		case 1:
			p_RadioGroup.check(R.id.cloud_sync_check);
			break;
		case 2:
			p_RadioGroup.check(R.id.wifi_sync_check);
			break;
		case 3:
			p_RadioGroup.check(R.id.no_sync_check);
			break;
		default:
			p_RadioGroup.check(R.id.cloud_sync_check);
			break;
		}
	}

	/**
	 * Shows the progress dialog and asks the server to delete all records; the DELETE_ALL_RECORDS
	 * reply decides whether to finish or reload.
	 */
	final void deleteOnlineRecords(int syncType) {
		p_Dialog = DialogFactory.createProgressDialog(this);
		p_Dialog.show();

		new ServerRequest(this).sendRequest(
				RequestType.DELETE_ALL_RECORDS, syncType);
	}

	boolean mbm_UpgradePWM = false;

	/**
	 * Set the sync Type selected by the user
	 * 
	 * @param _SyncType
	 */
	private void setSyncType(int _SyncType, String _Message) {
		mSyncType = _SyncType;

		p_Dialog = DialogFactory.createProgressDialog(this);
		p_Dialog.show();

		new ServerRequest(this).sendSyncRequest(_SyncType,
				_Message, RequestType.SET_SYNC);
	}

	/**
	 * Remembered so that a SET_SYNC reply with status 2 can pass it to the trial-expired alert.
	 */
	private int mSyncType;


	/**
	 * Reload data from server
	 */
	private void reloadData() {
		// Unlike the server requests, this runs ReloadDataTask.
		p_Dialog = DialogFactory.createProgressDialog(this);
		p_Dialog.show();
		new ReloadDataTask(this).execute(new Activity[0]);
	}

	/**
	 * Check status of sync server
	 */
	final void checkSyncServerStatus() {
		// Runs with no progress dialog, so nothing is shown while it works.
		new SyncStatusTask(this).execute(new Activity[0]);
	}

	public void onBackPressed()
	{
		// Back is ignored until setup is done, and the activity is never finished through super.
		if (SettingsHelper.isSetupDone(this))
		{	
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Dialogs still showing when the activity is destroyed are dismissed here so their windows
		// do not outlive it.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if(p_Dialog != null && p_Dialog.isShowing())
			p_Dialog.dismiss();
	}

	/**
	 * Once ServerRequest is Completed
	 * 
	 * @param response
	 *            Server response
	 * @param requestType
	 *            RequestType
	 */
	@Override
	public void onRequestComplete(ServerResponse response, RequestType requestType) {
		// Every reply closes the progress dialog first, whatever the request type and even when
		// the response is null.
		if (p_Dialog != null && p_Dialog.isShowing()) {
			p_Dialog.dismiss();
		}
		switch (requestType) {
		case CHECK_USER:
			// After the user check, the purchase buttons and the selected sync option are
			// refreshed from the current settings.
			setVisibilityOfPurchaseButtons();
			checkAndSetChecksForSyncOption();	
			break;
		case SAVE_USER:
			if (response != null) {
				int statusCode = response.getStatusCode();
				// Status 1 is success and status 3 triggers a data reload; any other non-null
				// status leaves the screen open with nothing shown.
				if (statusCode == 1) {
					SplashID.sessionValid = true;
					if (!SettingsHelper.isSetupDone(this)) {
						// The upgrade flag from the launching intent is passed on to mIntent
						// before it is started during first-time setup.
						if(getIntent().getBooleanExtra("upgrade", false))
						{
							mIntent.putExtra("upgrade", true);
						}
						startActivity(mIntent);
					}
					setResult(Activity.RESULT_OK);
					finish();
				} else if (statusCode == 3) {
					reloadData();
				}
			} else {
				
					// A null response means no usable reply, so a centered error toast is shown
					// and the screen stays open.
					Toast tr = Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.error_response),
							Toast.LENGTH_LONG);
					tr.setGravity(Gravity.CENTER, 0, 0);
					tr.show();
			}
			break;
			
		case SET_SYNC:
			if (response != null) {
				int k = response.getStatusCode();
				// Statuses 1 and 5 are both treated as success; 2 opens the trial-expired alert.
				if (k == 1 || k == 5) {
					SplashID.sessionValid = true;
					if (!SettingsHelper.isSetupDone(this)) {
						startActivity(mIntent);
					}
					setResult(Activity.RESULT_OK);
					finish();
				} else if (k == 2) {
					showTrialExpiredAlert(mSyncType);
				}
			} else {
				Toast tr = Toast.makeText(getApplicationContext(), getResources()
						.getString(R.string.error_response), Toast.LENGTH_LONG);
				tr.setGravity(Gravity.CENTER, 0, 0);
				tr.show();
			}
			break;
			
		case DELETE_ALL_RECORDS:
			if (response != null) {
				// This branch checks the result code, not the status code; 1 clears the sync flag
				// and finishes, and any other value reloads data.
				if (response.getResultCode() == 1) {
					if (!SettingsHelper.isSetupDone(this)) {
						startActivity(mIntent);
					}
					SettingsHelper.setSyncFlag(
							this, false);
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					reloadData();
				}
			} else {
				
					Toast tr = Toast.makeText(getApplicationContext(), getResources()
							.getString(R.string.error_response),
							Toast.LENGTH_LONG);
					tr.setGravity(Gravity.CENTER, 0, 0);
					tr.show();
			}
			break;
		case SAVE_RECORDS_TO_SYNC_TABLE:
			// Finishes with RESULT_OK without looking at the response.
			setResult(Activity.RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	public void onClickPurchaseCloudSync(View view) {
		openCloudSyncPurchase();
	}

	public void openCloudSyncPurchase() {
		Intent intent = new Intent(this, SplashIDPurchase.class);
		intent.putExtra("cloud_sync", true);
		// Each purchase flow uses its own request code (2, 3 or 4) and extra; on return
		// onActivityResult re-checks the user, which refreshes these buttons.
		startActivityForResult(intent, 2);
	}

	public void onClickPurchaseWiFiSync(View view) {
		Intent intent = new Intent(this, SplashIDPurchase.class);
		intent.putExtra("wifi_sync", true);
		startActivityForResult(intent, 3);

	}

	public void onClickPurchaseNoSync(View view) {
		Intent intent = new Intent(this, SplashIDPurchase.class);
		intent.putExtra("local_sync", true);
		startActivityForResult(intent, 4);
	}

	private void showTrialExpiredAlert(int message) {

		// Kept in mDialog so onDestroy can dismiss it; the int parameter goes to
		// PurchaseNowClickListener.
		mDialog = DialogFactory
				.createAlertDialog(
						"You SplashID Safe trial has expired and it is now running in limited mode. To use the fully functional version of SplashID Safe, Purchase Now",
						this, null);

		mDialog.setTitle("SplashID Trial Expired");
		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Purchase Now",
				new PurchaseNowClickListener(this, message));

		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Purchase Later",
				new PurchaseLaterClickListener(this));

		mDialog.show();
	}

	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// we check what the result was for the requestCode passed. Every
		// activity that needs to return some result should have its requestCode
		// defined and then it can be used in its parent activity
		if (resultCode == RESULT_OK && data != null) {

			String result = data.getStringExtra("result");
			// if the user came here from relaunch and the user incorrectly
			// enters password, user is sent
			// back to here
			if (result != null && result.equals("false")) {
				// The login result intent is passed back to the caller unchanged.
				setResult(RESULT_OK, data);
				finish();
				return;
			}

		}

		// 9 is the request code of the login screen
		if (requestCode == 9) {
			if (data != null) {
				// The returned password is stored globally before a key is derived from it.
				SplashID.password = data.getStringExtra("password");

				String pass = SplashID.password;

				CipherKey key = null;
				// Starts from an empty key, which stays in place when hashing gives null or at
				// most one byte.
				EmptyCipherKey eCipherKey = new EmptyCipherKey();
				key = eCipherKey;

				byte[] bpassword = PasswordHasher.hashPassword(pass);
				if (bpassword != null && bpassword.length > 1) {

					key = new PasswordHasher();
					byte[] arrPass = PasswordHasher.unpack(bpassword);

					// The unpacked bytes are turned into a trimmed string, and deriveKey turns
					// that string into the key that PasswordHasher holds.
					String str = new String(arrPass);
					str = str.trim();

					((PasswordHasher) key).setKey(DatabaseHelper.deriveKey(str));
				}
				// Published globally, so the key is replaced on every login return that carries
				// data.
				CipherHolder.cipherKey = key;
			}

			// if cloud sync is on and autologin is off then we need to start
			// sync here
			if (!SettingsHelper.isAutoLoginOn(this)
					&& SyncHelper.isCloudSyncOn(this)) {
				// Sync starts here only when auto-login is off, cloud sync is on and syncing is
				// enabled.
				if (SettingsHelper.isSyncEnabled(this)) {
					new SyncTask().execute(this);
				}
			}
		}

		// Reached for every return except the "false" result, including the purchase screens.
		checkUser();
	}

	/**
	 * Check the user on the server
	 */
	private void checkUser() {
		p_Dialog = DialogFactory.createProgressDialog(this);
		p_Dialog.show();
		new ServerRequest(this).sendUserRequest(RequestType.CHECK_USER);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press or release records the time that the idle-timeout check in onResume
		// measures against.
		if(activityTimer != null)
			activityTimer.setLastActivity(System.currentTimeMillis());
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(activityTimer != null)
			activityTimer.setLastActivity(System.currentTimeMillis());
		return super.onKeyUp(keyCode, event);
	}
}
