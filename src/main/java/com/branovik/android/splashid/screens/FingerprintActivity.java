package com.branovik.android.splashid.screens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.TextView;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.utils.SecretKeyWrapper;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Lock screen that unlocks with a fingerprint, started for a result as NewLockScreenActivity is.
 * The fingerprint releases the password that ActionsListFragment stored, wrapped by
 * SecretKeyWrapper under "splashid", and the result is NewLockScreenActivity's: "true" with the
 * password. "Use password" (or a fingerprint that can't be used) answers "forgotPassword" and sets
 * HomeScreenActivity.NO_FINGERPRINT, so the caller, still locked, shows the password screen next.
 * Back answers "false".
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintActivity extends BaseFragmentActivity {

	/** The key that ActionsListFragment creates with user authentication required. */
	private static final String KEY_NAME = "splashid_fingerprint";

	FingerprintManager fingerprintManager;
	CancellationSignal cancellationSignal;
	TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SplashIDSharedPreferences.setScreenLocked(this, true);
		setContent(R.layout.activity_fingerprint);
		statusText = (TextView) findViewById(R.id.tv_fingerprint_status);
		findViewById(R.id.btn_use_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usePassword();
			}
		});
		fingerprintManager = (FingerprintManager) getSystemService(Activity.FINGERPRINT_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Cipher cipher = initCipher();
		// A password change asks for the old password typed.
		if (cipher == null || NewLockScreenActivity.mIspwdChanger || fingerprintManager == null
				|| !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()
				|| new SplashIDDatabaseHandler(this).readStoredFingerprint() == null) {
			usePassword();
			return;
		}
		cancellationSignal = new CancellationSignal();
		fingerprintManager.authenticate(FingerprintCryptoFactory.createCryptoObject(cipher),
				cancellationSignal, 0, authenticationCallback, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (cancellationSignal != null) {
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("result", "false");
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The cipher of the fingerprint-bound key, or null when the key is missing or was invalidated
	 * by a newly enrolled fingerprint.
	 */
	Cipher initCipher() {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
			Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			cancellationSignal = null;
			unlock();
		}

		@Override
		public void onAuthenticationFailed() {
			statusText.setText(R.string.fingerprint_not_recognized);
		}

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			// Canceled is this screen's own cancel on pause; after any other error (too many tries,
			// sensor gone) only the password is left.
			if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
				cancellationSignal = null;
				usePassword();
			}
		}
	};

	/**
	 * Unwraps the stored password and hands it back as NewLockScreenActivity's launchApp does. A
	 * password that no longer opens the records (changed on another device) has to be typed.
	 */
	void unlock() {
		String password = null;
		try {
			byte[] stored = new SplashIDDatabaseHandler(this).readStoredFingerprint();
			password = new SecretKeyWrapper(this, "splashid").RSADecrypt(stored);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (password == null || !Arrays.equals(SplashBlowfishCryptor.createRecordDecryptor(password).encryptCrib(),
				new SplashIDDatabaseHandler(this).getEncryptedPwd())) {
			usePassword();
			return;
		}
		SplashIDSharedPreferences.setScreenLocked(this, false);
		SplashIDSharedPreferences.setResetTime(this, System.currentTimeMillis());
		Intent intent = new Intent();
		intent.putExtra("result", "true");
		intent.putExtra("password", password);
		setResult(RESULT_OK, intent);
		finish();
	}

	void usePassword() {
		HomeScreenActivity.NO_FINGERPRINT = true;
		Intent intent = new Intent();
		intent.putExtra("result", "forgotPassword");
		setResult(RESULT_OK, intent);
		finish();
	}
}
