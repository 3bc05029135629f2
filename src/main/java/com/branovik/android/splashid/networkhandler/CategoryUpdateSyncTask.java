/*
 * Sends one category's row to the cloud with empty records and types arrays, then reacts on the
 * main thread to the reply's auth code. Code 8 locks the app; any code but 16 starts
 * CategoryUpdateParseTask to pull the server's changes. With no reply, a 500 status or code 8, the
 * category is queued in sync_changes as data type 2 and change type 2.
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

class CategoryUpdateSyncTask
  extends AsyncTask<Void, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final String categoryId;
  /**
   * Stays 0 when there is no reply or an exception is thrown; 0 is neither 8 nor 16, so the pull
   * still runs.
   */
  int serverCode = 0;
  
  CategoryUpdateSyncTask(WebServiceManager manager, Context context, String categoryId)
  {
    this.manager = manager;
    this.appContext = context;
    this.categoryId = categoryId;
  }
  
  @Override
  protected Integer doInBackground(Void... params)
  {
    try
    {
      Cursor cursor = new SplashIDDatabaseHandler(this.appContext).getCategoryDBHandler().getCategoryCursor(this.categoryId);
      JsonBuilder builder = new JsonBuilder(this.appContext);
      JSONObject json = new JSONObject();
      json.put("records", new JSONArray());
      json.put("categories", builder.constructCategorydata(cursor, null, 0, 0L));
      json.put("types", new JSONArray());
      HttpResponse response = this.manager.sendData(json, this.appContext);
      if (response != null)
      {
        String body = this.manager.generateString(response.getEntity().getContent());
        this.serverCode = this.manager.parseResponse(body);
      }
      SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // A reply other than 500 whose code is not 8 queues nothing.
      if ((response != null) && (response.getStatusLine().getStatusCode() != 500))
      {
        if (this.serverCode == 8)
        {
          syncDBHandler.addItem(2, this.categoryId, 2);
          return Integer.valueOf(this.serverCode);
        }
      }
      else
      {
        syncDBHandler.addItem(2, this.categoryId, 2);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Reached after an exception too, returning whatever code was read before it.
    return Integer.valueOf(this.serverCode);
  }
  
  @Override
  protected void onPostExecute(Integer result)
  {
    super.onPostExecute(result);
    // result is never null, because doInBackground returns a value on every path.
    if (result.equals(8))
    {
      if ((this.appContext instanceof HomeScreenActivity)) {
        ((HomeScreenActivity)this.appContext).lockNow();
      }
      return;
    }
    if (result.intValue() != 16) {
      new CategoryUpdateParseTask(this).execute(new Void[0]);
    }
  }
}
