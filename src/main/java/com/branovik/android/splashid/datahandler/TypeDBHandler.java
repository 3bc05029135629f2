/*
 * Stores and maintains record-type definitions in SQLite. Each type has a uid, a name kept as a
 * blob, an icon id, a mask and ten label columns, held in typestable or customtypestable. Writers
 * turn strings into blobs through the encryptor utility and readers turn them back and trim them,
 * so callers deal only in strings. Side tables track changes: editedtypestable lists uids of
 * edited types and deletedtypestable lists removed ones, and deleting a type moves its records to
 * the Unfiled uid. A set of upgrade methods rebuilds typestable through a temporary table and must
 * be called in order: create, copy, drop, rename.
 */
package com.branovik.android.splashid.datahandler;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.screens.CloudSyncTask;
import com.branovik.android.splashid.utils.SplashIDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeDBHandler {

	/**
	 * Reads mostly go through mSqlReadableInstance and writes through mSqlWritableInstance. Both
	 * handles come from the caller and are never opened or closed here.
	 */
	private SQLiteDatabase mSqlReadableInstance, mSqlWritableInstance;
	
	/**
	 * Shared by all instances. populateSamples and resetSamples write the seventeen sample uids
	 * into indexes 1 to 17, so index 0 and indexes 18 to 21 stay null.
	 */
	static String[] sampleUids = new String[22];
	
	public TypeDBHandler(SQLiteDatabase readableDBInstance, SQLiteDatabase writableDBInstance) {
		super();
		this.mSqlReadableInstance = readableDBInstance;
		this.mSqlWritableInstance = writableDBInstance;
	}
	
	/**
	 * getSplashIDTypeSamples picks these uids by position, so reordering or inserting an entry
	 * here changes which sample gets which uid.
	 */
	private ArrayList<String> getDefaultTypeIDs(){
		ArrayList<String> IDList = new ArrayList<String>();
		
		IDList.add("0000000000000001");		//1	-	Bank Accounts
		IDList.add("0000000000000004");		//2	-	Clothes Size
		IDList.add("0000000000000005");		//3	-	Combinations
		IDList.add("0000000000000006");		//4	-	Credit Cards
		IDList.add("0000000000000007");		//5	-	Email Accounts
		IDList.add("0000000000000009");		//6	-	Frequent Flyer
		IDList.add("0000000000000010");		//7	-	Vehicles
		IDList.add("0000000000000012");		//8	-	Web Logins
		IDList.add("0000000000000013");		//9	-	Files
		IDList.add("0000000000000014");		//10-	Servers
		IDList.add("0000000000000015");		//11-	Addresses
		IDList.add("000000000000000A");		//12-	Identification
		IDList.add("000000000000000B");		//13-	Insurance
		IDList.add("000000000000000C");		//14-	Memberships
		IDList.add("000000000000000D");		//15-	Phone Numbers
		IDList.add("000000000000000E");		//16-	Prescriptions
		IDList.add("000000000000000F");		//17-	Serial Numbers
		
		return IDList;
	}
	
	/**
	 * Entries are in name order, and each takes its uid by index from getDefaultTypeIDs. For
	 * example, entry 0 "Addresses" uses get(10), the eleventh id. Every sample has ten labels, so
	 * insertType and resetType keep only the first nine and replace the tenth.
	 */
	private SplashIDType[] getSplashIDTypeSamples(){
		
		ArrayList<String> typeIDs = getDefaultTypeIDs();
		
		SplashIDType[] defaultTypes = new SplashIDType[17];
		defaultTypes[0] = new SplashIDType("Addresses", 24, 0, new String[] {"Addresses", "Addresses", "Addresses 2", "City", "State", "Zip Code", "Country", "Email", "Phone", "Date Mod"}, typeIDs.get(10));
		defaultTypes[1] = new SplashIDType("Bank Accounts", 2, 4, new String[] {"Description", "Account #", "PIN", "Name", "Branch", "Phone #", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(0));
		defaultTypes[2] = new SplashIDType("Clothes Size", 29, 0, new String[] {"Description", "Shirt size", "Pant size", "Shoe size", "Dress size", "Ring Size", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(1));
		defaultTypes[3] = new SplashIDType("Combinations", 22, 2, new String[] {"Description", "Code", "Field 3", "Field 4", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(2));
		defaultTypes[4] = new SplashIDType("Credit Cards", 3, 18, new String[] {"Description", "Card #", "Expir Date", "Name", "PIN", "Bank", "Field 7", "Field 8", "Field 9", "Date Mod"},  typeIDs.get(3));
		defaultTypes[5] = new SplashIDType("Email Accounts", 18, 4, new String[] {"Description", "Username", "Password", "POP3 Host", "SMTP Host", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(4));
		defaultTypes[6] = new SplashIDType("Files", 31, 0, new String[] {"Description", "Document Type", "Creator", "Date", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(8));
		defaultTypes[7] = new SplashIDType("Frequent Flyer", 16, 0, new String[] {"Description", "Number", "Name", "Date", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(5));
		defaultTypes[8] = new SplashIDType("Identification", 24, 2, new String[] {"Description", "Number", "Name", "Date", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(11));
		defaultTypes[9] = new SplashIDType("Insurance", 34, 2, new String[] {"Description", "Policy #", "Group #", "Insured", "Date", "Phone #", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(12));
		defaultTypes[10] = new SplashIDType("Memberships", 35, 0, new String[] {"Description", "Account #", "Name", "Date", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(13));
		defaultTypes[11] = new SplashIDType("Phone Numbers", 32, 0, new String[] {"Description", "Phone #", "Name", "Field 4", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(14));
		defaultTypes[12] = new SplashIDType("Prescriptions", 9, 0, new String[] {"Description", "RX#", "Name", "Doctor", "Pharmacy", "Phone #", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(15));
		defaultTypes[13] = new SplashIDType("Serial Numbers", 10, 0, new String[] {"Description", "Serial #", "Date", "Reseller", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(16));
		defaultTypes[14] = new SplashIDType("Servers", 21, 4, new String[] {"Description", "Username", "Password", "Address", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(9));
		defaultTypes[15] = new SplashIDType("Vehicles", 14, 0, new String[] {"Make/Model", "Lic Plate #", "VIN #", "Insurance", "Year", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(6));
		defaultTypes[16] = new SplashIDType("Web Logins", 21, 4, new String[] {"Description", "Username", "Password", "URL", "Field 5", "Field 6", "Field 7", "Field 8", "Field 9", "Date Mod"}, typeIDs.get(7));
		
		return defaultTypes;
	}
	
	/**
	 * Returns the type's uid whether or not the insert worked. A duplicate uid makes insertOrThrow
	 * throw, and the exception is only printed.
	 */
	String insertType(String tableName, SplashIDType type, boolean hasTimeStampField){
		
		ContentValues cv = new ContentValues();
		
		cv.put("uid", type.uid);
		cv.put("name", SplashIDEncryptorUtil.convertStringToBlob(type.name));
		cv.put("iconid", type.idIcon);
		cv.put("mask", type.mask);
		// Fits the labels into nine slots. An eight-entry array is shifted right and slot 0 is
		// left empty. A nine- or ten-entry array gives its first nine. Any other length leaves all
		// nine slots null.
		String[] fields = new String[9];
		if(type.getFields().length == 8){
			fields[0] = "";
			for(int i = 0; i < 8; ++i){
				fields[i + 1] = type.getFields()[i];
			}
		}else if((type.getFields().length == 10) || (type.getFields().length == 9)){
			for(int i = 0; i < 9; ++i){
				fields[i] = type.getFields()[i];
			}
		}
		for(int i = 0; i < fields.length; ++i) {
			StringBuffer fieldName = new StringBuffer("field").append(i+1);
			// A null slot is stored as an empty string instead of a converted blob.
			if(fields[i] == null){
				cv.put(fieldName.toString(), "");
			}else{
				cv.put(fieldName.toString(), SplashIDEncryptorUtil.convertStringToBlob(fields[i]));
			}
		}
		
		// field10 always gets this fixed label, so a tenth label from the caller is never stored.
		cv.put("field10", SplashIDEncryptorUtil.convertStringToBlob("Mod Date"));//Date mod field
		
		// Only typestable has a DATESTAMP column. customtypestable has no such column, so putting
		// a stamp there would make the insert fail.
		if(tableName.equalsIgnoreCase("typestable")){
			cv.put("DATESTAMP", SplashIDUtils.getCurrentTime());
		}
		
		try{
			mSqlWritableInstance.insertOrThrow(tableName, null, cv);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return type.uid;
	}
	
	/**
	 * Same as addNewType, with customtypestable as the target.
	 */
	public String addNewCustomType(SplashIDType type, boolean hasTimeStampField, Context context) {
		
		return addNewType("customtypestable", type, hasTimeStampField, context);
	}

	/**
	 * A null uid is replaced by a generated one, and generation repeats until isUidAvailable finds
	 * no row with it in tableName. A type named exactly "Unfiled" that already has a uid is forced
	 * to the same fixed uid that deleteTypeForCloud gives to orphaned records.
	 */
	public String addNewType(String tableName, SplashIDType type, boolean hasTimeStampField, Context context) {
		
		if(type.uid == null){
			boolean uidAvailable = false;
			while(!uidAvailable){
				
				type.uid = SplashIDUtils.getUniqueIDString(context);
				uidAvailable = isUidAvailable(tableName, type.uid);
				
			}
		}else if(type.name.equals("Unfiled")){
			type.uid = "0000000000000000";
		}
		
		return insertType(tableName, type, hasTimeStampField);
	}
	
	/**
	 * Returns true when no row in tableName has the uid. The uid is bound as a parameter, but
	 * tableName is joined into the SQL text, so it must be one of the table names used in this
	 * class.
	 */
	boolean isUidAvailable(String tableName, String uidString) {
		
		// checks whether the generated uid is already used in the table
		StringBuffer uidCheckQuery = new StringBuffer("select * from ").append(tableName).append(" where uid = ?");
		
		Cursor tempUidCursor = mSqlReadableInstance.rawQuery(uidCheckQuery.toString(), new String[]{String.valueOf(uidString)});
		
		if(tempUidCursor.getCount()>0){
			tempUidCursor.close();
			return false;
		}else{
			tempUidCursor.close();
			return true;
		}
	}

	/**
	 * Removes every row from customtypestable. A failure is printed and ignored.
	 */
	public void clearCustomTypes() {
		
		try{
			mSqlWritableInstance.delete("customtypestable", null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * First upgrade step. The temporary table has the same columns in the same order as
	 * typestable, so insertIntoNewTypesTableForUpgrade can copy rows across by position. Always
	 * returns true, because execSQL throws on failure.
	 */
	public boolean createNewTypesTableForUpgrade() {
		
		mSqlWritableInstance.execSQL("CREATE TABLE IF NOT EXISTS " +
				"temptypestableforupgrade " +
				"(uid TEXT PRIMARY KEY, " +
				"name BLOB, " +
				"iconid INTEGER, " +
				"mask INTEGER, " +
				"field1 BLOB, " +
				"field2 BLOB, " +
				"field3 BLOB, " +
				"field4 BLOB, " +
				"field5 BLOB, " +
				"field6 BLOB, " +
				"field7 BLOB, " +
				"field8 BLOB, " +
				"field9 BLOB, " +
				"field10 BLOB, " +
				"DATESTAMP LONG);");
		
		return true;
	}

	/**
	 * Creates the four type tables only when they are missing, so it can run on every open.
	 * customtypestable has no DATESTAMP column, which is why the writers add that column only for
	 * typestable. The edited and deleted tables hold only uids.
	 */
	public boolean createTable() {
		mSqlWritableInstance.execSQL("CREATE TABLE IF NOT EXISTS " +
				"typestable" + 
				" (uid TEXT PRIMARY KEY, " +
				"name BLOB, " +
				"iconid INTEGER, " +
				"mask INTEGER, " +
				"field1 BLOB, " +
				"field2 BLOB, " +
				"field3 BLOB, " +
				"field4 BLOB, " +
				"field5 BLOB, " +
				"field6 BLOB, " +
				"field7 BLOB, " +
				"field8 BLOB, " +
				"field9 BLOB, " +
				"field10 BLOB, " +
				"DATESTAMP LONG);");
		
		mSqlWritableInstance.execSQL("CREATE TABLE IF NOT EXISTS " +
				"editedtypestable" + 
				"  (uid TEXT PRIMARY KEY);");
		
		mSqlWritableInstance.execSQL("CREATE TABLE IF NOT EXISTS " + 
				"deletedtypestable" +
				" (uid TEXT PRIMARY KEY);");
		
		mSqlWritableInstance.execSQL("CREATE TABLE IF NOT EXISTS " +
				"customtypestable" +
				" (uid TEXT PRIMARY KEY, " +
				"name BLOB, " +
				"iconid INTEGER, " +
				"mask INTEGER, " +
				"field1 BLOB, " +
				"field2 BLOB, " +
				"field3 BLOB, " +
				"field4 BLOB, " +
				"field5 BLOB, " +
				"field6 BLOB, " +
				"field7 blob, " +
				"field8 blob, " +
				"field9 blob, " +
				"field10 blob);"
				);
		
		return true;
	}

	/**
	 * Empties typestable and its edited and deleted lists but keeps the tables. customtypestable
	 * is left unchanged.
	 */
	public void deleteTables(){
		mSqlWritableInstance.execSQL("DELETE FROM "+"typestable"+";");
		mSqlWritableInstance.execSQL("DELETE FROM "+"editedtypestable"+" ;");
		mSqlWritableInstance.execSQL("DELETE FROM "+"deletedtypestable"+";");
	
	}
	
	/**
	 * Runs as one transaction. It deletes the type row and logs the deletion, then moves every
	 * record of the type to the fixed Unfiled uid and marks each record edited.
	 */
	public void deleteTypeForCloud(String typeUid, SplashIDType type) {
		
		mSqlWritableInstance.beginTransaction();
		
		try{
			//Reset records to Unfiled Type
			
			mSqlWritableInstance.execSQL("DELETE FROM " + "typestable" + " WHERE uid = ?;", new Object[]{type.uid});
			SplashIDUtils.SplashLog("DTFC DB delete", "Type deleted from local DB");
			
			//Keep the deletion in record
			try{
				// A second deletion entry for the same uid raises SQLiteConstraintException. It is
				// caught here so the outer transaction can still commit.
				mSqlWritableInstance.execSQL("INSERT INTO " +"deletedtypestable" +" values(?, ?);",
						new Object[]{type.uid, String.valueOf(SplashIDUtils.getCurrentTime())});
			}
			catch(SQLiteConstraintException e) {
			
				e.printStackTrace();
			}
			
			
			
			//Get the records with deleted type
			Cursor c = mSqlReadableInstance.rawQuery("SELECT duid, uid FROM " + "recordstable" + " WHERE typeuid = ?", new String[]{String.valueOf(type.uid)});
        	long duid;
        	String uid;
        	
        	// The records are read before they are reassigned. duid picks the row to update, and
        	// both ids are written to editedrecordstable.
        	int count = c.getCount();
        	if(count > 0){
        		
        		if(c.moveToFirst()){
        			for(int i = 0; i < count; ++i){
        				
        				//Assign unfiled type to these records
                		duid = c.getLong(0);
                		uid = c.getString(1);
                		
                		// duid is a long, so joining it into the text gives a plain numeric clause
                		// such as duid = 42.
                		String where = "duid = " + duid;
                		ContentValues unfiledRecordValue = new ContentValues();
                		unfiledRecordValue.put("typeuid", "0000000000000000");
                		mSqlWritableInstance.update("recordstable", unfiledRecordValue, where, null);
                    	mSqlWritableInstance.execSQL("INSERT OR REPLACE INTO " + "editedrecordstable" + " VALUES (?, ?);", new Object[]{uid, duid});
                		
                		// The cursor is moved by hand, and count limits the loop.
                		c.moveToNext();
                	}
        			
        		}
        		
        	}
        	
        	c.close();
			
        	// Reached only if nothing above threw. Any other exception skips this call, so
        	// endTransaction rolls back the delete and every reassignment.
        	mSqlWritableInstance.setTransactionSuccessful();
        	
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			mSqlWritableInstance.endTransaction();
		}
	}

	/**
	 * Has no IF EXISTS, so it throws when typestable is missing. In the upgrade it frees the name
	 * that reNameTableForUpgrade needs.
	 */
	public void dropTableWithTimeStamp() {
		mSqlWritableInstance.execSQL("drop table "+"typestable"+";");	
	}
	
	/**
	 * Drops all four type tables. IF EXISTS lets it run even when some of them are already gone.
	 */
	public void dropTables() {
		
		mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS " +
				"typestable" + ";");
		
		mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS " +
				"editedtypestable" + " ;");
		
		mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS " + "deletedtypestable" + ";");
		
		mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS " + "customtypestable" + ";");
	}

	/**
	 * Shared by getCustomIconID, getType and getTypes. Each call replaces and closes it, so
	 * concurrent calls on one handler would share it.
	 */
	Cursor cursor = null;
	/**
	 * Returns an open cursor over every column of one table, and the caller must close it.
	 */
	public Cursor getAllTypeInfo(boolean isCustomFlag){
		Cursor typesCursor = null;
		String queryString;
		
		queryString = new StringBuffer("select * from ").append(isCustomFlag?"customtypestable":"typestable").toString();
		typesCursor = mSqlReadableInstance.rawQuery(queryString, null);
		
		return typesCursor;
	}
	
	/**
	 * Column 0 is uid and column 1 is the name blob. getUniqueID and insertORupdateTypeFromCloud
	 * read the cursor by these indexes and then close it.
	 */
	public Cursor getAllTypes(boolean isCustomFlag) {
		
		Cursor typesCursor = null;
		
		String queryString;
		
		queryString = new StringBuffer("select uid, name from ").append(isCustomFlag?("customtypestable"):("typestable")).toString();
		
		typesCursor = mSqlReadableInstance.rawQuery(queryString, null);
		
		return typesCursor;
	}
	
	/**
	 * Draws random icon ids until one is unused in customtypestable. nextInt(10000) gives 0 to
	 * 9999, and adding 20001 gives the range 20001 to 30000. The loop has no limit, so it ends
	 * only while some id in that range is still free.
	 */
	public int getCustomIconID(){
		
		boolean available = false;
		int rand = 0;
		
		while(!available){
			rand = new Random().nextInt(10000)+20001;
		
			String query = "select * from "+"customtypestable"+" where iconid = "+rand;
			
			cursor = mSqlReadableInstance.rawQuery(query, null);
			
			if(cursor.getCount() == 0){
				available = true;
			}
			cursor.close();
		}
		
		return rand;
	}
	
	/**
	 * An empty column array makes Android's query builder select every column. The caller owns the
	 * cursor and must close it.
	 */
	public Cursor getCustomType(String uid, boolean isCustomTypesTable){
		
		String tableName;
		
		tableName = isCustomTypesTable ? "customtypestable" : "typestable";
		
		return mSqlReadableInstance.query(tableName,
				new String[]{}/*columns*/,
				"uid=?",
				new String[]{uid},
				null, null, null);
		
	}
	
	/**
	 * Maps each typestable uid to the long in the second selected column. On an exception, the
	 * entries read so far are still returned. This read uses the writable handle.
	 */
	public HashMap<String , Long> getTimeStampOfAllTypesForUpgrade(){
		
		HashMap<String , Long> TimeStampResult = new HashMap<String, Long>();
		String query="select uid, TIMESTAMP from "+"typestable";
		Cursor cursor = null;
		cursor = mSqlWritableInstance.rawQuery(query, null);
		try{
			if(cursor.moveToFirst()){
			do{
				TimeStampResult.put(cursor.getString(0), cursor.getLong(1));
			}while(cursor.moveToNext());
		}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			cursor.close();
		}
		
		return TimeStampResult;
	}

	/**
	 * Returns a new empty type when no row matches. Otherwise it fills the type by column
	 * position, which depends on the order set in createTable: 0 uid, 1 name, 2 iconid, 3 mask,
	 * and 4 to 13 for field1 to field10. Each blob is converted back and trimmed.
	 */
	public SplashIDType getType(String tuid, boolean isCustomType) {
		SplashIDType type = new SplashIDType();
		
		String query = "select * from "+ (isCustomType ? "customtypestable" : "typestable") +" where uid = ?";
		cursor = mSqlReadableInstance.rawQuery(query, new String[]{String.valueOf(tuid)});
		
		
		
		if(cursor.moveToFirst()){
			do{
				
				type.setName(SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(1)).trim());
				type.setUid(cursor.getString(0));
				type.setIdIcon(cursor.getInt(2));
				type.setMask(cursor.getInt(3));
				type.setFields(new String[]{
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(4)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(5)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(6)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(7)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(8)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(9)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(10)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(11)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(12)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(13)).trim()
											});
				
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		
		return type;
	}

	/**
	 * Compares names case-sensitively against the trimmed names from getTypes, so only typestable
	 * is searched. Returns null when nothing matches.
	 */
	public SplashIDType getTypeByName(String name) {
		SplashIDType type = null;
		
		ArrayList<SplashIDType> typeList = getTypes();
		for(SplashIDType t:typeList){
			if(t.getName().equals(name)){
				return t;
			}
		}
		return type;
	}

	/**
	 * Reads every typestable row using the same column positions as getType, then sorts the list
	 * by the type's natural ordering.
	 */
	public ArrayList<SplashIDType> getTypes(){
		
		ArrayList<SplashIDType> types = new ArrayList<SplashIDType>();
		
		String query = "select * from " +"typestable";
		cursor = mSqlReadableInstance.rawQuery(query, null);
		
		if(cursor.moveToFirst()){
			do{
				
				SplashIDType type = new SplashIDType();
				type.setName(SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(1)).trim());
				type.setUid(cursor.getString(0));
				type.setIdIcon(cursor.getInt(2));
				type.setMask(cursor.getInt(3));
				type.setFields(new String[]{
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(4)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(5)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(6)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(7)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(8)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(9)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(10)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(11)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(12)).trim(),
													SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(13)).trim()
											});
				
				types.add(type);
				
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		
		Collections.sort(types);
		
		return types;
	}

	/**
	 * Compares the converted names case-insensitively, without trimming. Returns the first
	 * matching uid, or null.
	 */
	public String getUniqueID(String typeName, boolean isCustom) {
		String returnTypeID = null;
		Cursor typesCursor = getAllTypes(isCustom);
		
		
		for(int i = 0; i < typesCursor.getCount(); ++i){
			
			typesCursor.moveToPosition(i);
			
			if( SplashIDEncryptorUtil.convertBlobToString(typesCursor.getBlob(1)).equalsIgnoreCase(typeName) ) {
				
				String foundUid = typesCursor.getString(0);
				typesCursor.close();
				return foundUid;
			}
				
		}
		typesCursor.close();
		return returnTypeID;
	}

	/**
	 * Each element of "types" is an array whose second entry is a status. Status 4 deletes the row
	 * of the passed type, not a row named in the JSON, and starts a sync task, which needs the
	 * context to be an Activity. Returns the last element's status, or 0 when the key is missing,
	 * null or empty.
	 */
	public int getUpdateStatus(JSONObject jsonObject, SplashIDType type, Context context) {
		
		int updateStatus = 0;
		String deleteQuery = null;
		
		
		try {
			if(!jsonObject.isNull("types")){

					// Update stored DB with JSON content
					JSONArray jsonArray = jsonObject.getJSONArray("types");
					for(int i = 0; i < jsonArray.length(); ++i){
					
						JSONArray temp = (JSONArray)jsonArray.get(i);

						updateStatus = temp.getInt(1);

						if(updateStatus == 4){
							deleteQuery = "DELETE FROM "+"typestable"+" WHERE uid = ?;";
							mSqlWritableInstance.execSQL(deleteQuery, new Object[]{type.uid});
																	
							CloudSyncTask cloudSyncTask = new CloudSyncTask();
							cloudSyncTask.execute((Activity)context);
																
						}
					}
				
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return updateStatus;
	}

	public void insertIntoNewTypesTableForUpgrade() {
		
		mSqlWritableInstance.execSQL("insert into temptypestableforupgrade select "
	    		+"UID , "
	    		+"NAME , "
	    		+"ICONID , "
	    		+"MASK , "
	    		+"FIELD1 , "
	    		+"FIELD2 , "
	    		+"FIELD3 , "
	    		+"FIELD4 , "
	    		+"FIELD5 , "
	    		+"FIELD6 , "
	    		+"FIELD7 , "
	    		+"FIELD8 , "
	    		+"FIELD9 , "
	    		+"FIELD10, "
	    		+"DATESTAMP from "+"typestable");
	}

	/**
	 * Writes a type received from the cloud with replace, so a row with the same uid is
	 * overwritten. An exception aborts the method before the write, and the uid is still returned.
	 * Examples are a non-numeric timestamp, or a fields array shorter than eleven entries when
	 * tableName is typestable.
	 */
	public String insertORupdateTypeFromCloud(String tableName, SplashIDType type) {
		
		try{
			
			ContentValues cv = new ContentValues();
			
			cv.put("uid", type.uid);
			cv.put("name", SplashIDEncryptorUtil.convertStringToBlob(type.name));
			cv.put("iconid", type.idIcon);
			cv.put("mask", type.mask);
			
			// Only the first nine fields are used, and field10 gets the fixed label.
			for(int i = 0; i < 9; ++i) {
				StringBuffer fieldName = new StringBuffer("field").append(i+1);
				cv.put(fieldName.toString(), SplashIDEncryptorUtil.convertStringToBlob(type.fields[i]));
			}
			
			cv.put("field10", SplashIDEncryptorUtil.convertStringToBlob("Mod Date"));//Date mod field
			
			if(tableName.equalsIgnoreCase("typestable")){
				// the raw time zone offset is subtracted from the cloud timestamp
				
				long time = Long.parseLong(type.fields[10]);
				cv.put("DATESTAMP", time - SplashIDUtils.getRawOffset());
			}
			
			// We check if this type to be inserted is already present
			// in the types table with a different UID. If so, we
			// delete that type first.
			Cursor typesCursor = getAllTypes(false);
			
			// Deletes the first typestable row whose name matches case-insensitively, whatever its
			// uid and even when tableName is customtypestable. This way the incoming row replaces
			// a same-named type that had another uid.
			for(int i = 0; i < typesCursor.getCount(); ++i){
				
				typesCursor.moveToPosition(i);
				
				if( SplashIDEncryptorUtil.convertBlobToString(typesCursor.getBlob(1)).equalsIgnoreCase(type.name) ) {
					
					mSqlWritableInstance.execSQL("DELETE FROM "+"typestable"+" WHERE uid = ?;", new Object[]{typesCursor.getString(0)});
					
					// We get out of the loop once we delete the type
					// with the same name.
					break;
				}
					
			}
			
			typesCursor.close();
			
			
			mSqlWritableInstance.replace(tableName, null, cv);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return type.uid;
	}

	/**
	 * Checks only typestable, and the query goes through the writable handle.
	 */
	public boolean isTypeExist(String typeUID) {
		boolean isTypeExist=false;
		
		StringBuffer buffer = new StringBuffer("select * from ").append("typestable").append(" where uid=?");
		
		Cursor  recordSelectQueryCursor = mSqlWritableInstance.rawQuery(buffer.toString(), new String[]{String.valueOf(typeUID)});
		int count= recordSelectQueryCursor.getCount();
		recordSelectQueryCursor.close();
		if(count>0){isTypeExist=true;}
		return isTypeExist;
	}

	/**
	 * Inserts all seventeen samples. Samples whose uids already exist fail inside insertType and
	 * the errors are only printed, but sampleUids gets every uid either way.
	 */
	public void populateSamples(){
		
		SplashIDType[] types = getSplashIDTypeSamples();
		
		for(int i = 0; i < types.length; ++i){
			sampleUids[i+1] = insertType("typestable", types[i], true);
		}
		
	}

	/**
	 * Last upgrade step. The rename fails while a table named typestable still exists, so
	 * dropTableWithTimeStamp must run after the copy and before this call.
	 */
	public void reNameTableForUpgrade() {
		mSqlWritableInstance.execSQL("alter table temptypestableforupgrade rename to "+"typestable"+";");	
	}

	/**
	 * Works like populateSamples, but resetType updates samples that already exist and restores
	 * their labels.
	 */
	public void resetSamples(){
		
		SplashIDType[] types = getSplashIDTypeSamples();
		
		for(int i = 0; i < types.length; ++i){
			sampleUids[i+1] = resetType("typestable", types[i], true);
		}
		
	}

	/**
	 * Builds the values without uid so they can update an existing typestable row. Only when
	 * isTypeExist finds no row is uid added and the row inserted into tableName. Unlike
	 * insertType, a null fields array leaves all nine slots empty.
	 */
	public String resetType(String tableName, SplashIDType type, boolean hasTimeStampField){
		
		ContentValues cv = new ContentValues();
		
		cv.put("name", SplashIDEncryptorUtil.convertStringToBlob(type.name));
		cv.put("iconid", type.idIcon);
		cv.put("mask", type.mask);
		String[] fields = new String[9];
		if((type.getFields() != null) && (type.getFields().length == 8)){
			fields[0] = "";
			for(int i = 0; i < 8; ++i){
				fields[i + 1] = type.getFields()[i];
			}
		}else if((type.getFields() != null) && ((type.getFields().length == 10) || (type.getFields().length == 9))){
			for(int i = 0; i < 9; ++i){
				fields[i] = type.getFields()[i];
			}
		}
		for(int i = 0; i < fields.length; ++i) {
			StringBuffer fieldName = new StringBuffer("field").append(i+1);
			if(fields[i] == null){
				cv.put(fieldName.toString(), "");
			}else{
				cv.put(fieldName.toString(), SplashIDEncryptorUtil.convertStringToBlob(fields[i]));
			}
		}
		
		cv.put("field10", SplashIDEncryptorUtil.convertStringToBlob("Mod Date"));//Date mod field
		
		cv.put("DATESTAMP", SplashIDUtils.getCurrentTime());
		
		try{
			
			if(isTypeExist(type.uid)){
				mSqlWritableInstance.update("typestable", cv, "uid = ?", new String[]{type.uid});
			}else{
				cv.put("uid", type.uid);
				mSqlWritableInstance.insert(tableName, null, cv);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Runs in finally, so the type is marked edited and removed from the deleted list even
			// when the write failed. An exception thrown here is not caught.
			mSqlWritableInstance.execSQL("insert or replace into editedtypestable " + "values(?);", new Object[]{type.uid});
			mSqlWritableInstance.execSQL("delete from deletedtypestable " + "where " + "uid" + "=" + "?", new Object[]{type.uid});
		}
		
		return type.uid;
	}
	
	/**
	 * The values are already blobs, so nothing is converted, and all ten fields come from the
	 * caller. Always returns true, even when no row matched.
	 */
	public boolean updateEncryptedType(SplashIDType.SplashIDEncryptedType type, boolean hasTimeStampField) {
		
		ContentValues cv = new ContentValues();
		cv.put("uid", type.uid);
		cv.put("name", type.name);
		cv.put("iconid", type.idIcon);
		cv.put("mask", type.mask);
		
		for(int i = 0; i < 10; ++i) {
			StringBuffer fieldName = new StringBuffer("field").append(i+1);
			cv.put(fieldName.toString(), type.fields[i]);
		}
		
		// true selects customtypestable, which has no DATESTAMP column, so the stamp is written
		// only for typestable.
		if(!hasTimeStampField){
			cv.put("DATESTAMP", SplashIDUtils.getCurrentTime());
		}
		
		mSqlWritableInstance.update((hasTimeStampField ? "customtypestable" : "typestable"), cv, "uid = ?", new String[]{type.uid});
		return true;
	}

	/**
	 * Sets DATESTAMP on one typestable row, for example with a value from
	 * getTimeStampOfAllTypesForUpgrade. A failure is printed.
	 */
	public void updateRecordsWithTimeStampForUpgrade(String UuidString, Long timeStamp){
		
		try{
			ContentValues cv = new ContentValues();
			cv.put("DATESTAMP", timeStamp);
			mSqlWritableInstance.update("typestable",cv, "uid=?", new String[]{UuidString});
			}catch(Exception e){
			e.printStackTrace();
			}
		
	}
	
	/**
	 * Converts the name and all ten fields to blobs, so a fields array shorter than ten throws
	 * before anything is written. Returns true only when exactly one row was updated.
	 */
	public boolean updateType(SplashIDType type, boolean hasTimeStampField) {
		
		ContentValues cv = new ContentValues();
		cv.put("uid", type.uid);
		cv.put("name", SplashIDEncryptorUtil.convertStringToBlob(type.name));
		cv.put("iconid", type.idIcon);
		cv.put("mask", type.mask);
		
		for(int i = 0; i < 10; ++i) {
			StringBuffer fieldName = new StringBuffer("field").append(i+1);
			cv.put(fieldName.toString(), SplashIDEncryptorUtil.convertStringToBlob(type.fields[i]));
		}
		
		if(!hasTimeStampField){
			cv.put("DATESTAMP", SplashIDUtils.getCurrentTime());
		}
		
		int returnCode = mSqlWritableInstance.update((hasTimeStampField ? "customtypestable" : "typestable"), cv,
				"uid = ?", new String[]{type.uid});
		
		// The uid is marked edited even when the update matched no row, and also for
		// customtypestable updates.
		String query = new StringBuffer("insert or replace into ").append("editedtypestable").append(" values(?);").toString();
		mSqlWritableInstance.execSQL(query, new Object[]{type.uid});
		
		return (returnCode == 1 ? true : false);
	}
}
