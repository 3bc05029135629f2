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
 * Pushes the category row from the cursor passed to execute, stamped with timestamp, and queues
 * categoryId for retry.
 */
class CategoryDeleteSyncTask
  extends AsyncTask<Cursor, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final long timestamp;
  final String categoryId;
  int serverCode = 0;
  
  CategoryDeleteSyncTask(WebServiceManager paramWebServiceManager, Context paramContext, long paramLong, String paramString)
  {
    this.manager = paramWebServiceManager;
    this.appContext = paramContext;
    this.timestamp = paramLong;
    this.categoryId = paramString;
  }
  
  @Override
  protected Integer doInBackground(Cursor... paramVarArgs)
  {
    try
    {
      JsonBuilder localJsonBuilder = new JsonBuilder(this.appContext);
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("records", new JSONArray());
      // Only the first cursor argument is read. It is sent with flag 1 and the timestamp, as in
      // the timestamped record push.
      localJSONObject.put("categories", localJsonBuilder.constructCategorydata(paramVarArgs[0], null, 1, this.timestamp));
      localJSONObject.put("types", new JSONArray());
      HttpResponse localHttpResponse = this.manager.sendData(localJSONObject, this.appContext);
      String str = this.manager.generateString(localHttpResponse.getEntity().getContent());
      this.serverCode = this.manager.parseResponse(str);
      SyncDBHandler localSyncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // An HTTP 500 queues the id and still returns the parsed code. Code 8 with any other status
      // queues the id and returns.
      if (localHttpResponse.getStatusLine().getStatusCode() == 500)
      {
        localSyncDBHandler.addItem(2, this.categoryId, 3);
      }
      else if (this.serverCode == 8)
      {
        localSyncDBHandler.addItem(2, this.categoryId, 3);
        return Integer.valueOf(this.serverCode);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      try
      {
        new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler().addItem(2, this.categoryId, 3);
      }
      catch (Exception localRetryException)
      {
        localRetryException.printStackTrace();
      }
    }
    // serverCode is a field, so a code parsed before a later exception is still returned.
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
      new CategoryDeleteParseTask(this).execute(new Void[0]);
    }
  }
}
