package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls and parses server data after a category push.
 */
class CategoryUpdateParseTask
  extends AsyncTask<Void, Void, String>
{
  final CategoryUpdateSyncTask parent;
  
  CategoryUpdateParseTask(CategoryUpdateSyncTask param20)
  {
    this.parent = param20;
  }
  
  @Override
  protected String doInBackground(Void... paramVarArgs)
  {
    JsonParser localJsonParser = new JsonParser(this.parent.appContext);
    localJsonParser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
    return null;
  }
}
