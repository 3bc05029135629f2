package com.branovik.android.splashid.encryptionhandler;

/**
 * Holds the cryptor that the database's record, type and category text goes through. It is set
 * from the password once the user has unlocked the app.
 */
public class SplashIDWorldObject {
	public static SplashCryptor cryptorRecords = new SplashCryptorNullObject();
}
