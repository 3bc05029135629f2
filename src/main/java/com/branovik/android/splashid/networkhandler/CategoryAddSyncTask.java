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

/**
 * Pushes one category by categoryId, applies the server's update status to it, and queues the id
 * for retry on failure.
 */
class CategoryAddSyncTask
  extends AsyncTask<Void, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final String categoryId;
  int serverCode = 0;
  
  CategoryAddSyncTask(WebServiceManager paramWebServiceManager, Context paramContext, String paramString)
  {
    this.manager = paramWebServiceManager;
    this.appContext = paramContext;
    this.categoryId = paramString;
  }
  
  @Override
  protected Integer doInBackground(Void... paramVarArgs)
  {
    try
    {
      CategoryDBHandler localCategoryDBHandler = new SplashIDDatabaseHandler(this.appContext).getCategoryDBHandler();
      Cursor localCursor = localCategoryDBHandler.getCategoryCursor(this.categoryId);
      JsonBuilder localJsonBuilder = new JsonBuilder(this.appContext);
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("records", new JSONArray());
      // The payload is built from the category row only. Records and types go as empty arrays.
      localJSONObject.put("categories", localJsonBuilder.constructCategorydata(localCursor, null, 0, 0L));
      localJSONObject.put("types", new JSONArray());
      HttpResponse localHttpResponse = this.manager.sendData(localJSONObject, this.appContext);
      JSONObject localResponseObject;
      if (localHttpResponse != null)
      {
        try
        {
          localResponseObject = new JSONObject(this.manager.generateString(localHttpResponse.getEntity().getContent()));
          this.serverCode = this.manager.parseResponse(localResponseObject);
        }
        catch (JSONException localJSONException)
        {
          localJSONException.printStackTrace();
          localResponseObject = null;
        }
      }
      else
      {
        localResponseObject = null;
      }
      SyncDBHandler localSyncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // No response, a body that is not JSON or code 8 queues the id and returns, so
      // getCategoryUpdateStatus never receives a null response object.
      if ((this.serverCode == 8) || (localHttpResponse == null) || (localResponseObject == null))
      {
        localSyncDBHandler.addItem(2, this.categoryId, 1);
        return Integer.valueOf(this.serverCode);
      }
      // On an HTTP 500 the parsed status is applied first, and the id is queued afterwards.
      localCategoryDBHandler.getCategoryUpdateStatus(localResponseObject, this.categoryId, this.appContext);
      if (localHttpResponse.getStatusLine().getStatusCode() == 500) {
        localSyncDBHandler.addItem(2, this.categoryId, 1);
      }
    }
    catch (Exception localException)
    {
      // Other failures end up here. Nothing is queued and serverCode stays 0, so the
      // pull still runs.
      localException.printStackTrace();
    }
    return Integer.valueOf(this.serverCode);
  }
  
  @Override
  protected void onPostExecute(Integer paramInteger)
  {
    super.onPostExecute(paramInteger);
    if (paramInteger.intValue() == 8)
    {
      if ((this.appContext instanceof HomeScreenActivity)) {
        ((HomeScreenActivity)this.appContext).lockNow();
      }
      return;
    }
    if (paramInteger.intValue() != 16) {
      new CategoryAddParseTask(this).execute(new Void[0]);
    }
  }
}
