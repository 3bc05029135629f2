package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls and parses server data after a timestamped category push.
 */
class CategoryDeleteParseTask
  extends AsyncTask<Void, Void, String>
{
  final CategoryDeleteSyncTask parent;
  
  CategoryDeleteParseTask(CategoryDeleteSyncTask param21)
  {
    this.parent = param21;
  }
  
  @Override
  protected String doInBackground(Void... paramVarArgs)
  {
    JsonParser localJsonParser = new JsonParser(this.parent.appContext);
    localJsonParser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
    return null;
  }
}
