/*
 * Pushes one locally stored category to the server in the background, then hands off to a
 * follow-up pull. doInBackground reads the category row, sends it in a payload whose records and
 * types arrays are empty, and keeps the server's result code in serverCode. When the send cannot
 * be completed, it queues the id in the sync table for retry. onPostExecute then runs on the UI
 * thread: 8 locks the home screen if the context is one, 16 stops, and any other value starts
 * CategoryAddParseTask.
 */
package com.branovik.android.splashid.networkhandler;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.branovik.android.splashid.datahandler.CategoryDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.SyncDBHandler;
import com.branovik.android.splashid.screens.HomeScreenActivity;

import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CategoryAddSyncTask
  extends AsyncTask<Void, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final String categoryId;
  /**
   * Starts at 0 and stays 0 unless a response body is parsed; doInBackground returns it on every
   * path, including after an exception.
   */
  int serverCode = 0;
  
  CategoryAddSyncTask(WebServiceManager manager, Context context, String categoryId)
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
      CategoryDBHandler categoryDBHandler = new SplashIDDatabaseHandler(this.appContext).getCategoryDBHandler();
      Cursor cursor = categoryDBHandler.getCategoryCursor(this.categoryId);
      JsonBuilder builder = new JsonBuilder(this.appContext);
      JSONObject json = new JSONObject();
      json.put("records", new JSONArray());
      // The cursor's row is the only content of the payload; this call passes null, 0 and 0L,
      // where the delete task passes null, 1 and a timestamp.
      json.put("categories", builder.constructCategorydata(cursor, null, 0, 0L));
      json.put("types", new JSONArray());
      HttpResponse response = this.manager.sendData(json, this.appContext);
      JSONObject responseObject;
      if (response != null)
      {
        try
        {
          responseObject = new JSONObject(this.manager.generateString(response.getEntity().getContent()));
          this.serverCode = this.manager.parseResponse(responseObject);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
          responseObject = null;
        }
      }
      else
      {
        responseObject = null;
      }
      SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // No response, a body that is not JSON or code 8 queues the id and returns, so
      // getCategoryUpdateStatus never receives a null response object.
      if ((this.serverCode == 8) || (response == null) || (responseObject == null))
      {
        syncDBHandler.addItem(2, this.categoryId, 1);
        return Integer.valueOf(this.serverCode);
      }
      categoryDBHandler.getCategoryUpdateStatus(responseObject, this.categoryId, this.appContext);
      // A parsed reply always goes to getCategoryUpdateStatus first; a 500 status then also queues
      // the id with (2, id, 1), but the code is still returned and the pull still follows.
      if (response.getStatusLine().getStatusCode() == 500) {
        syncDBHandler.addItem(2, this.categoryId, 1);
      }
    }
    catch (Exception e)
    {
      // Other failures end up here. Nothing is queued and serverCode stays 0, so the
      // pull still runs.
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
      new CategoryAddParseTask(this).execute(new Void[0]);
    }
  }
}
