/*
 * Runs the follow-up pull for FavoriteSyncTask in the background, fetching server data through the
 * parent's manager and context and feeding it to JsonParser; the result is always null.
 */
package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

class FavoriteParseTask
  extends AsyncTask<Void, Void, String>
{
  final FavoriteSyncTask parent;
  
  FavoriteParseTask(FavoriteSyncTask parent)
  {
    this.parent = parent;
  }
  
  @Override
  protected String doInBackground(Void... params)
  {
    JsonParser parser = new JsonParser(this.parent.appContext);
    parser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
    return null;
  }
}
