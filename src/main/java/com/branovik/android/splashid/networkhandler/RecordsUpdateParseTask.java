/*
 * Pulls server changes after a records update and then fetches attachments. The last-updated
 * timestamp is read before parsedata runs, so getAttachments is given the value as it stood before
 * this pull's data was parsed.
 */
package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

import com.branovik.android.splashid.utils.SplashIDSharedPreferences;

class RecordsUpdateParseTask
  extends AsyncTask<Void, Void, String>
{
  final RecordsUpdateSyncTask parent;
  
  RecordsUpdateParseTask(RecordsUpdateSyncTask parent)
  {
    this.parent = parent;
  }
  
  @Override
  protected String doInBackground(Void... params)
  {
    JsonParser parser = new JsonParser(this.parent.appContext);
    String lastUpdatedTimeStamp = SplashIDSharedPreferences.getLastUpdatedTimeStamp(this.parent.appContext);
    parser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
    this.parent.manager.getAttachments(this.parent.appContext, lastUpdatedTimeStamp);
    return null;
  }
}
