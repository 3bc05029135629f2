/*
 * Stores and reads SQLite rows for records, each holding ten value fields, notes and attachment
 * name/key kept as blobs through SplashIDEncryptorUtil, plus category and type uids. Companion
 * tables track which records were edited (editedrecordstable), deleted (deletedrecordstable), are
 * local-only (localrectable), how often they were opened (recvisitedcount) and when they were
 * added and viewed (viewedrectable). The list and detail readers store their query result in
 * currentCursor and then call small getters that read columns by fixed position, so those getters
 * only work against the column layout of the query that set the cursor. createTable must run
 * before any read or write. A schema upgrade goes temp table, copy, drop, rename.
 */
package com.branovik.android.splashid.datahandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.utils.SplashIDUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordDBHandler {

	private SQLiteDatabase mSqlWritableInstance;
	private SQLiteDatabase mSqlReadableInstance;
	/**
	 * Shared row source for the positional getters below; each list or detail builder assigns it,
	 * iterates it and closes it, so it is only meaningful during that loop and is not guarded
	 * against concurrent callers.
	 */
	Cursor currentCursor = null;
	static String[] sampleStrings = new String[18];

	public RecordDBHandler(SQLiteDatabase mSqlReadableInstance,
			SQLiteDatabase mSqlWritableInstance) {
		this.mSqlReadableInstance = mSqlReadableInstance;
		this.mSqlWritableInstance = mSqlWritableInstance;
	}

	/**
	 * Index 14 is categoryuid only in the column list selected by getDetailedViewRecords and
	 * getRecordsForSVID. In the full rec.* layout it is value10.
	 */
	private String getCategoryUID2() {
		String categoryuid = currentCursor.getString(14);
		return categoryuid;
	}

	/**
	 * Prefers the custom type uid (column 17) and its table, falling back to the built-in type uid
	 * (column 4) and typestable when the custom uid is null or empty. Unfiled uids and unmatched
	 * rows both yield 0. The table name is concatenated into the SQL, but it is always one of the
	 * two literals above.
	 */
	private int getIconID() {

		String id = getCustomTypeUID();
		String tableName = "customtypestable";
		if (id == null || id.isEmpty()) {
			id = getTypeUID();
			tableName = "typestable";
		}
		int iconID = 0;
		if (!SplashIDUtils.unfiledUID(id)) {

			StringBuffer selectBuffer = new StringBuffer("select iconid from "
					+ tableName + " where uid = ?");
			Cursor cursor = mSqlWritableInstance.rawQuery(
					selectBuffer.toString(),
					new String[] { String.valueOf(id) });

			if (cursor.moveToFirst()) {
				iconID = cursor.getInt(0);
			}
			cursor.close();
		}
		return iconID;
	}

	/**
	 * Builds ten sample records spread over the first two sample category ids from
	 * CategoryDBHandler. Each uses a fixed type uid, a title and up to eight field values, with
	 * unused fields left empty.
	 */
	private SplashIDRecord[] getSampleUserRecords() {
		SplashIDRecord[] records = new SplashIDRecord[] {
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[0],
						"000000000000000C", "AAA Member ID [Sample]",
						"3874392798", "John Doe", "07/2012", "", "", ""),
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[0],
						"000000000000000F", "Adobe Photoshop [Sample]",
						"65456-54656-5645465", "01/04", "", "", "", ""),
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[1],
						"0000000000000012", "Amazon.com [Sample]", "johndoe",
						"mom67rib", "www.amazon.com", "", "",
						"Customer Service: 800-555-1212"),
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[1],
						"0000000000000001", "Checking Account [Sample]",
						"92-5643-2410", "8616", "John Doe", "Wells Fargo",
						"310-555-1212", ""),
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[0],
						"0000000000000009", "Delta Skymiles [Sample]",
						"D0934998", "John Doe", "4/25/13", "", "", ""),
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[1],
						"000000000000000A", "Driver License [Sample]",
						"654541", "John Doe", "04/1961", "", "", ""),
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[1],
						"0000000000000007", "Gmail Settings [Sample]", "jdoe",
						"bleb76ro", "mail.gmail.com", "mail.gmail.com", "", ""),
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[0],
						"0000000000000005", "Gym Locker Combo [Sample]",
						"1234", "Gould's Gym", "", "", "", ""),
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[1],
						"000000000000000B", "Health Insurance [Sample]",
						"6554317", "12345", "John Doe", "", "", ""),
				new SplashIDRecord(CategoryDBHandler.sampleCategoryIds[1],
						"0000000000000006", "Visa Card [Sample]",
						"1234-5555-6666-7777", "03/06", "John Doe", "2897",
						"MBNA", "") };

		return records;

	}

	/**
	 * Resolves the type name for the row in currentCursor using column 13, which is typeuid in the
	 * detailed-view projection. Unfiled uids and uids with no typestable row both give "Unfiled";
	 * otherwise the stored name blob is converted to text.
	 */
	private String getTypeName() {
		String typeName;
		String typeUID = getTypeUID2();
		if (SplashIDUtils.unfiledUID(typeUID)) {
			typeName = "Unfiled";
		} else {
			StringBuffer selectBuffer = new StringBuffer(
					"select name from typestable  where uid = ?");
			Cursor cursor = mSqlWritableInstance.rawQuery(
					selectBuffer.toString(),
					new String[] { String.valueOf(typeUID) });
			if (cursor.moveToFirst()) {

				typeName = SplashIDEncryptorUtil
						.convertBlobToString(cursor.getBlob(0));
			} else {
				typeName = "Unfiled";
			}
			cursor.close();
		}
		return typeName;
	}

	/**
	 * Like getCategoryUID2, this index matches the detailed-view projection, where column 13 is
	 * typeuid.
	 */
	private String getTypeUID2() {
		String typeuid = currentCursor.getString(13);
		return typeuid;
	}

	/**
	 * Reads the category uid through getCategoryUID2, so currentCursor must hold a detailed-view
	 * row. Unfiled uids and categories with no row in catagoriestable both fall back to "Unfiled".
	 */
	String getCategoryName() {

		String cateorgyUID = getCategoryUID2();

		if (!SplashIDUtils.unfiledUID(cateorgyUID)) {

			StringBuffer selectBuffer = new StringBuffer(
					"select name from catagoriestable  where uid = ?");

			Cursor cursor = mSqlReadableInstance.rawQuery(
					selectBuffer.toString(),
					new String[] { String.valueOf(cateorgyUID) });
			if (cursor.moveToFirst()) {
				String categoryName = SplashIDEncryptorUtil
						.convertBlobToString(cursor.getBlob(0));
				cursor.close();
				return categoryName;
			}
			cursor.close();

		}
		return "Unfiled";

	}

	/**
	 * Assigns fresh duid and uid values, inserts the record and marks it local-only according to
	 * record.isLocalOnly. The isLocalRecord argument plays no part in that. Any exception,
	 * including one from id generation, makes the method return false. A SQLiteException from the
	 * insert prints a stack trace before returning false.
	 */
	public boolean addNewRecord(SplashIDRecord record, boolean fromEdit,
			boolean isLocalRecord, Context context) {

		try {
			long newUDID;
			boolean res;
			// recordExists returns true when the id is free, so each loop repeats until an unused
			// id is generated. Without this check, the UNIQUE duid or uid primary key would make
			// the insert fail.
			do {
				newUDID = SplashIDUtils.getUniqueLongID(context);
				res = recordExists(newUDID, null, false);
			} while (!res);
			record.setDuid(newUDID);
			String uid;
			do {
				uid = SplashIDUtils.getUniqueIDString(context);
				res = recordExists(0, uid, true);
			} while (!res);
			record.setUid(uid);

			ContentValues values = new ContentValues();
			values.put("uid", record.getUid());
			values.put("duid", record.getDuid());
			values.put("palmuid", record.palmuid);
			values.put("categoryuid", record.getCategoryID());
			values.put("typeuid", record.getTypeID());
			values.put("notes",
					SplashIDEncryptorUtil.convertStringToBlob(record.getNotes()));
			values.put("hascustomfield", record.getHasCustomType());
			values.put("customtypeuid", record.getCustomtTypeID());
			values.put("flags", record.getFlags());
			if (record.getAttachmentName() != null
					|| !TextUtils.isEmpty(record.getAttachmentName())) {
				values.put(
						"ATTACHMENTNAME",
						SplashIDEncryptorUtil.convertStringToBlob(record
								.getAttachmentName()));
				values.put(
						"ATTACHMENTNPASSKEY",
						SplashIDEncryptorUtil.convertStringToBlob(record
								.getAttachmentKey()));
			}
			values.put("DATESTAMP", SplashIDUtils.getCurrentTime());
			for (int i = 0; i < 10; i++) {
				values.put(new StringBuffer("value").append(i + 1).toString(),
						SplashIDEncryptorUtil.convertStringToBlob(record
								.getValues()[i]));
			}
			try {
				mSqlWritableInstance.insertOrThrow("recordstable", null, values);
				// Runs only after a successful insert. Passing isFromEdit true means the new
				// record is always entered in editedrecordstable here, whatever fromEdit says.
				switchLocalRecord(record.getUid(), record.getDuid(),
						record.isLocalOnly, true);
				// Added and viewed dates are written on a separate thread, so the method can
				// return before the viewedrectable row exists. isOverWr false keeps any existing
				// row for the same duid unchanged.
				new Thread() {
					@Override
					public void run() {
						super.run();
						long timeStamp = SplashIDUtils.getCurrentTime();
						record.setViewedTime(timeStamp);
						record.setAddedTime(timeStamp);
						updateRecDate(record.getDuid(), timeStamp, timeStamp,
								false);
					}
				}.start();
			} catch (SQLiteException e) {
				e.printStackTrace();
				return false;
			}
			if (fromEdit) {
				setDataRecordStateEdited(record.getUid(), record.getDuid());
			}

			return true;
		}

		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Writes a record received from outside with its existing uid and duid instead of generating
	 * new ones. values[12] must hold a numeric timestamp; if it is missing or not a number, the
	 * exception is caught and the method returns false before anything is written.
	 */
	public boolean addRecordFromCloud(SplashIDRecord record, boolean fromSync) {

		try {

			ContentValues values = new ContentValues();
			values.put("uid", record.getUid());
			values.put("duid", record.getDuid());
			values.put("palmuid", record.palmuid);
			values.put("categoryuid", record.getCategoryID());
			values.put("typeuid", record.getTypeID());
			values.put("notes",
					SplashIDEncryptorUtil.convertStringToBlob(record.getNotes()));
			values.put("hascustomfield", record.getHasCustomType());
			values.put("customtypeuid", record.getCustomtTypeID());
			values.put("flags", record.getFlags());
			if (record.getAttachmentName() != null) {
				values.put(
						"ATTACHMENTNAME",
						SplashIDEncryptorUtil.convertStringToBlob(record
								.getAttachmentName()));
				values.put(
						"ATTACHMENTNPASSKEY",
						SplashIDEncryptorUtil.convertStringToBlob(record
								.getAttachmentKey()));
			}
			// The stored DATESTAMP is the incoming time minus SplashIDUtils.getRawOffset(). For
			// example, 1000000 with an offset of 3600000 is stored as -2600000. The added date
			// written by the thread below keeps the unadjusted value.
			values.put("DATESTAMP",
					Long.parseLong(record.getValues()[12])
							- SplashIDUtils.getRawOffset());

			for (int i = 0; i < 10; i++) {
				values.put(new StringBuffer("value").append(i + 1).toString(),
						SplashIDEncryptorUtil.convertStringToBlob(record
								.getValues()[i]));
			}
			// replace performs INSERT OR REPLACE. An existing row with the same uid or the same
			// duid is removed and rewritten, so re-importing a record overwrites it instead of
			// failing on the uid primary key or the UNIQUE duid.
			mSqlWritableInstance.replace("recordstable", null, values);
			// The viewed date is set to 0 and the added date to the raw values[12] time. As in
			// addNewRecord, isOverWr false leaves an existing viewedrectable row as it was.
			new Thread() {
				@Override
				public void run() {
					super.run();
					SplashIDUtils.getCurrentTime();
					record.setViewedTime(0);
					record.setAddedTime(Long.parseLong(record.getValues()[12]));
					updateRecDate(record.getDuid(), record.getAddedTime(),
							record.getViewedTime(), false);
				}
			}.start();
			if (fromSync) {
				setDataRecordStateEdited(record.getUid(), record.getDuid());
			}
			return true;
		}

		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Wraps all the writes in one transaction. addRecordFromCloud catches its own exceptions and
	 * returns false, and an OutOfMemoryError is caught here, so a failing record is skipped and
	 * the transaction is still committed. A null or empty list does nothing.
	 */
	public void addRecordsListToDatabase(ArrayList<SplashIDRecord> records) {

		if (records != null && records.size() > 0) {
			mSqlWritableInstance.beginTransaction();
			int count = records.size();
			for (int i = 0; i < count; i++) {
				try {
					addRecordFromCloud(records.get(i), false);
				} catch (OutOfMemoryError memoryError) {
					memoryError.printStackTrace();
				}
			}

			mSqlWritableInstance.setTransactionSuccessful();
			mSqlWritableInstance.endTransaction();
		}
	}

	/**
	 * Case-insensitive exact match after trimming; a null text throws NullPointerException.
	 */
	public boolean allCategories(String text) {
		return ((text.trim().toLowerCase().equals("all categories")) ? true
				: false);
	}

	/**
	 * Same rule as allCategories: "  ALL TYPES " matches, but "all types x" does not.
	 */
	public boolean allTypes(String text) {
		return ((text.trim().toLowerCase().equals("all types")) ? true : false);
	}

	/**
	 * Column 5 is value1 in the rec.* layout. Unlike getValue2 to getValue10, any failure here,
	 * including a null cursor, yields null instead of propagating.
	 */
	String getValue1() {
		try {
			if (currentCursor != null) {
				return SplashIDEncryptorUtil.convertBlobToString(
						currentCursor.getBlob(5)).trim();
			}
		} catch (Exception exp) {
		}
		return null;
	}

	// Returns true when no record has the given uid (or duid), false otherwise.
	boolean recordExists(long DUID, String UID, boolean orderByUID) {
		StringBuffer selectBuffer;
		String[] selectionArgs = null;
		if (orderByUID) {
			selectBuffer = new StringBuffer(
					"select * from recordstable  where uid = ?");
			selectionArgs = new String[] { String.valueOf(UID) };
		} else {
			// The duid is concatenated into the SQL as a number, while the uid branch binds its
			// argument.
			selectBuffer = new StringBuffer(
					"select * from recordstable  where duid = " + DUID);
		}
		Cursor cursor = mSqlWritableInstance.rawQuery(selectBuffer.toString(),
				selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		if (count > 0)
			return false;
		return true;
	}

	/**
	 * First step of the schema upgrade. The new table has the same columns as recordstable, so
	 * insertIntoTemptableForUpgrade can copy rows across by position.
	 */
	public boolean createNewRecordsTableForUpgrade() {

		mSqlWritableInstance
				.execSQL("CREATE TABLE IF NOT EXISTS temprecordstableforupgrade ( uid TEXT PRIMARY KEY, duid LONG UNIQUE, palmuid LONG, categoryuid TEXT, typeuid TEXT, value1 BLOB, value2 BLOB, value3 BLOB, value4 BLOB, value5 BLOB, value6 BLOB, value7 BLOB, value8 BLOB, value9 BLOB, value10 BLOB, notes BLOB, hascustomfield BOOL, customtypeuid TEXT, flags INTEGER, ATTACHMENTNAME blob, ATTACHMENTNPASSKEY blob, VIEWCOUNTER integer, DATESTAMP LONG);");
		return true;
	}

	/**
	 * The resulting recordstable column order is what all positional getters rely on: uid 0, duid
	 * 1, palmuid 2, categoryuid 3, typeuid 4, value1–value10 5–14, notes 15, hascustomfield 16,
	 * customtypeuid 17, flags 18, attachment name 19, passkey 20, VIEWCOUNTER 21, DATESTAMP 22.
	 */
	public boolean createTable() {

		mSqlWritableInstance
				.execSQL("CREATE TABLE IF NOT EXISTS recordstable ( uid TEXT PRIMARY KEY, duid LONG UNIQUE, palmuid LONG, categoryuid TEXT, typeuid TEXT, value1 BLOB, value2 BLOB, value3 BLOB, value4 BLOB, value5 BLOB, value6 BLOB, value7 BLOB, value8 BLOB, value9 BLOB, value10 BLOB, notes BLOB, hascustomfield BOOL, customtypeuid TEXT, flags INTEGER, ATTACHMENTNAME blob, ATTACHMENTNPASSKEY blob, VIEWCOUNTER integer, DATESTAMP LONG);");
		mSqlWritableInstance
				.execSQL("CREATE TABLE IF NOT EXISTS editedrecordstable (uid TEXT PRIMARY KEY, duid LONG UNIQUE);");
		// Unlike the two statements before it, this one has no IF NOT EXISTS, so a second call on
		// the same database throws and createTable does not return.
		mSqlWritableInstance
				.execSQL("CREATE TABLE deletedrecordstable ( uid TEXT PRIMARY KEY, duid LONG);");
		return true;

	}

	/**
	 * Records every current uid/duid pair as deleted before clearing recordstable and
	 * recvisitedcount. viewedrectable, localrectable and editedrecordstable are not touched.
	 */
	public void deleteAllRecords() {
		try {
			try {
				// A constraint error, such as a uid already in deletedrecordstable, is logged and
				// the deletes below still run.
				mSqlWritableInstance
						.execSQL("insert into deletedrecordstable select uid, duid from recordstable;");
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}

			mSqlWritableInstance.execSQL("delete from recordstable;");
			mSqlWritableInstance.execSQL("delete from recvisitedcount;");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the added/viewed dates for one duid. Errors are logged, not thrown.
	 */
	public void deleteRecDate(long DUID) {
		try {
			mSqlWritableInstance.execSQL("delete from viewedrectable where duid="
					+ DUID + ";");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the row and then writes a deleted marker whose uid column holds the duid as text;
	 * for example, duid 42 is stored as ('42', 42). Any exception stops the remaining steps
	 * silently.
	 */
	public void deleteRecord(long recordDUID) {
		try {
			mSqlWritableInstance.execSQL("delete from recordstable where duid="
					+ recordDUID + ";");
			mSqlWritableInstance
					.execSQL("insert into deletedrecordstable "
							+ "values ('"
							+ recordDUID
							+ "', "
							+ recordDUID
							+ ");");
			deleteRecDate(recordDUID);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs every step in one transaction. A failure in either bulk delete skips
	 * setTransactionSuccessful, so endTransaction rolls everything back.
	 */
	public void deleteRecordswithUIDs(long[] UDIDs) {

		mSqlWritableInstance.beginTransaction();
		try {

			String DUIDs = "";

			// Builds a quoted, comma-separated list; for example, {5, 7} becomes "'5', '7'".
			for (long duid : UDIDs) {
				DUIDs = (DUIDs.equals("")) ? "'" + duid + "'" : DUIDs + ", "
						+ "'" + duid + "'";
			}

			mSqlWritableInstance
					.execSQL("delete from recordstable where duid in (" + DUIDs
							+ ")");
			mSqlWritableInstance
					.execSQL("delete from viewedrectable where duid in ("
							+ DUIDs + ")");
			// Each deleted marker is inserted in its own try, so a duplicate for one duid does not
			// stop the markers for the others.
			for (int i = 0; i < UDIDs.length; i++) {
				try {
					mSqlWritableInstance.execSQL("insert into "
							+ "deletedrecordstable values ('" + UDIDs[i]
							+ "', " + UDIDs[i] + ");");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			mSqlWritableInstance.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mSqlWritableInstance.endTransaction();
		}
	}

	/**
	 * Clears the rows of all six record tables but keeps their definitions. dropTables removes the
	 * tables themselves.
	 */
	public void deleteTables() {
		mSqlWritableInstance.execSQL("DELETE FROM recordstable;");
		mSqlWritableInstance.execSQL("DELETE FROM editedrecordstable;");
		mSqlWritableInstance.execSQL("DELETE FROM deletedrecordstable;");
		mSqlWritableInstance.execSQL("DELETE FROM localrectable;");
		mSqlWritableInstance.execSQL("DELETE FROM recvisitedcount;");
		mSqlWritableInstance.execSQL("DELETE FROM viewedrectable;");
	}

	/**
	 * Has no IF EXISTS, so it throws when recordstable is absent. In the upgrade sequence it runs
	 * after the copy and before reNameTableForUpgrade.
	 */
	public void dropTableWithTimeStamp() {
		mSqlWritableInstance.execSQL("drop table recordstable;");
	}

	public void dropTables() {
		mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS recordstable;");
		mSqlWritableInstance
				.execSQL("DROP TABLE IF EXISTS editedrecordstable;");
		mSqlWritableInstance
				.execSQL("DROP TABLE IF EXISTS deletedrecordstable;");
		mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS localrectable;");
		mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS recvisitedcount;");
		mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS viewedrectable;");
	}

	public void flushRecordsTable() {
		try {
			mSqlWritableInstance.execSQL("delete from recordstable;");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Column 26 is added_date, which exists only in queries that join viewedrectable. Elsewhere
	 * the exception is logged and 0 is returned.
	 */
	public long getAddedDate() {
		long addedDate = 0;
		try {
			addedDate = currentCursor.getLong(26);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addedDate;
	}

	/**
	 * Returns records with flags = 1, optionally narrowed by type and category. The type and
	 * category names choose the filter: a name starting with "unfiled" matches the unfiled uid,
	 * "all types"/"all categories" adds no filter, and any other name binds the given uid.
	 */
	public ArrayList<SplashIDRecord> getAllFavoritesRecords(String typeName,
			String typeUID, String catName, String categoryUID) {

		ArrayList<SplashIDRecord> allFavoriteRecords = new ArrayList<SplashIDRecord>();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		StringBuilder queryBuilder = new StringBuilder(
				"SELECT rec.*,localrec.isLocal,recvisited.count FROM recordstable rec"
						.concat(" LEFT JOIN localrectable localrec ON rec.duid=localrec.duid")
						.concat(" LEFT JOIN recvisitedcount recvisited ON rec.duid=recvisited.duid")
						.concat(" where rec.flags = 1 "));
		boolean whereFlag = true;
		// The base query already has a WHERE clause, so every filter here is appended with "and".
		if (unfiled(typeName)) {
			queryBuilder.append(" and rec.typeuid = '0000000000000000'");
		} else if (!allTypes(typeName)) {
			whereFlag = false;
			queryBuilder.append(" and rec.typeuid = ?");
			selectionArgs.add(String.valueOf(typeUID));
		}
		if (unfiled(catName)) {

			if (!whereFlag) {
				queryBuilder
						.append(" and rec.categoryuid = '0000000000000000' ");
			} else {
				queryBuilder
						.append(" and rec.categoryuid = '0000000000000000' ");
			}

		} else if (!allCategories(catName)) {

			if (!whereFlag) {
				queryBuilder.append(" and rec.categoryuid = ? ");
			} else {
				queryBuilder.append(" and rec.categoryuid = ? ");
			}
			selectionArgs.add(String.valueOf(categoryUID));
		}

		// This query does not join viewedrectable, so the loop does not read viewed or added
		// dates.
		Cursor cursor = mSqlReadableInstance.rawQuery(
				queryBuilder.toString(),
				selectionArgs.toArray(new String[selectionArgs.size()]));
		this.currentCursor = cursor;
		if (currentCursor.moveToFirst()) {
			do {
				SplashIDRecord allRecords = new SplashIDRecord();
				allRecords.setValues(new String[] { getValue1(), getValue2(),
						getValue3(), getValue4(), getValue5(), getValue6(),
						getValue7(), getValue8(), getValue9(), getValue10() });
				allRecords.setCustomtTypeID(getCustomTypeUID());
				allRecords.setFlags(getFlags());
				allRecords.setDuid(getDUID());
				allRecords.setUid(getUID());
				allRecords.setTypeID(getTypeUID());
				allRecords.setHasCustomType(hasCustomType() ? 1 : 0);
				allRecords.setCategoryID(getCategoryUID());
				allRecords.setNotes(getNotes());
				allRecords.setLastModifiedTime(getLastModifiedTime());
				allRecords.setViewedCount(getRecCount());
				allRecords.attachmentName = getAttachmentName();
				allRecords.attachmentKey = getAttachmentPassKey();
				allRecords.isLocalOnly = isLocalOnly();
				allFavoriteRecords.add(allRecords);
			} while (currentCursor.moveToNext());
		}

		cursor.close();
		return allFavoriteRecords;

	}

	/**
	 * Uses an inner JOIN on localrectable, so only records with a row there are returned.
	 * Otherwise it builds the same filtered list as getAllRecords.
	 */
	public ArrayList<SplashIDRecord> getAllLocalRecords(String typeName,
			String typeUID, String catName, String categoryUID) {

		ArrayList<SplashIDRecord> allRecords = new ArrayList<SplashIDRecord>();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		String query = "SELECT rec.*,localrec.isLocal,recvisited.count, "
				+ "recviewed.visited_date, recviewed.added_date"
				+ " FROM recordstable rec "
				+ "JOIN localrectable localrec ON rec.duid=localrec.duid "
				+ "LEFT JOIN recvisitedcount recvisited ON rec.duid=recvisited.duid "
				+ "LEFT JOIN viewedrectable recviewed ON rec.duid=recviewed.duid";

		// whereFlag is true while no WHERE clause has been written yet. The type filter clears it
		// so the category filter joins with "and". For example, "All Types" with category "Work"
		// yields " where rec.categoryuid = ?" with one bound argument.
		boolean whereFlag = true;
		if (unfiled(typeName)) {
			whereFlag = false;
			query = query.concat(" where rec.typeuid = '0000000000000000'");

		} else if (!allTypes(typeName)) {
			whereFlag = false;
			query = query.concat(" where rec.typeuid = ?");
			selectionArgs.add(String.valueOf(typeUID));
		}
		// An unfiled category compares against the literal unfiled uid instead of a bound
		// argument, so selectionArgs only grows for a named category.
		if (unfiled(catName)) {

			if (!whereFlag) {
				query = query.concat(" and rec.categoryuid = ")
						.concat("'").concat("0000000000000000").concat("' ");
			} else {
				query = query.concat(" where rec.categoryuid = ")
						.concat("'").concat("0000000000000000").concat("' ");
			}

		} else if (!allCategories(catName)) {

			if (!whereFlag) {
				query = query.concat(" and rec.categoryuid = ? ");
			} else {
				query = query.concat(" where rec.categoryuid = ? ");
			}
			selectionArgs.add(String.valueOf(categoryUID));

		}

		// The bound arguments are in the same order as the "?" marks added above: the type uid
		// first, then the category uid.
		Cursor cursor = mSqlReadableInstance.rawQuery(query,
				selectionArgs.toArray(new String[selectionArgs.size()]));

		this.currentCursor = cursor;
		if (currentCursor.moveToFirst()) {
			do {
				SplashIDRecord records = new SplashIDRecord();
				records.setValues(new String[] { getValue1(), getValue2(),
						getValue3(), getValue4(), getValue5(), getValue6(),
						getValue7(), getValue8(), getValue9(), getValue10() });
				records.setCustomtTypeID(getCustomTypeUID());
				records.setFlags(getFlags());
				records.setDuid(getDUID());
				records.setUid(getUID());
				records.setTypeID(getTypeUID());
				records.setHasCustomType(hasCustomType() ? 1 : 0);
				records.setCategoryID(getCategoryUID());
				records.setNotes(getNotes());
				records.setLastModifiedTime(getLastModifiedTime());
				records.setViewedCount(getRecCount());
				records.attachmentName = getAttachmentName();
				records.attachmentKey = getAttachmentPassKey();
				records.isLocalOnly = isLocalOnly();
				records.setViewedTime(getViewedDate());
				records.setAddedTime(getAddedDate());
				allRecords.add(records);
			} while (currentCursor.moveToNext());
		}
		cursor.close();
		return allRecords;

	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllRecCursor() {
		return mSqlReadableInstance
				.rawQuery("select * from recordstable", null);
	}

	public Cursor getAllRecDuidCursor() {
		return mSqlReadableInstance.rawQuery("select duid from recordstable",
				null);
	}

	/**
	 * Every record, optionally filtered by type and category, with its local flag, open count and
	 * dates from the three LEFT JOINs. Columns missing from those tables arrive as null and are
	 * read as 0 by the getters.
	 */
	public ArrayList<SplashIDRecord> getAllRecords(String typeName,
			String typeUID, String catName, String categoryUID) {

		ArrayList<SplashIDRecord> allRecords = new ArrayList<SplashIDRecord>();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		String query = "SELECT rec.*,localrec.isLocal,recvisited.count, "
				+ "recviewed.visited_date, recviewed.added_date"
				+ " FROM recordstable rec"
				+ " LEFT JOIN localrectable localrec ON rec.duid=localrec.duid"
				+ " LEFT JOIN recvisitedcount recvisited ON rec.duid=recvisited.duid"
				+ " LEFT JOIN viewedrectable recviewed ON rec.duid=recviewed.duid";

		// Same WHERE/AND selection as in getAllLocalRecords.
		boolean whereFlag = true;
		if (unfiled(typeName)) {
			whereFlag = false;
			query = query.concat(" where rec.typeuid = '0000000000000000'");

		} else if (!allTypes(typeName)) {
			whereFlag = false;
			query = query.concat(" where rec.typeuid = ?");
			selectionArgs.add(String.valueOf(typeUID));
		}
		if (unfiled(catName)) {

			if (!whereFlag) {
				query = query.concat(" and rec.categoryuid = ")
						.concat("'").concat("0000000000000000").concat("' ");
			} else {
				query = query.concat(" where rec.categoryuid = ")
						.concat("'").concat("0000000000000000").concat("' ");
			}

		} else if (!allCategories(catName)) {

			if (!whereFlag) {
				query = query.concat(" and rec.categoryuid = ? ");
			} else {
				query = query.concat(" where rec.categoryuid = ? ");
			}
			selectionArgs.add(String.valueOf(categoryUID));

		}

		Cursor cursor = mSqlReadableInstance.rawQuery(query,
				selectionArgs.toArray(new String[selectionArgs.size()]));

		this.currentCursor = cursor;
		if (currentCursor.moveToFirst()) {
			do {
				SplashIDRecord records = new SplashIDRecord();
				records.setValues(new String[] { getValue1(), getValue2(),
						getValue3(), getValue4(), getValue5(), getValue6(),
						getValue7(), getValue8(), getValue9(), getValue10() });
				records.setCustomtTypeID(getCustomTypeUID());
				records.setFlags(getFlags());
				records.setDuid(getDUID());
				records.setUid(getUID());
				records.setTypeID(getTypeUID());
				records.setHasCustomType(hasCustomType() ? 1 : 0);
				records.setCategoryID(getCategoryUID());
				records.setNotes(getNotes());
				records.setLastModifiedTime(getLastModifiedTime());
				records.setViewedCount(getRecCount());
				records.attachmentName = getAttachmentName();
				records.attachmentKey = getAttachmentPassKey();
				records.isLocalOnly = isLocalOnly();
				records.setViewedTime(getViewedDate());
				records.setAddedTime(getAddedDate());
				allRecords.add(records);
			} while (currentCursor.moveToNext());
		}
		cursor.close();
		return allRecords;

	}

	/**
	 * Reads the attachment name from column 19; on failure it logs and returns the empty string.
	 */
	public String getAttachmentName() {
		String attachmentName = "";
		try {
			attachmentName = SplashIDEncryptorUtil
					.convertBlobToString(currentCursor.getBlob(19));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attachmentName;
	}

	/**
	 * Reads the attachment passkey from column 20, with the same empty-string fallback as
	 * getAttachmentName.
	 */
	public String getAttachmentPassKey() {
		String attachmentPassKey = "";
		try {
			attachmentPassKey = SplashIDEncryptorUtil
					.convertBlobToString(currentCursor.getBlob(20));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attachmentPassKey;
	}

	public String getCategoryUID() {
		String categoryUID = currentCursor.getString(3);
		return categoryUID;
	}

	/**
	 * Returns null instead of throwing when column 17 cannot be read.
	 */
	public String getCustomTypeUID() {

		String customType = null;
		try {
			customType = currentCursor.getString(17);
		} catch (Exception exp) {
		}

		return customType;
	}

	public long getDUID() {
		long dUID = currentCursor.getLong(1);
		return dUID;
	}

	/**
	 * Loads one record by duid, or returns null if none matches. Open count and dates are not
	 * copied into the record, and palmuid is always reset to 0. recvisitedcount is joined through
	 * localrec.duid, so the count is null unless a localrectable row exists.
	 */
	public SplashIDRecord getDataRecord(long dUID) {

		SplashIDRecord record = null;
		StringBuilder selectBuilder = new StringBuilder(
				"SELECT rec.*,localrec.isLocal,recvisited.count FROM recordstable rec"
						.concat(" LEFT JOIN localrectable localrec ON rec.duid=localrec.duid")
						.concat(" LEFT JOIN recvisitedcount recvisited ON localrec.duid=recvisited.duid")
						.concat(" where rec.duid='").concat(dUID + "").concat(
								"'"));
		Cursor cursor = mSqlReadableInstance.rawQuery(selectBuilder.toString(),
				null);
		if (cursor.moveToFirst()) {
			record = new SplashIDRecord();
			record.setValues(new String[10]);
			record.setUid(cursor.getString(0));
			record.setDuid(dUID);
			record.palmuid = 0L;
			record.setCategoryID(cursor.getString(3));
			record.setTypeID(cursor.getString(4));
			for (int i = 0; i < 10; i++) {
				record.getValues()[i] = SplashIDEncryptorUtil
						.convertBlobToString(cursor.getBlob(i + 5));
			}
			record.setNotes(SplashIDEncryptorUtil.convertBlobToString(cursor
					.getBlob(15)));
			record.setHasCustomType(cursor.getInt(16));
			record.setCustomtTypeID(cursor.getString(17));
			record.setFlags(cursor.getInt(18));
			// Column 23 is localrec.isLocal; it reads as 0 when the LEFT JOIN found no local row,
			// giving false.
			record.isLocalOnly = cursor.getInt(23) == 1 ? true : false;
			record.attachmentName = SplashIDEncryptorUtil
					.convertBlobToString(cursor.getBlob(19));
			record.attachmentKey = SplashIDEncryptorUtil
					.convertBlobToString(cursor.getBlob(20));
		}
		cursor.close();
		return record;
	}

	/**
	 * Despite the name, this queries recordstable. For example, {3, 9} produces "select * from
	 * recordstable where duid in (3,9)". The caller must close the cursor.
	 */
	public Cursor getDeletedRecCursor(long[] dUID) {
		StringBuilder idsBuilder = new StringBuilder();
		idsBuilder.append("(");
		for (int i = 0; i < dUID.length; i++) {
			idsBuilder.append(String.valueOf(dUID[i]));
			if (i < dUID.length - 1) {
				idsBuilder.append(",");
			}
		}
		String ids = idsBuilder.append(")").toString();
		String query = "select * from recordstable where duid in %ids"
				.replaceAll("%ids", ids);
		return mSqlReadableInstance.rawQuery(query, null);

	}

	/**
	 * Builds display-ready records for the given duids, each carrying its type's field labels,
	 * icon and mask plus resolved type and category names. Row order follows the database, not the
	 * order of dUID.
	 */
	public ArrayList<SplashIDRecord> getDetailedViewRecords(long[] dUID,
			Context cotext) {
		ArrayList<SplashIDRecord> ids = new ArrayList<SplashIDRecord>();
		String idslist = "";
		for (int i = 0; i < dUID.length; i++) {
			idslist += dUID[i];
			if (i != (dUID.length - 1)) {
				idslist += ",";
			}
		}
		// The column order of this projection is what getCategoryUID2 (14), getTypeUID2 (13) and
		// the reads below depend on.
		StringBuffer selectBuffer = new StringBuffer(
				"select value1, value2, value3, value4, value5, value6, value7, value8, value9, "
						+ "value10, notes, hascustomfield, customtypeuid, "
						+ "typeuid, categoryuid, uid, ATTACHMENTNAME, ATTACHMENTNPASSKEY, duid from recordstable where recordstable.duid in ("
						+ idslist + ") ");

		// Assigning currentCursor is required because getCategoryName and getTypeName read the
		// current row from it.
		this.currentCursor = this.mSqlReadableInstance.rawQuery(
				selectBuffer.toString(), null);
		this.currentCursor.getCount();
		while (this.currentCursor != null && this.currentCursor.moveToNext()) {
			SplashIDRecord record = new SplashIDRecord();
			String[] values = { "", "", "", "", "", "", "", "", "", "" };

			for (int index = 0; index < 10; index++) {
				values[index] = SplashIDEncryptorUtil
						.convertBlobToString(this.currentCursor.getBlob(index));
			}
			String notes = SplashIDEncryptorUtil
					.convertBlobToString(this.currentCursor.getBlob(10));

			String attachmentName = SplashIDEncryptorUtil
					.convertBlobToString(this.currentCursor.getBlob(16));
			String attachmentPassKey = SplashIDEncryptorUtil
					.convertBlobToString(this.currentCursor.getBlob(17));
			String recordUid = this.currentCursor.getString(15);
			String typeUID = this.currentCursor.getString(13);

			boolean isCustomType = this.currentCursor.getInt(11) == 1 ? true
					: false;

			// A custom type is looked up by customtypeuid, otherwise by typeuid. getTypeName below
			// always uses typeuid, so the type name and the type object can come from different
			// uids.
			String id = typeUID;
			if (isCustomType) {
				id = this.currentCursor.getString(12);
			}
			// A null id is also sent to the types handler. Only the exact unfiled uid gets the
			// built-in Unfiled type with ten generic field labels.
			SplashIDType type = null;
			if (id == null || !id.equals("0000000000000000")) {
				SplashIDDatabaseHandler databaseHandler = new SplashIDDatabaseHandler(
						cotext);
				type = databaseHandler.getTypesDBHandler().getType(id,
						isCustomType);
			} else {
				type = new SplashIDType();
				type.setName("Unfiled");
				type.setFields(new String[] { "Field1", "Field2", "Field3",
						"Field4", "Field5", "Field6", "Field7", "Field8",
						"Field9", "Field10" });
				type.setIdIcon(24);
				type.setUid("0000000000000000");
			}

			String categoryName = getCategoryName();
			String typeName = getTypeName();
			long rcordDUID = this.currentCursor.getLong(18);
			record = new SplashIDRecord(recordUid, rcordDUID, type.fields,
					values, notes, type.idIcon, type.mask, typeName,
					categoryName, typeUID, isCustomType ? 1 : 0, id,
					attachmentName, attachmentPassKey);
			ids.add(record);
		}
		this.currentCursor.close();
		return ids;
	}

	/**
	 * Column 18 is flags, where 1 marks a favorite; unreadable values give 0.
	 */
	public int getFlags() {
		int flags = 0;
		try {
			flags = currentCursor.getInt(18);
		} catch (Exception e) {
		}
		return flags;
	}

	/**
	 * Column 22 is DATESTAMP, the time of the last local write or the adjusted time of a cloud
	 * import.
	 */
	public long getLastModifiedTime() {
		long lastModifiedTime = 0;
		try {
			lastModifiedTime = currentCursor.getLong(22);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastModifiedTime;
	}

	public String getNotes() {
		String notes = "";
		try {
			notes = SplashIDEncryptorUtil.convertBlobToString(currentCursor
					.getBlob(15));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notes;
	}

	/**
	 * Column 24 is recvisited.count. A record never opened has a null count, which getInt reads as
	 * 0.
	 */
	public int getRecCount() {
		int recCount = 0;
		try {
			recCount = currentCursor.getInt(24);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recCount;
	}

	/**
	 * Maps each viewedrectable duid (column 0) to a two-element list of columns 1 and 2, in the
	 * table's own column order. Any failure is logged and yields the entries read so far.
	 */
	public HashMap<Long, ArrayList<Long>> getRecDate() {
		HashMap<Long, ArrayList<Long>> recDateList = new HashMap<Long, ArrayList<Long>>();
		try {
			Cursor cursor = mSqlReadableInstance.rawQuery(
					"select * from viewedrectable", null);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					ArrayList<Long> dates = new ArrayList<Long>();
					dates.add(cursor.getLong(1));
					dates.add(cursor.getLong(2));
					recDateList.put(cursor.getLong(0), dates);
				} while (cursor.moveToNext());

			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recDateList;
	}

	/**
	 * Maps duid to open count from recvisitedcount, using its first two columns.
	 */
	public HashMap<Long, Integer> getRecVisitedCount() {
		HashMap<Long, Integer> recCountList = new HashMap<Long, Integer>();
		try {
			Cursor cursor = mSqlReadableInstance.rawQuery(
					"select * from recvisitedcount", null);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					recCountList.put(cursor.getLong(0), cursor.getInt(1));
				} while (cursor.moveToNext());

			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recCountList;
	}

	/**
	 * Same mapping as getDataRecord but keyed by uid. It takes the duid from column 1 and does not
	 * read the local flag, which stays at its default.
	 */
	public SplashIDRecord getRecordByUid(Context context, String uid) {

		SplashIDRecord record = null;
		StringBuilder selectBuilder = new StringBuilder(
				"select * from recordstable where uid = ?");
		Cursor cursor = mSqlReadableInstance.rawQuery(selectBuilder.toString(),
				new String[] { String.valueOf(uid) });

		if (cursor.moveToFirst()) {
			record = new SplashIDRecord();
			record.setValues(new String[10]);
			record.setUid(cursor.getString(0));
			record.setDuid(cursor.getLong(1));
			record.palmuid = 0L;
			record.setCategoryID(cursor.getString(3));
			record.setTypeID(cursor.getString(4));
			for (int i = 0; i < 10; i++) {
				record.getValues()[i] = SplashIDEncryptorUtil
						.convertBlobToString(cursor.getBlob(i + 5));
			}
			record.setNotes(SplashIDEncryptorUtil.convertBlobToString(cursor
					.getBlob(15)));
			record.setHasCustomType(cursor.getInt(16));
			record.setCustomtTypeID(cursor.getString(17));
			record.setFlags(cursor.getInt(18));
			record.attachmentName = SplashIDEncryptorUtil
					.convertBlobToString(cursor.getBlob(19));
			record.attachmentKey = SplashIDEncryptorUtil
					.convertBlobToString(cursor.getBlob(20));
		}
		cursor.close();
		return record;

	}

	/**
	 * Returns null if the query throws. Otherwise the caller owns the cursor and must close it.
	 */
	public Cursor getRecordCursor(long recordDUID) {
		String query = "select * from recordstable where duid=" + recordDUID;
		Cursor cursor = null;
		try {
			cursor = mSqlReadableInstance.rawQuery(query, null);
		} catch (Exception e) {
		}
		return cursor;
	}

	/**
	 * Same as getDetailedViewRecords, but also selects flags at index 19. It then copies the raw
	 * category uid, type uid and flags onto each record after construction.
	 */
	public ArrayList<SplashIDRecord> getRecordsForSVID(long[] dUID,
			Context cotext) {
		ArrayList<SplashIDRecord> ids = new ArrayList<SplashIDRecord>();
		String idslist = "";
		for (int i = 0; i < dUID.length; i++) {
			idslist += dUID[i];
			if (i != (dUID.length - 1)) {
				idslist += ",";
			}
		}
		StringBuffer selectBuffer = new StringBuffer(
				"select value1, value2, value3, value4, value5, value6, value7, value8, value9, "
						+ "value10, notes, hascustomfield, customtypeuid, "
						+ "typeuid, categoryuid, uid, ATTACHMENTNAME, ATTACHMENTNPASSKEY, duid, flags from recordstable where recordstable.duid in ("
						+ idslist + ") ");

		this.currentCursor = this.mSqlReadableInstance.rawQuery(
				selectBuffer.toString(), null);
		this.currentCursor.getCount();
		while (this.currentCursor != null && this.currentCursor.moveToNext()) {
			SplashIDRecord record = new SplashIDRecord();
			String[] values = { "", "", "", "", "", "", "", "", "", "" };

			for (int index = 0; index < 10; index++) {
				values[index] = SplashIDEncryptorUtil
						.convertBlobToString(this.currentCursor.getBlob(index));
			}
			String notes = SplashIDEncryptorUtil
					.convertBlobToString(this.currentCursor.getBlob(10));

			String attachmentName = SplashIDEncryptorUtil
					.convertBlobToString(this.currentCursor.getBlob(16));
			String attachmentPassKey = SplashIDEncryptorUtil
					.convertBlobToString(this.currentCursor.getBlob(17));
			String recordUid = this.currentCursor.getString(15);
			String typeUID = this.currentCursor.getString(13);

			boolean isCustomType = this.currentCursor.getInt(11) == 1 ? true
					: false;

			String id = typeUID;
			if (isCustomType) {
				id = this.currentCursor.getString(12);
			}
			SplashIDType type = null;
			if (id == null || !id.equals("0000000000000000")) {
				SplashIDDatabaseHandler databaseHandler = new SplashIDDatabaseHandler(
						cotext);
				type = databaseHandler.getTypesDBHandler().getType(id,
						isCustomType);
			} else {
				type = new SplashIDType();
				type.setName("Unfiled");
				type.setFields(new String[] { "Field1", "Field2", "Field3",
						"Field4", "Field5", "Field6", "Field7", "Field8",
						"Field9", "Field10" });
				type.setIdIcon(24);
				type.setUid("0000000000000000");
			}

			String categoryName = getCategoryName();
			String typeName = getTypeName();
			long rcordDUID = this.currentCursor.getLong(18);
			record = new SplashIDRecord(recordUid, rcordDUID, type.fields,
					values, notes, type.idIcon, type.mask, typeName,
					categoryName, typeUID, isCustomType ? 1 : 0, id,
					attachmentName, attachmentPassKey);
			record.setCategoryID(this.currentCursor.getString(14));
			record.setTypeID(this.currentCursor.getString(13));
			record.setFlags(this.currentCursor.getInt(19));
			ids.add(record);
		}
		this.currentCursor.close();
		return ids;
	}

	/**
	 * Maps duid text to the TIMESTAMP column. rawQuery is outside the try, so a table without that
	 * column makes this method throw instead of returning an empty map.
	 */
	public HashMap<String, Long> getTimeStampOfAllRecordsForUpgrade() {
		HashMap<String, Long> recordUDIDs = new HashMap<String, Long>();
		Cursor cursor = mSqlWritableInstance.rawQuery(
				"select duid, TIMESTAMP from recordstable", null);
		try {
			if (cursor.moveToFirst())
				do
					recordUDIDs.put(cursor.getString(0), cursor.getLong(1));

				while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return recordUDIDs;
	}

	/**
	 * Column 4 is typeuid in the rec.* layout.
	 */
	public String getTypeUID() {
		String typeuid = currentCursor.getString(4);
		return typeuid;
	}

	public String getUID() {
		String uID = currentCursor.getString(0);
		return uID;
	}

	/**
	 * Despite its name, this returns column 14, which is categoryuid only in the detailed-view
	 * projection and value10 in the rec.* layout.
	 */
	public String getUIDForSearch() {
		String categoryuid = currentCursor.getString(14);
		return categoryuid;
	}

	/**
	 * Column 14 is value10. Like getValue2 to getValue9, this throws if the blob cannot be read or
	 * converts to null.
	 */
	public String getValue10() {
		return SplashIDEncryptorUtil.convertBlobToString(
				currentCursor.getBlob(14)).trim();
	}

	public String getValue2() {
		return SplashIDEncryptorUtil.convertBlobToString(
				currentCursor.getBlob(6)).trim();
	}

	public String getValue3() {
		return SplashIDEncryptorUtil.convertBlobToString(
				currentCursor.getBlob(7)).trim();
	}

	public String getValue4() {
		return SplashIDEncryptorUtil.convertBlobToString(
				currentCursor.getBlob(8)).trim();
	}

	public String getValue5() {
		return SplashIDEncryptorUtil.convertBlobToString(
				currentCursor.getBlob(9)).trim();
	}

	public String getValue6() {
		return SplashIDEncryptorUtil.convertBlobToString(
				currentCursor.getBlob(10)).trim();
	}

	public String getValue7() {
		return SplashIDEncryptorUtil.convertBlobToString(
				currentCursor.getBlob(11)).trim();
	}

	public String getValue8() {
		return SplashIDEncryptorUtil.convertBlobToString(
				currentCursor.getBlob(12)).trim();
	}

	public String getValue9() {
		return SplashIDEncryptorUtil.convertBlobToString(
				currentCursor.getBlob(13)).trim();
	}

	/**
	 * Column 25 is visited_date, present only when viewedrectable is joined; otherwise it logs and
	 * returns 0.
	 */
	public long getViewedDate() {
		long viewedDate = 0;
		try {
			viewedDate = currentCursor.getLong(25);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewedDate;
	}

	/**
	 * Column 16 is hascustomfield; only the value 1 counts as true.
	 */
	public boolean hasCustomType() {

		int hasCustum = 0;
		try {
			hasCustum = currentCursor.getInt(16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (hasCustum == 1) ? true : false;
	}

	/**
	 * Checks sqlite_master for a table named recordstable. A SQLiteException leaves the answer
	 * false.
	 */
	public boolean haveRecordsTable() {

		boolean have = false;
		try {
			StringBuilder selectBuilder = new StringBuilder(
					"select DISTINCT tbl_name from sqlite_master where tbl_name = '")
					.append("recordstable").append("'");
			Cursor cursor = mSqlReadableInstance.rawQuery(
					selectBuilder.toString(), null);
			have = cursor.getCount() > 0;
			cursor.close();
		} catch (SQLiteException e) {
		}
		return have;

	}

	/**
	 * Inserts a count of 1 for a record never opened, or adds one to the existing count. For
	 * example, a stored 4 becomes 5 and 5 is returned. A failed read is treated as absent, and the
	 * next step then attempts an insert.
	 */
	public int incrementCount(long rocrdId) {

		boolean isAvailable = false;
		int currentCount = 0;
		StringBuffer selectBuffer = new StringBuffer(
				"select count from recvisitedcount where duid = "
						+ rocrdId);
		try {
			Cursor cursor = mSqlReadableInstance.rawQuery(
					selectBuffer.toString(), null);

			if (cursor.getCount() > 0) {
				isAvailable = true;
				cursor.moveToFirst();
				currentCount = cursor.getInt(0);
			}
			cursor.close();

		} catch (Exception e) {

		}
		currentCount += 1;
		long resultID = 0;
		ContentValues values = new ContentValues();
		values.put("duid", rocrdId);
		values.put("count", currentCount);
		try {
			if (!isAvailable) {
				resultID = mSqlWritableInstance.insertOrThrow(
						"recvisitedcount", null, values);
			} else {
				resultID = mSqlWritableInstance.update(
						"recvisitedcount", values, "duid = " + rocrdId, null);
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		// Returns 0 only when the write call returns -1; after a caught SQLException, resultID
		// stays 0 and the new count is still returned.
		return (resultID != -1) ? currentCount : 0;

	}

	/**
	 * Copies every row into the upgrade table with an explicit column list. It must run after
	 * createNewRecordsTableForUpgrade and before recordstable is dropped.
	 */
	public void insertIntoTemptableForUpgrade() {

		StringBuilder insertToTempTable = new StringBuilder(
				"insert into temprecordstableforupgrade select uid, duid, palmuid, categoryuid, typeuid, ")
				.append("value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, notes, ")
				.append("hascustomfield, customtypeuid, flags, ")
				.append("ATTACHMENTNAME , ATTACHMENTNPASSKEY , VIEWCOUNTER, DATESTAMP from recordstable");
		mSqlWritableInstance.execSQL(insertToTempTable.toString());

	}

	/**
	 * Column 23 is localrec.isLocal in the joined list queries; a null from the LEFT JOIN reads as
	 * 0, giving false.
	 */
	public boolean isLocalOnly() {
		int isLocalOnly = 0;
		try {
			isLocalOnly = currentCursor.getInt(23);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (isLocalOnly == 1) ? true : false;
	}

	/**
	 * Reads column 1 of the matching localrectable row as the flag. A duid with no row is not
	 * local.
	 */
	public boolean isRecordLocalOnly(long duid) {
		boolean isLocal = false;
		String query = "select * from localrectable where duid='"
				+ duid + "' ";
		Cursor cursor = mSqlReadableInstance.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			isLocal = cursor.getInt(1) == 1 ? true : false;
		}
		cursor.close();
		return isLocal;
	}

	/**
	 * Tries to insert a partial row with only flags, duid and DATESTAMP. When the duid already
	 * exists, the UNIQUE constraint makes the insert throw and the row is updated instead. If no
	 * record has that duid, a new partial row is created.
	 */
	public boolean makeFavorite(String uID, long docRID, boolean isFavorite,
			boolean fromEdit) {

		boolean isFavCreated = false;
		long favStatus = 0;
		try {

			ContentValues values = new ContentValues();
			values.put("flags", isFavorite ? 1 : 0);
			values.put("duid", docRID);
			values.put("DATESTAMP", SplashIDUtils.getCurrentTime());
			try {
				favStatus = mSqlWritableInstance.insertOrThrow("recordstable",
						null, values);
			} catch (Exception exp) {
				favStatus = mSqlWritableInstance.update("recordstable", values,
						new StringBuffer("duid = ").append(docRID).toString(),
						null);
			}
			if (fromEdit) {
				setDataRecordStateEdited(uID, docRID);
			}
			isFavCreated = true;
		}

		catch (Exception e) {
			e.printStackTrace();
			isFavCreated = false;
		}

		// update returns the number of rows changed, never -1, so after the fallback the result is
		// true even when no row matched.
		if (isFavCreated) {
			isFavCreated = favStatus != -1;
		}
		return isFavCreated;

	}

	/**
	 * Adds each sample record as a new record with fresh ids; fromEdit is false, and each record's
	 * own local-only flag decides whether it is entered in localrectable.
	 */
	public void populateSamples(Context context) {

		SplashIDRecord[] sampleRecords = getSampleUserRecords();
		int length = sampleRecords.length;
		for (int i = 0; i < length; i++) {
			addNewRecord(sampleRecords[i], false, true, context);
		}

	}

	/**
	 * Last step of the upgrade. It fails while a table named recordstable still exists, so
	 * dropTableWithTimeStamp must run first.
	 */
	public void reNameTableForUpgrade() {

		mSqlWritableInstance
				.execSQL("alter table temprecordstableforupgrade rename to recordstable;");

	}

	/**
	 * Keeps the last nine decimal digits of the duid; for example, 1234567890123456789 becomes
	 * 123456789. If the shortened value is already used, the UNIQUE duid constraint makes the
	 * update throw and the method returns false. Other tables keyed by duid are not changed.
	 */
	public boolean regenerateUdids(long OldUDID) {
		long newUDID = OldUDID % 1000000000;
		boolean res = false;
		try {
			ContentValues values = new ContentValues();

			values.put("duid", newUDID);
			mSqlWritableInstance.update("recordstable", values, "duid="
					+ OldUDID, null);
			res = true;
		} catch (Exception e) {
			res = false;
			e.printStackTrace();
		}
		return res;

	}

	/**
	 * Records marked local-only are left in place. Otherwise the row is deleted, a deleted marker
	 * with the given uid and duid is added, and the dates are removed.
	 */
	public void removeRecordForCloud(String udid, long palmUID) {
		try {
			if (!isRecordLocalOnly(palmUID)) {
				mSqlWritableInstance.delete("recordstable", "duid=?",
						new String[] { String.valueOf(palmUID) });
				try {
					mSqlWritableInstance
							.execSQL("insert into deletedrecordstable "
									+ "values (?, ?);",
									new Object[] { udid, palmUID });
				} catch (SQLiteConstraintException e) {
					e.printStackTrace();
				}
				deleteRecDate(palmUID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves every record of the category to the unfiled uid, restamps it and marks it edited, all
	 * in one transaction. It always returns true. An exception propagates after endTransaction
	 * rolls the changes back, because setTransactionSuccessful is then skipped.
	 */
	public boolean setDataRecordCategoryUnfiled(String cUID) {

		try {
			mSqlWritableInstance.beginTransaction();
			final String CATEGORY_UID_UNFILED = "0000000000000000";
			StringBuffer queryBuffer = new StringBuffer(
					"SELECT uid, duid FROM recordstable WHERE categoryuid = ?");
			Cursor cursor = mSqlReadableInstance.rawQuery(
					queryBuffer.toString(),
					new String[] { String.valueOf(cUID) });
			int rc = cursor.getCount();

			if (rc > 0) {
				if (cursor.moveToFirst()) {
					String uid;
					do {
						long palmUID = cursor.getLong(1);
						// Every row updated in this loop receives its own current-time DATESTAMP.
						queryBuffer = new StringBuffer("UPDATE recordstable SET ")
								.append("categoryuid").append(" = '")
								.append(CATEGORY_UID_UNFILED).append("', ")
								.append("DATESTAMP").append(" = ")
								.append(SplashIDUtils.getCurrentTime())
								.append(" WHERE ").append("duid").append(" = ")
								.append(palmUID);
						mSqlWritableInstance.execSQL(queryBuffer.toString());
						uid = cursor.getString(0);
						setDataRecordStateEdited(uid, palmUID);
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
			mSqlWritableInstance.setTransactionSuccessful();
		} finally {
			mSqlWritableInstance.endTransaction();
		}

		return true;
	}

	/**
	 * Adds the uid/duid pair to editedrecordstable. A conflict on uid or duid makes the insert
	 * throw, and the existing row for that duid is updated instead. It returns false only when the
	 * fallback update also fails.
	 */
	public boolean setDataRecordStateEdited(String docUID, long docDUID) {

		boolean isStateEdited = false;
		try {
			ContentValues values = new ContentValues();
			values.put("uid", docUID);
			values.put("duid", docDUID);
			try {

				mSqlWritableInstance.insertOrThrow("editedrecordstable",
						new StringBuffer("duid = ").append(docDUID).toString(),
						values);

			} catch (SQLException e) {
				mSqlWritableInstance.update("editedrecordstable", values,
						new StringBuffer("duid = ").append(docDUID).toString(),
						null);

			}
			isStateEdited = true;
		} catch (Exception e) {

		}
		return isStateEdited;

	}

	/**
	 * A local record gets a localrectable row with ISLOCAL = 1, inserted or, on conflict, updated.
	 * A non-local record has its row deleted. With isFromEdit, the record is also marked edited.
	 */
	public boolean switchLocalRecord(String uid, long duid,
			boolean isLocalRecord, boolean isFromEdit) {
		boolean isSwitched = false;
		try {
			long switchRes = 0;
			if (isLocalRecord) {

				ContentValues values = new ContentValues();
				values.put("ISLOCAL", isLocalRecord ? 1 : 0);
				values.put("duid", duid);
				try {
					switchRes = mSqlWritableInstance.insertOrThrow(
							"localrectable", null, values);
				} catch (Exception exp) {
					switchRes = mSqlWritableInstance.update("localrectable",
							values,
							new StringBuffer("duid = ").append(duid).toString(),
							null);
				}

			} else {

				try {
					mSqlWritableInstance.execSQL("delete from localrectable where duid="
							+ duid + ";");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (isFromEdit) {
				setDataRecordStateEdited(uid, duid);
			}
			isSwitched = true;
			// switchRes stays 0 in the delete branch, so only an insert or update returning -1, or
			// an exception, gives false.
			if (isSwitched) {
				isSwitched = switchRes != -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			isSwitched = false;
		}
		return isSwitched;

	}

	/**
	 * True when the trimmed, lower-cased text starts with "unfiled"; for example, "Unfiled Items"
	 * matches. Null text throws.
	 */
	public boolean unfiled(String text) {
		return ((text.trim().toLowerCase().indexOf("unfiled") == 0) ? true
				: false);
	}

	/**
	 * The values come from SplashIDEncryptedDataRecord already as stored column values and are
	 * written without conversion. The method returns true even when no row has that duid.
	 */
	public boolean updateEncryptedRecord(
			SplashIDRecord.SplashIDEncryptedDataRecord encryptedDataRecord,
			boolean fromEdit) {

		boolean isUpdated = false;
		try {
			ContentValues values = new ContentValues();
			for (int i = 0; i < 10; i++) {
				values.put(new StringBuffer("value").append(i + 1).toString(),
						encryptedDataRecord.values[i]);
			}
			values.put("notes", encryptedDataRecord.notes);
			if (encryptedDataRecord.attachmentName != null) {

				values.put("ATTACHMENTNAME",
						encryptedDataRecord.attachmentName);
				values.put("ATTACHMENTNPASSKEY",
						encryptedDataRecord.attachmentKey);
			}
			values.put("DATESTAMP", SplashIDUtils.getCurrentTime());
			mSqlWritableInstance.update("recordstable", values,
					new StringBuffer("duid = ").append(encryptedDataRecord.duid)
							.toString(), null);
			if (fromEdit) {
				setDataRecordStateEdited(encryptedDataRecord.uid,
						encryptedDataRecord.duid);
			}
			isUpdated = true;
		} catch (Exception exp) {
		}
		return isUpdated;

	}

	/**
	 * Writes added and viewed dates for a duid. When a row already exists, it is overwritten only
	 * if isOverWr is true. An exception from that fallback update is not caught here and reaches
	 * the caller.
	 */
	public void updateRecDate(long idToPut, long addedDate, long viewedDate,
			boolean isOverWr) {

		ContentValues values = new ContentValues();
		values.put("duid", idToPut);
		values.put("visited_date", viewedDate);
		values.put("added_date", addedDate);
		try {
			mSqlWritableInstance.insertOrThrow("viewedrectable", null, values);
		} catch (Exception exp) {
			if (isOverWr) {
				mSqlWritableInstance.update("viewedrectable", values,
						new StringBuffer("duid = ").append(idToPut).toString(),
						null);
			}
		}

	}

	/**
	 * Rewrites all record columns except palmuid and VIEWCOUNTER, matched by duid, and stamps the
	 * current time. It returns true only when exactly one row changed.
	 */
	public boolean updateRecord(SplashIDRecord newRecord, boolean fromEdit) {
		boolean isUpdated = false;
		int updateRes = 0;
		try {

			ContentValues values = new ContentValues();
			values.put("uid", newRecord.getUid());
			values.put("duid", newRecord.getDuid());
			values.put("categoryuid", newRecord.getCategoryID());
			values.put("typeuid", newRecord.getTypeID());
			for (int i = 0; i < 10; i++) {
				values.put(new StringBuffer("value").append(i + 1).toString(),
						SplashIDEncryptorUtil.convertStringToBlob(newRecord
								.getValues()[i]));
			}
			values.put("notes", SplashIDEncryptorUtil.convertStringToBlob(newRecord
					.getNotes()));
			values.put("hascustomfield", newRecord.getHasCustomType());
			values.put("customtypeuid", newRecord.getCustomtTypeID());
			values.put("flags", newRecord.getFlags());
			if (newRecord.getAttachmentName() != null) {

				values.put("ATTACHMENTNAME",
						SplashIDEncryptorUtil.convertStringToBlob(newRecord
								.getAttachmentName()));
				values.put("ATTACHMENTNPASSKEY",
						SplashIDEncryptorUtil.convertStringToBlob(newRecord
								.getAttachmentKey()));
			}
			values.put("DATESTAMP", SplashIDUtils.getCurrentTime());
			updateRes = mSqlWritableInstance.update(
					"recordstable",
					values,
					new StringBuffer("duid = ").append(newRecord.getDuid())
							.toString(), null);
			// Called with isFromEdit true, so the record is marked edited even when fromEdit is
			// false; the local flag is applied even if no row matched.
			switchLocalRecord(newRecord.uid, newRecord.duid,
					newRecord.isLocalOnly, true);
			if (fromEdit) {
				setDataRecordStateEdited(newRecord.uid, newRecord.duid);
			}

			isUpdated = true;
			if (isUpdated) {
				isUpdated = updateRes == 1 ? true : false;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			isUpdated = false;
		}
		return isUpdated;

	}

	/**
	 * Each record is updated separately and, with fromEdit, marked edited through its uid. An
	 * exception stops the loop, and the remaining ids keep their old category.
	 */
	public void updateRecordCategories(long[] recordIDs, String newCategoryUID,
			boolean fromEdit) {

		try {
			for (int i = 0; i < recordIDs.length; i++) {

				ContentValues values = new ContentValues();
				values.put("categoryuid", newCategoryUID);
				values.put("DATESTAMP", SplashIDUtils.getCurrentTime());
				mSqlWritableInstance.update(
						"recordstable",
						values,
						new StringBuffer("duid = ").append(recordIDs[i])
								.toString(), null);
				if (fromEdit) {
					setRecordStateEditedByDuid(recordIDs[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Looks up the uid for the duid because setDataRecordStateEdited needs both. A duid with no
	 * record is skipped.
	 */
	private void setRecordStateEditedByDuid(long duid) {
		Cursor cursor = mSqlReadableInstance.rawQuery(
				"select uid from recordstable where duid = ?", new String[]{String.valueOf(duid)});
		try {
			if (cursor.moveToFirst()) {
				setDataRecordStateEdited(cursor.getString(0), duid);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Writing duid back to its own value leaves it unchanged; only DATESTAMP is refreshed to the
	 * current time.
	 */
	public void updateRecordTimeStamp(long udid) {

		ContentValues updatevalues = new ContentValues();
		updatevalues.put("duid", udid);
		updatevalues.put("DATESTAMP", SplashIDUtils.getCurrentTime());
		try {
			mSqlWritableInstance.update("recordstable", updatevalues,
					new StringBuffer("duid = ").append(udid).toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same per-record loop as updateRecordCategories, but it changes typeuid.
	 */
	public void updateRecordTypes(long[] recordIDs, String newTypeUID,
			boolean fromEdit) {
		try {
			for (int i = 0; i < recordIDs.length; i++) {

				ContentValues values = new ContentValues();
				values.put("typeuid", newTypeUID);
				values.put("DATESTAMP", SplashIDUtils.getCurrentTime());
				mSqlWritableInstance.update(
						"recordstable",
						values,
						new StringBuffer("duid = ").append(recordIDs[i])
								.toString(), null);
				if (fromEdit) {
					setRecordStateEditedByDuid(recordIDs[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restores a DATESTAMP captured by getTimeStampOfAllRecordsForUpgrade. The duid text is
	 * concatenated into the WHERE clause.
	 */
	public void updateRecordsWithTimeStampForUpgrade(String duid,
			Long timestamp) {

		try {

			ContentValues values = new ContentValues();
			values.put("DATESTAMP", timestamp);
			mSqlWritableInstance.update("recordstable", values, "duid=" + duid,
					null);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shortens every duid that is 16 or more characters long as decimal text; for example,
	 * 1234567890123456 becomes 890123456. It returns whether recordstable exists.
	 */
	public boolean updateUdid() {
		boolean have = haveRecordsTable();
		if (have) {
			Cursor cursor = mSqlReadableInstance.rawQuery(
					"select * from recordstable", null);
			int cursorSize = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < cursorSize; i++) {
				cursor.moveToPosition(i);
				long DUID = cursor.getLong(1);
				// The length is measured on the decimal text, so a negative duid's minus sign
				// counts toward the 16 characters.
				if (String.valueOf(DUID).length() >= 16) {
					regenerateUdids(DUID);
				}
			}
			cursor.close();
		}

		return have;
	}

}
