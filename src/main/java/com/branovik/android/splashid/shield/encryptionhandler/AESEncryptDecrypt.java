package com.branovik.android.splashid.shield.encryptionhandler;

/**
 * A pair of string-to-string operations, encrypt and decrypt, for implementations to supply.
 */
public interface AESEncryptDecrypt {
	String encrypt(String inputText);

	String decrypt(String encryptedText);
}
