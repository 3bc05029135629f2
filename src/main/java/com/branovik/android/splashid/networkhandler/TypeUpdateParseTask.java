package com.branovik.android.splashid.networkhandler;

/**
 * Pulls and parses server data on its own executor after a type push.
 */
class TypeUpdateParseTask
  implements Runnable
{
  final TypeUpdateSyncTask parent;
  
  TypeUpdateParseTask(TypeUpdateSyncTask param13)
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
