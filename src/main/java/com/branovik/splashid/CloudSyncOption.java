/*
 * Shows a cloud-sync prompt as soon as the activity is created. The positive and negative buttons
 * pass the choice to two listeners, each built with this activity, so whatever follows the choice
 * is decided in those listeners.
 */
package com.branovik.splashid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.splashidandroid.R;

public class CloudSyncOption extends BaseActivity {
        
    DialogInterface.OnClickListener confirmListener = new CloudSyncConfirmListener(this);
    DialogInterface.OnClickListener cancelListener = new CloudSyncCancelListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.cloud_sync_title));
		b.setMessage(getString(R.string.cloudsync_msg));
		b.setPositiveButton(getString(R.string.confirm), confirmListener);
		b.setNegativeButton(getString(R.string.cancel_text), cancelListener);
		AlertDialog d = b.create();
		d.show();
	}
}
