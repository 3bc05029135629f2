/*
 * Runs the follow-up pull for TypeAddSyncTask in the background, fetching server data through the
 * parent's manager and context and passing it to JsonParser; the result is always null.
 */
package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

class TypeAddParseTask
  extends AsyncTask<Void, Void, String>
{
  final TypeAddSyncTask parent;
  
  TypeAddParseTask(TypeAddSyncTask parent)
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
