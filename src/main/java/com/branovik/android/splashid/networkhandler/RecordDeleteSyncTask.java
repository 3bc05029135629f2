/*
 * Sends a deletion of one record and queues the record id for retry with (1, id, 3) when there is
 * no response, a 500, or code 8. The record comes from the cursor passed to execute and is built
 * with flag 1 and the stored timestamp. Only code 8 returns early from doInBackground.
 * onPostExecute then locks the home screen on 8, stops on 16, and otherwise starts
 * RecordDeleteParseTask.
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

class RecordDeleteSyncTask
  extends AsyncTask<Cursor, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final long timestamp;
  /**
   * Stored as a long but queued as its decimal string, because addItem takes a String id.
   */
  final long recordId;
  int serverCode = 0;
  
  RecordDeleteSyncTask(WebServiceManager manager, Context context, long timestamp, long recordId)
  {
    this.manager = manager;
    this.appContext = context;
    this.timestamp = timestamp;
    this.recordId = recordId;
  }
  
  @Override
  protected Integer doInBackground(Cursor... params)
  {
    try
    {
      JsonBuilder builder = new JsonBuilder(this.appContext);
      JSONObject json = new JSONObject();
      json.put("records", builder.constructRecordsData(params[0], null, 1, this.timestamp));
      json.put("categories", new JSONArray());
      json.put("types", new JSONArray());
      HttpResponse response = this.manager.sendData(json, this.appContext);
      if (response != null)
      {
        String body = this.manager.generateString(response.getEntity().getContent());
        this.serverCode = this.manager.parseResponse(body);
      }
      SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // A null response fails this test and falls to the else branch, so it is queued like a 500,
      // and serverCode stays 0.
      if ((response != null) && (response.getStatusLine().getStatusCode() != 500))
      {
        if (this.serverCode == 8)
        {
          syncDBHandler.addItem(1, String.valueOf(this.recordId), 3);
          return Integer.valueOf(this.serverCode);
        }
      }
      else
      {
        syncDBHandler.addItem(1, String.valueOf(this.recordId), 3);
      }
    }
    catch (Exception e)
    {
      // An exception queues nothing and returns the code parsed so far, which is 0 if the body was
      // never read.
      e.printStackTrace();
    }
    return Integer.valueOf(this.serverCode);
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
      new RecordDeleteParseTask(this).execute(new Void[0]);
    }
  }
}
