package com.branovik.android.splashid.encryptionhandler;

/**
 * Byte and hex text conversion.
 */
public class BinConverter {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Lower-case hex, two digits a byte. */
	public static String bytesToHexStr(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
