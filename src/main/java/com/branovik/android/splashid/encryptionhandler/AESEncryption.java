package com.branovik.android.splashid.encryptionhandler;

/**
 * Holds the two keys of the identity protection service, made at sign-in from the user name and
 * the password (each passed through the app's Blowfish key first).
 */
public class AESEncryption {

	private static AESEncryption instance;

	private final String key;
	private final String shareKey;

	private AESEncryption(String key, String shareKey) {
		this.key = key;
		this.shareKey = shareKey;
	}

	/** Makes the instance with these keys the current one. */
	public static synchronized AESEncryption getAESInstance(String key, String shareKey) {
		instance = new AESEncryption(key, shareKey);
		return instance;
	}
}
