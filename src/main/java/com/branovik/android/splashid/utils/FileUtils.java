/*
 * Moves the app's folder from the root of shared external storage into the app's own external
 * files directory, and offers helpers to build that path and to delete file trees.
 * startCopyToSecureSpace builds both paths and creates the destination, then calls the recursive
 * copier only when the source exists. isThereAnyExistingDirPresent checks that same source path.
 * The copier deletes each source entry after copying it, so a finished run leaves no source
 * behind.
 */
package com.branovik.android.splashid.utils;

import android.content.Context;
import android.os.Environment;

import com.splashidandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Works depth first: a directory's children are copied and deleted before the directory itself
	 * is deleted, because File.delete only removes empty directories. Any exception is caught and
	 * printed, and the method still returns true.
	 */
	public static boolean copyDirectoryToSecureSpace(File srcDir, File dstDir){

		SplashIDUtils.SplashLog("Migration", "Migrated to : " + dstDir);
		try {
			if (srcDir.isDirectory()) {
				if (!dstDir.exists()) {
					dstDir.mkdir();
				}

				String[] children = srcDir.list();
				// list returns null on an I/O error, and the null check then treats the directory
				// as empty.
				for (int i = 0; children != null && i < children.length; i++) {
					copyDirectoryToSecureSpace(new File(srcDir, children[i]),
							new File(dstDir, children[i]));
				}
			} else {
				// Copy a single file
				InputStream in = new FileInputStream(srcDir);
				try {
					OutputStream out = new FileOutputStream(dstDir);
					try {
						// Transfer bytes from in to out
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}

			}
			SplashIDUtils.SplashLog("Delete", srcDir + " isDel : " + srcDir.delete());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Children go before the parent so that the parent is empty when its turn comes; each delete
	 * result is only logged.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()){
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		}
		SplashIDUtils.SplashLog("Delete", fileOrDirectory + " isDel : " + fileOrDirectory.delete());
	}
	
	public static File getFileDirectory() {
		// Gives <external files dir>/<app name>; the path is built here but not created.
		File secureDirectory = new File(
				SplashIDApplication.app.getBaseContext().getExternalFilesDir(null),
				SplashIDApplication.app.getBaseContext().getResources()
						.getString(R.string.app_name));
		
		return secureDirectory;
	
	}

	public static boolean isThereAnyExistingDirPresent() {
		Context baseContext = SplashIDApplication.app.getBaseContext();
		String oldFolderName = baseContext.getPackageName();
		String appName = SplashIDApplication.app.getResources().getString(
				R.string.app_name);

		File sourceDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), appName);
		SplashIDUtils.SplashLog("oldFolderName", "oldFolderName : " + oldFolderName + "\nSource Dir : " + sourceDir.getPath());

		// Only existence is checked; oldFolderName is only logged.
		return sourceDir.exists();
	}
	
	public static boolean startCopyToSecureSpace(){
		Context baseContext = SplashIDApplication.app.getBaseContext();
		String oldFolderName = baseContext.getResources().getString(
				R.string.app_name);
		String appName = baseContext.getResources().getString(
				R.string.app_name);

		File destinationDir = new File(
				baseContext.getExternalFilesDir(null), appName);

		// mkdirs also creates any missing parent directories.
		if(destinationDir.exists() == false)
			destinationDir.mkdirs();

		File sourceDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), oldFolderName);
		if (sourceDir.exists()) {
			return copyDirectoryToSecureSpace(sourceDir, destinationDir);
		} else {
			return false;
		}
	
	}
}
