/*
 * Uploads one record, selected by its duid, together with its attachments, then queues a retry if
 * needed. The background step sends the row as the only records data, sends attachments from the
 * same cursor once a response arrives, and reads the auth status. The duid is re-added to the sync
 * table, with 2 as the last argument, when there is no response, the code is 500, the auth status
 * is 8, or an exception is thrown. On the main thread, status 8 locks the home screen, and
 * statuses other than 8 and 16 start RecordAttachmentParseTask.
 */
package com.branovik.android.splashid.networkhandler;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.SyncDBHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.screens.HomeScreenActivity;

import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

class RecordAttachmentSyncTask extends AsyncTask<Void, Void, Integer> {

    final WebServiceManager manager;

    final Context context;

    /**
     * Only its duid is used: it selects the row to upload and is the key for any retry entry.
     */
    final SplashIDRecord splashIDRecord;

    RecordAttachmentSyncTask(WebServiceManager manager, Context context, SplashIDRecord splashIdRecord) {
        this.manager = manager;
        this.context = context;
        this.splashIDRecord = splashIdRecord;
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        int authStatus = 0;

        Cursor recordCursor = null;

        try {

            // The cursor holds only the row for this duid and feeds both the payload and
            // sendAttachments.
            recordCursor = new SplashIDDatabaseHandler(context).getRecordsDBHandler().getRecordCursor(splashIDRecord.duid);

            JsonBuilder jsonBuilder = new JsonBuilder(context);

            JSONObject jsMainObject = new JSONObject();
            jsMainObject.put("records", jsonBuilder.constructRecordsData(recordCursor, null, 0, 0));
            jsMainObject.put("categories", new JSONArray());
            jsMainObject.put("types", new JSONArray());

            HttpResponse response = manager.sendData(jsMainObject, context);

            // Attachments are sent without checking the record's attachment name, unlike
            // RecordSyncTask.
            if (response != null) {
                manager.sendAttachments(recordCursor, context);
                authStatus = manager.getAuthFromResponse(response, context);
            }

            SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(context).getSyncDBHandler();

            // Example: a code-500 response re-queues the duid whatever auth status was read; a
            // code-200 response re-queues it only when the status is 8.
            if (response != null && response.getStatusLine().getStatusCode() != 500) {
                if (authStatus == 8) {
                    syncDBHandler.addItem(1, String.valueOf(splashIDRecord.duid), 2);
                }
            } else {
                syncDBHandler.addItem(1, String.valueOf(splashIDRecord.duid), 2);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // This nested try keeps a failure while re-queuing from escaping doInBackground; the
            // status reached before the first exception is still returned.
            try {
                new SplashIDDatabaseHandler(context).getSyncDBHandler().addItem(1, String.valueOf(splashIDRecord.duid), 2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            if (recordCursor != null) {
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
            // Any status other than 8 or 16, including 0 after a failed upload, leads to a pull
            // from the server.
            new RecordAttachmentParseTask(this).execute();
        }
    }
}
