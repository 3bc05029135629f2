package com.branovik.android.splashid.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.networkhandler.WebServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Custom icons are image files named by their icon id (1000 and up) in the folder of the SQLite
 * database. Lower ids index the built-in SplashIDConstants.highiconMatrix.
 */
public class CustomIconUtils {

	public static File getCustomIconsDirectory(Context context) {
		return new File(new SplashIDDatabaseHandler(context).getSQLDBPath()).getParentFile();
	}

	/** An id that no custom type uses and no icon file holds yet. */
	public static int getNewCustomIconID(Context context) {
		File dir = getCustomIconsDirectory(context);
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(context);
		int id;
		do {
			id = dbHandler.getTypesDBHandler().getCustomIconID();
		} while (new File(dir, "" + id).exists());
		return id;
	}

	/** Full paths of the custom icon files, by ascending icon id. */
	public static ArrayList<String> getLocalCustomIcons(Context context) {
		ArrayList<String> paths = new ArrayList<String>();
		String[] names = getCustomIconsDirectory(context).list();
		if (names == null) {
			return paths;
		}
		long[] ids = new long[names.length];
		int count = 0;
		for (String name : names) {
			if (name.matches("[0-9]{4,18}") && Long.parseLong(name) >= 1000) {
				ids[count++] = Long.parseLong(name);
			}
		}
		Arrays.sort(ids, 0, count);
		for (int i = 0; i < count; i++) {
			paths.add(new File(getCustomIconsDirectory(context), "" + ids[i]).getAbsolutePath());
		}
		return paths;
	}

	/**
	 * Accepts the icon file at path, which must be a picture; with toCloud the account's icons are
	 * then synced in the background.
	 */
	public void saveCustomIcon(final Activity activity, String path, boolean toCloud) throws Exception {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("Not a picture: " + path);
		}
		if (toCloud) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						new WebServiceManager().syncAllCustomIcons(activity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
