package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.SyncDBHandler;
import com.branovik.android.splashid.networkhandler.JsonBuilder;
import com.branovik.android.splashid.networkhandler.JsonParser;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import cz.msebera.android.httpclient.HttpResponse;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The whole cloud sync. It sends what sync_changes holds (items added, changed and deleted while
 * their own upload failed or was never made) in one JsonBuilder payload, with the attachments of
 * the records sent, takes the sent items off the queue once the server has them, then pulls the
 * server's changes through JsonParser and fetches the attachments that changed. The server's auth
 * code 8 locks the app and 16 ends the sync before the pull. Only one sync runs at a time.
 */
public class CloudSyncTask extends AsyncTask<Activity, Void, Integer> {

	/** sync_changes data types, as the upload tasks queue them. */
	private static final int RECORD = 1;
	private static final int CATEGORY = 2;
	private static final int TYPE = 3;

	/** sync_changes change types: the tasks that send rows flagged deleted queue them as 3. */
	private static final int ADDED = 1;
	private static final int CHANGED = 2;
	private static final int DELETED = 3;

	private Context mContext;

	public CloudSyncTask() {
	}

	public CloudSyncTask(Context context) {
		mContext = context;
	}

	@Override
	protected Integer doInBackground(Activity... activities) {
		if (activities.length > 0 && activities[0] != null) {
			mContext = activities[0];
		}
		synchronized (CloudSyncTask.class) {
			if (SplashIDConstants.IS_SYNCING) {
				return -1;
			}
			SplashIDConstants.IS_SYNCING = true;
		}
		try {
			WebServiceManager manager = new WebServiceManager();
			int auth = push(manager);
			if (auth != 8 && auth != 16) {
				String lastUpdated = SplashIDSharedPreferences.getLastUpdatedTimeStamp(mContext);
				new JsonParser(mContext).parsedata(manager.getDataFromServer(mContext));
				manager.getAttachments(mContext, lastUpdated);
			}
			return auth;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			SplashIDConstants.IS_SYNCING = false;
		}
	}

	/** Sends the queued items; returns the server's auth code, 0 when nothing was sent. */
	private int push(WebServiceManager manager) {
		SplashIDDatabaseHandler db = new SplashIDDatabaseHandler(mContext);
		SyncDBHandler queue = db.getSyncDBHandler();
		ArrayList<String> sent = new ArrayList<String>();
		long now = SplashIDUtils.getCurrentTime();

		// Positions as JsonBuilder.constructJson reads them: types, categories, records.
		Cursor[] rows = new Cursor[3];
		Cursor[] deleted = new Cursor[3];

		ArrayList<String> ids = queued(queue, TYPE, sent);
		Cursor[] types = new Cursor[ids.size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = db.getTypesDBHandler().getCustomType(ids.get(i), false);
		}
		rows[JsonBuilder.TYPES_CURSOR] = types.length > 0 ? new MergeCursor(types) : null;
		deleted[JsonBuilder.TYPES_CURSOR] = deletedRows(queue.getItems(TYPE, DELETED), "uid", now, sent);

		ids = queued(queue, CATEGORY, sent);
		Cursor[] categories = new Cursor[ids.size()];
		for (int i = 0; i < categories.length; i++) {
			categories[i] = db.getCategoryDBHandler().getCategoryCursor(ids.get(i));
		}
		rows[JsonBuilder.CATEGORY_CURSOR] = categories.length > 0 ? new MergeCursor(categories) : null;
		deleted[JsonBuilder.CATEGORY_CURSOR] = deletedRows(queue.getItems(CATEGORY, DELETED), "uid", now, sent);

		ids = queued(queue, RECORD, sent);
		long[] duids = new long[ids.size()];
		for (int i = 0; i < duids.length; i++) {
			duids[i] = Long.parseLong(ids.get(i));
		}
		rows[JsonBuilder.RECORDS_CURSOR] = duids.length > 0
				? db.getRecordsDBHandler().getDeletedRecCursor(duids) : null;
		deleted[JsonBuilder.RECORDS_CURSOR] = deletedRows(queue.getItems(RECORD, DELETED), "duid", now, sent);

		if (sent.isEmpty()) {
			return 0;
		}
		JSONObject payload = new JsonBuilder(mContext).constructJson(rows, deleted);
		HttpResponse response = manager.sendData(payload, mContext);
		int auth = 0;
		if (response != null) {
			if (rows[JsonBuilder.RECORDS_CURSOR] != null) {
				manager.sendAttachments(rows[JsonBuilder.RECORDS_CURSOR], mContext);
			}
			auth = manager.getAuthFromResponse(response, mContext);
		}
		if (rows[JsonBuilder.RECORDS_CURSOR] != null) {
			rows[JsonBuilder.RECORDS_CURSOR].close();
		}
		// Unreached, a server error or a lock leaves everything queued for the next sync.
		if (response != null && response.getStatusLine().getStatusCode() / 100 == 2 && auth != 8 && auth != 16) {
			for (String id : sent) {
				queue.removeItem(id);
			}
		}
		return auth;
	}

	/** The ids queued as added or changed, which go up as the stored rows. */
	private static ArrayList<String> queued(SyncDBHandler queue, int dataType, ArrayList<String> sent) {
		ArrayList<String> ids = queue.getItems(dataType, ADDED);
		for (String id : queue.getItems(dataType, CHANGED)) {
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		sent.addAll(ids);
		return ids;
	}

	/**
	 * Rows for JsonBuilder's deleted-item builders, which read the id from column 0 and the
	 * deletion time from column 2. The items are gone from the tables by now, so only ids remain.
	 */
	private static Cursor deletedRows(ArrayList<String> ids, String idColumn, long now, ArrayList<String> sent) {
		if (ids.isEmpty()) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { idColumn, "name", "DATESTAMP" });
		for (String id : ids) {
			cursor.addRow(new Object[] { id, "", now });
		}
		sent.addAll(ids);
		return cursor;
	}

	@Override
	protected void onPostExecute(Integer auth) {
		super.onPostExecute(auth);
		if (!(mContext instanceof HomeScreenActivity)) {
			return;
		}
		HomeScreenActivity home = (HomeScreenActivity) mContext;
		if (auth == 8) {
			home.lockNow();
			return;
		}
		HomeScreenActivity.markListForRefresh();
		home.updateLastSyncLabel();
		Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof RecordListFragment) {
			((RecordListFragment) fragment).stopRefreshing();
			((RecordListFragment) fragment).updateListView();
		}
		// The home screen leaves the shared-records prompt of cloud users to the end of their sync.
		if (SplashIDSharedPreferences.getSharedRecFlag(home) && !home.isFinishing()) {
			home.showSharedRecordsDialog();
		}
	}
}
