/*
 * Uploads a batch of records selected by id, then their attachments, and queues each id for retry
 * with (1, id, 2) when the upload does not go through. Sending and queuing sit in separate try
 * blocks. A failure while building or sending returns 0 at once and queues nothing. A failure
 * while queuing still returns the code already obtained. onPostExecute treats 8 as a lock, 16 as a
 * stop, and anything else as the cue to run RecordsUpdateParseTask.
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

class RecordsUpdateSyncTask
  extends AsyncTask<Void, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final long[] recordIds;
  
  RecordsUpdateSyncTask(WebServiceManager manager, Context context, long[] recordIds)
  {
    this.manager = manager;
    this.appContext = context;
    this.recordIds = recordIds;
  }
  
  @Override
  protected Integer doInBackground(Void... params)
  {
    HttpResponse response;
    int serverCode;
    try
    {
      Cursor cursor = new SplashIDDatabaseHandler(this.appContext).getRecordsDBHandler().getDeletedRecCursor(this.recordIds);
      JsonBuilder builder = new JsonBuilder(this.appContext);
      JSONObject json = new JSONObject();
      json.put("records", builder.constructRecordsData(cursor, null, 0, 0L));
      json.put("categories", new JSONArray());
      json.put("types", new JSONArray());
      response = this.manager.sendData(json, this.appContext);
      if (response != null)
      {
        // Attachments go out only after the record payload got a response, using the same cursor.
        // The code is then read with getAuthFromResponse instead of parsing the body, as the other
        // tasks do.
        this.manager.sendAttachments(cursor, this.appContext);
        serverCode = this.manager.getAuthFromResponse(response, this.appContext);
      }
      else
      {
        serverCode = 0;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return Integer.valueOf(0);
    }
    try
    {
      SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // Every id is queued on no response or a 500; with any other status only code 8 queues them.
      // An empty id array queues nothing.
      if ((response != null) && (response.getStatusLine().getStatusCode() != 500))
      {
        if (serverCode == 8) {
          for (int j = 0; j < this.recordIds.length; j++) {
            syncDBHandler.addItem(1, String.valueOf(this.recordIds[j]), 2);
          }
        }
      }
      else
      {
        for (int j = 0; j < this.recordIds.length; j++) {
          syncDBHandler.addItem(1, String.valueOf(this.recordIds[j]), 2);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return Integer.valueOf(serverCode);
  }
  
  @Override
  protected void onPostExecute(Integer result)
  {
    super.onPostExecute(result);
    if (result.intValue() == 8)
    {
      if ((this.appContext instanceof HomeScreenActivity)) {
        ((HomeScreenActivity)this.appContext).lockNow();
      }
      return;
    }
    if (result.intValue() != 16) {
      new RecordsUpdateParseTask(this).execute(new Void[0]);
    }
  }
}
