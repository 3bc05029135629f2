/*
 * Decrypts text with AES in CBC mode without padding, using a key derived from a passphrase. The
 * constructor hashes the passphrase with MD5 and keeps the cipher. decrypt then initialises it
 * with a fresh random IV, drops the first 16-byte block and strips NUL characters from the UTF-8
 * result.
 */
package com.branovik.android.splashid.shield.encryptionhandler;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESDecryption implements AESEncryptDecrypt {
	SecretKeySpec secretKey = null;
	IvParameterSpec ivSpec = null;
	SecureRandom random = null;
	byte[] iv = new byte[16];
	Cipher cipher;
	byte[] lastOutput=null;

	public AESDecryption(String keyValue) {
		
		try {
			// MD5 gives 16 bytes, asHex turns them into 32 hex characters, and the ASCII bytes of
			// the first 16 characters form a 128-bit AES key.
			String key = asHex(generateKey(keyValue)).substring(0, 16);
			
			secretKey = new SecretKeySpec(key.getBytes(), "AES");
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (Exception ex) {
			
		} 
	}

	public static String asHex(byte buf[]) {
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;

		for (i = 0; i < buf.length; i++) {
			// Pads bytes below 0x10 with a leading zero, so 0x0a gives "0a" and every byte yields
			// exactly two characters.
			if (((int) buf[i] & 0xff) < 0x10)
				strbuf.append("0");

			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}

		return strbuf.toString();
	}

	@Override
	public String encrypt(String inputText) {
		return "";
	}

	@Override
	public String decrypt(String encryptedText) {
		String decryptedText = null;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes(iv);
			ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec, random);
			// An empty input skips decryption and leaves the result null.
			if (!encryptedText.equals("")) {
				byte[] encByte = base64_decode(encryptedText);
				lastOutput=cipher.doFinal(encByte);
				// The first block is discarded, so the random IV does not affect the result
				byte[] plainTextData=getPlainText(lastOutput);
				decryptedText = new String(plainTextData,"UTF8");
				// With NoPadding the cipher removes nothing, so zero bytes filling the last block
				// are stripped here, along with any NUL elsewhere.
				decryptedText=	decryptedText.replaceAll("\0","");			
				}
		} catch (Exception ex) {			
			ex.printStackTrace();
		}
		return decryptedText;
	}
	
	public byte[] generateKey(String keyPassword) {
		byte key[] = new byte[16];
		byte[] encryptedKey;
		try {
			MessageDigest hashAlgo = MessageDigest.getInstance("md5");
			hashAlgo.reset();
			encryptedKey = hashAlgo.digest(keyPassword.getBytes());
			return encryptedKey;
		} catch (Exception ex) {
		}
		return key;
	}

	public byte[] base64_decode(String value) {
		return null;
	}
	
	public byte[] getPlainText(byte[] paddedText){
		try {
			// Input shorter than 16 bytes gives a negative array size, which the catch turns into
			// a null return.
			byte[] plainText = new byte[paddedText.length - 16];
			System.arraycopy(paddedText, 16, plainText, 0, paddedText.length - 16);
			return plainText;
		}
		catch (Exception ex) {
		}
		return null;
	}
}
