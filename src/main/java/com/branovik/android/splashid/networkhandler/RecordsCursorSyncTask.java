/*
 * Uploads the records in a caller-supplied cursor as one batch. It builds a records-only payload
 * from the cursor using the stored timestamp, sends it, and reads the auth status. The cursor's
 * records are re-added to the sync table when there is no response, the code is 500, or the auth
 * status is 8. On the main thread, status 8 locks the home screen, and statuses other than 8 and
 * 16 start RecordsCursorParseTask.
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

class RecordsCursorSyncTask extends AsyncTask<Cursor, Void, Integer> {

    final WebServiceManager manager;

    final Context context;

    /**
     * Passed unchanged to constructRecordsData with the flag value 1 for every upload this task
     * makes.
     */
    final long timestamp;

    RecordsCursorSyncTask(WebServiceManager manager, Context context, long timestamp) {

        this.manager = manager;
        this.context = context;
        this.timestamp = timestamp;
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

            if (response != null && response.getStatusLine().getStatusCode() != 500) {
                if (authStatus == 8) {
                    // The same cursor that built the payload also selects the rows re-queued here.
                    syncDBHandler.addAllToSyncTable(1, cursor[0], 3);
                }
            } else {
                syncDBHandler.addAllToSyncTable(1, cursor[0], 3);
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
            // A failed upload returns 0 and so still triggers a pull.
            new RecordsCursorParseTask(this).execute();
        }
    }
}
