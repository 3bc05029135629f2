package com.branovik.android.splashid.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.Cipher;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/**
 * Wraps the master password with an RSA key pair kept in the Android keystore under an alias, so
 * that fingerprint unlock can get it back without the password being stored in the clear.
 */
public class SecretKeyWrapper {

	private static final String KEYSTORE = "AndroidKeyStore";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private KeyStore.PrivateKeyEntry entry;

	/** For deleteAlias only. */
	public SecretKeyWrapper() {
	}

	/** Opens the key pair under alias, making it first if the keystore has none. */
	public SecretKeyWrapper(Context context, String alias) throws GeneralSecurityException, IOException {
		KeyStore keyStore = openKeyStore();
		if (!keyStore.containsAlias(alias)) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
			generator.initialize(new KeyGenParameterSpec.Builder(alias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
					.build());
			generator.generateKeyPair();
		}
		entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
	}

	public byte[] RSAEncrypt(String password) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
		return cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
	}

	public String RSADecrypt(byte[] wrapped) throws GeneralSecurityException {
		PrivateKey key = entry.getPrivateKey();
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(wrapped), StandardCharsets.UTF_8);
	}

	public void deleteAlias(String alias) throws GeneralSecurityException, IOException {
		openKeyStore().deleteEntry(alias);
	}

	private static KeyStore openKeyStore() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
		keyStore.load(null);
		return keyStore;
	}
}
