/*
 * On creation, asks whether sample records should be loaded and gives Yes and No each a listener
 * built with this activity. On destroy, it dismisses that dialog and closes the database held by
 * the helper.
 */
package com.branovik.splashid;

import android.app.AlertDialog;
import android.os.Bundle;

import com.branovik.splashid.util.Logger;

public class ConfirmDefaultData extends BaseActivity{
	
	DatabaseHelper dbHelper = null;
	AlertDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("TAG", "-----------------inside ConfirmDefaultData");
		dbHelper = DatabaseHelper.getInstance(this);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Default data");
		b.setMessage("Would you like to load sample records?");
		b.setPositiveButton("Yes", new DefaultDataYesListener(this));
		b.setNegativeButton("No", new DefaultDataNoListener(this));
		
		dialog= b.create();
		dialog.show();
	}
      
	@Override
	protected void onDestroy() {
		if( dialog != null)
			dialog.dismiss();
		// dbHelper is assigned only in onCreate, so this check relies on onCreate having run.
		if( dbHelper.db != null)
			dbHelper.db.close();
		super.onDestroy();
	}
}
