/*
 * Uploads the records whose ids are given and decides whether they must be retried. On a
 * background thread it reads those rows into a cursor, sends them as the records list with empty
 * categories and types, sends attachments from the same cursor and reads an auth status from the
 * response. The ids go back into the sync table when there is no response, when the status code is
 * 500, or when the auth status is 8. On the main thread, status 8 locks the home screen, and any
 * status other than 8 or 16 starts DeletedRecordsParseTask.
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

class DeletedRecordsSyncTask extends AsyncTask<Void, Void, Integer> {

    final WebServiceManager manager;

    final Context context;

    /**
     * Ids of the records to upload; each one is also the key re-added to the sync table when the
     * upload has to be retried.
     */
    final long[] ids;

    DeletedRecordsSyncTask(WebServiceManager manager, Context context, long[] ids) {

        this.manager = manager;
        this.context = context;
        this.ids = ids;

    }

    @Override
    protected Integer doInBackground(Void... voids) {

        int authStatus = 0;
        Cursor recordsCursor = null;

        try {

            recordsCursor = new SplashIDDatabaseHandler(context).getRecordsDBHandler().getDeletedRecCursor(ids);

            JsonBuilder jsonBuilder = new JsonBuilder(context);

            JSONObject jsMainObject = new JSONObject();
            jsMainObject.put("records", jsonBuilder.constructRecordsData(recordsCursor, null, 0, 0));
            jsMainObject.put("categories", new JSONArray());
            jsMainObject.put("types", new JSONArray());

            HttpResponse response = manager.sendData(jsMainObject, context);

            // Attachments and the auth status are read only when a response exists; with no
            // response, authStatus stays 0.
            if (response != null) {
                manager.sendAttachments(recordsCursor, context);
                authStatus = manager.getAuthFromResponse(response, context);
            }

            SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(context).getSyncDBHandler();

            // Example: with ids {4, 9} and no response, the else branch re-adds "4" and "9"; a
            // response whose code is not 500 and whose auth status is 0 adds nothing.
            if (response != null && response.getStatusLine().getStatusCode() != 500) {
                if (authStatus == 8) {
                    for (int i = 0; i < ids.length; i++) {
                        syncDBHandler.addItem(1, String.valueOf(ids[i]), 1);
                    }
                }
            } else {
                for (int i = 0; i < ids.length; i++) {
                    syncDBHandler.addItem(1, String.valueOf(ids[i]), 1);
                }
            }

        } catch (Exception e) {
            // An exception re-queues every id and returns the status reached so far, which is 0 if
            // the upload itself failed.
            e.printStackTrace();
            try {
                SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(context).getSyncDBHandler();
                for (int i = 0; i < ids.length; i++) {
                    syncDBHandler.addItem(1, String.valueOf(ids[i]), 1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            // The payload builder and sendAttachments both read this cursor, so it is closed only
            // here, after both have run, on every path.
            if (recordsCursor != null) {
                recordsCursor.close();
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
            // Status 0 also reaches this branch, so a pull from the server is attempted even when
            // the upload failed.
            new DeletedRecordsParseTask(this).execute();
        }
    }
}
