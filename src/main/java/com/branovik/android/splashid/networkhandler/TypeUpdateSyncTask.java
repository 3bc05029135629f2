/*
 * Sends an update for one type, built from a cursor the caller supplies. It is a plain Runnable
 * rather than an AsyncTask, so it does its own thread handoffs at the end. After the send it
 * queues the type uid with (3, uid, 2) on no response, a 500, or code 8. Code 8 posts
 * TypeUpdateLockTask to the given Handler, 16 ends the run, and any other code starts
 * TypeUpdateParseTask on a new single-thread executor.
 */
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

class TypeUpdateSyncTask
  implements Runnable
{
  final WebServiceManager manager;
  final Context appContext;
  final Cursor cursor;
  final SplashIDType type;
  /**
   * Used only to post the lock onto the Handler's thread, because run may execute on a different
   * thread.
   */
  final Handler handler;
  
  TypeUpdateSyncTask(WebServiceManager manager, Context context, Cursor cursor, SplashIDType type, Handler handler)
  {
    this.manager = manager;
    this.appContext = context;
    // Read as is by constructTypeData; this class never moves or closes it.
    this.cursor = cursor;
    this.type = type;
    this.handler = handler;
  }
  
  @Override
  public void run()
  {
    int serverCode = 0;
    try
    {
      JsonBuilder builder = new JsonBuilder(this.appContext);
      JSONObject json = new JSONObject();
      json.put("records", new JSONArray());
      json.put("categories", new JSONArray());
      json.put("types", builder.constructTypeData(this.cursor, null, 0, 0L));
      HttpResponse response = this.manager.sendData(json, this.appContext);
      if (response != null)
      {
        String body = this.manager.generateString(response.getEntity().getContent());
        serverCode = this.manager.parseResponse(body);
      }
      SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      if ((response != null) && (response.getStatusLine().getStatusCode() != 500))
      {
        if (serverCode == 8) {
          syncDBHandler.addItem(3, this.type.uid, 2);
        }
      }
      else
      {
        syncDBHandler.addItem(3, this.type.uid, 2);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // This is also reached after an exception. In that case serverCode holds whatever code was
    // parsed, or 0 if none was.
    if (serverCode == 8)
    {
      // Locking touches the UI, so it is posted to the handler's thread
      if ((this.appContext instanceof HomeScreenActivity)) {
        this.handler.post(new TypeUpdateLockTask(this));
      }
      return;
    }
    if (serverCode != 16) {
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.execute(new TypeUpdateParseTask(this));
      // shutdown lets the queued parse run to completion and then lets the executor's thread end,
      // so a run leaves no idle thread behind.
      executor.shutdown();
    }
  }
}
