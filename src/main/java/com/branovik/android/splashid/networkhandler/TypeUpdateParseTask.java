/*
 * Does the follow-up pull for TypeUpdateSyncTask, fetching server data through the parent's
 * manager and passing it to JsonParser on whichever thread runs it.
 */
package com.branovik.android.splashid.networkhandler;

class TypeUpdateParseTask
  implements Runnable
{
  final TypeUpdateSyncTask parent;
  
  TypeUpdateParseTask(TypeUpdateSyncTask parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void run()
  {
    JsonParser parser = new JsonParser(this.parent.appContext);
    parser.parsedata(this.parent.manager.getDataFromServer(this.parent.appContext));
  }
}
