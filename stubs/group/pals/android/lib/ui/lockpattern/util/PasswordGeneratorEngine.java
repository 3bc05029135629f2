/*
 * Stand-in for the lock-pattern library's PasswordGeneratorEngine (no registry here serves it).
 * Draws random passwords with SecureRandom from the character classes that a bit mask asks for.
 */
package group.pals.android.lib.ui.lockpattern.util;

import java.security.SecureRandom;

public class PasswordGeneratorEngine {
	/** Mask bit of each class, in the order of CLASS_CHARS. Other bits select nothing. */
	private static final int[] CLASS_BITS = { 0x01, 0x02, 0x04, 0x08, 0x10 };
	private static final String[] CLASS_CHARS = {
			"abcdefghijklmnopqrstuvwxyz",
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ",
			"0123456789",
			"!@#$%^&*-_+=?",
			"()[]{}<>~`|\\/:;,.'\"" };

	private final SecureRandom random = new SecureRandom();

	/**
	 * Writes length random characters into the start of buffer and returns buffer; its remaining
	 * characters are left as they are. Each character comes from the union of the classes set in
	 * classMask (0x01 lower case, 0x02 upper case, 0x04 digits, 0x08 special characters, 0x10
	 * symbols), and when length allows, each asked class appears at least once, at a random place.
	 * With no class asked, nothing is written.
	 */
	public char[] randomword(int length, int classMask, char[] buffer) {
		StringBuilder pool = new StringBuilder();
		int asked = 0;
		for (int c = 0; c < CLASS_BITS.length; c++) {
			if ((classMask & CLASS_BITS[c]) != 0) {
				pool.append(CLASS_CHARS[c]);
				asked++;
			}
		}
		if (asked == 0) {
			return buffer;
		}
		for (int i = 0; i < length; i++) {
			buffer[i] = pool.charAt(random.nextInt(pool.length()));
		}
		if (length >= asked) {
			// Distinct random places, one for each asked class (a partial Fisher-Yates shuffle).
			int[] places = new int[length];
			for (int i = 0; i < length; i++) {
				places[i] = i;
			}
			int k = 0;
			for (int c = 0; c < CLASS_BITS.length; c++) {
				if ((classMask & CLASS_BITS[c]) != 0) {
					int j = k + random.nextInt(length - k);
					int place = places[j];
					places[j] = places[k];
					places[k] = place;
					buffer[place] = CLASS_CHARS[c].charAt(random.nextInt(CLASS_CHARS[c].length()));
					k++;
				}
			}
		}
		return buffer;
	}
}
