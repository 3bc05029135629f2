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
 * Pushes the records in recordIds as deletions. It then pulls server data unless the result is
 * code 8 or code 16.
 */
class RecordsUpdateSyncTask
  extends AsyncTask<Void, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final long[] recordIds;
  
  RecordsUpdateSyncTask(WebServiceManager paramWebServiceManager, Context paramContext, long[] paramArrayOfLong)
  {
    this.manager = paramWebServiceManager;
    this.appContext = paramContext;
    this.recordIds = paramArrayOfLong;
  }
  
  @Override
  protected Integer doInBackground(Void... paramVarArgs)
  {
    HttpResponse localHttpResponse;
    int i;
    try
    {
      Cursor localCursor = new SplashIDDatabaseHandler(this.appContext).getRecordsDBHandler().getDeletedRecCursor(this.recordIds);
      JsonBuilder localJsonBuilder = new JsonBuilder(this.appContext);
      JSONObject localJSONObject = new JSONObject();
      // Only records are sent. Categories and types go as empty arrays, so the payload always
      // carries all three keys.
      localJSONObject.put("records", localJsonBuilder.constructRecordsData(localCursor, null, 0, 0L));
      localJSONObject.put("categories", new JSONArray());
      localJSONObject.put("types", new JSONArray());
      localHttpResponse = this.manager.sendData(localJSONObject, this.appContext);
      if (localHttpResponse != null)
      {
        // Attachments are sent only when sendData returned a response.
        this.manager.sendAttachments(localCursor, this.appContext);
        i = this.manager.getAuthFromResponse(localHttpResponse, this.appContext);
      }
      else
      {
        // No response gives code 0, and code 0 still leads to the follow-up pull.
        i = 0;
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return Integer.valueOf(0);
    }
    try
    {
      SyncDBHandler localSyncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // Every id is queued for retry when there was no response, an HTTP 500, or code 8. Any other
      // outcome queues nothing.
      if ((localHttpResponse != null) && (localHttpResponse.getStatusLine().getStatusCode() != 500))
      {
        if (i == 8) {
          for (int j = 0; j < this.recordIds.length; j++) {
            localSyncDBHandler.addItem(1, String.valueOf(this.recordIds[j]), 2);
          }
        }
      }
      else
      {
        for (int j = 0; j < this.recordIds.length; j++) {
          localSyncDBHandler.addItem(1, String.valueOf(this.recordIds[j]), 2);
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return Integer.valueOf(i);
  }
  
  @Override
  protected void onPostExecute(Integer paramInteger)
  {
    super.onPostExecute(paramInteger);
    // Code 8 locks the screen when the context is a HomeScreenActivity and skips the pull. Code 16
    // skips the pull without locking.
    if (paramInteger.intValue() == 8)
    {
      if ((this.appContext instanceof HomeScreenActivity)) {
        ((HomeScreenActivity)this.appContext).lockNow();
      }
      return;
    }
    if (paramInteger.intValue() != 16) {
      new RecordsUpdateParseTask(this).execute(new Void[0]);
    }
  }
}
