package com.branovik.android.splashid.utils;

import java.security.SecureRandom;

/**
 * Random words of letters and digits, e.g. the key an export's content is encrypted under.
 */
public class RandomString {

	private static final char[] SYMBOLS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final int length;

	public RandomString(int length) {
		this.length = length;
	}

	public String getRandomWord() {
		char[] word = new char[length];
		for (int i = 0; i < length; i++)
			word[i] = SYMBOLS[RANDOM.nextInt(SYMBOLS.length)];
		return new String(word);
	}
}
