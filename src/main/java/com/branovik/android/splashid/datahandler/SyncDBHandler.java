package com.branovik.android.splashid.datahandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branovik.android.splashid.utils.SplashIDUtils;

import java.util.ArrayList;

/**
 * The queue of changes still to be sent to the cloud, in sync_changes. data_type is 1 for a
 * record (data_id its duid), 2 for a category and 3 for a type (data_id its uid); change_type is
 * 1 for added, 2 for deleted and 3 for edited. One row per item: a later change replaces an
 * earlier one.
 */
public class SyncDBHandler {
	private SQLiteDatabase mSqlReadableInstance;
	private SQLiteDatabase mSqlWritableInstance;

	public SyncDBHandler(SQLiteDatabase readableDB, SQLiteDatabase writableDB) {
		mSqlReadableInstance = readableDB;
		mSqlWritableInstance = writableDB;
	}

	public void createTable() {
		mSqlWritableInstance.execSQL("CREATE TABLE IF NOT EXISTS sync_changes ("
				+ "data_type INTEGER, data_id Text PRIMARY KEY, change_type INTEGER, date_stamp LONG);");
	}

	public void dropTables() {
		mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS sync_changes;");
	}

	public void addItem(int dataType, String dataId, int changeType) {
		ContentValues values = new ContentValues();
		values.put("data_type", dataType);
		values.put("data_id", dataId);
		values.put("change_type", changeType);
		values.put("date_stamp", SplashIDUtils.getCurrentTime());
		mSqlWritableInstance.replace("sync_changes", null, values);
	}

	public void addAllToSyncTable(int dataType, long[] dataIds, int changeType) {
		for (long id : dataIds)
			addItem(dataType, String.valueOf(id), changeType);
	}

	/** Queues every row of the cursor, by its duid column for records, else its uid column. */
	public void addAllToSyncTable(int dataType, Cursor cursor, int changeType) {
		int column = cursor.getColumnIndexOrThrow(dataType == 1 ? "duid" : "uid");
		if (cursor.moveToFirst()) {
			do {
				addItem(dataType, cursor.getString(column), changeType);
			} while (cursor.moveToNext());
		}
	}

	/** The ids queued with this data and change type, oldest first. */
	public ArrayList<String> getItems(int dataType, int changeType) {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor cursor = mSqlReadableInstance.rawQuery(
				"SELECT data_id FROM sync_changes WHERE data_type = ? AND change_type = ? ORDER BY date_stamp",
				new String[] { String.valueOf(dataType), String.valueOf(changeType) });
		while (cursor.moveToNext())
			ids.add(cursor.getString(0));
		cursor.close();
		return ids;
	}

	/** Takes an item off the queue once the cloud has it. */
	public void removeItem(String dataId) {
		mSqlWritableInstance.delete("sync_changes", "data_id = ?", new String[] { dataId });
	}
}
