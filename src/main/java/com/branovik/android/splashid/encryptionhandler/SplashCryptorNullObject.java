package com.branovik.android.splashid.encryptionhandler;

import java.nio.charset.StandardCharsets;

/**
 * The cryptor in use while no password is known: text is stored as its UTF-8 bytes.
 */
public class SplashCryptorNullObject implements SplashCryptor {

	@Override
	public byte[] encryptString(String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String decryptString(byte[] data) {
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	@Override
	public byte[] encryptCrib() {
		return encryptString(SplashBlowfishCryptor.CRIB);
	}
}
