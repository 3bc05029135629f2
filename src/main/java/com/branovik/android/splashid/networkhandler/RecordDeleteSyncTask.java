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
 * Pushes one record from the cursor passed to execute, stamped with timestamp. It queues recordId
 * for retry on failure.
 */
class RecordDeleteSyncTask
  extends AsyncTask<Cursor, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final long timestamp;
  final long recordId;
  int serverCode = 0;
  
  RecordDeleteSyncTask(WebServiceManager paramWebServiceManager, Context paramContext, long paramLong1, long paramLong2)
  {
    this.manager = paramWebServiceManager;
    this.appContext = paramContext;
    this.timestamp = paramLong1;
    this.recordId = paramLong2;
  }
  
  @Override
  protected Integer doInBackground(Cursor... paramVarArgs)
  {
    try
    {
      JsonBuilder localJsonBuilder = new JsonBuilder(this.appContext);
      JSONObject localJSONObject = new JSONObject();
      // Only the first cursor argument is read. With no argument the index throws, the catch runs
      // and code 0 is returned.
      localJSONObject.put("records", localJsonBuilder.constructRecordsData(paramVarArgs[0], null, 1, this.timestamp));
      localJSONObject.put("categories", new JSONArray());
      localJSONObject.put("types", new JSONArray());
      HttpResponse localHttpResponse = this.manager.sendData(localJSONObject, this.appContext);
      if (localHttpResponse != null)
      {
        String str = this.manager.generateString(localHttpResponse.getEntity().getContent());
        // serverCode stays 0 when there is no response, and 0 still leads to the follow-up pull.
        this.serverCode = this.manager.parseResponse(str);
      }
      SyncDBHandler localSyncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // recordId is queued when there is no response, an HTTP 500, or code 8. An exception before
      // this point queues nothing.
      if ((localHttpResponse != null) && (localHttpResponse.getStatusLine().getStatusCode() != 500))
      {
        if (this.serverCode == 8)
        {
          localSyncDBHandler.addItem(1, String.valueOf(this.recordId), 3);
          return Integer.valueOf(this.serverCode);
        }
      }
      else
      {
        localSyncDBHandler.addItem(1, String.valueOf(this.recordId), 3);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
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
      new RecordDeleteParseTask(this).execute(new Void[0]);
    }
  }
}
