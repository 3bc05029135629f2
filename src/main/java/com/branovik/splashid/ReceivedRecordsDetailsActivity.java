/*
 * Shows a batch of records shared with this user and, when the user chooses, downloads their
 * details, stores them locally and then asks the server to delete the shared copy. onCreate builds
 * a RecordsReceiver from the Intent extras. requestRecordDetails and requestDelete send server
 * requests whose replies come back through onRequestResult. A successful details reply runs
 * mapRecordTypes, which resolves each received type through resolveType or inserts a new one;
 * insertRecords then writes the records and a delete request follows. Outcomes reach the UI
 * through deleteHandler and detailsHandler, and the lock screen is handled in onResume and
 * onActivityResult with request code 9.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.splashid.share.DialogFactory;
import com.branovik.splashid.share.ReceivedRecord;
import com.branovik.splashid.share.ReceivedRecordItem;
import com.branovik.splashid.share.RecordsReceiver;
import com.branovik.splashid.share.ResultListener;
import com.branovik.splashid.share.ServerResponse;
import com.splashidandroid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReceivedRecordsDetailsActivity extends BaseActivity implements
			ResultListener {

	ListView recordsList = null;

	/**
	 * True until the first onResume and again after every onPause, so onResume runs the
	 * idle-timeout check only once per return to the foreground.
	 */
	protected boolean isPaused = true;

	ProgressDialog progressDialog;

	ReceivedRecordsAdapter recordsAdapter = null;

	RecordsReceiver receiver;

	View rootView = null;

	Button importNowButton = null;

	Button importLaterButton = null;

	Button discardButton = null;

	LinearLayout bottomLayout;

	/**
	 * Starts true and is set true again after a successful details import; onRequestResult posts a
	 * delete outcome to deleteHandler only when this is false.
	 */
	boolean hasReceivedDetails = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.activity_export_record);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppPreferences.setSecureFlag(this, 0);

		// The launching Intent must carry these extras, because every read here goes through
		// getExtras() with no null check.
		String emailAddress = getIntent().getExtras().getString(
				"email_address");
		int numOfRecords = getIntent().getExtras().getInt("num_of_rec");
		long refID = getIntent().getExtras().getLong("ref_id");
		ArrayList<String> rectypeTitles = getIntent().getExtras()
				.getStringArrayList("titles");
		String recTime = getIntent().getExtras().getString("received_time");

		// The receiver wraps a fresh ServerResponse and keeps the sender, record count, reference
		// id, time and titles; its getRequestId() later tags both the details and the delete
		// requests.
		ServerResponse response = new ServerResponse();
		receiver = new RecordsReceiver(response);

		receiver.setEmail(emailAddress);
		receiver.setNumRecords(numOfRecords);

		receiver.setRefId(refID);

		receiver.setReceivedTime(recTime);

		receiver.setTitles(rectypeTitles);

		findViewById(R.id.ll_btm_layout).setVisibility(View.VISIBLE);
		recordsList = (ListView) findViewById(R.id.lv_export_list);
		recordsAdapter = new ReceivedRecordsAdapter(this, this);
		recordsList.setAdapter(recordsAdapter);

		bottomLayout = (LinearLayout) findViewById(R.id.ll_btm_layout);
		bottomLayout.setVisibility(View.VISIBLE);

		importNowButton = (Button) findViewById(R.id.btn_import_now);

		importLaterButton = (Button) findViewById(R.id.btn_import_later);

		discardButton = (Button) findViewById(R.id.btn_discard);

		// All three buttons share one ReceivedButtonListener instance.
		importNowButton.setOnClickListener(buttonClickListener);

		importLaterButton.setOnClickListener(buttonClickListener);

		discardButton.setOnClickListener(buttonClickListener);

	}

	/**
	 * These listeners and handlers are built when the activity object is constructed, each holding
	 * this activity, so they already exist when onCreate runs.
	 */
	AdapterView.OnItemClickListener itemClickListener = new ReceivedItemClickListener(
			this);

	Handler deleteHandler = new DeleteResultHandler(this);

	Handler detailsHandler = new DetailsResultHandler(this);

	View.OnClickListener buttonClickListener = new ReceivedButtonListener(this);

	@Override
	protected void onResume() {
		super.onResume();
		
		// Two lock paths. If a lock is already required, the lock screen (BlankActivity, request
		// code 9) starts at once. Otherwise, after a pause, the idle time since the session's last
		// activity is compared with the timeout. Example: a 5-minute timeout gives 300000 ms, so
		// 301 s idle locks and 299 s does not.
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
	public void onRequestResult(ServerResponse response, RequestType type) {
		// A null response is dropped with no message and no finish; otherwise the reply is
		// dispatched on its request type.
		if (response != null) {
			if (type == RequestType.RECEIVE_REC_DELETE) {
				if (response != null) {

					// Status 0 counts as failure. The text goes into the Bundle under "msg" and
					// the status into what, so deleteHandler can tell success from failure.
					if (!hasReceivedDetails) {
						Message deletemMessage = new Message();
						Bundle deleteBundle = new Bundle();
						if (response.getStatus() == 0) {
							String msg = "Record(s) were not imported but could not be deleted";
							if (response.getMessage() != null) {
								msg = response.getMessage();
							}
							deleteBundle.putString("msg", msg);
						} else {
							deleteBundle.putString("msg",
									"Record(s) have been deleted");
						}
						deletemMessage.setData(deleteBundle);
						deletemMessage.what = response.getStatus();
						deleteHandler.sendMessage(deletemMessage);
					}
					// Any delete reply, failed or not, clears the flag and ends the screen with
					// RESULT_OK.
					hasReceivedDetails = false;

					setResult(RESULT_OK);
					this.finish();
				}
			} else if (type == RequestType.RECEIVE_REC_DETAILS) {
				if (response != null) {
					// On failure, the server's message or a default text is posted to
					// detailsHandler; nothing is stored and no delete is requested.
					if (response.getStatus() == 0) {
						Message detailsMessage = new Message();
						Bundle detailsBundle = new Bundle();
						String msg = "Shared record(s) not received. Please try again.";
						if (response.getMessage() != null) {
							msg = response.getMessage();
						}
						detailsBundle.putString("msg", msg);
						detailsMessage.setData(detailsBundle);
						detailsHandler.sendMessage(detailsMessage);
					} else {
						hasReceivedDetails = true;
						String sharedUId = getSharedCategoryId();

						if (sharedUId == null) {
							sharedUId = decrypt("Shared");
						}

						// Types must be mapped before records are inserted. mapRecordTypes returns
						// the map that insertRecords looks up, and it rewrites each received
						// type's uid to the local id.
						Map<String, ArrayList<String>> typeIdMap = mapRecordTypes(response
								.getRecordTypes());

						insertRecords(typeIdMap, response.getRecords());

						// The empty message's what carries the number of records just stored.
						detailsHandler.sendEmptyMessage(response.getRecords()
								.size());

						// The delete is sent only on this success branch, after insertRecords has
						// returned.
						requestDelete();
					}
				}
			}
		}

	}

	/**
	 * Passes the string through CategoryDao.decryptValue on the shared database handle and returns
	 * its output unchanged.
	 */
	String decrypt(String str) {
		DatabaseHelper dbHandler = DatabaseHelper.getInstance(this);

		SQLiteDatabase db = dbHandler.database;

		CategoryDao catDao = CategoryDao.create(this, db);
		String encVal = catDao.decryptValue(str, true, false);
		return encVal;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A RESULT_OK reply whose "result" extra is "false" is passed up to this activity's caller
		// and ends it, before any request code is checked.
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

		// Code 9 is the lock screen started in onResume. Its "password" extra becomes the session
		// password and the cipher key is rebuilt from it. A hash longer than one byte selects a
		// PasswordHasher keyed with the decoded, trimmed hash; otherwise CipherHolder.key is an
		// EmptyCipherKey.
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

			// Auto-sync starts only when no sync is running, the device is online and auto-sync is
			// on; this check runs even when the returned Intent was null.
			if (!AppPreferences.isSyncInProgress(this)
						&& NetworkUtil.isOnline(this)
						&& AppPreferences.isAutoSyncEnabled(this)) {

					new SyncTask().execute(this);
			}
		}
	}

	/**
	 * Offline, only a toast is shown and no request is sent, so onRequestResult is never called
	 * and the screen stays open.
	 */
	void requestDelete() {
		if (NetworkUtil.isOnline(this)) {
			progressDialog = DialogFactory.createProgressDialog(this);
			progressDialog.show();

			new ServerRequest(this).send(RequestType.RECEIVE_REC_DELETE,
					receiver.getRequestId());
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.toast_mailid_not_reg_due_to_network),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Same pattern as requestDelete, with Code sent alongside the request id; the reply arrives in
	 * onRequestResult as RECEIVE_REC_DETAILS.
	 */
	void requestRecordDetails(String Code) {
		if (NetworkUtil.isOnline(this)) {
			progressDialog = DialogFactory.createProgressDialog(this);
			progressDialog.show();

			new ServerRequest(this).send(RequestType.RECEIVE_REC_DETAILS,
					receiver.getRequestId(), Code);
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.toast_mailid_not_reg_due_to_network),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public void showPasswordDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_vid_password, null);

		TextView tv = (TextView) view.findViewById(R.id.tv_messsage);
		tv.setText("These records are password protected.");

		builder.setTitle("Enter the Password")
				.setView(view)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// With setCancelable(false), the back key cannot close the dialog, so only its two buttons
		// can end it.
		alertDialog.setCancelable(false);
		// Android's AlertDialog creates its buttons only once it is shown, so the null listeners
		// are replaced here after show(). A listener set directly on the Button bypasses the
		// dialog's automatic dismiss, leaving PasswordOkListener to decide when to close it.
		// BUTTON1 and BUTTON2 are the positive and negative buttons.
		Button okButton = alertDialog.getButton(AlertDialog.BUTTON1);
		okButton.setOnClickListener(new PasswordOkListener(this, alertDialog));

		Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON2);
		cancelButton.setOnClickListener(new PasswordCancelListener(this,
				alertDialog));

	}

	/**
	 * Returns a map from each received type uid to a three-entry list: local type id, custom flag
	 * ("0" or "1") and custom-type uid. Example: a received type matching a local one by title,
	 * fields, icon and group maps to [localUid, "0", " "].
	 */
	Map<String, ArrayList<String>> mapRecordTypes(
			ArrayList<ReceivedRecord> records) {
		// store unknown record types locally and map received type ids to local ones
		DatabaseHelper dbHandler = DatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHandler.database;

		Map<String, ArrayList<String>> typeMap = new HashMap<String, ArrayList<String>>();

		for (int index = 0; index < records.size(); index++) {
			ArrayList<String> result = resolveType(records.get(index));
			// No local type has this title, so the type is stored as a new one. Its title is made
			// unique by appending a counter to the original: if "Bank" and "Bank(1)" are taken,
			// the result is "Bank(2)", never "Bank(1)(2)".
			if (result == null || result.size() <= 0) {

				String orignalTitle = records.get(index).getTitle();
				String typeTitle = orignalTitle;
				int count = 1;
				
				while (!isTitleAvailable(typeTitle)) {
					typeTitle = orignalTitle + "(" + count + ")";
					records.get(index).setTitle(typeTitle);
					count++;
				}
				// The received uid is kept because it is the key insertRecords looks up. Clearing
				// it leaves the new TypeRow with no uid, and the id returned by insertType becomes
				// the local one.
				String tempUid = records.get(index).getUid();
				records.get(index).setUid(null);

				TypeRow typeRow = new TypeRow();
				typeRow.fieldNames = records.get(index).getFieldNames();
				typeRow.iconId = records.get(index).getIconId();
				typeRow.uid = records.get(index).getUid();
				typeRow.typeGroup = records.get(index).getTypeGroup();
				typeRow.title = records.get(index).getTitle();

				RecordStore dao = null;
				dao = new RecordStore(this, db);

				String id = dao.insertType(typeRow, false);

				records.get(index).setUid(id);

				// The third entry must exist because insertRecords always reads index 2; the new
				// id, flag "0" and an empty custom uid describe a plain new type.
				ArrayList<String> temp = new ArrayList<String>();
				temp.add(id);
				temp.add("0");
				temp.add("");// just for the map insert to happen properly
				typeMap.put(tempUid, temp);
			} else {
				// The record's uid still holds the received value here, so it serves as the key
				// before being replaced by the resolved id in result.get(0).
				typeMap.put(records.get(index).getUid(), result);
				records.get(index).setUid(result.get(0));
			}
		}

		return typeMap;
	}

	/**
	 * Reads every row from RecordStore.queryAll and compares the decoded column 1
	 * case-insensitively with the title, so "bank" blocks "Bank"; the first match stops the scan.
	 */
	private boolean isTitleAvailable(String title) {
		SQLiteDatabase db;
		String prepend;
		RecordStore dao;
		boolean avalaible = true;

		DatabaseHelper dbHandler = DatabaseHelper.getInstance(this);
		db = dbHandler.database;
		dao = new RecordStore(this, db);
		Cursor cursor = dao.queryAll(false);

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			prepend = (DatabaseHelper.blobToString(cursor.getBlob(1)));
			if ((prepend).equalsIgnoreCase(title)) {
				avalaible = false;
				break;
			}
		}
		cursor.close();
		return avalaible;
	}

	/**
	 * Returns [typeId, flag, customUid], or null when no local type has the title. An "Unfiled"
	 * record with field names "Field 1" to "Field 9" (the tenth is not checked), icon 24 and group
	 * 0 gets the constant id and flag "0". Any other Unfiled layout is stored as a custom row and
	 * gets flag "1" plus the new uid.
	 */
	ArrayList<String> resolveType(ReceivedRecord record) {
		DatabaseHelper dbHandler;
		SQLiteDatabase db;
		ArrayList<String> result = null;
		String uid;

		String typeName;

		String iconID;
		String typeGroup;

		String field1;
		String field2;
		String field3;
		String field4;
		String field5;
		String field6;
		String field7;
		String field8;
		String field9;
		String field10;
		dbHandler = DatabaseHelper.getInstance(this);

		db = dbHandler.database;

		result = new ArrayList<String>();

		if (record.getTitle().equals("Unfiled")) {
			if ("Field 1".equals(record.getFieldNames()[0])
					&& "Field 2".equals(record.getFieldNames()[1])
					&& "Field 3".equals(record.getFieldNames()[2])

					&& "Field 4".equals(record.getFieldNames()[3])
					&& "Field 5".equals(record.getFieldNames()[4])
					&& "Field 6".equals(record.getFieldNames()[5])

					&& "Field 7".equals(record.getFieldNames()[6])
					&& "Field 8".equals(record.getFieldNames()[7])
					&& "Field 9".equals(record.getFieldNames()[8])

					&& "24".equals((String.valueOf(record.getIconId())))
					&& "0".equals(String.valueOf(record.getTypeGroup()))) {

				result.add("0000000000000000");
				result.add("0");
				result.add(" ");
			} else {

				TypeRow row = new TypeRow();
				row.iconId = record.getIconId();
				row.fieldNames = record.getFieldNames();
				row.typeGroup = record.getTypeGroup();
				row.title = record.getTitle();

				row.uid = null;
				String newUid = RecordStore.create(this, dbHandler.database)
						.insert(row, false);
				Log.d("DEBUG TEST", "INSERTED CUSTOM UNFILED " + newUid + ":"
						+ row.fieldNames[0] + row.iconId);

				result.add("0000000000000000");
				result.add("1");
				result.add(newUid);

			}
		} else {
			// typestable columns are read by position: 0 uid, 1 title blob, 2 icon id, 3 group, 4
			// to 13 the ten field names.
			StringBuffer sb = new StringBuffer("select * from typestable");

			String query = sb.toString();

			Cursor dbCursor = db.rawQuery(query, null);
			dbCursor.moveToFirst();
			if (dbCursor.moveToFirst()) {
				do {
					uid = dbCursor.getString(0);
					typeName = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(1));
					iconID = (dbCursor
							.getString(2));
					typeGroup = (dbCursor
							.getString(3));
					field1 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(4));
					field2 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(5));
					field3 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(6));
					field4 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(7));
					field5 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(8));
					field6 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(9));
					field7 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(10));
					field8 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(11));
					field9 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(12));
					field10 = DatabaseHelper
							.blobToString(dbCursor
									.getBlob(13));

					// Only the first row whose title matches exactly, case-sensitive, is used. If
					// all ten fields, the icon and the group agree, the existing uid comes back
					// with flag "0". Otherwise a custom row is inserted and the existing uid comes
					// back with flag "1" and the new uid.
					if (typeName.equals(record.getTitle())) {
						if (

						field1.equals(record.getFieldNames()[0])
								&& field2.equals(record.getFieldNames()[1])
								&& field3.equals(record.getFieldNames()[2])

								&& field4.equals(record.getFieldNames()[3])
								&& field5.equals(record.getFieldNames()[4])
								&& field6.equals(record.getFieldNames()[5])

								&& field7.equals(record.getFieldNames()[6])
								&& field8.equals(record.getFieldNames()[7])
								&& field9.equals(record.getFieldNames()[8])

								&& field10.equals(record.getFieldNames()[9])

								&& iconID.equals(String.valueOf(record.getIconId()))
								&& typeGroup.equals(String.valueOf(record.getTypeGroup()))) {

							result.add(uid);
							result.add("0");
							result.add(" ");

						} else {

							TypeRow row = new TypeRow();
							row.iconId = record.getIconId();
							row.fieldNames = record.getFieldNames();
							row.typeGroup = record.getTypeGroup();
							row.title = record.getTitle();

							row.uid = null;

							String newUid = RecordStore.create(this,
									dbHandler.database).insert(row, false);
							try {
								Log.d("DEBUG TEST", "INSERTED CUSTOM TYPE "
										+ newUid + ":" + row.fieldNames[0]
										+ row.iconId
										+ ":"
										+ row.fieldNames[0]
										);
							} catch (Exception e) {
								e.printStackTrace();
							}
							result.add(uid);
							result.add("1");
							result.add(newUid);

						}
					

						dbCursor.close();
						return result;
					}

				} while (dbCursor.moveToNext());
			}
			dbCursor.close();
			// Reaching the end means no local type shares the title; null tells mapRecordTypes to
			// create one.
			result = null;
		}
		
		return result;

	}

	/**
	 * Each item's received type id must be a key of typeMap. Its entry supplies the local type id,
	 * the custom flag and the custom uid, which are copied onto the item before the row is built.
	 */
	void insertRecords(Map<String, ArrayList<String>> typeMap,
			ArrayList<ReceivedRecordItem> records) {

		DatabaseHelper dbHandler = DatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHandler.database;

		for (int index = 0; index < records.size(); index++) {
			ReceivedRecordItem item = records.get(index);
			ArrayList<String> values = typeMap.get(records.get(index).getTypeId());
			item.setTypeId(values.get(0));

			// A flag that is not a number is only logged, and the item's custom type is left as it
			// was.
			try {
				item.setCustomType(Integer.parseInt(values.get(1)));

			} catch (Exception e) {
				e.printStackTrace();
			}
			item.setCustomTypeUid(values.get(2));

			RecordRow row = RecordDao.create(this, dbHandler.database)
					.newRow();

			row.uid = null;

			row.timestamp = 0L;
			// Every imported record goes into the category named "Shared"; if no such category
			// exists, categoryId is null.
			row.categoryId = getSharedCategoryId();
			row.typeId = item.getTypeId();

			// The item's own field array replaces the new one, so it must hold at least ten
			// entries; index 9 is then overwritten with the current time, including the zone
			// offset.
			row.fields = new String[10];
			row.fields = item.getFieldValues();

			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss Z");
			row.fields[9] = format.format(new Date(System.currentTimeMillis()));
			row.customTypeUid = item.getCustomTypeUid();

			row.notes = item.getNotes();
			row.customFields = item.getCustomFields();

			int authenticationMethod = 0;
			row.authenticationMethod = authenticationMethod;

			RecordDao dao = RecordDao.create(this, dbHandler.database);
			dao.insert(row, true, false);
			Log.d("DEBUG TEST", "RECORDS INSERTED : " + row.typeId);

			dao.update(row, false);

		}
	}

	/**
	 * Scans catagoriestable, decoding each name blob, and returns the uid of the first row named
	 * exactly "Shared", or null when there is none.
	 */
	private String getSharedCategoryId() {

		StringBuffer sb = new StringBuffer(
				"select uid, name from catagoriestable ");
		String query = sb.toString();

		Cursor dbCursor = DatabaseHelper.getInstance(this).database.rawQuery(query,
				null);
		String name;
		String uid = null;
		if (dbCursor.moveToFirst()) {
			do {

				name = (DatabaseHelper.blobToString(dbCursor
						.getBlob(1)));

				if (name.equals("Shared")) {

					uid = dbCursor.getString(0);

					dbCursor.close();
					return uid;
				}

			} while (dbCursor.moveToNext());
		}
		dbCursor.close();
		return uid;
	}

	/**
	 * Asks before discarding: OK runs DiscardConfirmListener, and Cancel only closes the dialog.
	 */
	void showDiscardDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_ays_discard_this_record));
		builder.setPositiveButton("OK", new DiscardConfirmListener(this));
		builder.setNegativeButton("Cancel", null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
	
}
