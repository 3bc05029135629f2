package com.branovik.android.splashid.networkhandler;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.SyncDBHandler;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.screens.HomeScreenActivity;

import cz.msebera.android.httpclient.HttpResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pushes a type from the given cursor and queues its uid for retry on failure. This is a plain
 * Runnable, so UI work goes through handler.
 */
class TypeUpdateSyncTask
  implements Runnable
{
  final WebServiceManager manager;
  final Context appContext;
  final Cursor cursor;
  final SplashIDType type;
  final Handler handler;
  
  TypeUpdateSyncTask(WebServiceManager paramWebServiceManager, Context paramContext, Cursor paramCursor, SplashIDType paramSplashIDType, Handler paramHandler)
  {
    this.manager = paramWebServiceManager;
    this.appContext = paramContext;
    this.cursor = paramCursor;
    this.type = paramSplashIDType;
    this.handler = paramHandler;
  }
  
  @Override
  public void run()
  {
    int i = 0;
    try
    {
      JsonBuilder localJsonBuilder = new JsonBuilder(this.appContext);
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("records", new JSONArray());
      localJSONObject.put("categories", new JSONArray());
      // Unlike the AsyncTask type push, the cursor is not moved to its first row here.
      localJSONObject.put("types", localJsonBuilder.constructTypeData(this.cursor, null, 0, 0L));
      HttpResponse localHttpResponse = this.manager.sendData(localJSONObject, this.appContext);
      if (localHttpResponse != null)
      {
        String str = this.manager.generateString(localHttpResponse.getEntity().getContent());
        i = this.manager.parseResponse(str);
      }
      SyncDBHandler localSyncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // The uid is queued when there is no response, an HTTP 500, or code 8.
      if ((localHttpResponse != null) && (localHttpResponse.getStatusLine().getStatusCode() != 500))
      {
        if (i == 8) {
          localSyncDBHandler.addItem(3, this.type.uid, 2);
        }
      }
      else
      {
        localSyncDBHandler.addItem(3, this.type.uid, 2);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    // This is also reached after an exception. In that case i holds whatever code was parsed, or 0
    // if none was.
    if (i == 8)
    {
      // Locking touches the UI, so it is posted to the handler's thread
      if ((this.appContext instanceof HomeScreenActivity)) {
        this.handler.post(new TypeUpdateLockTask(this));
      }
      return;
    }
    if (i != 16) {
      // Each pull gets a new single-thread executor, so it never runs on the calling thread.
      ExecutorService localExecutorService = Executors.newSingleThreadExecutor();
      localExecutorService.execute(new TypeUpdateParseTask(this));
      localExecutorService.shutdown();
    }
  }
}
