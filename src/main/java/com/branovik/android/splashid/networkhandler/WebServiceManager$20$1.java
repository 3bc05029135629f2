package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls and parses server data after a category push.
 */
class WebServiceManager$20$1
  extends AsyncTask<Void, Void, String>
{
  final WebServiceManager$20 parent;
  
  WebServiceManager$20$1(WebServiceManager$20 param20)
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
