/*
 * Stores, reads and removes categories in catagoriestable, where each row holds a text uid, the
 * name turned into a blob by SplashIDEncryptorUtil, and a DATESTAMP. Local changes are tracked in
 * two side tables: editedcatagoriestable gets the uid of an added or changed category, and
 * deletedcatagoriestable gets the uid of a removed one. Removing a category also hands its uid to
 * RecordDBHandler.setDataRecordCategoryUnfiled. Reads use the readable handle and writes the
 * writable one, both given by the caller. The upgrade helpers work as a sequence: create the temp
 * table, copy rows into it, drop catagoriestable, then rename the temp table into its place.
 */
package com.branovik.android.splashid.datahandler;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.screens.CloudSyncTask;
import com.branovik.android.splashid.utils.SplashIDUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDBHandler {
    /**
     * Shared by getCategories and getCategoryById; each call overwrites it with its newest cursor.
     */
    Cursor cursor = null;
    /**
     * Both handles come from the constructor; this class never opens or closes them.
     */
    private SQLiteDatabase mSqlReadableInstance;
    private SQLiteDatabase mSqlWritableInstance;

    public CategoryDBHandler(SQLiteDatabase readableDB, SQLiteDatabase writableDB) {
        mSqlReadableInstance = readableDB;
        mSqlWritableInstance = writableDB;
    }

    /**
     * Returns the uid it was given even if nothing was stored. SQLiteDatabase.insert reports a
     * primary-key clash by returning -1 rather than throwing, so a duplicate uid leaves the
     * existing row unchanged.
     */
    private String insertCategory(String uniqueID, String categoryName,
                                  boolean isManualAddition, boolean isSampleCategory) {
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("uid", uniqueID);
            cValues.put("name", SplashIDEncryptorUtil.convertStringToBlob(categoryName));
            cValues.put("DATESTAMP", SplashIDUtils.getCurrentTime());
            mSqlWritableInstance.insert("catagoriestable", null, cValues);
            // Manual additions are marked as local edits; insert or replace keeps at most one
            // marker row per uid.
            if (isManualAddition) {
                String editedCategory = "insert or replace into editedcatagoriestable values(?)";
                mSqlWritableInstance.execSQL(editedCategory, new Object[]{uniqueID});
            }
        } catch (Exception e) {
            // Failures are only printed, and the caller still receives the uid.
            e.printStackTrace();
        }
        return uniqueID;
    }

    /**
     * Matches "Unfiled" exactly and case-sensitively, unlike getCategoryUIDUsingLocalDBObj. A null
     * categoryName throws at equals before anything is written.
     */
    public String addNewCategory(String categoryName, boolean isManualAddition,
                          boolean isSampleCategory, Context mContext) {
        String uniqueID = null;
        // the "Unfiled" category always uses the fixed all-zero uid
        if(categoryName.equals("Unfiled")) {
            uniqueID = "0000000000000000";
        }
        else {
            uniqueID = SplashIDUtils.getUniqueIDString(mContext);
        }
        String categoryUID = insertCategory(uniqueID, categoryName, isManualAddition, isSampleCategory);
        return categoryUID;
    }

    /**
     * Step one of the upgrade sequence, with the same columns as catagoriestable; IF NOT EXISTS
     * makes a repeat call harmless, and it returns true whenever execSQL does not throw.
     */
    public boolean createNewCategoriesTableForUpgrade() {
        mSqlWritableInstance.execSQL("create table " + "IF NOT EXISTS "
                + "tempcatagoriestableforupgrade "
                + "(uid TEXT PRIMARY KEY, name BLOB, DATESTAMP LONG);");
        return true;
    }

    /**
     * In this form the edited and deleted side tables have a single uid column.
     */
    public boolean createTable() {
        mSqlWritableInstance.execSQL("create table IF NOT EXISTS catagoriestable (uid TEXT PRIMARY KEY, name BLOB, DATESTAMP LONG);");
        mSqlWritableInstance.execSQL("CREATE TABLE IF NOT EXISTS deletedcatagoriestable (uid TEXT PRIMARY KEY);");
        mSqlWritableInstance.execSQL("CREATE TABLE IF NOT EXISTS editedcatagoriestable  (uid TEXT PRIMARY KEY);");
        return true;
    }

    /**
     * Deletes the row, records the uid with the current time, then moves records that pointed at
     * it to Unfiled. The steps run outside a transaction and errors are only printed, so a failure
     * leaves the earlier steps applied.
     */
    public void deleteCategory(String uid, Context mContext) {

        try {
            mSqlWritableInstance.execSQL("DELETE FROM catagoriestable WHERE uid = ?;", new Object[]{uid});
            mSqlWritableInstance.execSQL("INSERT OR REPLACE INTO deletedcatagoriestable VALUES(?, ?);",
                    new Object[]{uid, String.valueOf(SplashIDUtils.getCurrentTime())});
            // Reaches RecordDBHandler through a new SplashIDDatabaseHandler built from the
            // context; removeCategoryForCloud instead builds one on this class's own handles.
            SplashIDDatabaseHandler mDBHandler = new SplashIDDatabaseHandler(mContext);
            RecordDBHandler mRecordDBHandler = mDBHandler.getRecordsDBHandler();
            mRecordDBHandler.setDataRecordCategoryUnfiled(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties the three category tables but keeps their schema, unlike dropTables.
     */
    public void deleteTables() {
        mSqlWritableInstance.execSQL("DELETE FROM catagoriestable;");
        mSqlWritableInstance.execSQL("DELETE FROM editedcatagoriestable;");
        mSqlWritableInstance.execSQL("DELETE FROM deletedcatagoriestable;");
    }

    /**
     * Has no IF EXISTS, so it throws when catagoriestable is missing; in the upgrade sequence it
     * runs after the copy and before the rename.
     */
    public void dropTableWithTimeStamp() {
        mSqlWritableInstance.execSQL("drop table catagoriestable;");
    }

    public void dropTables() {
        mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS catagoriestable;");
        mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS deletedcatagoriestable;");
        mSqlWritableInstance.execSQL("DROP TABLE IF EXISTS editedcatagoriestable;");
    }

    /**
     * The caller owns and must close the returned cursor; it is null if the query throws.
     */
    public Cursor getAllCategoryCursor() {
        Cursor cursor = null;
        try {
            cursor = mSqlReadableInstance.rawQuery("select uid,name from catagoriestable", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Reads columns by position, with 0 as uid and 1 as the name blob. Names are trimmed and the
     * list is sorted by SplashIDCategory's natural order. An empty table gives an empty list.
     */
    public ArrayList<SplashIDCategory> getCategories() {
        ArrayList<SplashIDCategory> categories = new ArrayList<SplashIDCategory>();
        SplashIDCategory category = null;
        String query = "select * from catagoriestable";

        cursor = mSqlReadableInstance.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                category = new SplashIDCategory();
                category.setName(SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(1)).trim());
                category.setUid(cursor.getString(0));
                categories.add(category);
            } while (cursor.moveToNext());
        }

        Collections.sort(categories);
        return categories;
    }

    public SplashIDCategory getCategoryById(String aID) {
        String query = "select * from catagoriestable where uid=?";

        // String.valueOf turns a null aID into the text "null", so the query then looks for that
        // uid and usually returns null.
        cursor = mSqlReadableInstance.rawQuery(query, new String[]{String.valueOf(aID)});
        if (cursor.moveToFirst()) {
            SplashIDCategory category = new SplashIDCategory();
            category.setUid(cursor.getString(0));
            category.setName(SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(1)).trim());
            return category;
        }

        return null;
    }

    /**
     * Compares the trimmed stored name with the argument exactly and case-sensitively, and returns
     * the first match in sorted order. The argument is not trimmed, so " Business" never matches
     * "Business".
     */
    public SplashIDCategory getCategoryByName(String name) {

        for (SplashIDCategory c : getCategories()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Same query as getCategoryById but hands back the open cursor, which the caller must close.
     */
    public Cursor getCategoryCursor(String uid) {
        Cursor cursor = null;
        try {
            String query = "select * from catagoriestable WHERE uid = ?";
            cursor = mSqlReadableInstance.rawQuery(query, new String[]{String.valueOf(uid)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * The Unfiled check ignores case here. Any other name is found by a linear scan comparing the
     * untrimmed decoded name exactly. The uid is read as the UTF-8 text of column 0's bytes and
     * trimmed, and the result is null when nothing matches.
     */
    public String getCategoryUIDUsingLocalDBObj(Context aContext, String aCategoryName) {
        if (aCategoryName.equalsIgnoreCase("Unfiled")) {
            return "0000000000000000";
        }
        Cursor categoryCursor = null;
        String recordUID = null;

        try {
            categoryCursor = mSqlReadableInstance.rawQuery("SELECT uid,name FROM catagoriestable", null);
            int l = categoryCursor.getCount();
            if (l > 0) {
                if (categoryCursor.moveToFirst()) {
                    for (int i = 0; i < l; i++) {
                        String s = SplashIDEncryptorUtil.convertBlobToString(categoryCursor.getBlob(1));
                        if (s.equals(aCategoryName)) {
                            try {
                                recordUID = new String(categoryCursor.getBlob(0), "UTF-8").trim();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // Stops early if the cursor runs out before l rows have been visited.
                        if (!categoryCursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
        } finally {
            // The finally block closes the cursor even if decoding throws.
            if (categoryCursor != null) {
                categoryCursor.close();
            }

        }

        return recordUID;
    }

    /**
     * Expects "categories" to be an array of arrays and reads element 1 of each inner array as an
     * integer code. Each entry with code 4 deletes the categoryID row and starts a new
     * CloudSyncTask, so two such entries start two tasks. The context must be an Activity or the
     * cast throws.
     */
    public void getCategoryUpdateStatus(JSONObject categoryFullStatus, String categoryID, Context context) {
        if (!categoryFullStatus.isNull("categories")) {
            try {


                JSONArray jsonArrayForTypes = categoryFullStatus.getJSONArray("categories");
                for (int k = 0; k < jsonArrayForTypes.length(); k++) {

                    JSONArray jsonArray = (JSONArray) jsonArrayForTypes.get(k);
                    int statusTypeID = jsonArray.getInt(1);
                    if (statusTypeID == 4) {
                        mSqlWritableInstance.execSQL("DELETE FROM catagoriestable WHERE uid = ?;", new Object[]{categoryID});
                        new CloudSyncTask().execute((Activity) context);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Builds a map from uid to the timestamp read from column 1 through the writable handle. The
     * cursor is closed in finally; if reading fails, the error is printed and the rows read so far
     * are returned.
     */
    public HashMap<String, Long> getTimeStampOfAllCategoriesForUpgrade() {
        HashMap<String, Long> hashMap = new HashMap<String, Long>();
        String uid = null;
        long timeStamp;
        Cursor cursor = mSqlWritableInstance.rawQuery("select uid, TIMESTAMP from catagoriestable", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    uid = cursor.getString(0);
                    timeStamp = cursor.getLong(1);
                    hashMap.put(uid, timeStamp);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return hashMap;
    }

    /**
     * Inside one transaction it first deletes the first local row whose decoded name equals
     * categoryName ignoring case, then writes the cloud row under the cloud uid. If timeStamp
     * cannot be parsed, the transaction is never marked successful, so the deletion is rolled back
     * too.
     */
    public String insertCategoryFromCloud(String uid, String categoryName, boolean isManualAddition, String timeStamp) {
        mSqlWritableInstance.beginTransaction();
        // Scans through the readable handle while the writable handle's transaction is open.
        Cursor c = mSqlReadableInstance.rawQuery("SELECT uid, name FROM catagoriestable", null);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            String catName = SplashIDEncryptorUtil.convertBlobToString(c.getBlob(1));
            if (catName.equalsIgnoreCase(categoryName)) {
                mSqlWritableInstance.execSQL("DELETE FROM catagoriestable WHERE uid = ?;", new Object[]{c.getString(0)});
                break;
            }
        }
        c.close();
        try {

            ContentValues cValues = new ContentValues();
            cValues.put("uid", uid);
            cValues.put("name", SplashIDEncryptorUtil.convertStringToBlob(categoryName));
            // Shifts the cloud time by the raw offset; for example, "1000" with an offset of 200
            // stores 800.
            cValues.put("DATESTAMP", Long.parseLong(timeStamp) - SplashIDUtils.getRawOffset());
            // replace() behaves as INSERT OR REPLACE, so an existing row with the same uid is
            // overwritten rather than rejected.
            mSqlWritableInstance.replace("catagoriestable", null, cValues);
            if (isManualAddition) {
                String editedCategory = "insert or replace into editedcatagoriestable values(?)";
                mSqlWritableInstance.execSQL(editedCategory, new Object[]{uid});

            }
            // Reached only if every step above succeeded; otherwise endTransaction rolls
            // everything back.
            mSqlWritableInstance.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSqlWritableInstance.endTransaction();

        }
        return uid;
    }

    /**
     * Step two of the upgrade sequence; this copies the three columns by name.
     */
    public void insertIntoNewCategoriesTableForUpgrade() {
        mSqlWritableInstance.execSQL("insert into tempcatagoriestableforupgrade select uid, name, DATESTAMP from catagoriestable");
    }

    /**
     * Always generates a new uid and adds no edited marker, and it does no Unfiled handling and no
     * exception catching.
     */
    public String insertNewCategory(Context aContext, String aCategoryName) {
        ContentValues cValues = null;
        String uniqueID = SplashIDUtils.getUniqueIDString(aContext);
        cValues = new ContentValues();
        cValues.put("uid", uniqueID);
        cValues.put("name", SplashIDEncryptorUtil.convertStringToBlob(aCategoryName));
        cValues.put("DATESTAMP", SplashIDUtils.getCurrentTime());
        mSqlWritableInstance.insert("catagoriestable", null, cValues);
        return uniqueID;
    }

    /**
     * True when at least one deletion marker exists for the uid; this queries through the writable
     * handle.
     */
    public boolean isCategoryDeleted(String aCategoryUid) {
        Cursor recCur = mSqlWritableInstance.rawQuery(
                "select * from deletedcatagoriestable where uid=?",
                new String[]{String.valueOf(aCategoryUid)});
        if (recCur.getCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the uid has a row in catagoriestable; resetCategory relies on this to choose
     * between update and insert.
     */
    public boolean isCategoryExist(String aCategoryUid) {
        Cursor recCur = mSqlWritableInstance.rawQuery(
                "select * from catagoriestable where uid=?",
                new String[]{String.valueOf(aCategoryUid)});
        if (recCur.getCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Inserts two fixed-uid categories without edited markers and stores their uids in the first
     * two slots of sampleCategoryIds. If those rows already exist, the insert does nothing but the
     * uids are still stored.
     */
    public void populateSamples() {
        sampleCategoryIds[0] = insertCategory("0000000000000033", "Business", false, true);
        sampleCategoryIds[1] = insertCategory("0000000000000034", "Personal", false, true);
    }

    /**
     * Last upgrade step; SQLite rejects a rename onto an existing table name, so catagoriestable
     * must already be dropped.
     */
    public void reNameTableForUpgrade() {
        mSqlWritableInstance.execSQL("alter table tempcatagoriestableforupgrade rename to catagoriestable;");
    }

    /**
     * Does the same three steps as deleteCategory inside one transaction, so they all apply or
     * none do. With no catch, an exception propagates to the caller after the rollback.
     */
    public void removeCategoryForCloud(String uid) {
        try {
            mSqlWritableInstance.beginTransaction();
            mSqlWritableInstance.execSQL("DELETE FROM catagoriestable WHERE uid = ?;", new Object[]{uid});
            mSqlWritableInstance.execSQL("INSERT OR REPLACE INTO deletedcatagoriestable VALUES(?, ?);",
                    new Object[]{uid, String.valueOf(SplashIDUtils.getCurrentTime())});
            RecordDBHandler rec = new RecordDBHandler(mSqlReadableInstance, mSqlWritableInstance);
            rec.setDataRecordCategoryUnfiled(uid);
            mSqlWritableInstance.setTransactionSuccessful();
        } finally {
            mSqlWritableInstance.endTransaction();
        }
    }

    /**
     * Updates the row if the uid exists and inserts it otherwise, each time stamping the current
     * time. The finally block then marks the uid edited and clears its deletion marker, even if
     * the write failed. It returns the uid it was given.
     */
    public String resetCategory(String aCategoryUid, String aCategoryName) {

        ContentValues cValues = null;
        try {
            cValues = new ContentValues();
            cValues.put("name", SplashIDEncryptorUtil.convertStringToBlob(aCategoryName));
            cValues.put("DATESTAMP", SplashIDUtils.getCurrentTime());
            if (isCategoryExist(aCategoryUid)) {
                mSqlWritableInstance.update("catagoriestable", cValues, "uid = ?", new String[]{aCategoryUid});
            } else {
                cValues.put("uid", aCategoryUid);
                mSqlWritableInstance.insert("catagoriestable", null, cValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSqlWritableInstance.execSQL("insert or replace into editedcatagoriestable values(?)", new Object[]{aCategoryUid});
            mSqlWritableInstance.execSQL("delete from deletedcatagoriestable where uid=?", new Object[]{aCategoryUid});

        }
        return aCategoryUid;
    }

    /**
     * Re-creates or renames the two sample categories and revives them, refreshing their slots in
     * sampleCategoryIds.
     */
    public void resetSamples() {
        sampleCategoryIds[0] = resetCategory("0000000000000033", "Business");
        sampleCategoryIds[1] = resetCategory("0000000000000034", "Personal");
    }

    /**
     * Changes only the marker tables: the uid is marked edited and its deletion marker removed,
     * but no category row is restored.
     */
    public void unDeleteCategory(String aCategoryUid) {
        mSqlWritableInstance.execSQL("insert or replace into editedcatagoriestable values(?)",
                new Object[]{aCategoryUid});
        mSqlWritableInstance.execSQL("delete from deletedcatagoriestable where uid=?",
                new Object[]{aCategoryUid});
    }

    /**
     * Returns true only when exactly one row changed. An absent uid updates 0 rows and returns
     * false, yet the edited marker is still committed because setTransactionSuccessful is reached.
     */
    public boolean updateCategory(String uid, String categoryName) {
        boolean updated = false;
        int updatedItems = 0;
        ContentValues values = null;
        String where = null;

        try {
            mSqlWritableInstance.beginTransaction();
            values = new ContentValues();
            where = "uid = ?";

            values.put("name", SplashIDEncryptorUtil.convertStringToBlob(categoryName));
            values.put("uid", uid);
            values.put("DATESTAMP", SplashIDUtils.getCurrentTime());

            updatedItems = mSqlWritableInstance.update("catagoriestable", values, where, new String[]{uid});
            mSqlWritableInstance.execSQL("INSERT OR REPLACE INTO editedcatagoriestable VALUES(?)", new Object[]{uid});
            mSqlWritableInstance.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSqlWritableInstance.endTransaction();
        }


        if (updatedItems == 1) {
            updated = true;
        }

        return updated;
    }

    /**
     * Stores the given bytes as they are, with no string-to-blob conversion, and runs outside a
     * transaction. It returns false whatever the update did.
     */
    public boolean updateEncryptedCategory(String uid, byte[] categoryName) {
        ContentValues values = new ContentValues();
        String where = "uid = ?";
        values.put("name", categoryName);
        values.put("uid", uid);
        values.put("DATESTAMP", SplashIDUtils.getCurrentTime());

        mSqlWritableInstance.update("catagoriestable", values, where, new String[]{uid});
        mSqlWritableInstance.execSQL("INSERT OR REPLACE INTO editedcatagoriestable VALUES(?)", new Object[]{uid});
        return false;
    }

    /**
     * Upgrade helper that overwrites DATESTAMP for one uid; errors are only printed.
     */
    public void updateRecordsWithTimeStampForUpgrade(String key, Long val) {
        try {
            ContentValues cValues = new ContentValues();
            cValues.put("DATESTAMP", val);
            mSqlWritableInstance.update("catagoriestable", cValues, "uid=?", new String[]{key});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns every column of every row; the caller closes the cursor, and it is null if the query
     * throws.
     */
    public Cursor getCategoryCursor() {
        Cursor cursor = null;
        try {
            cursor = mSqlReadableInstance.rawQuery("select * from catagoriestable", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Static, so it is shared by every handler instance; of its four slots, only 0 and 1 are
     * written here.
     */
    static String[] sampleCategoryIds = new String[4];


}
