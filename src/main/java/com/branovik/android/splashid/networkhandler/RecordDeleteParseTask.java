/*
 * Runs the follow-up pull for RecordDeleteSyncTask in the background, fetching server data through
 * the parent's manager and context and handing it to JsonParser; the result is always null.
 */
package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

class RecordDeleteParseTask
  extends AsyncTask<Void, Void, String>
{
  final RecordDeleteSyncTask parent;
  
  RecordDeleteParseTask(RecordDeleteSyncTask parent)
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
