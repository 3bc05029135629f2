/*
 * Stand-in for the device's Android keystore (the "AndroidKeyStore" JCA provider), which only a phone
 * has. It keeps the keys that the app generates under an alias in this process's memory and makes them
 * with the JDK's own RSA and AES, so the app's own ciphers work on them. Nothing is hardware-backed and a
 * key's user-authentication requirement is not enforced (the fingerprint sensor's stand-in is
 * Robolectric's ShadowFingerprintManager). The start and the tests install it, as the device would have
 * it, before the app runs: AndroidKeyStoreProvider.install().
 */
package com.branovik.android.splashid.stubkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Registers a provider under NAME whose keystore and whose AES and RSA generators share the static
 * KEYS map, so that a key generated under a KeyGenParameterSpec's alias can be read back by that
 * alias through KeyStore.getInstance(NAME).
 */
public class AndroidKeyStoreProvider extends Provider {
	public static final String NAME = "AndroidKeyStore";

	/** Alias to its SecretKey or KeyPair. */
	static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "In-memory stand-in for the Android keystore");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
		put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
	}

	/**
	 * Installs an empty keystore, replacing one that an earlier run in this process left. It goes last,
	 * so the plain getInstance calls still get the JDK's own algorithms.
	 */
	public static void install() {
		Security.removeProvider(NAME);
		KEYS.clear();
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	static String alias(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (!(params instanceof KeyGenParameterSpec)) {
			throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
		}
		return ((KeyGenParameterSpec) params).getKeystoreAlias();
	}

	public static class AesGenerator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override
		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			alias(params);
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new IllegalStateException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				if (spec.getKeySize() > 0) {
					generator.init(spec.getKeySize());
				}
				SecretKey key = generator.generateKey();
				KEYS.put(spec.getKeystoreAlias(), key);
				return key;
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static class RsaGenerator extends KeyPairGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new IllegalStateException("a KeyGenParameterSpec is needed");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			alias(params);
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
				generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
				KeyPair pair = generator.generateKeyPair();
				KEYS.put(spec.getKeystoreAlias(), pair);
				return pair;
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** What the keystore hands out for a key pair's public half: the key, unsigned. */
	static class PublicKeyCertificate extends Certificate {
		final PublicKey key;

		PublicKeyCertificate(PublicKey key) {
			super("PublicKey");
			this.key = key;
		}

		@Override
		public byte[] getEncoded() {
			return key.getEncoded();
		}

		/**
		 * The Android keystore hands out a self-signed X.509 certificate for a key pair, which can
		 * be verified; this stub's certificate is the bare public key, and verifying it always
		 * throws.
		 */
		@Override
		public void verify(PublicKey key) throws SignatureException {
			throw new SignatureException("the stand-in's certificates are not signed");
		}

		@Override
		public void verify(PublicKey key, String sigProvider) throws SignatureException {
			verify(key);
		}

		@Override
		public String toString() {
			return "public key " + key.getAlgorithm();
		}

		@Override
		public PublicKey getPublicKey() {
			return key;
		}
	}

	public static class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			Object key = KEYS.get(alias);
			return key instanceof KeyPair ? ((KeyPair) key).getPrivate() : (Key) key;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate certificate = engineGetCertificate(alias);
			return certificate == null ? null : new Certificate[] {certificate};
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			Object key = KEYS.get(alias);
			return key instanceof KeyPair ? new PublicKeyCertificate(((KeyPair) key).getPublic()) : null;
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			Object key = KEYS.get(alias);
			if (key instanceof KeyPair) {
				return new KeyStore.PrivateKeyEntry((PrivateKey) engineGetKey(alias, null), engineGetCertificateChain(alias));
			}
			return key == null ? null : new KeyStore.SecretKeyEntry((SecretKey) key);
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			// The Android keystore returns the date the key was made; this stub returns null for
			// every alias.
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			// The Android keystore can import keys through setEntry with KeyProtection; this stub
			// refuses every import.
			throw new KeyStoreException("keys are made by this keystore's generators");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("keys are made by this keystore's generators");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			// The Android keystore can hold trusted certificate entries; this stub refuses them,
			// so engineIsCertificateEntry is always false.
			throw new KeyStoreException("keys are made by this keystore's generators");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("the keystore is kept by the device");
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			// The keys live in KEYS; there is nothing to read.
		}
	}
}
