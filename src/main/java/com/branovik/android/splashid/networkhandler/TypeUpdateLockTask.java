/*
 * Calls lockNow on the parent's context. TypeUpdateSyncTask posts it only after checking that the
 * context is a HomeScreenActivity, which is what lets the cast hold.
 */
package com.branovik.android.splashid.networkhandler;

import com.branovik.android.splashid.screens.HomeScreenActivity;

class TypeUpdateLockTask
  implements Runnable
{
  final TypeUpdateSyncTask parent;
  
  TypeUpdateLockTask(TypeUpdateSyncTask parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void run()
  {
    ((HomeScreenActivity)this.parent.appContext).lockNow();
  }
}
