/*
 * Uploads the records in a caller-supplied cursor as one batch, but takes its retry keys from a
 * separate id array. The payload is built from the cursor and the stored timestamp, then sent, and
 * the auth status is read. itemIds are re-added to the sync table when there is no response, the
 * code is 500, or the auth status is 8. On the main thread, status 8 locks the home screen, and
 * statuses other than 8 and 16 start RecordsParseTask.
 */
package com.branovik.android.splashid.networkhandler;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.SyncDBHandler;
import com.branovik.android.splashid.screens.HomeScreenActivity;

import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

class RecordsSyncTask extends AsyncTask<Cursor, Void, Integer> {

    final WebServiceManager manager;

    final Context context;

    final long timestamp;

    /**
     * The ids re-queued on retry; the code does not compare them with the cursor's rows, so the
     * caller must keep the two consistent.
     */
    final long[] itemIds;

    RecordsSyncTask(WebServiceManager manager, Context context, long timestamp, long[] itemIds) {

        this.manager = manager;
        this.context = context;
        this.timestamp = timestamp;
        this.itemIds = itemIds;

    }

    @Override
    protected Integer doInBackground(Cursor... cursor) {

        int authStatus = 0;

        try {

            JsonBuilder jsonBuilder = new JsonBuilder(context);

            JSONObject jsMainObject = new JSONObject();
            jsMainObject.put("records", jsonBuilder.constructRecordsData(cursor[0],null,1,timestamp));
            jsMainObject.put("categories", new JSONArray());
            jsMainObject.put("types", new JSONArray());

            HttpResponse response = manager.sendData(jsMainObject, context);

            if (response != null) {
                authStatus = manager.getAuthFromResponse(response, context);
            }

            SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(context).getSyncDBHandler();

            // Example: a code-500 response re-queues every id in itemIds whatever the auth status
            // is; a code-200 response re-queues them only when the status is 8.
            if (response != null && response.getStatusLine().getStatusCode() != 500) {
                if (authStatus == 8) {
                    syncDBHandler.addAllToSyncTable(1, itemIds, 3);
                }
            } else {
                syncDBHandler.addAllToSyncTable(1, itemIds, 3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return authStatus;
    }

    @Override
    protected void onPostExecute(Integer authStatus) {

        super.onPostExecute(authStatus);

        if (authStatus == 8) {
            if (context instanceof HomeScreenActivity) {
                ((HomeScreenActivity) context).lockNow();
            }
        } else if (authStatus != 16) {
            // Statuses other than 8 and 16, including 0, lead to a pull from the server.
            new RecordsParseTask(this).execute();
        }
    }
}
