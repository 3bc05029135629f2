package com.branovik.android.splashid.encryptionhandler;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode with PKCS5 padding. The key is the SHA-256 digest of the password bytes.
 * Text is encrypted under a zero IV, so the same text and password always give the same bytes
 * (the crib and keys made from text rely on it). Byte buffers (icons) come out as a random
 * 8-byte IV followed by the cipher text.
 */
public class SplashBlowfishCryptor implements SplashCryptor {

	static final String CRIB = "SplashID password crib";
	private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";
	private static final int BLOCK = 8;
	private static final byte[] ZERO_IV = new byte[BLOCK];
	private static final SecureRandom RANDOM = new SecureRandom();

	private SecretKeySpec key;

	/** The cryptor for records encrypted under this password. */
	public static SplashBlowfishCryptor createRecordDecryptor(String password) {
		return new SplashBlowfishCryptor().initWithPlainTextPassword(password);
	}

	public SplashBlowfishCryptor initWithPlainTextPassword(String password) {
		return initWithByteBufferPassword(SplashIDEncryptorUtil.getASCIIBytesForString(password));
	}

	public SplashBlowfishCryptor initWithByteBufferPassword(byte[] password) {
		init(password);
		return this;
	}

	/** Keys this cryptor with the given bytes (a password's, or an export's random word). */
	public void init(byte[] password) {
		try {
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password), "Blowfish");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] encryptString(String text) {
		if (text == null)
			return null;
		try {
			return cipher(Cipher.ENCRYPT_MODE, ZERO_IV).doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String decryptString(byte[] data) {
		if (data == null || data.length == 0 || data.length % BLOCK != 0)
			return "";
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, ZERO_IV).doFinal(data), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			return "";
		}
	}

	@Override
	public byte[] encryptCrib() {
		return encryptString(CRIB);
	}

	/** The IV followed by the cipher text. */
	public byte[] encryptByteBuffer(byte[] buffer) {
		byte[] iv = new byte[BLOCK];
		RANDOM.nextBytes(iv);
		try {
			byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(buffer);
			byte[] out = Arrays.copyOf(iv, BLOCK + body.length);
			System.arraycopy(body, 0, out, BLOCK, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** null when the data is not something this key encrypted. */
	public byte[] decryptByteBuffer(byte[] data) {
		if (data == null || data.length < 2 * BLOCK || data.length % BLOCK != 0)
			return null;
		try {
			return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, BLOCK))
					.doFinal(data, BLOCK, data.length - BLOCK);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher;
	}

	/** The password encrypted under the app's key, as databaseinfotable keeps it. */
	public static byte[] encryptPassword(String password) {
		return appCryptor().encryptString(password);
	}

	public static String decryptPassword(byte[] encrypted) {
		return appCryptor().decryptString(encrypted);
	}

	/** The password's bytes; empty when the bytes are not a password encrypted this way. */
	public static byte[] decryptPasswordToByteBuffer(byte[] encrypted) {
		return SplashIDEncryptorUtil.getASCIIBytesForString(decryptPassword(encrypted));
	}

	private static SplashBlowfishCryptor appCryptor() {
		return createRecordDecryptor(SplashIDEncryptorUtil.ENCRYPTION_KEY);
	}
}
