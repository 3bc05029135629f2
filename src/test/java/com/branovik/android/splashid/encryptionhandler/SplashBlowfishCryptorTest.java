/*
 * Checks the cryptor: record values encrypted under a password decrypt correctly only under that
 * password, and blob conversion goes through the shared cryptor in SplashIDWorldObject. The crib
 * is the same bytes for the same password and differs otherwise, a stored password rebuilds an
 * equivalent record cryptor, and byte buffers round-trip under a fixed key. resetWorld puts a
 * SplashCryptorNullObject back after each test, because the blob test replaces that shared static
 * cryptor.
 */
package com.branovik.android.splashid.encryptionhandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Record, crib, password and icon encryption. */
public class SplashBlowfishCryptorTest {

	@After
	public void resetWorld() {
		SplashIDWorldObject.cryptorRecords = new SplashCryptorNullObject();
	}

	@Test
	public void recordValuesRoundTripUnderTheirPasswordOnly() {
		// The text holds a space and the non-ASCII "é", so the round trip also covers multi-byte
		// characters.
		byte[] stored = SplashBlowfishCryptor.createRecordDecryptor("pa55 word").encryptString("jdoe s3cret é");
		assertEquals("jdoe s3cret é", SplashBlowfishCryptor.createRecordDecryptor("pa55 word").decryptString(stored));
		// A wrong password does not throw here; it yields text that differs from the original.
		assertNotEquals("jdoe s3cret é", SplashBlowfishCryptor.createRecordDecryptor("other").decryptString(stored));
	}

	@Test
	public void databaseBlobsGoThroughTheCurrentCryptor() {
		SplashIDWorldObject.cryptorRecords = SplashBlowfishCryptor.createRecordDecryptor("pw");
		byte[] blob = SplashIDEncryptorUtil.convertStringToBlob("My Bank");
		// The blob differs from the plain UTF-8 bytes, which shows the conversion went through the
		// cryptor set just above.
		assertFalse(Arrays.equals("My Bank".getBytes(StandardCharsets.UTF_8), blob));
		assertEquals("My Bank", SplashIDEncryptorUtil.convertBlobToString(blob));
		// empty type fields are stored as "" and read back through trim()
		assertEquals("", SplashIDEncryptorUtil.convertBlobToString(new byte[0]));
		assertEquals("", SplashIDEncryptorUtil.convertBlobToString(null));
	}

	@Test
	public void cribAcceptsTheRightPasswordAndRejectsAWrongOne() {
		byte[] stored = SplashBlowfishCryptor.createRecordDecryptor("right").encryptCrib();
		// Encrypting the crib twice under one password gives equal bytes, which is what allows a
		// stored crib to check a password; a change of case alone already gives different bytes.
		assertArrayEquals(stored, SplashBlowfishCryptor.createRecordDecryptor("right").encryptCrib());
		assertFalse(Arrays.equals(stored, SplashBlowfishCryptor.createRecordDecryptor("wrong").encryptCrib()));
		assertFalse(Arrays.equals(stored, SplashBlowfishCryptor.createRecordDecryptor("Right").encryptCrib()));
	}

	@Test
	public void storedPasswordRebuildsTheSameRecordCryptor() {
		// HomeScreenActivity's unlock path: password under the app key, back to bytes, cryptor
		byte[] pwdBytes = SplashBlowfishCryptor.encryptPassword("pa55");
		assertEquals("pa55", SplashBlowfishCryptor.decryptPassword(pwdBytes));
		// trim drops any characters at or below space at both ends, such as zero padding the
		// decrypted buffer may carry.
		String pwdStr = new String(SplashBlowfishCryptor.decryptPasswordToByteBuffer(pwdBytes)).trim();
		SplashBlowfishCryptor fromStored = new SplashBlowfishCryptor();
		// Keying from the recovered string's ASCII bytes must match createRecordDecryptor on the
		// plain password, since a value encrypted that way decrypts here.
		fromStored.initWithByteBufferPassword(SplashIDEncryptorUtil.getASCIIBytesForString(pwdStr));
		byte[] value = SplashBlowfishCryptor.createRecordDecryptor("pa55").encryptString("value");
		assertEquals("value", fromStored.decryptString(value));
	}

	@Test
	public void iconBuffersRoundTripUnderTheExportKey() {
		// The 300 bytes run through every byte value and wrap around, and 300 is not a multiple of
		// 8, so the length is kept through the round trip too.
		byte[] icon = new byte[300];
		for (int i = 0; i < icon.length; i++)
			icon[i] = (byte) i;
		SplashBlowfishCryptor writer = new SplashBlowfishCryptor();
		writer.init("1ABC2DEFG3HIJKL4MNOPQR5STUVWXYZ6".getBytes(StandardCharsets.UTF_8));
		byte[] encrypted = writer.encryptByteBuffer(icon);
		SplashBlowfishCryptor reader = new SplashBlowfishCryptor();
		reader.init("1ABC2DEFG3HIJKL4MNOPQR5STUVWXYZ6".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(icon, reader.decryptByteBuffer(encrypted));
		SplashBlowfishCryptor other = new SplashBlowfishCryptor();
		other.init("another word".getBytes(StandardCharsets.UTF_8));
		// The same ciphertext decrypted under another key does not give the icon back.
		assertTrue(!Arrays.equals(icon, other.decryptByteBuffer(encrypted)));
	}
}
