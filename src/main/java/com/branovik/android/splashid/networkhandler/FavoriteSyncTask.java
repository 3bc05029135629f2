package com.branovik.android.splashid.networkhandler;

import android.content.Context;
import android.os.AsyncTask;

import com.branovik.android.splashid.screens.HomeScreenActivity;

import org.json.JSONObject;

/**
 * Sends a record's favourite flag ({recordId, favourite}, both Base64) to the server, then pulls
 * the server's changes unless the reply says to lock (8) or stop (16).
 */
class FavoriteSyncTask
  extends AsyncTask<Void, Void, Integer>
{
  final WebServiceManager manager;
  final Context appContext;
  final JSONObject favourite;
  
  FavoriteSyncTask(WebServiceManager manager, Context context, JSONObject favourite)
  {
    this.manager = manager;
    this.appContext = context;
    this.favourite = favourite;
  }
  
  @Override
  protected Integer doInBackground(Void... params)
  {
    try
    {
      return Integer.valueOf(this.manager.getAuthFromResponse(new HttpManager().postRequest(
          WebServiceManager.getUrl(WebServiceManager.FAVOURITE_PAGE), this.favourite, this.appContext), this.appContext));
    }
    catch (Exception e)
    {
      // Offline or refused: no pull follows.
      e.printStackTrace();
      return Integer.valueOf(16);
    }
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
      new FavoriteParseTask(this).execute(new Void[0]);
    }
  }
}
