/*
 * Builds the share screen from two sources. The local database fills an ExportRecordsAdapter with
 * this account's records, and a worker thread fetches the received batches from the server;
 * receivedHandler takes that reply on the main looper, refills receivedRecords, and
 * ReceivedListAdapter reads from it. Done checks the selection and opens the inherited send
 * dialog. Its sendRecords reads the chosen records again by duid on another worker thread, builds
 * the request through buildSendRequest and encrypt, and reports to sendHandler. Both handlers stop
 * early once the fragment has no activity, because worker replies can arrive after the screen is
 * gone.
 */
package com.branovik.android.splashid.screens;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.controller.ExportRecordsAdapter;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDApplication;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.google.gdata.util.common.util.Base64;
import com.splashidandroid.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Share settings screen: the records other accounts have shared with this one, each opening
 * ReceivedRecDetailsFragment, and this account's records, of which the chosen ones are sent
 * (Done, then SendRecordsBaseFragment's dialog) encrypted under a key to another account; a
 * send leaves the screen.
 */
public class ShareListFragment extends SendRecordsBaseFragment implements WebServiceCallback {

	ListView receivedListView = null;
	View noReceivedView = null;
	ListView recordsListView = null;
	ExportRecordsAdapter recordsAdapter = null;
	/**
	 * Shared by ReceivedListAdapter, receivedClickListener and receivedHandler; it changes only in
	 * receivedHandler on the main thread, so the adapter's count and rows stay in step.
	 */
	ArrayList<User.ReceivedRecInfo> receivedRecords = new ArrayList<User.ReceivedRecInfo>();
	ReceivedListAdapter receivedAdapter = null;
	/**
	 * Set in onActivityCreated from the activity's details frame, and read by openFragment to
	 * choose between the details pane and a portrait screen; a recreated fragment returns before
	 * it is set.
	 */
	boolean detailsVisible = false;

	public static ShareListFragment newInstance() {
		return new ShareListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Done menu is requested only on a fresh creation; a recreated fragment pops itself in
		// onCreateView and shows no menu.
		if (savedInstanceState != null) {
			return;
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.done_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A recreated fragment leaves the screen instead of showing a selection that was not kept.
		if (savedInstanceState != null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}
		SplashIDUtils.sendGoogleAnalytics(SplashIDApplication.ScreenNames.SHARE_SETTINGS_SCREEN, getActivity());
		// With a null parent, the layout's root parameters are not taken from the container.
		View view = inflater.inflate(R.layout.share_list_fragment, null);
		receivedListView = (ListView) view.findViewById(R.id.lv_received_records);
		noReceivedView = view.findViewById(R.id.tv_no_received_records);
		recordsListView = (ListView) view.findViewById(R.id.lv_export_list);
		receivedAdapter = new ReceivedListAdapter();
		receivedListView.setAdapter(receivedAdapter);
		receivedListView.setOnItemClickListener(receivedClickListener);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When removeWhenLocked returns true, nothing below runs: no database read and no server
		// fetch.
		if (HomeScreenActivity.removeWhenLocked(this))
			return;
		// A recreated fragment popped itself in onCreateView and has no views (recordsListView is
		// null), so it loads nothing.
		if (savedInstanceState != null) {
			return;
		}
		View detailsFrame = getActivity().findViewById(R.id.fl_recorddetails);
		detailsVisible = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
		// Reads the records under the "All Types" and "All Categories" filters; they are sorted
		// just below.
		ArrayList<SplashIDRecord> allRecords = dbHandler.getRecordsDBHandler().getAllRecords("All Types", "", "All Categories", "");
		ArrayList<SplashIDType> typesList = dbHandler.getTypesDBHandler().getTypes();
		// sortType is a static field, so this value also holds for any later sort anywhere, not
		// only this one.
		SplashIDRecord.sortType = 0;
		Collections.sort(allRecords);
		recordsAdapter = new ExportRecordsAdapter(allRecords, typesList, getActivity(), 0, true);
		recordsListView.setAdapter(recordsAdapter);
		// Counts the adapter's own mActualRecords, not allRecords; an empty list only shows a
		// toast, and the received list is still fetched.
		if (recordsAdapter.mActualRecords.size() == 0) {
			showToast("No record(s) to send");
		}
		fetchReceivedRecords();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.action_done) {
			return super.onOptionsItemSelected(item);
		}
		// With no records there is nothing to send and Done leaves; otherwise at least one record
		// must be chosen before the send dialog opens.
		if (recordsAdapter == null || recordsAdapter.mActualRecords.size() == 0) {
			getActivity().getSupportFragmentManager().popBackStack();
		} else if (recordsAdapter.mSelectedRecords == null || recordsAdapter.mSelectedRecords.size() == 0) {
			showToast("Please select atleast one record to send.");
		} else {
			showAlert();
		}
		return true;
	}

	/** Refreshes the account (and the session token that requests carry), as the home screen does. */
	@Override
	public void checkUser() {
		// No request is made when either preference check is true; any reply reaches only the
		// empty callbacks at the end of the class.
		if (!SplashIDSharedPreferences.isOptOutValidated(getActivity()) && !SplashIDSharedPreferences.isIsolatedApp(getActivity()))
			new WebServiceManager().checkUser(SplashIDSharedPreferences.getUserName(getActivity()), this, getActivity());
	}

	/**
	 * Sends the chosen records, encrypted under password, to emailId on a worker thread; the
	 * reply comes to sendHandler.
	 */
	@Override
	public void sendRecords(final String emailId, final String password) {
		// Without a network nothing is sent and the send dialog stays open.
		if (!SplashIDUtils.isNetworkAvailable(getActivity())) {
			showToast(getString(R.string.no_internet_connection_error_message));
			return;
		}
		progressDialog = SplashIDUtils.createLoadingDailog(getActivity());
		progressDialog.show();
		// The worker thread uses the application context, since getActivity can return null once
		// the fragment is detached.
		final Context context = getActivity().getApplicationContext();
		// Only the duids are taken on the main thread, and the worker reads the records again from
		// the database, so the adapter's list is never read off the main thread. For example,
		// three selected records give a three-element array.
		final long[] duids = new long[recordsAdapter.mSelectedRecords.size()];
		for (int i = 0; i < duids.length; i++) {
			duids[i] = recordsAdapter.mSelectedRecords.get(i).getDuid();
		}
		// Read here on the main thread because the check box is a view.
		final boolean sendPassword = checkBox.isChecked();
		new Thread() {
			@Override
			public void run() {
				// what starts at 0, so a thrown exception reaches the handler as a failure
				// carrying the connection message.
				Message msg = sendHandler.obtainMessage(0);
				try {
					ArrayList<SplashIDRecord> records = new SplashIDDatabaseHandler(context).getRecordsDBHandler()
							.getRecordsForSVID(duids, context);
					JSONObject request = buildSendRequest(emailId, password, records, context)
							.put("intSendPassword", sendPassword ? 1 : 0);
					User reply = new WebServiceManager().sendRecords(request, password, context);
					// Status 1 means sent, which is the value sendHandler tests.
					msg.what = reply.getStatus();
					msg.obj = reply.getErrMsg();
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "Could not connect to the server. Please try again.";
				}
				// Sent after both a reply and a caught exception, so the handler can dismiss the
				// progress dialog.
				sendHandler.sendMessage(msg);
			}
		}.start();
	}

	/** what 1: sent; otherwise obj holds the server's message, if any. */
	Handler sendHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the activity check, so the dialog closes even if the fragment has
			// been detached.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The toasts and the back stack need getActivity, so a late reply stops here.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 1) {
				// The screen is left, as the selection (and its select-all box) has been used.
				alertDialog.dismiss();
				getActivity().getSupportFragmentManager().popBackStack();
				showToast("Record(s) sent successfully");
			} else {
				// A failure with no server message falls back to the generic text.
				showToast(msg.obj != null ? (String) msg.obj : "Record(s) could not be sent. Please try again.");
			}
		}
	};

	/**
	 * The request sendRecords.php takes, in the form ParserManager.parseRecordsReceived reads on
	 * the recipient's side: each record and its type, every text encrypted under key and Base64
	 * encoded twice, the type uids Base64 encoded; the sender and the titles (joined by ":-:")
	 * encrypted under the app's key and Base64 encoded once.
	 */
	static JSONObject buildSendRequest(String emailId, String key, ArrayList<SplashIDRecord> records, Context context)
			throws JSONException {
		// Both cryptors come from createRecordDecryptor but are used here only to encrypt: cryptor
		// under the password typed in the send dialog, appCryptor under the app's fixed key.
		SplashBlowfishCryptor cryptor = SplashBlowfishCryptor.createRecordDecryptor(key);
		SplashBlowfishCryptor appCryptor = SplashBlowfishCryptor.createRecordDecryptor(SplashIDEncryptorUtil.ENCRYPTION_KEY);
		JSONArray types = new JSONArray();
		JSONArray encRecords = new JSONArray();
		// sentTypes lets each type go out once. For example, records of types A, A and B give two
		// type entries and three record entries, all linked by TYPE_UID.
		Set<String> sentTypes = new HashSet<String>();
		StringBuilder titles = new StringBuilder();
		for (SplashIDRecord record : records) {
			// A record with custom fields is sent with its custom type.
			String typeUid = record.getHasCustomType() == 1 ? record.getCustomtTypeID() : record.getTypeID();
			// The set holds the raw uid, while the request carries the encoded form.
			String encodedTypeUid = Base64.encode(typeUid.getBytes(StandardCharsets.UTF_8));
			if (sentTypes.add(typeUid)) {
				JSONObject type = new JSONObject();
				// The ten FIELD names pair with the ten VALUE entries; a record with null
				// fieldNames sends ten empty names.
				for (int i = 0; i < 10; i++) {
					type.put("FIELD" + (i + 1), encrypt(cryptor, record.fieldNames == null ? "" : record.fieldNames[i]));
				}
				type.put("NAME", encrypt(cryptor, record.getTypeName()));
				type.put("MASK", encrypt(cryptor, String.valueOf(record.mask)));
				type.put("ICONID", encrypt(cryptor, String.valueOf(record.getIconId())));
				type.put("TYPE_UID", encodedTypeUid);
				types.put(type);
			}
			JSONObject encRecord = new JSONObject();
			for (int i = 0; i < 10; i++) {
				// getValues must hold at least ten entries; encrypt turns null values into empty
				// strings.
				encRecord.put("VALUE" + (i + 1), encrypt(cryptor, record.getValues()[i]));
			}
			encRecord.put("NOTES", encrypt(cryptor, record.getNotes()));
			encRecord.put("TYPE_UID", encodedTypeUid);
			encRecords.put(encRecord);
			// The separator goes only between titles. For example, titles Bank and Mail give
			// "Bank:-:Mail".
			if (titles.length() > 0) {
				titles.append(":-:");
			}
			// The title is the record's first value, added in plain text; it is encrypted only as
			// part of the joined string.
			titles.append(record.getValues()[0]);
		}
		JSONObject details = new JSONObject();
		details.put("arrEncTypes", types);
		details.put("arrEncRecords", encRecords);
		JSONObject request = new JSONObject();
		request.put("email", emailId);
		// Encoded once, unlike record texts, which encrypt encodes twice.
		request.put("strSenderEmail", Base64.encode(appCryptor.encryptString(SplashIDSharedPreferences.getUserName(context))));
		request.put("strRecordsTitle", Base64.encode(appCryptor.encryptString(titles.toString())));
		request.put("intNumRecords", records.size());
		request.put("arrRecordDetails", details);
		return request;
	}

	/**
	 * Null becomes an empty string before encryption. The encrypted bytes are Base64 encoded, and
	 * the UTF-8 bytes of that text are encoded again, so the result is Base64 of Base64.
	 */
	static String encrypt(SplashBlowfishCryptor cryptor, String text) {
		byte[] encrypted = cryptor.encryptString(text == null ? "" : text);
		return Base64.encode(Base64.encode(encrypted).getBytes(StandardCharsets.UTF_8));
	}

	/** Lists the records shared with this account (receiveRecordSummary.php) on a worker thread. */
	void fetchReceivedRecords() {
		// With no network nothing is fetched and the received list stays empty.
		if (!SplashIDUtils.isNetworkAvailable(getActivity())) {
			showToast(getString(R.string.no_internet_connection_error_message));
			return;
		}
		final Context context = getActivity().getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				// If the call throws, what stays 0 and obj stays null, so the handler clears the
				// list and shows its generic message.
				Message msg = receivedHandler.obtainMessage(0);
				try {
					User reply = new WebServiceManager().receiveRecordSummary(context);
					msg.what = reply.getStatus();
					// obj's type depends on the status: the list on 1, the error text otherwise;
					// receivedHandler casts by the same rule.
					msg.obj = msg.what == 1 ? reply.getmReceivedRecInfo() : reply.getErrMsg();
				} catch (Exception e) {
					e.printStackTrace();
				}
				receivedHandler.sendMessage(msg);
			}
		}.start();
	}

	/** what 1: obj is the received list; otherwise obj is the server's message, if any. */
	Handler receivedHandler = new Handler(Looper.getMainLooper()) {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// receivedAdapter is set only in onCreateView, so a reply for a fragment without views
			// is dropped.
			if (getActivity() == null || receivedAdapter == null) {
				return;
			}
			// Cleared in every remaining case, so a failed fetch leaves an empty list with
			// noReceivedView showing.
			receivedRecords.clear();
			// Status 1 with a null list counts as an empty result and shows no toast.
			if (msg.what == 1 && msg.obj != null) {
				receivedRecords.addAll((ArrayList<User.ReceivedRecInfo>) msg.obj);
			} else if (msg.what != 1) {
				showToast(msg.obj != null ? (String) msg.obj : "Could not get the shared records. Please try again.");
			}
			receivedAdapter.notifyDataSetChanged();
			noReceivedView.setVisibility(receivedRecords.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};

	AdapterView.OnItemClickListener receivedClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position indexes receivedRecords directly, matching getItem and getItemId.
			User.ReceivedRecInfo info = receivedRecords.get(position);
			// Null titles become an empty list, so the details screen always receives a list.
			ArrayList<String> titles = info.getmRecTitles() != null ? info.getmRecTitles() : new ArrayList<String>();
			openFragment(ReceivedRecDetailsFragment.newInstance(info.getmEmailAddress(), info.getmNumOfRec(),
					info.getmReceivedTime(), info.getmRefId(), titles));
		}
	};

	void openFragment(Fragment fragment) {
		if (detailsVisible) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fl_recorddetails, fragment);
			// Added to the back stack under "shareList", so Back in the details pane returns to
			// this screen.
			transaction.addToBackStack("shareList");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		} else {
			((HomeScreenActivity) getActivity()).goToPortraitView(fragment, "shareList", null);
		}
	}

	void showToast(String message) {
		// Uses getActivity, so callers must have the fragment attached; both handlers check for
		// this first.
		Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/** One row per shared batch: the sender, how many records and when. */
	class ReceivedListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return receivedRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return receivedRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, which matches how the click listener indexes the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through convertView and all three texts are set again, so a recycled
			// row shows no stale data.
			View itemView = convertView != null ? convertView
					: LayoutInflater.from(getActivity()).inflate(R.layout.item_shared_rec, null);
			User.ReceivedRecInfo info = receivedRecords.get(position);
			((TextView) itemView.findViewById(R.id.tv_text1)).setText(info.getmEmailAddress());
			((TextView) itemView.findViewById(R.id.tv_text2)).setText(info.getmNumOfRec() + " record(s)");
			((TextView) itemView.findViewById(R.id.tv_text3)).setText(info.getmReceivedTime());
			return itemView;
		}
	}

	// checkUser's reply: the manager has stored the account state it carries.
	@Override
	public void onSuccess(Operation operation, int statusId, String message) {
	}

	@Override
	public void onSuccess(Operation operation, int statusId, String message, Object object) {
	}

	@Override
	public void onSuccess(Operation operation, int statusId, String message, ArrayList<?> list) {
	}

	@Override
	public void onFailure(Operation operation, SplashIDException e) {
	}

	@Override
	public void onFailure(Operation operation, int statusId, String message) {
	}
}
