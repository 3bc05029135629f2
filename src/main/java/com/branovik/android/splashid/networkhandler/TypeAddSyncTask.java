/*
 * Pushes one custom type, looked up by the uid of the given SplashIDType, and passes the parsed
 * reply to TypeDBHandler.getUpdateStatus. The payload holds only the type row, with records and
 * categories left empty. No response, a body that is not JSON, or code 8 queues the uid for retry
 * with (3, uid, 1). onPostExecute locks the home screen on 8, stops on 16, and otherwise starts
 * TypeAddParseTask.
 */
package com.branovik.android.splashid.networkhandler;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.SyncDBHandler;
import com.branovik.android.splashid.datahandler.TypeDBHandler;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.screens.HomeScreenActivity;

import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TypeAddSyncTask
  extends AsyncTask<Void, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final SplashIDType type;
  
  TypeAddSyncTask(WebServiceManager manager, Context context, SplashIDType type)
  {
    this.manager = manager;
    this.appContext = context;
    this.type = type;
  }
  
  @Override
  protected Integer doInBackground(Void... params)
  {
    // A local rather than a field, so the catch below returns whatever code was parsed before the
    // failure, or 0 if none was.
    int serverCode = 0;
    try
    {
      TypeDBHandler typeDBHandler = new SplashIDDatabaseHandler(this.appContext).getTypesDBHandler();
      Cursor cursor = typeDBHandler.getCustomType(this.type.uid, false);
      // Positions the cursor on the type's row before JsonBuilder reads it.
      cursor.moveToFirst();
      JsonBuilder builder = new JsonBuilder(this.appContext);
      JSONObject json = new JSONObject();
      json.put("records", new JSONArray());
      json.put("categories", new JSONArray());
      json.put("types", builder.constructTypeData(cursor, null, 0, 0L));
      HttpResponse response = this.manager.sendData(json, this.appContext);
      JSONObject responseObject;
      if (response != null)
      {
        try
        {
          responseObject = new JSONObject(this.manager.generateString(response.getEntity().getContent()));
          serverCode = this.manager.parseResponse(responseObject);
        }
        catch (JSONException e)
        {
          // The body was read but is not JSON, so serverCode stays 0 and the check below queues
          // the uid.
          responseObject = null;
        }
      }
      else
      {
        responseObject = null;
      }
      SyncDBHandler syncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // No response, a body that is not JSON, or code 8 queues the uid and returns before
      // getUpdateStatus. Without a parsed body, responseObject is null at this point.
      if ((serverCode == 8) || (responseObject == null))
      {
        syncDBHandler.addItem(3, this.type.uid, 1);
        return Integer.valueOf(serverCode);
      }
      typeDBHandler.getUpdateStatus(responseObject, this.type, this.appContext);
      // After getUpdateStatus has used the reply, a 500 still queues the uid, but the code is
      // returned and the pull still follows.
      if (response.getStatusLine().getStatusCode() == 500) {
        syncDBHandler.addItem(3, this.type.uid, 1);
      }
    }
    catch (Exception e)
    {
      // Other failures end up here. Nothing is queued and 0 is returned, so the pull
      // still runs.
      e.printStackTrace();
    }
    return Integer.valueOf(serverCode);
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
      new TypeAddParseTask(this).execute(new Void[0]);
    }
  }
}
