/*
 * Sends a deletion of one category, read from the cursor passed to execute, and queues the
 * category id for retry with (2, id, 3) when the send fails. The payload holds the row built with
 * flag 1 and the stored timestamp, with empty records and types arrays. onPostExecute handles the
 * result like the other sync tasks: 8 locks the home screen, 16 stops, anything else starts
 * CategoryDeleteParseTask.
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

class CategoryDeleteSyncTask
  extends AsyncTask<Cursor, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final long timestamp;
  final String categoryId;
  int serverCode = 0;
  
  CategoryDeleteSyncTask(WebServiceManager manager, Context context, long timestamp, String categoryId)
  {
    this.manager = manager;
    this.appContext = context;
    this.timestamp = timestamp;
    this.categoryId = categoryId;
  }
  
  @Override
  protected Integer doInBackground(Cursor... params)
  {
    try
    {
      JsonBuilder builder = new JsonBuilder(this.appContext);
      JSONObject json = new JSONObject();
      json.put("records", new JSONArray());
      json.put("categories", builder.constructCategorydata(params[0], null, 1, this.timestamp));
      json.put("types", new JSONArray());
      HttpResponse response = this.manager.sendData(json, this.appContext);
      // A null response throws at this call and lands in the catch below, which queues the id just
      // as a 500 would.
      String body = this.manager.generateString(response.getEntity().getContent());
      this.serverCode = this.manager.parseResponse(body);
      SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // A 500 queues without returning early, so the returned value is still whatever
      // parseResponse gave.
      if (response.getStatusLine().getStatusCode() == 500)
      {
        syncDBHandler.addItem(2, this.categoryId, 3);
      }
      else if (this.serverCode == 8)
      {
        syncDBHandler.addItem(2, this.categoryId, 3);
        return Integer.valueOf(this.serverCode);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Queuing is tried again through a fresh handler; if that also fails, the error is only
      // printed and serverCode is returned unchanged.
      try
      {
        new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler().addItem(2, this.categoryId, 3);
      }
      catch (Exception retryException)
      {
        retryException.printStackTrace();
      }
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
      new CategoryDeleteParseTask(this).execute(new Void[0]);
    }
  }
}
