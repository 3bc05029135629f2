package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls and parses server data after a single record update was pushed.
 */
class RecordDeleteParseTask
  extends AsyncTask<Void, Void, String>
{
  final RecordDeleteSyncTask parent;
  
  RecordDeleteParseTask(RecordDeleteSyncTask param11)
  {
    this.parent = param11;
  }
  
  @Override
  protected String doInBackground(Void... paramVarArgs)
  {
    JsonParser localJsonParser = new JsonParser(this.parent.appContext);
    localJsonParser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
    return null;
  }
}
