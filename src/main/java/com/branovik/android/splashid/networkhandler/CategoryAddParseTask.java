package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls and parses server data after a category push.
 */
class CategoryAddParseTask
  extends AsyncTask<Void, Void, String>
{
  final CategoryAddSyncTask parent;
  
  CategoryAddParseTask(CategoryAddSyncTask param14)
  {
    this.parent = param14;
  }
  
  @Override
  protected String doInBackground(Void... paramVarArgs)
  {
    JsonParser localJsonParser = new JsonParser(this.parent.appContext);
    localJsonParser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
    return null;
  }
}
