package com.branovik.android.splashid.utils;

import java.security.SecureRandom;

import android.content.Context;

/**
 * New random ids: a uid is 16 upper-case hex digits (never the Unfiled all-zero uid); a duid is
 * a positive decimal number below 10^15.
 */
public class UID {

	private static final SecureRandom RANDOM = new SecureRandom();

	public UID(Context context) {
	}

	public String getUID() {
		long value;
		do {
			value = RANDOM.nextLong();
		} while (value == 0);
		return String.format("%016X", value);
	}

	public String getDUID() {
		long value;
		do {
			value = (RANDOM.nextLong() & Long.MAX_VALUE) % 1000000000000000L;
		} while (value == 0);
		return String.valueOf(value);
	}
}
