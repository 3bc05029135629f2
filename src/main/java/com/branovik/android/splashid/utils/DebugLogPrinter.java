/*
 * Appends timestamped debug lines to WiFiSyncOperation.txt in the directory from
 * FileUtils.getFileDirectory, only while SplashIDConstants.IS_LOG_ENABLED is true, and swallows
 * write errors.
 */
package com.branovik.android.splashid.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

public class DebugLogPrinter {

	/**
	 * Builds one line as the current date, " : ", the method name, " | ", the message and a
	 * newline.
	 */
	private static String prepareMessage(String methodName, String message) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(Calendar.getInstance().getTime().toString());
		buffer.append(" : ");
		buffer.append(methodName);
		buffer.append(" | ");
		buffer.append(message);
		buffer.append("\n");

		return buffer.toString();
	}

	public static void writeWiFiSyncLog(String methodName, String message) {
		if(!SplashIDConstants.IS_LOG_ENABLED){
			return;
		}
		String folderName = FileUtils.getFileDirectory()
				+ File.separator
				+ "WiFiSyncOperation.txt";

		try {
			// Append mode keeps earlier entries, and the inner finally closes the writer even when
			// write throws.
			Writer writer = new FileWriter(folderName, true);
			try {
				writer.write(prepareMessage(methodName, message));
			} finally {
				writer.close();
			}
		} catch (IOException ioe) {
			// Ignore not necessary.
		}
	}
}
