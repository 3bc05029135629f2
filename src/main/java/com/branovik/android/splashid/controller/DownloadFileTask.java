package com.branovik.android.splashid.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.branovik.android.splashid.screens.DropboxFragment;
import com.branovik.android.splashid.screens.ManageListFragment;
import com.branovik.android.splashid.utils.FileUtils;
import com.branovik.android.splashid.utils.SplashIDUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Downloads a SplashID file from Dropbox into the app's file directory, then hands its path to the
 * manage screen, which opens the vID or SVID import for it (as a file picked in the file browser).
 */
public class DownloadFileTask extends AsyncTask<Void, Void, Boolean>
{
	private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME_V2 = "ACCESS_KEY_V2";
	private final ProgressDialog mDialog;
	private Context mContext;
	private String mRev;
	private String mPath;
	private File mFile;
	private String mErrorMsg;

	/**
	 * rev is the revision listed for the file, path its Dropbox path and fileName the name it is
	 * saved under.
	 */
	public DownloadFileTask(Context context, String rev, String path, String fileName)
	{
		mContext = context;
		mRev = rev;
		mPath = path;
		mFile = new File(FileUtils.getFileDirectory(), fileName);
		mDialog = new ProgressDialog(context);
		mDialog.setMessage("Downloading " + fileName);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		StandardHttpRequestor.Config config = StandardHttpRequestor.Config.builder().build();
		DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("com.splashidandroid")
				.withHttpRequestor(DropboxFragment.newRequestor(config)).build();
		DbxClientV2 client = new DbxClientV2(requestConfig, prefs.getString(ACCESS_KEY_NAME_V2, null),
				DropboxFragment.dropboxHost());
		OutputStream out = null;
		try
		{
			mFile.getParentFile().mkdirs();
			out = new FileOutputStream(mFile);
			client.files().download(mPath, mRev).download(out);
			out.close();
			return true;
		}
		catch (DbxException | IOException e)
		{
			mErrorMsg = "Couldn't download " + mFile.getName() + ": " + e.getMessage();
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException ignored)
			{
			}
			mFile.delete();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		mDialog.dismiss();
		if (!result)
		{
			SplashIDUtils.showToast(mErrorMsg, 0, mContext);
			return;
		}
		// As a file picked in the file browser: the manage screen opens the import when it comes
		// back.
		FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0
				&& "manageInfoList".equals(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName()))
		{
			Fragment fragment = fm.findFragmentByTag("manage");
			if (fragment instanceof ManageListFragment)
				((ManageListFragment) fragment).setFilePath(mFile.getAbsolutePath());
			fm.popBackStack();
		}
	}
}
