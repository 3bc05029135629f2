package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls and parses server data after a timestamped category push.
 */
class WebServiceManager$21$1
  extends AsyncTask<Void, Void, String>
{
  final WebServiceManager$21 parent;
  
  WebServiceManager$21$1(WebServiceManager$21 param21)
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
