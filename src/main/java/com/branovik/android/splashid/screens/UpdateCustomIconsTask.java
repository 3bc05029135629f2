/*
 * Re-syncs custom icons through WebServiceManager in the background, but only when the database
 * reports a password is enabled. A non-cancelable progress dialog is shown only when the task was
 * built with a context. The result is 0 on success or skip and -1 when the sync throws.
 */
package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.splashidandroid.R;

public class UpdateCustomIconsTask extends AsyncTask<Activity, String, Integer>
{
	ProgressDialog progressDialog;
	
	Activity activity;
	
	@Override
	protected Integer doInBackground(Activity... params) 
	{
		// An activity given to the constructor wins over the execute parameter; otherwise
		// params[0] must be supplied.
		if(activity == null)
		{
			activity = params[0];
		}
		SplashIDDatabaseHandler dbhandler = new SplashIDDatabaseHandler(activity);
		if(dbhandler.isPasswordEnabled())
		{
			WebServiceManager service = new WebServiceManager();
			
			try
			{
				service.syncAllCustomIcons(activity);
			}
			catch(Exception ex)
			{
				// Any exception from the sync is reported only as -1; onPostExecute just dismisses
				// the dialog whatever the result.
				return -1;
			}
		}
		
		return 0;
	}

	public UpdateCustomIconsTask()
	{
		
	}
	
	protected UpdateCustomIconsTask(Context context)
	{
		// onPreExecute uses this field; doInBackground falls back to the execute parameter when it is unset.
		activity = (Activity)context;	
	}

	@Override
	protected void onCancelled(Integer result) 
	{
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(Integer result) 
	{
		super.onPostExecute(result);
		
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}
		
		switch (result)
		{
			case 0:
			{
			
			}
			break;
		}
	}

	@Override
	protected void onProgressUpdate(String... values) 
	{
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() 
	{
		// The no-argument constructor leaves activity null, so no dialog is shown and
		// onPostExecute finds none to dismiss.
		if(activity == null)
		{
			return;
		}
		progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.resync_alert_msg));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
}
