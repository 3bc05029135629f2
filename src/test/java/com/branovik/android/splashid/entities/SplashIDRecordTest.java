/*
 * Checks SplashIDRecord equality and ordering, and the ordering of SplashIDType. The record helper
 * gives every record the same type, category and notes plus ten values, the tenth being the
 * modDate text. Equality and hash codes must ignore uid, duid and that tenth value, but not the
 * password, category or notes. Record sorting reads the static SplashIDRecord.sortType, which
 * resetSort sets back to 0 after each test.
 */
package com.branovik.android.splashid.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/** Record equality as de-dupe uses it, and record and type ordering. */
public class SplashIDRecordTest {

	@After
	public void resetSort() {
		SplashIDRecord.sortType = 0;
	}

	private static SplashIDRecord record(String uid, long duid, String name, String modDate) {
		SplashIDRecord r = new SplashIDRecord();
		r.setUid(uid);
		r.setDuid(duid);
		r.setTypeID("0000000000000012");
		r.setCategoryID("0000000000000002");
		r.setValues(new String[] { name, "jdoe", "s3cret", "", "", "", "", "", "", modDate });
		r.setNotes("note");
		return r;
	}

	@Test
	public void importedCopyEqualsItsOriginal() {
		SplashIDRecord original = record("A1", 1, "My Bank", "2020-01-01 10:00:00 +0000");
		SplashIDRecord copy = record("B2", 2, "My Bank", "2024-05-05 10:00:00 +0000");
		// The uid, duid and tenth value all differ, yet the records are equal, so their hash codes
		// must be equal too.
		assertEquals(original, copy);
		assertEquals(original.hashCode(), copy.hashCode());

		SplashIDRecord otherPassword = record("C3", 3, "My Bank", "");
		// getValues hands back the array the record holds, since writing into it is enough to make
		// the records unequal.
		otherPassword.getValues()[2] = "changed";
		assertNotEquals(original, otherPassword);
		SplashIDRecord otherCategory = record("D4", 4, "My Bank", "");
		otherCategory.setCategoryID("0000000000000000");
		assertNotEquals(original, otherCategory);
		SplashIDRecord otherNotes = record("E5", 5, "My Bank", "");
		// Null notes against "note" must compare unequal rather than throw.
		otherNotes.setNotes(null);
		assertNotEquals(original, otherNotes);
	}

	@Test
	public void recordsSortBySortType() {
		SplashIDRecord bank = record("A", 1, "bank", "");
		bank.setLastModifiedTime(100);
		SplashIDRecord amazon = record("B", 2, "Amazon", "");
		amazon.setLastModifiedTime(300);
		SplashIDRecord car = record("C", 3, "Car", "");
		car.setLastModifiedTime(200);
		ArrayList<SplashIDRecord> list = new ArrayList<SplashIDRecord>(Arrays.asList(bank, amazon, car));

		Collections.sort(list);
		// With sortType 0 the order is by title ignoring case: "Amazon", "bank", "Car".
		assertEquals(Arrays.asList(amazon, bank, car), list);

		// sortType 3 orders by last modified time, newest first: 300, 200, then 100.
		SplashIDRecord.sortType = 3;
		Collections.sort(list);
		assertEquals(Arrays.asList(amazon, car, bank), list);
	}

	@Test
	public void typesSortByNameIgnoringCase() {
		SplashIDType web = new SplashIDType("Web Logins", 21, 4, new String[10], "1");
		SplashIDType bank = new SplashIDType("bank Accounts", 2, 4, new String[10], "2");
		SplashIDType cards = new SplashIDType("Credit Cards", 3, 18, new String[10], "3");
		ArrayList<SplashIDType> types = new ArrayList<SplashIDType>(Arrays.asList(web, bank, cards));
		Collections.sort(types);
		// "bank Accounts" comes first although it starts lower case; a case-sensitive compare
		// would put "Credit Cards" and "Web Logins" ahead of it.
		assertEquals(Arrays.asList(bank, cards, web), types);
	}
}
