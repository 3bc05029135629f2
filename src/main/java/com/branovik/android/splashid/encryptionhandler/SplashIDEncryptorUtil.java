package com.branovik.android.splashid.encryptionhandler;

import java.nio.charset.StandardCharsets;

/**
 * Converts text to and from the encrypted blobs stored in the database, through
 * SplashIDWorldObject.cryptorRecords.
 */
public class SplashIDEncryptorUtil {

	/** The app's own key: passwords kept on the device, hints and shared-record titles. */
	public static final String ENCRYPTION_KEY = "SplashID-App-Key-2f9c41d7";

	public static byte[] convertStringToBlob(String text) {
		return SplashIDWorldObject.cryptorRecords.encryptString(text);
	}

	/** null or undecryptable data gives "". */
	public static String convertBlobToString(byte[] blob) {
		return SplashIDWorldObject.cryptorRecords.decryptString(blob);
	}

	/** The bytes a password key is made from (UTF-8, the same as ASCII for ASCII text). */
	public static byte[] getASCIIBytesForString(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
