package com.branovik.android.splashid.encryptionhandler;

/**
 * Encrypts and decrypts record text with one key.
 */
public interface SplashCryptor {

	/** null gives null. */
	byte[] encryptString(String text);

	/** null, empty or undecryptable data gives "". */
	String decryptString(byte[] data);

	/**
	 * The fixed crib text encrypted the same way every time, so a stored crib tells the right
	 * password from a wrong one without storing the password.
	 */
	byte[] encryptCrib();
}
