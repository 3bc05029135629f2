/*
 * Lets the user pick local records and send them to an email address through a server request.
 * onCreate fills the list with all records and starts EmailLoader for address suggestions. The
 * done menu item opens the send dialog, whose buttons go to SendButtonListener and, through
 * sendRecords, to ServerRequest along with the selected ids. The reply arrives in onRequestResult
 * and is passed on as a status code to finishHandler. The lock checks in onResume and
 * onActivityResult use request code 9.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.splashid.share.DialogFactory;
import com.branovik.splashid.share.ResultListener;
import com.branovik.splashid.share.ServerResponse;
import com.splashidandroid.R;

import java.util.Set;
import java.util.TreeSet;

public class SendRecordsActivity extends BaseActivity implements
		ResultListener {
	private ListView recordsList = null;

	private RecordListAdapter recordsAdapter = null;

	/**
	 * True until the first onResume and again after every onPause, so the idle-timeout check runs
	 * once per return to the foreground.
	 */
	protected boolean isPaused = true;

	private CheckBox sendPasswordBox = null;

	ProgressDialog progressDialog;

	AlertDialog sendDialog = null;

	/**
	 * A TreeSet keeps the addresses sorted and free of duplicates for the suggestion list.
	 */
	Set<String> emailAddresses = new TreeSet<String>();

	String[] emailSuggestions = null;

	AutoCompleteTextView emailField = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.activity_export_record);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recordsList = (ListView) findViewById(R.id.lv_export_list);
		recordsList.setOnItemClickListener(itemClickListener);

		recordsAdapter = new RecordListAdapter(this, true);
		recordsAdapter.applyFilter("All Types", "All Categories", null,
				"0000000000000000", "");
		recordsList.setAdapter(recordsAdapter);

		// An empty list only shows a toast; the screen stays open, and the done item will then
		// just finish it.
		if (recordsAdapter.records == null
				|| (recordsAdapter.records != null && recordsAdapter.records
						.size() == 0)) {

			Toast toast = Toast.makeText(getApplicationContext(),
					"No record(s) to send", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		loadEmailAddresses();
	}

	AdapterView.OnItemClickListener itemClickListener = new SendItemClickListener(this);
	TextWatcher keyWatcher = new PasswordTextWatcher(this);
	View sendDialogView = null;

	@Override
	protected void onResume() {
		super.onResume();
		// A lock that is already required starts the lock screen at once. Otherwise, after a
		// pause, the idle time since the session's last activity is compared with the timeout
		// converted to milliseconds.
		if (LockSettings.isEnabled(this) && AppPreferences.isLockRequired(this)
				&& SessionManager.isSessionActive(this)) {
			isPaused = false;
			startActivityForResult(new Intent(this, BlankActivity.class), 9);
			SessionManager.getInstance().markLocked();
		} else if(LockSettings.isEnabled(this) && isPaused && SessionManager.isSessionActive(this)) {
			isPaused = false;
			long lockTimeoutMillis = LockSettings.getTimeoutMinutes(this) * 60000L; //convert from minutes to milliseconds
			if (System.currentTimeMillis() - SessionManager.getInstance().lastActivity  > lockTimeoutMillis) {
				startActivityForResult(new Intent(this, BlankActivity.class), 9);
				SessionManager.getInstance().markLocked();
			}
		}
		SessionManager.refreshSession(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.done_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_done:
			// With no records there is nothing to send, so done just closes the screen; with
			// records, at least one must be selected before the dialog opens.
			if (recordsAdapter.records == null
					|| (recordsAdapter.records != null && recordsAdapter.records
							.size() == 0))

			{
				finish();

			} else {
				if (recordsAdapter.selectedIds != null
						&& recordsAdapter.selectedIds.size() > 0) {
					showSendDialog();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"Please select atleast one record to send.",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	void showSendDialog() {
		sendDialogView = LayoutInflater.from(this).inflate(
				R.layout.send_rec_layout, null);
		sendDialogView.findViewById(R.id.btn_cancel).setOnClickListener(
				sendButtonListener);
		sendDialogView.findViewById(R.id.btn_done).setOnClickListener(
				sendButtonListener);
		sendPasswordBox = (CheckBox) sendDialogView
				.findViewById(R.id.cb_send_password);

		// The send-password option starts checked every time the dialog opens. sendRecords reads
		// this box, so the dialog must have been shown before it is called.
		sendPasswordBox.setChecked(true);

		emailField = (AutoCompleteTextView) sendDialogView
				.findViewById(R.id.et_email_address);

		// The suggestions are a copy taken each time the dialog opens, so addresses added later
		// appear only the next time it opens.
		if (this.emailAddresses != null) {
			this.emailSuggestions = this.emailAddresses
					.toArray(new String[emailAddresses.size()]);
			ArrayAdapter<String> autoComplete = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line,
					emailSuggestions);

			if (emailField != null) {
				emailField.setAdapter(autoComplete);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(sendDialogView);
		sendDialog = builder.create();
		sendDialog.show();

		// Touches on the dialog view go to DialogTouchListener, and the key and confirm-key fields
		// share the single keyWatcher instance.
		sendDialogView.setOnTouchListener(new DialogTouchListener(this));

		((EditText) sendDialogView.findViewById(R.id.et_key))
				.addTextChangedListener(keyWatcher);

		((EditText) sendDialogView.findViewById(R.id.et_confirm_key))
				.addTextChangedListener(keyWatcher);
	}

	View.OnClickListener sendButtonListener = new SendButtonListener(this);

	/**
	 * Offline, only a toast appears and no request is made. Online, the key, the address, the
	 * checkbox state and the adapter's selected ids go out as a SENDREC_SECURELY request, whose
	 * reply comes to onRequestResult.
	 */
	void sendRecords(String emailAddress, String key) {
		if (NetworkUtil.isOnline(this)) {

			progressDialog = DialogFactory.createProgressDialog(this);
			progressDialog.show();
			new ServerRequest(this).send(key, emailAddress,
					sendPasswordBox.isChecked(), recordsAdapter.selectedIds,
					RequestType.SENDREC_SECURELY);
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.toast_mailid_not_reg_due_to_network),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	Handler finishHandler = new FinishResultHandler(this);

	Handler sendHandler = new SendResultHandler(this);

	@Override
	public void onRequestResult(ServerResponse response, RequestType type) {
		// Every reply, whatever its type, becomes a status code for finishHandler; a null response
		// counts as status 0.
		if (response != null) {
			finishHandler.sendEmptyMessage(response.getStatus());

		} else {
			finishHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A "result" extra of "false" is passed to this screen's caller and closes it before any
		// request code is checked.
		if (resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				String res = intent.getStringExtra("result");
				if (res != null) {
					if (res.equals("false")) {
						setResult(RESULT_OK, intent);
						finish();
						return;
					}
				}

			}
		}

		// Code 9 returns from the lock screen. The password extra is stored and the cipher key
		// rebuilt, with a keyed PasswordHasher used only when the hash is longer than one byte.
		// Auto-sync then starts if no sync is running, the device is online and auto-sync is on.
		if (requestCode == 9) {
			if (intent != null) {
				SplashID.password = intent.getStringExtra("password");
				
				CipherKey re = new EmptyCipherKey();
				String password = SplashID.password;
				byte[]pass=PasswordHasher.hash(password);
				if(pass != null && pass.length > 1){
					PasswordHasher ph = new PasswordHasher();
					re = ph;
					byte []value = PasswordHasher.decode(pass);	 
					((PasswordHasher) re).setKey(DatabaseHelper.stringToBytes(new String(value).trim()));
				}
				CipherHolder.key = re;
			}


			if (!AppPreferences.isSyncInProgress(this)
					&& NetworkUtil.isOnline(this)
					&& AppPreferences.isAutoSyncEnabled(this)) {

				new SyncTask().execute(this);
			}
		}
	}

	/**
	 * EmailLoader is given this activity and started here; showSendDialog offers whatever
	 * emailAddresses holds at the moment it opens.
	 */
	void loadEmailAddresses() {

		EmailLoader loader = new EmailLoader(this);
		loader.start();

	}

}
