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

/**
 * Pushes one category and queues categoryId for retry when there is no response, an HTTP 500, or
 * code 8.
 */
class CategoryUpdateSyncTask
  extends AsyncTask<Void, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final String categoryId;
  int serverCode = 0;
  
  CategoryUpdateSyncTask(WebServiceManager paramWebServiceManager, Context paramContext, String paramString)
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
      Cursor localCursor = new SplashIDDatabaseHandler(this.appContext).getCategoryDBHandler().getCategoryCursor(this.categoryId);
      JsonBuilder localJsonBuilder = new JsonBuilder(this.appContext);
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("records", new JSONArray());
      localJSONObject.put("categories", localJsonBuilder.constructCategorydata(localCursor, null, 0, 0L));
      localJSONObject.put("types", new JSONArray());
      HttpResponse localHttpResponse = this.manager.sendData(localJSONObject, this.appContext);
      if (localHttpResponse != null)
      {
        String str = this.manager.generateString(localHttpResponse.getEntity().getContent());
        this.serverCode = this.manager.parseResponse(str);
      }
      SyncDBHandler localSyncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      if ((localHttpResponse != null) && (localHttpResponse.getStatusLine().getStatusCode() != 500))
      {
        // Code 8 queues the id and returns at once. Other codes with a non-500 response queue
        // nothing.
        if (this.serverCode == 8)
        {
          localSyncDBHandler.addItem(2, this.categoryId, 2);
          return Integer.valueOf(this.serverCode);
        }
      }
      else
      {
        localSyncDBHandler.addItem(2, this.categoryId, 2);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return Integer.valueOf(this.serverCode);
  }
  
  @Override
  protected void onPostExecute(Integer paramInteger)
  {
    super.onPostExecute(paramInteger);
    // equals boxes 8 to an Integer, so this matches exactly the values that intValue() == 8 would.
    if (paramInteger.equals(8))
    {
      if ((this.appContext instanceof HomeScreenActivity)) {
        ((HomeScreenActivity)this.appContext).lockNow();
      }
      return;
    }
    // Code 16 ends without a pull. Any other code pulls, including 0 after a failure.
    if (paramInteger.intValue() != 16) {
      new CategoryUpdateParseTask(this).execute(new Void[0]);
    }
  }
}
