package com.branovik.android.splashid.networkhandler;

/**
 * Pulls and parses server data on its own executor after a type push.
 */
class WebServiceManager$13$2
  implements Runnable
{
  final WebServiceManager$13 parent;
  
  WebServiceManager$13$2(WebServiceManager$13 param13)
  {
    this.parent = param13;
  }
  
  @Override
  public void run()
  {
    JsonParser localJsonParser = new JsonParser(this.parent.appContext);
    localJsonParser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
  }
}
