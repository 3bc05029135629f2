/*
 * Uploads one local file to a Dropbox folder with DbxClientV2, overwriting any file already at
 * that path. The constructor builds the client from the access token stored in the "prefs"
 * preferences and shows the progress dialog at once, so it must run on the UI thread.
 * doInBackground uploads the file and records an error message on failure. On success
 * onPostExecute dismisses the dialog, toasts, pops the fragment back stack and deletes the local
 * file; on failure it toasts the error.
 */
package com.branovik.android.splashid.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.branovik.android.splashid.utils.SplashIDUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/*
 * Uploads a file to Dropbox while showing the upload progress.
 */
public class UploadFileTask extends AsyncTask<Void, Long, Boolean> 
{
	private final ProgressDialog mDialog;
	private String mErrorMsg;
	private Context mContext;
	private String mPath;
	private File mFile;
	private long mFileLen;
	private Exception mException;
	private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME_V2 = "ACCESS_KEY_V2";
	private DbxClientV2 dbxClientV2;
	
	
	public UploadFileTask(Context context, String fDir, File uploadFile) 
	{
		mContext = context;
		// initDbxClient reads mContext, so the context must be assigned before this call.
		initDbxClient();
		mFileLen = uploadFile.length();
		mPath = fDir;
		// Guarantees one slash between folder and file name: "/exports" and "data.csv" become
		// "/exports/data.csv".
		if (!mPath.endsWith("/"))
		{
			mPath = mPath + "/";
		}
		mFile = uploadFile;
		mDialog = new ProgressDialog(context);
		mDialog.setMax(100);
		mDialog.setMessage("Uploading " + uploadFile.getName());
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		mDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
		
		mDialog.show();
	}

	private void showToast(String msg) 
	{
		SplashIDUtils.showToast(msg, 0, mContext);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) 
	{
		// Try-with-resources closes the input stream whether the upload succeeds or throws.
		try (FileInputStream fis = new FileInputStream(mFile))
		{
			// Upload the file...
			String path = mPath + mFile.getName();
			
			@SuppressWarnings("unused")
			FileMetadata md = dbxClientV2.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(fis);
			return true;
		} 
		catch (DbxException | IOException e) 
		{
			mException = e;
			// Kept for onPostExecute, which shows it as the failure toast.
			mErrorMsg = "Couldn't upload " + mFile.getName() + ": " + e.getMessage();
		}
		return false;
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) 
	{
		// Set the progress amount.
		int percent = (int)(100.0*(double)progress[0]/mFileLen + 0.5);
		mDialog.setProgress(percent);
	}

	void initDbxClient()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(ACCESS_KEY_NAME_V2, null);
		
		// The client is built once; the token is null if nothing is stored under ACCESS_KEY_V2.
		if(dbxClientV2 == null)
		{
			StandardHttpRequestor.Config config = StandardHttpRequestor.Config.builder().build();
			HttpRequestor requester = DropboxFragment.newRequestor(config);
			DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("com.splashidandroid").withHttpRequestor(requester).build();
			dbxClientV2 =  new DbxClientV2(requestConfig, accessToken, DropboxFragment.dropboxHost());
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{
		mDialog.dismiss();
		if (result) 
		{
			showToast("Records exported successfully to Apps/SplashID folder in Dropbox");
			((FragmentActivity)mContext).getSupportFragmentManager().popBackStack();
			
			// The local file is deleted on a separate thread so the UI thread does no file I/O.
			new Thread()
			{
				public void run()
				{
					mFile.delete();
				}
			}.start();
		} 
		else 
		{
			// Couldn't upload. Show error.
			showToast(mErrorMsg);
		}
	}
}
