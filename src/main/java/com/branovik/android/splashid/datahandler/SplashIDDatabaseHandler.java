/*
 * Wraps one shared SQLite database in static readable and writable handles, which every instance
 * reuses; the constructor opens them only when they are null. It keeps the single-row
 * databaseinfotable (name, version, password crib, user name and id), a fingerprint table, cached
 * JSON in dashboardtable and backuptable, and spreadsheettable, which it mirrors into static
 * collections on SplashIDConstants. Per-table work goes to Record, Type, Category and Sync
 * handlers built over the same two handles. Upgrades add missing columns in updateToNewDatabase,
 * or rebuild tables and restore timestamps in modifyDBForUpgrade. closeCursor closes and nulls all
 * three statics, so a later constructor reopens them.
 */
package com.branovik.android.splashid.datahandler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptor;
import com.branovik.android.splashid.entities.DataBaseRecord;
import com.branovik.android.splashid.screens.CloudSyncTask;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SplashIDDatabaseHandler{
	private Context 				mContext;
	/**
	 * Static so that every instance, every handler built here and the nested AsyncTask use the
	 * same connections; null means not yet opened, or released by closeCursor or clearDBInstance.
	 */
	private static SplashIDDatabase mSplashIDDatabase = null;
	private static SQLiteDatabase   mSqlReadableInstance = null;
	private static SQLiteDatabase	mSqlWritableInstance = null;
	
	/**
	 * Fills only the statics that are null. After clearDBInstance only the helper is fetched
	 * again, and the open handles are kept.
	 */
	public SplashIDDatabaseHandler(Context context) {
		mContext = context;
		
		if(mSplashIDDatabase == null)
			mSplashIDDatabase	= SplashIDDatabase.getInstance(mContext);
		if(mSqlReadableInstance == null)
			mSqlReadableInstance	=	mSplashIDDatabase.getReadableDatabase();
		if (mSqlWritableInstance == null)
			mSqlWritableInstance = mSplashIDDatabase.getWritableDatabase();
	}
	/**
	 * Dereferences the static readable handle, so a handler must have been constructed since the
	 * last closeCursor.
	 */
	public static boolean isDBOpen() {
		return mSqlReadableInstance.isOpen();
	}
	/**
	 * Queues every type, category and record as an added item, all with the same stamp. With
	 * "insert or replace", a row that conflicts with an existing key is overwritten instead of
	 * failing. There is no transaction, so if the second or third statement throws, the earlier
	 * ones stay applied and the method returns false.
	 */
	public boolean addRecordsToSyncTable() {

		long syncStamp = SplashIDUtils.getCurrentTime();

		// Columns: item kind (3 = type, 2 = category, 1 = record), id, action (1 = add), timestamp
		String[] sql =
				{
						"insert or replace into sync_changes select 3, uid, 1, " +
								syncStamp + " from typestable",
						"insert or replace into sync_changes select 2, uid, 1, " +
								syncStamp + " from catagoriestable",
						"insert or replace into sync_changes select 1, duid, 1, " +
								syncStamp + " from recordstable",
				};

		try {
			mSqlWritableInstance.execSQL(sql[0]);
			mSqlWritableInstance.execSQL(sql[1]);
			mSqlWritableInstance.execSQL(sql[2]);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return false;
	}
	/**
	 * Nulls only the helper; both SQLiteDatabase handles stay open and keep being used.
	 */
	public void clearDBInstance() {
		mSplashIDDatabase	=	null;
	}
	/**
	 * Closes both handles and the helper, then nulls them so the next constructor reopens
	 * everything. Handlers obtained earlier still hold the closed handles.
	 */
	public void closeCursor() {
		mSqlReadableInstance.close();
		mSqlWritableInstance.close();
		mSplashIDDatabase.close();
		mSqlReadableInstance 	= 	null;
		mSqlWritableInstance	=	null;
		mSplashIDDatabase		= 	null;
	}
	/**
	 * Creates only databaseinfotable. Any exception is swallowed and reported as false. The array
	 * loop lets further statements run in order.
	 */
	public boolean createTable() {
		boolean created = false;
		String createDatabaseInfoTable = 	"CREATE TABLE IF NOT EXISTS databaseinfotable (" +
				"databasename TEXT PRIMARY KEY, "	+
				"version INTEGER, " 				+
				"passwordcrib BLOB, " 				+
				"password BLOB, "					+
				"datecreated INTEGER, " 			+
				"username TEXT, " 					+
				"userid TEXT, "						+
				"deviceid TEXT"						+
				");";	
		String create[] = 	{createDatabaseInfoTable,};
		try {
			for(String command : create) {
				mSqlWritableInstance.execSQL(command);
			}
			created = true;
		} catch (Exception ex) {
			created = false;
		}
		return created;
	}
	/**
	 * Errors, such as a missing fingerprint table, are ignored.
	 */
	public void deleteFingerprint() {
		try {
			mSqlWritableInstance.execSQL("delete from fingerprint;");
		} catch (Exception ex) {
		}
	}
	/**
	 * Empties records, types and categories only; the sync table and databaseinfotable are left
	 * alone, unlike dropTables.
	 */
	public void deleteTables() {
		new RecordDBHandler	(mSqlReadableInstance, mSqlWritableInstance).deleteTables();
		new TypeDBHandler	(mSqlReadableInstance, mSqlWritableInstance).deleteTables();
		new CategoryDBHandler(mSqlReadableInstance, mSqlWritableInstance).deleteTables();
	}
	/**
	 * Also drops the sync table and databaseinfotable; reCreateTables rebuilds the same set.
	 */
	public void dropTables() {
		new RecordDBHandler	(mSqlReadableInstance, mSqlWritableInstance).dropTables();
		new TypeDBHandler	(mSqlReadableInstance, mSqlWritableInstance).dropTables();
		new CategoryDBHandler(mSqlReadableInstance, mSqlWritableInstance).dropTables();
		new SyncDBHandler(mSqlReadableInstance, mSqlWritableInstance).dropTables();
		
		String dropDataBaseInfoTable = "DROP TABLE IF EXISTS databaseinfotable;";
		String sqlCreate[] = { dropDataBaseInfoTable };
		for(String command : sqlCreate)
			mSqlWritableInstance.execSQL(command);
	}
	public CategoryDBHandler getCategoryDBHandler() {
		return new CategoryDBHandler(mSqlReadableInstance, mSqlWritableInstance);
	}
	/**
	 * Returns the first row's jsonResponse, or null when the table is empty. A failing query is
	 * not caught here.
	 */
	public String getDashboardJsonResponse() {
		String jsonResponse = null;
		String query = "SELECT jsonResponse from dashboardtable";
		Cursor cs = mSqlReadableInstance.rawQuery(query, null);
		if (cs.getCount() > 0) {
			if (cs.moveToFirst()) {
				jsonResponse = cs.getString(0);
			}
		}
		cs.close();
		return jsonResponse;
	}
	/**
	 * Returns the first row's name, or null when there is none. savePassword, saveUserName and
	 * updateUserName use this value as their where key.
	 */
	public String getDatabaseName() 
	{
		String dbName = null;
		String stmt = "SELECT databasename from databaseinfotable";
		Cursor cs = mSqlReadableInstance.rawQuery(stmt, null);
		if ((cs.getCount() > 0) && cs.moveToFirst()) {
			dbName = cs.getString(0);
		}
		cs.close();
		return dbName;
	}
	/**
	 * Reads the crib from the first row; returns null on no row or on any error, and the finally
	 * block closes the cursor in both cases.
	 */
	public byte[] getEncryptedPwd() {
		try {
			Cursor cs = mSqlReadableInstance.rawQuery("select passwordcrib from databaseinfotable", null);
			try {
				if (cs.moveToFirst()) {
					return cs.getBlob(0);
				}
			} finally {
				cs.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * SQLite's multi-argument MAX picks the largest of the three stamps within a row of the cross
	 * join, and only the first row is read. If any table is empty there is no row, getLong throws,
	 * and the DB stamp stays 0. The smaller of the DB stamp and the stored sync stamp is returned:
	 * DB 500 and sync 700 give "500"; DB 900 and sync 700 give "700". A non-numeric stored stamp
	 * makes parseLong throw out of this method.
	 */
	public String getLastUpdateTSForCloudSync(Context context) {

		long lastUpdateTS = 0;
		Cursor cursor = mSqlWritableInstance.rawQuery("SELECT MAX(t.DATESTAMP, c.DATESTAMP, r.DATESTAMP) FROM " +
				"typestable as t, catagoriestable as c, recordstable as r;", null);

		try {
			cursor.moveToFirst();

			lastUpdateTS = cursor.getLong(0);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}

		long lastTimeStamp = Long.parseLong(SplashIDSharedPreferences.getLastUpdatedTimeStamp(context));
		SplashIDUtils.SplashLog("SYNC TS", "DB: " + lastUpdateTS + " - SYNC: " + lastTimeStamp);

		return lastTimeStamp > lastUpdateTS ? lastUpdateTS + "" : lastTimeStamp + "";
	}
	public int getOldDBVersion(Context context) {
		return SplashIDSharedPreferences.getOldVersion(context);
	}
	public RecordDBHandler getRecordsDBHandler() {
		return new RecordDBHandler(mSqlReadableInstance, mSqlWritableInstance);
	}
	public String getSQLDBPath() {
		return mSqlReadableInstance.getPath();
	}
	public int getSQLVersion() {
		return mSqlReadableInstance.getVersion();
	}
	/**
	 * Rebuilds the static maps from scratch. Columns are read by position, so the table's column
	 * order must be description, login_url, icon_url. descList is a sorted set without duplicates;
	 * when descriptions repeat, mDataList keeps the last row's data.
	 */
	public void getSpreadSheetResponse() {
		String description;
		String login_url;
		String icon_url;
		
		String query = "SELECT * from spreadsheettable"; 
		
		if (SplashIDConstants.mDataList == null)
			 SplashIDConstants.mDataList = new HashMap<String, SplashIDConstants.SpreadSheetData>();
		 if (SplashIDConstants.descList == null) {
			 SplashIDConstants.descList = new TreeSet<String>();
		 }
		 SplashIDConstants.mDataList.clear();
		 SplashIDConstants.descList.clear();
		 try {
			Cursor cs = mSqlReadableInstance.rawQuery(query, null);
			if (cs.getCount() > 0) {
				if (cs.moveToFirst()) {
					do {
						// SpreadSheetData is an inner class, so it needs an enclosing
						// SplashIDConstants instance.
						SplashIDConstants.SpreadSheetData data = new SplashIDConstants().new SpreadSheetData();
						description = cs.getString(0);
						login_url = cs.getString(1);
						icon_url = cs.getString(2);
						data.description = description;
						data.url = login_url;
						data.iconUrl = icon_url;
						SplashIDConstants.descList.add(description);
						SplashIDConstants.mDataList.put(description, data);
					} while (cs.moveToNext());
				}
			}
			cs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public SyncDBHandler getSyncDBHandler() {
		return new SyncDBHandler(mSqlReadableInstance, mSqlWritableInstance);
	}
	public TypeDBHandler getTypesDBHandler() {
		return new TypeDBHandler(mSqlReadableInstance, mSqlWritableInstance);
	}
	/**
	 * Same pattern as getDashboardJsonResponse: null on an empty table.
	 */
	public String getbackupJsonResponse() {
		String jsonResponse = null;
		String query = "SELECT jsonResponse from backuptable";
		Cursor cs = mSqlReadableInstance.rawQuery(query, null);
		if (cs.getCount() > 0) {
			if (cs.moveToFirst()) {
				jsonResponse = cs.getString(0);
			}
		}
		cs.close();
		return jsonResponse;
	}
	/**
	 * Inserts first. If the insert throws, for example on a conflict, it updates the row with the
	 * same userName and returns 0, even when that update succeeds.
	 */
	public long insertBackupInfo(String userName, String jsonResponse)
	{
		long success = 0;
		ContentValues values = new ContentValues();
		values.put("userName", userName);
		values.put("jsonResponse",jsonResponse);
		try
		{
			success = mSqlWritableInstance.insertOrThrow("backuptable",
					null, values);
		}
		catch (Exception e)
		{
			success = 0;
			mSqlWritableInstance.update("backuptable", values, "userName = ?", new String[]{userName});
			e.printStackTrace();
		}

		return success;
	}
	
	/**
	 * Stores only the crib derived from the password, and nulls the plain password column. Errors
	 * from the cryptor are outside the try and propagate. An SQLException from the insert, such as
	 * a duplicate databasename, turns into an update of that row, and 0 is returned.
	 */
	public long insertDBInfo(DataBaseRecord dbRec)
	{
		SplashCryptor cryptor = null;
		long success = 0;
		
		ContentValues values = new ContentValues();
		values.put("databasename", dbRec.nameDB);
		values.put("version", dbRec.version);
		values.put("username", dbRec.nameUser);
		values.put("userid", dbRec.idUser);
		values.put("deviceid", dbRec.idUser);
		values.put("datecreated", dbRec.dateCreated);
		
		cryptor = SplashBlowfishCryptor.createRecordDecryptor(dbRec.cribPassword);
		byte[] cribBytes = cryptor.encryptCrib();
		values.put("passwordcrib", cribBytes);
		values.putNull("password");
		try {
			success = mSqlWritableInstance.insertOrThrow("databaseinfotable", null, values);
		} catch (SQLException e) {
			mSqlWritableInstance.update("databaseinfotable", values, "databasename = ?", new String[]{dbRec.nameDB});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}
	public long insertDashboardInfo(String userName, String jsonResponse)
	{
		long success = 0;
		ContentValues values = new ContentValues();
		values.put("userName", userName);
		values.put("jsonResponse",jsonResponse);
		try
		{
			success = mSqlWritableInstance.insertOrThrow("dashboardtable",
					null, values);
		}
		catch (Exception e)
		{
			success = 0;
			mSqlWritableInstance.update("dashboardtable", values, "userName = ?", new String[]{userName});
			e.printStackTrace();
		}

		return success;
	}
	/**
	 * Writes the static mDataList into spreadsheettable in one transaction, updating by
	 * description where an insert fails. It returns the row id of the last insert that succeeded,
	 * or 0 if none did. The transaction is always marked successful, so whatever was written
	 * commits.
	 */
	public long insertSpreadSheetInfo() 
	{
		long success = 0;
		mSqlWritableInstance.beginTransaction();
		Set<String> key = SplashIDConstants.mDataList.keySet();
		Iterator<String> it = key.iterator();
		while(it.hasNext())
		{
			String keyValue = it.next();
			String login_url = SplashIDConstants.mDataList.get(keyValue).url;
			String icon_url = SplashIDConstants.mDataList.get(keyValue).iconUrl;
			ContentValues values = new ContentValues();
			values.put("description", keyValue);
			values.put("login_url", login_url);
			values.put("icon_url", icon_url);
			try
			{
				success = mSqlWritableInstance.insertOrThrow("spreadsheettable", null,	values);
			}
			catch (Exception e)
			{
				mSqlWritableInstance.update("spreadsheettable", values, "description = ?", new String[]{keyValue});
				e.printStackTrace();
			}
		}
		mSqlWritableInstance.setTransactionSuccessful();
		mSqlWritableInstance.endTransaction();
		return success;
	}
	/**
	 * True only when a non-empty crib is stored; a missing row or a read error counts as no
	 * password.
	 */
	public boolean isPasswordEnabled() {
		boolean result = false;
		byte[] encryptedPassword = getEncryptedPwd();
		if(encryptedPassword != null && encryptedPassword.length > 0)
			result = true;
		return result;
	}
	/**
	 * Timestamps are collected before any table is rebuilt, then written back by key once the
	 * rebuilt tables are renamed into place. Reading them after the rename would read the new
	 * tables. Each table follows the same create, copy, drop, rename order.
	 */
	public void modifyDBForUpgrade() {
		HashMap<String, Long> timeStampOfRecords = new HashMap<String, Long>();
		HashMap<String, Long> timeStampOfCategories = new HashMap<String, Long>();
		HashMap<String, Long> timeStampOfTypes = new HashMap<String, Long>();
		RecordDBHandler recordsDBHandler = getRecordsDBHandler();
		TypeDBHandler typesDBHandler = getTypesDBHandler();
		CategoryDBHandler categoryDBHandler = getCategoryDBHandler();
		timeStampOfRecords = recordsDBHandler.getTimeStampOfAllRecordsForUpgrade();
		timeStampOfCategories = categoryDBHandler.getTimeStampOfAllCategoriesForUpgrade();
		timeStampOfTypes = typesDBHandler.getTimeStampOfAllTypesForUpgrade();

		recordsDBHandler.createNewRecordsTableForUpgrade();
		recordsDBHandler.insertIntoTemptableForUpgrade();
		recordsDBHandler.dropTableWithTimeStamp();
		recordsDBHandler.reNameTableForUpgrade();

		categoryDBHandler.createNewCategoriesTableForUpgrade();
		categoryDBHandler.insertIntoNewCategoriesTableForUpgrade();
		categoryDBHandler.dropTableWithTimeStamp();
		categoryDBHandler.reNameTableForUpgrade();

		typesDBHandler.createNewTypesTableForUpgrade();
		typesDBHandler.insertIntoNewTypesTableForUpgrade();
		typesDBHandler.dropTableWithTimeStamp();
		typesDBHandler.reNameTableForUpgrade();

		for(Map.Entry<String,Long> mapEntry : timeStampOfRecords.entrySet())
		{
			recordsDBHandler.updateRecordsWithTimeStampForUpgrade(mapEntry.getKey(), mapEntry.getValue());
		}

		for(Map.Entry<String,Long> mapEntry : timeStampOfCategories.entrySet())
		{
			categoryDBHandler.updateRecordsWithTimeStampForUpgrade(mapEntry.getKey(), mapEntry.getValue());
		}

		for(Map.Entry<String,Long> mapEntry : timeStampOfTypes.entrySet())
		{
			typesDBHandler.updateRecordsWithTimeStampForUpgrade(mapEntry.getKey(), mapEntry.getValue());
		}
	}

	/**
	 * Categories come before types, and records only when the flag is set. The finally block marks
	 * samples as populated even if a step threw.
	 */
	public void populateSamples(boolean populateRecords, Context context) {
		try{
			new CategoryDBHandler(mSqlReadableInstance, mSqlWritableInstance).populateSamples();
			new TypeDBHandler(mSqlReadableInstance, mSqlWritableInstance).populateSamples();
			if(populateRecords)
				new RecordDBHandler(mSqlReadableInstance, mSqlWritableInstance).populateSamples(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			SplashIDSharedPreferences.setSampleDBPopulated(context, true);
		}
	}
	/**
	 * Counterpart of dropTables: recreates the four handler tables, then databaseinfotable.
	 */
	public void reCreateTables() {
		new RecordDBHandler	(mSqlReadableInstance, mSqlWritableInstance).createTable();
		new TypeDBHandler	(mSqlReadableInstance, mSqlWritableInstance).createTable();
		new CategoryDBHandler(mSqlReadableInstance, mSqlWritableInstance).createTable();
		new SyncDBHandler(mSqlReadableInstance, mSqlWritableInstance).createTable();
		createTable();
	}
	/**
	 * Returns the first stored fingerprint blob, or null when there is no row or an error occurs.
	 */
	public byte[] readStoredFingerprint() 
	{
		byte[] fingerprint = null;
		try
		{
			String stmt = "SELECT pwd FROM fingerprint";
			Cursor cs = mSqlReadableInstance.rawQuery(stmt, null);
			if ((cs.getCount() > 0) && cs.moveToFirst()) {
				fingerprint = cs.getBlob(0);
			}
			cs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fingerprint;
	}
	/**
	 * Reads the plain password column. insertDBInfo and savePassword always null it, and
	 * updateToNewDatabase uses a non-empty value to move it into a crib.
	 */
	public byte[] readStoredPassword() 
	{
		byte[] password = null;
		try
		{
			String stmt = "SELECT password FROM databaseinfotable";
			Cursor cs = mSqlReadableInstance.rawQuery(stmt, null);
			if ((cs.getCount() > 0) && cs.moveToFirst()) {
				password = cs.getBlob(0);
			}
			cs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return password;
	}
	/**
	 * Returns "" rather than null when no row exists or the read fails, unlike getDatabaseName.
	 */
	public String readStoredUserId() 
	{
		String userId = "";
		try
		{
			String stmt = "SELECT userid FROM databaseinfotable";
			Cursor cs = mSqlReadableInstance.rawQuery(stmt, null);
			if ((cs.getCount() > 0) && cs.moveToFirst()) {
				userId = cs.getString(0);
			}
			cs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userId;
	}
	/**
	 * Same fallback to "" as readStoredUserId.
	 */
	public String readStoredUserName() 
	{
		String userName = "";
		try
		{
			String stmt = "SELECT username FROM databaseinfotable";
			Cursor cs = mSqlReadableInstance.rawQuery(stmt, null);
			if ((cs.getCount() > 0) && cs.moveToFirst()) {
				userName = cs.getString(0);
			}
			cs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userName;
	}
	/**
	 * The task gets the stored mContext, not the argument. onPostExecute casts it to Activity when
	 * cloud sync starts, and it is also used for the dialog.
	 */
	public void resetCategoryType(Context context) {
		new ResetTypeCategoryASync(mContext).execute();
	}
	/**
	 * Builds a new crib from the password and updates the row named by getDatabaseName, clearing
	 * the plain column. The new cryptor is returned whenever update ran without throwing, even if
	 * no row matched; any exception yields null.
	 */
	public SplashCryptor savePassword(String password) 
	{
		SplashCryptor cryptor = null;
		try
		{
			String dbName = getDatabaseName();
			SplashCryptor newCryptor = SplashBlowfishCryptor.createRecordDecryptor(password);
			byte[] cribBytes = newCryptor.encryptCrib();
			ContentValues values = new ContentValues();
			values.put("passwordcrib", cribBytes);
			values.putNull("password");
			mSqlWritableInstance.update("databaseinfotable", values, "databasename = ?", new String[]{dbName});
			cryptor = newCryptor;
		}
		catch (Exception ex) {}
		return cryptor;
	}
	
	/**
	 * Returns true whenever update does not throw, even when zero rows matched.
	 */
	public boolean saveUserName(String username)
	{
		boolean success = false;
		
		try
		{
			String  dbName = getDatabaseName();
			String[] whereArgs = {dbName};
			ContentValues values = new ContentValues();
			values.put("username", username);
			mSqlWritableInstance.update("databaseinfotable", values, "databasename = ?", whereArgs);
			success = true;
		}
		catch (Exception ex)
		{
			success = false;
			ex.printStackTrace();
		}
		
		return success;
	}
	/**
	 * Deleting first keeps at most one fingerprint row. The two steps are not in a transaction, so
	 * if the insert fails the table is left empty and 0 is returned.
	 */
	public long storeFingerprint(byte[] pwd) 
	{
		long success = 0;
		ContentValues values = new ContentValues();
		values.put("pwd", pwd);
		try
		{
			mSqlWritableInstance.execSQL("delete from fingerprint;");
			success = mSqlWritableInstance.insertOrThrow("fingerprint", null, values);
		}
		catch (Exception ex)
		{
			success = 0;
			ex.printStackTrace();
		}
		return success;
	}
	/**
	 * Writes 15 into every databaseinfotable row; true when at least one row changed, false for an
	 * empty table or an error.
	 */
	public boolean updateDBVersion() {
		boolean success = false;
		try {
			int version = 15;
			
			ContentValues values = new ContentValues();
			values.put("version", version);
			int rowsUpdated = mSqlWritableInstance.update("databaseinfotable", values, null, null);
			if(rowsUpdated >= 1)
				success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}
	/**
	 * Probes for a column by selecting it; an SQLException means it is missing. In the first block
	 * the alters run in sequence, and one failure skips the rest. The plain password is then
	 * decrypted and re-saved through savePassword, which stores a crib and nulls the column.
	 * DATESTAMP failures are ignored. The last tables use IF NOT EXISTS, so running this again is
	 * harmless.
	 */
	public void updateToNewDatabase() {
		
		try{
			Cursor cursor = mSqlReadableInstance.rawQuery("SELECT ATTACHMENTNAME from recordstable", null);
			cursor.close();
		} catch(SQLException sqlEx) {
			sqlEx.printStackTrace();
			try {
				mSqlWritableInstance.execSQL("alter table recordstable add column ATTACHMENTNAME blob");
				mSqlWritableInstance.execSQL("alter table recordstable add column ATTACHMENTNPASSKEY blob");
				mSqlWritableInstance.execSQL("alter table recordstable add column VIEWCOUNTER integer");
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			byte[] pwd = null;
			if((pwd = readStoredPassword()) != null && pwd.length > 0) {
				String decryptedPassword = SplashBlowfishCryptor.decryptPassword(pwd);
				savePassword(decryptedPassword);
			}
		}
		try{
			Cursor cursor = mSqlReadableInstance.rawQuery("SELECT DATESTAMP from recordstable", null);
			cursor.close();
		} catch(SQLException sqlEx) {
			try {
				mSqlWritableInstance.execSQL("alter table recordstable add column DATESTAMP LONG");
				mSqlWritableInstance.execSQL("alter table catagoriestable add column DATESTAMP LONG");
				mSqlWritableInstance.execSQL("alter table typestable add column DATESTAMP LONG");
			} catch(Exception ex) {
			}
		}
		updateDBVersion();

		new SyncDBHandler(mSqlReadableInstance, mSqlWritableInstance).createTable();

		String s1 = "create table IF NOT EXISTS localrectable (duid LONG UNIQUE, isLocal INTEGER);";
		mSqlWritableInstance.execSQL(s1);

		s1 = "create table IF NOT EXISTS recvisitedcount (duid LONG UNIQUE, count INTEGER);";
		mSqlWritableInstance.execSQL(s1);
	}
	/**
	 * Writes userid, not username. True only when exactly one row was updated; zero rows or an
	 * exception give false.
	 */
	public boolean updateUserName(String userId) 
	{
		boolean success = false;
		int rowsUpdated = 0;
		try
		{
			ContentValues values = new ContentValues();
			values.put("userid", userId);
			rowsUpdated = mSqlWritableInstance.update("databaseinfotable", values, "databasename = ?", new String[]{getDatabaseName()});
				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if(rowsUpdated == 1)
			success = true;
		return success;
	}
	
	/**
	 * Static nested task that reads the outer class's static handles directly. The UI thread shows
	 * the dialog first, the background thread then resets the samples and queues everything for
	 * sync, and the UI thread finally dismisses the dialog and may start cloud sync.
	 */
	private static class ResetTypeCategoryASync extends AsyncTask<Void, Void, Void> {

		public Context	mContext;
		private ProgressDialog 	mLoadingDialog;

		@Override
		protected Void doInBackground(Void... params) {

			try{
				new CategoryDBHandler(mSqlReadableInstance, mSqlWritableInstance).resetSamples();
				new TypeDBHandler(mSqlReadableInstance, mSqlWritableInstance).resetSamples();
				// Reached only when both resets succeed, so a failed reset leaves the previous
				// stamp, while the finally block still marks samples as populated.
				SplashIDSharedPreferences.setTypeCatResetTimestamp(mContext, SplashIDUtils.getCurrentTime());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				SplashIDSharedPreferences.setSampleDBPopulated(mContext, true);
			}

			// The new instance reuses the already-open static handles; queueing everything as
			// added lets a following sync send the reset types and categories.
			SplashIDDatabaseHandler dbh = new SplashIDDatabaseHandler(mContext);

			dbh.addRecordsToSyncTable();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mLoadingDialog.dismiss();

			// Cloud sync starts only for this combination of stored user type and sync method;
			// otherwise the reset stays local until a later sync.
			if(SplashIDSharedPreferences.getUserType(mContext) != 9
					&& SplashIDSharedPreferences.getSyncMethod(mContext) == 1)
				new CloudSyncTask().execute((Activity)mContext);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingDialog = SplashIDUtils.createLoadingDailog(mContext);
			mLoadingDialog.show();
		}
		private ResetTypeCategoryASync(Context context) {
			mContext = context;
		}
	}
	/**
	 * Unlike the boolean overload, nothing is caught here. An exception skips the rest, including
	 * the sample flag. insertDBInfo runs inside a transaction that is always marked successful.
	 */
	public void populateSamples(String nameDB, String nameUser, Context context) {
		new CategoryDBHandler(mSqlReadableInstance, mSqlWritableInstance).populateSamples();
		new TypeDBHandler(mSqlReadableInstance, mSqlWritableInstance).populateSamples();
		String deviceId = "Android";
		mSqlWritableInstance.beginTransaction();
		insertDBInfo(new DataBaseRecord("SplashIDDataBase.db", 15, deviceId, nameUser, "", nameDB));
		mSqlWritableInstance.setTransactionSuccessful();
		mSqlWritableInstance.endTransaction();
		
		SplashIDSharedPreferences.setSampleDBPopulated(context, true);
	}
}
