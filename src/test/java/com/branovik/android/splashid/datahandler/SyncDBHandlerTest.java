/*
 * Checks the SyncDBHandler queue on an in-memory SQLite database that setUp creates for each test
 * and tearDown closes. Ids are added with two integers, read back with getItems under those
 * integers and removed by id. The second test queues ids both from a cursor over a records table
 * and from a plain long array.
 */
package com.branovik.android.splashid.datahandler;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queue of changes waiting for the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SyncDBHandlerTest {

	private SQLiteDatabase db;
	private SyncDBHandler queue;

	@Before
	public void setUp() {
		db = SQLiteDatabase.create(null);
		// The same connection is passed for both constructor arguments.
		queue = new SyncDBHandler(db, db);
		queue.createTable();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void laterChangeOfAnItemReplacesTheEarlierOne() {
		queue.addItem(2, "00000000000000C1", 1);
		// A second add of the same id under another last value replaces the first, so the id is
		// found only under 2.
		queue.addItem(2, "00000000000000C1", 2);
		assertEquals(Collections.emptyList(), queue.getItems(2, 1));
		assertEquals(Arrays.asList("00000000000000C1"), queue.getItems(2, 2));
		queue.removeItem("00000000000000C1");
		assertEquals(Collections.emptyList(), queue.getItems(2, 2));
	}

	@Test
	public void recordCursorsAndIdListsAreQueuedByDuid() {
		db.execSQL("CREATE TABLE recordstable (uid TEXT PRIMARY KEY, duid LONG UNIQUE)");
		for (long duid : new long[] { 11, 12 }) {
			ContentValues values = new ContentValues();
			values.put("uid", "U" + duid);
			values.put("duid", duid);
			db.insert("recordstable", null, values);
		}
		Cursor cursor = db.rawQuery("SELECT * FROM recordstable ORDER BY duid", null);
		// The cursor is left on its last row, yet both 11 and 12 must be queued, so
		// addAllToSyncTable has to read every row whatever the cursor position.
		cursor.moveToLast();
		queue.addAllToSyncTable(1, cursor, 3);
		cursor.close();
		queue.addAllToSyncTable(1, new long[] { 13 }, 3);
		// The ids are sorted before comparing, so the check does not depend on the order getItems
		// returns.
		assertEquals(Arrays.asList("11", "12", "13"), sorted(queue.getItems(1, 3)));
	}

	private static java.util.List<String> sorted(java.util.List<String> ids) {
		Collections.sort(ids);
		return ids;
	}
}
