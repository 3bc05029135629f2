/*
 * Uploads one record, selected by duid, and sends its attachments only when the record names one.
 * The background step builds a records-only payload from the row, sends it, and reads the auth
 * status. The duid is re-added to the sync table, with 1 as the last argument, when there is no
 * response, the code is 500, the auth status is 8, or an exception is thrown. On the main thread,
 * status 8 locks the home screen, and statuses other than 8 and 16 start RecordParseTask.
 */
package com.branovik.android.splashid.networkhandler;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.SyncDBHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.screens.HomeScreenActivity;

import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

class RecordSyncTask extends AsyncTask<Void, Void, Integer> {

    final WebServiceManager manager;

    final Context context;

    /**
     * Supplies the duid that selects the row and keys any retry, and the attachment name that
     * decides whether attachments are sent.
     */
    final SplashIDRecord splashIDRecord;

    RecordSyncTask(WebServiceManager manager, Context context, SplashIDRecord record) {

        this.manager = manager;
        this.context = context;
        this.splashIDRecord = record;

    }

    @Override
    protected Integer doInBackground(Void... voids) {

        int authStatus = 0;
        Cursor recordCursor = null;

        try {

            recordCursor = new SplashIDDatabaseHandler(context).getRecordsDBHandler().getRecordCursor(splashIDRecord.duid);

            JsonBuilder jsonBuilder = new JsonBuilder(context);

            JSONObject jsMainObject = new JSONObject();
            jsMainObject.put("records", jsonBuilder.constructRecordsData(recordCursor, null, 0, 0));
            jsMainObject.put("categories", new JSONArray());
            jsMainObject.put("types", new JSONArray());

            HttpResponse response = manager.sendData(jsMainObject, context);

            if (response != null) {

                // TextUtils.isEmpty is true for both null and "", so a record with either
                // attachment name skips sendAttachments.
                if (!TextUtils.isEmpty(splashIDRecord.attachmentName)) {
                    manager.sendAttachments(recordCursor, context);
                }

                authStatus = manager.getAuthFromResponse(response, context);
            }

            SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(context).getSyncDBHandler();

            // Example: auth status 8 with a code-200 response re-queues the duid and then locks
            // the screen; status 0 with code 200 queues nothing and starts the pull.
            if (response != null && response.getStatusLine().getStatusCode() != 500) {
                if (authStatus == 8) {
                    syncDBHandler.addItem(1, String.valueOf(splashIDRecord.duid), 1);
                }
            } else {
                syncDBHandler.addItem(1, String.valueOf(splashIDRecord.duid), 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The re-queue is wrapped separately, so a second failure is only logged and
            // authStatus is still returned.
            try {
                new SplashIDDatabaseHandler(context).getSyncDBHandler().addItem(1, String.valueOf(splashIDRecord.duid), 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            if (recordCursor != null) {
                // Closed here on every path because the payload builder and sendAttachments both
                // read this cursor.
                recordCursor.close();
            }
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
            // Status 0 also arrives here, so the pull runs even after a failed upload.
            new RecordParseTask(this).execute();
        }
    }
}
