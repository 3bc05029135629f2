package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls and parses server data, reading only appContext and manager from its parent.
 */
class FavoriteParseTask
  extends AsyncTask<Void, Void, String>
{
  final FavoriteSyncTask parent;
  
  FavoriteParseTask(FavoriteSyncTask param22)
  {
    this.parent = param22;
  }
  
  @Override
  protected String doInBackground(Void... paramVarArgs)
  {
    JsonParser localJsonParser = new JsonParser(this.parent.appContext);
    localJsonParser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
    return null;
  }
}
