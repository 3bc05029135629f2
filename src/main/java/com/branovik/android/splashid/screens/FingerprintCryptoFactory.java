/*
 * Wraps a given Cipher in a FingerprintManager.CryptoObject through one static call, with the
 * deprecation warning suppressed there.
 */
package com.branovik.android.splashid.screens;

import android.hardware.fingerprint.FingerprintManager;

import javax.crypto.Cipher;

public abstract class FingerprintCryptoFactory {
    @SuppressWarnings("deprecation")
    public static FingerprintManager.CryptoObject createCryptoObject(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }
}
