/*
 * Opens the single "splashid" SQLite database at schema version 15. onCreate builds the type,
 * category, record, database-info, sync-change and miscellaneous tables. onUpgrade saves the old
 * version to preferences when it can, adds DATESTAMP to the deleted-category and deleted-type
 * tables for databases at version 14 or lower, then re-runs the miscellaneous table creation.
 * onOpen turns off write-ahead logging on Android P and later. getInstance hands out one shared
 * helper.
 */
package com.branovik.android.splashid.datahandler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.branovik.android.splashid.screens.LaunchScreenActivity;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;

public class SplashIDDatabase extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 15;

    // Database Name
    private static final String DATABASE_NAME = "splashid";

    /**
     * Created on the first getInstance call; later calls return it and ignore their own context.
     */
    private static SplashIDDatabase sInstance = null;

    /**
     * Provide a singleton instance for the class
     *
     * @param context Context of the caller
     */
    public static SplashIDDatabase getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context so the helper does not hold on to a caller's Activity.
            sInstance = new SplashIDDatabase(context.getApplicationContext(),
                    DATABASE_NAME, null, DATABASE_VERSION);
        }
        return sInstance;
    }

    /**
     * Also public, so calling it directly gives a separate helper outside the singleton.
     */
    public SplashIDDatabase(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs only from onCreate on a new file, so the ALTER adds DATESTAMP to a deleted table that
     * was just created without it.
     */
    void createCategoryTables(SQLiteDatabase db) {
        db.execSQL("create table IF NOT EXISTS catagoriestable"
                + " (uid TEXT PRIMARY KEY, name BLOB, DATESTAMP LONG);");
        db.execSQL("CREATE TABLE IF NOT EXISTS deletedcatagoriestable"
                + " (uid TEXT PRIMARY KEY);");
        db.execSQL("ALTER TABLE deletedcatagoriestable ADD COLUMN"
                + " DATESTAMP LONG DEFAULT '0';");
        db.execSQL("CREATE TABLE IF NOT EXISTS editedcatagoriestable"
                + "  (uid TEXT PRIMARY KEY);");
    }

    void createDatabaseInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "databaseinfotable"
                + " (databasename TEXT PRIMARY KEY, version INTEGER, passwordcrib BLOB, password BLOB, datecreated INTEGER, username TEXT, userid TEXT, deviceid TEXT);");

    }

    /**
     * Every statement uses IF NOT EXISTS, so onUpgrade can call this on each upgrade without
     * touching existing tables or data.
     */
    void createMiscTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "backuptable"
                + " (userName TEXT PRIMARY KEY, jsonResponse TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "dashboardtable"
                + " (userName TEXT PRIMARY KEY, jsonResponse TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "spreadsheettable"
                + " (description TEXT PRIMARY KEY, login_url TEXT, icon_url TEXT);");
        db.execSQL("create table IF NOT EXISTS viewedrectable (duid LONG UNIQUE, visited_date LONG, added_date LONG);");
        db.execSQL("create table IF NOT EXISTS fingerprint (pwd BLOB);");
    }

    void createRecordTables(SQLiteDatabase db) {
        // create table for recordstable
        db.execSQL("CREATE TABLE IF NOT EXISTS recordstable ( uid TEXT PRIMARY KEY, duid LONG UNIQUE, palmuid LONG, categoryuid TEXT, typeuid TEXT, value1 BLOB, value2 BLOB, value3 BLOB, value4 BLOB, value5 BLOB, value6 BLOB, value7 BLOB, value8 BLOB, value9 BLOB, value10 BLOB, notes BLOB, hascustomfield BOOL, customtypeuid TEXT, flags INTEGER, ATTACHMENTNAME blob,"
                + " ATTACHMENTNPASSKEY blob, VIEWCOUNTER integer, DATESTAMP LONG);");
        db.execSQL("CREATE TABLE IF NOT EXISTS editedrecordstable (uid TEXT PRIMARY KEY, duid LONG UNIQUE);");
        db.execSQL("CREATE TABLE deletedrecordstable ( uid TEXT PRIMARY KEY, duid LONG);");
        db.execSQL("create table IF NOT EXISTS localrectable (duid LONG UNIQUE, isLocal INTEGER);");

        // create table for record visit counts
        db.execSQL("create table IF NOT EXISTS recvisitedcount (duid LONG UNIQUE, count INTEGER);");
    }

    void createSyncChangesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_changes ("
                + "data_type INTEGER, data_id Text PRIMARY KEY, change_type INTEGER, date_stamp LONG);");
    }

    /**
     * As with categories, deletedtypestable is created with only uid and then altered to add
     * DATESTAMP.
     */
    void createTypeTables(SQLiteDatabase db) {
        // create table for typestable
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "typestable (uid TEXT PRIMARY KEY, name BLOB, iconid INTEGER, mask INTEGER, field1 BLOB, field2 BLOB, field3 BLOB, field4 BLOB,"
                + " field5 BLOB, field6 BLOB, field7 BLOB, field8 BLOB, field9 BLOB, field10 BLOB, DATESTAMP LONG);");
        db.execSQL("CREATE TABLE IF NOT EXISTS editedtypestable"
                + "  (uid TEXT PRIMARY KEY);");
        db.execSQL("CREATE TABLE IF NOT EXISTS deletedtypestable"
                + " (uid TEXT PRIMARY KEY);");
        db.execSQL("ALTER TABLE deletedtypestable ADD COLUMN"
                + " DATESTAMP LONG DEFAULT '0';");
        db.execSQL("CREATE TABLE IF NOT EXISTS customtypestable (uid TEXT PRIMARY KEY, name BLOB, iconid INTEGER, mask INTEGER, field1 BLOB, field2 BLOB, field3 BLOB, field4 BLOB, field5 BLOB, field6 BLOB, field7 blob, field8 blob, field9 blob, field10 blob);");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTypeTables(db);

        createCategoryTables(db);

        createRecordTables(db);

        createDatabaseInfoTable(db);

        // new table for syncing changes
        createSyncChangesTable(db);

        createMiscTables(db);

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Applies only on API level P and above; older devices keep the default journal mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            db.disableWriteAheadLogging();
        }
        SplashIDUtils.SplashLog("SplashIDDatabase", "Open request");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Read from a static field; when it is null, the old version is not saved to preferences.
        Context context = LaunchScreenActivity.CONTEXT;
        if (context != null) {
            SplashIDSharedPreferences.setOldDBVersion(context, oldVersion);
        }

        // Upgrading from 14 or earlier to 15 adds columns; other version pairs get no schema change here.
        if (oldVersion <= 14 && newVersion >= 15) {
            db.execSQL("ALTER TABLE deletedcatagoriestable ADD COLUMN"
                    + " DATESTAMP LONG DEFAULT '0';");
            db.execSQL("ALTER TABLE deletedtypestable ADD COLUMN"
                    + " DATESTAMP LONG DEFAULT '0';");
        }


        // Runs on every upgrade path, so miscellaneous tables missing from older databases are
        // created.
        createMiscTables(db);

    }

}
