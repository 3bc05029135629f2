/*
 * Uploads type definitions from a caller-supplied cursor, sending empty records and categories
 * lists. It logs the request and the response body, then reads the auth status by parsing the body
 * as a string. The single item id is re-added to the sync table, with 3 as the first and last
 * arguments, when there is no response, the code is 500, or the auth status is 8. On the main
 * thread, status 8 locks the home screen, and statuses other than 8 and 16 start TypesParseTask.
 */
package com.branovik.android.splashid.networkhandler;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.SyncDBHandler;
import com.branovik.android.splashid.screens.HomeScreenActivity;
import com.branovik.android.splashid.utils.SplashIDUtils;

import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

class TypesSyncTask extends AsyncTask<Cursor, Void, Integer> {

    final WebServiceManager manager;

    final Context context;

    final long timestamp;

    /**
     * Key re-added to the sync table on retry; it comes from the constructor's qtid argument.
     */
    final String itemId;

    TypesSyncTask(WebServiceManager manager, Context context, long timestampInSeconds,
                  String qtid) {
        this.manager = manager;
        this.context = context;
        this.timestamp = timestampInSeconds;
        this.itemId = qtid;

    }

    @Override
    protected Integer doInBackground(Cursor... typesCursor) {

        int authStatus = 0;

        try {
            JsonBuilder jsonBuilder = new JsonBuilder(context);
            JSONObject mainObject = new JSONObject();
            mainObject.put("records", new JSONArray());
            mainObject.put("categories", new JSONArray());
            // constructTypeData returns a JSONObject, and that object, not an array, becomes the
            // types value.
            JSONObject typesArray = jsonBuilder.constructTypeData(typesCursor[0], null, 1, timestamp);
            mainObject.put("types", typesArray);

            SplashIDUtils.SplashLog("DTFC param", mainObject.toString());

            HttpResponse response = manager.sendData(mainObject, context);

            if (response != null) {
                // The entity's content is a stream, so it is read into a string once here and then
                // both logged and parsed.
                String responseString = manager.generateString(response.getEntity().getContent());
                SplashIDUtils.SplashLog("DTFC res", responseString);
                authStatus = manager.parseResponse(responseString);
            }

            SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(context).getSyncDBHandler();

            // Example: with no response, authStatus stays 0, the else branch re-queues itemId, and
            // onPostExecute then starts the parse task.
            if (response != null && response.getStatusLine().getStatusCode() != 500) {
                if (authStatus == 8) {
                    syncDBHandler.addItem(3, itemId, 3);
                }
            } else {
                syncDBHandler.addItem(3, itemId, 3);
            }

        } catch (Exception e) {
            // An exception is only logged and nothing is re-queued; the status reached so far is
            // returned.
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
            // Even a failed upload returns 0 and so triggers a pull.
            new TypesParseTask(this).execute();
        }
    }
}
