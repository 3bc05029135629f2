package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls and parses server data after a custom type was pushed.
 */
class TypeAddParseTask
  extends AsyncTask<Void, Void, String>
{
  final TypeAddSyncTask parent;
  
  TypeAddParseTask(TypeAddSyncTask param12)
  {
    this.parent = param12;
  }
  
  @Override
  protected String doInBackground(Void... paramVarArgs)
  {
    JsonParser localJsonParser = new JsonParser(this.parent.appContext);
    localJsonParser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
    return null;
  }
}
