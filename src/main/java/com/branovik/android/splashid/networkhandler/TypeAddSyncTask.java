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

/**
 * Pushes one custom type, applies the server's update status to it, and queues the type uid for
 * retry on failure.
 */
class TypeAddSyncTask
  extends AsyncTask<Void, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final SplashIDType type;
  
  TypeAddSyncTask(WebServiceManager paramWebServiceManager, Context paramContext, SplashIDType paramSplashIDType)
  {
    this.manager = paramWebServiceManager;
    this.appContext = paramContext;
    this.type = paramSplashIDType;
  }
  
  @Override
  protected Integer doInBackground(Void... paramVarArgs)
  {
    int i = 0;
    try
    {
      TypeDBHandler localTypeDBHandler = new SplashIDDatabaseHandler(this.appContext).getTypesDBHandler();
      Cursor localCursor = localTypeDBHandler.getCustomType(this.type.uid, false);
      // The cursor is moved to its first row before constructTypeData reads it.
      localCursor.moveToFirst();
      JsonBuilder localJsonBuilder = new JsonBuilder(this.appContext);
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("records", new JSONArray());
      localJSONObject.put("categories", new JSONArray());
      // The payload is built from the custom type row only. Records and categories go as empty
      // arrays.
      localJSONObject.put("types", localJsonBuilder.constructTypeData(localCursor, null, 0, 0L));
      HttpResponse localHttpResponse = this.manager.sendData(localJSONObject, this.appContext);
      JSONObject localResponseObject;
      if (localHttpResponse != null)
      {
        try
        {
          localResponseObject = new JSONObject(this.manager.generateString(localHttpResponse.getEntity().getContent()));
          i = this.manager.parseResponse(localResponseObject);
        }
        catch (JSONException localJSONException)
        {
          localResponseObject = null;
        }
      }
      else
      {
        localResponseObject = null;
      }
      SyncDBHandler localSyncDBHandler = new SplashIDDatabaseHandler(this.appContext).getSyncDBHandler();
      // No response, a body that is not JSON, or code 8 queues the uid and returns before
      // getUpdateStatus. Without a parsed body, localResponseObject is null at this point.
      if ((i == 8) || (localResponseObject == null))
      {
        localSyncDBHandler.addItem(3, this.type.uid, 1);
        return Integer.valueOf(i);
      }
      // On an HTTP 500 the parsed status is still applied first, and the uid is queued afterwards.
      localTypeDBHandler.getUpdateStatus(localResponseObject, this.type, this.appContext);
      if (localHttpResponse.getStatusLine().getStatusCode() == 500) {
        localSyncDBHandler.addItem(3, this.type.uid, 1);
      }
    }
    catch (Exception localException)
    {
      // Other failures end up here. Nothing is queued and 0 is returned, so the pull
      // still runs.
      localException.printStackTrace();
    }
    return Integer.valueOf(i);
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
      new TypeAddParseTask(this).execute(new Void[0]);
    }
  }
}
