/*
 * Serializes types, categories and records read from database cursors into one JSON object, one
 * section per kind. Each section holds a def array copied from a string-array resource and a data
 * array of rows. Each row is a JSON array of Base64-encoded values chosen by matching cursor
 * column names, followed by a delete-state entry; record rows also end with a favorite entry.
 * constructJson runs the three section builders in the order types, categories, records, and each
 * builder can also be called alone with a chosen flag and datestamp. Rows from the deleted cursors
 * are appended after the live rows with values at fixed positions, and the records builder gathers
 * custom type field rows into the shared fieldRows array.
 */
package com.branovik.android.splashid.networkhandler;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gdata.util.common.util.Base64;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.encryptionhandler.SplashIDWorldObject;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps one output object in mJsonObject and one fieldRows array, so calls made on the
 * same instance share that state.
 */
public class JsonBuilder {

    private static final String DATESTAMP_TAG = "DATESTAMP";
    public static final String CATEGORY_TAG = "categories";
    public static final String RECORDS_TAG = "records";
    public static final String TYPE_TAG = "types";
    public static final String DATA_TAG = "data";
    public static final String DEF_TAG = "def";
    /**
     * ADD_OR_UPDATE and DELETE_FLAG are written as the text "0" and "1" in a row's delete-state
     * entry; constructJson passes 0 for live rows, and the deleted-row helpers always write 1.
     */
    public static final int ADD_OR_UPDATE = 0;
    public static final int DELETE_FLAG = 1;
    public static final String SAVE_TAG = "save";
    public static final String AUTH_TAG = "auth";
    public static final String FIELD_ARRAY_DEF = "fieldArrayDefArray";
    public static final String FIELD_ARRAY = "fieldArray";
    public static final long DEFAULT_DELETED_TIME = 0;
    private static final String FAVORITE_TAG = "flag";
    /**
     * Indices into both cursor arrays given to constructJson, so each array needs at least three
     * cursors in this order.
     */
    public static final int TYPES_CURSOR = 0;
    public static final int CATEGORY_CURSOR = 1;
    public static final int RECORDS_CURSOR = 2;

    /**
     * Positions in a deleted type row: uid first, datestamp at 14, with the delete flag at
     * TYPE_DELETED_INDEX.
     */
    private static final int TYPES_UID_INDEX = 0;
    private static final int TYPES_DATESTAMP_INDEX = 14;

    /**
     * Positions in a deleted category row. CATEGORY_DELETED_INDEX is also the live cursor column
     * read as the stored delete state, and the row position checked afterward.
     */
    private static final int CATEGORY_UID_INDEX = 0;
    private static final int CATEGORY_DATESTAMP_INDEX = 2;
    private static final int CATEGORY_DELETED_INDEX = 3;
    /**
     * Positions used by addDeletedrecord; RECORD_DELETED_INDEX is the position checked on live
     * record rows before originalFlag is appended.
     */
    private static final int RECORDS_UID_INDEX = 0;
    private static final int RECORDS_DUID_INDEX = 1;
    private static final int RECORDS_CATEGORY_UID_INDEX = 2;
    private static final int RECORDS_TYPES_UID_INDEX = 3;
    private static final int RECORDS_DATESTAMP_INDEX = 17;
    private static final int RECORD_DELETED_INDEX = 24;

    private static final int NO_OF_FIELDS_TYPES = 15;
    private static final int NO_OF_FILEDS_RECORDS = 18;
    private static final int NO_OF_FILEDS_CATEGORY = 3;
    /**
     * Used both as the live types cursor column holding the stored delete state and as the row
     * position checked once the row is built.
     */
    private static final int TYPE_DELETED_INDEX = 15;

    /**
     * Column names matched against the cursors; some builders compare with equals and others with
     * contains, so under contains "uid" also matches a name such as "categoryuid".
     */
    private static final String UID_TAG = "uid";
    private static final String DUID_TAG = "duid";
    private static final String CATEGORY_UID_TAG = "categoryuid";
    private static final String CUSTOMTYPEUID_TAG = "customtypeuid";
    private static final String TYPEUID_TAG = "typeuid";
    private static final String PALMUID_TAG = "palmuid";
    private static final String FIELD_TAG = "field";
    private static final String ICONID_TAG = "iconid";
    private static final String MASK_TAG = "mask";
    private static final String NAME_TAG = "name";
    private static final String HASCUSTOMFIELD_TAG = "hascustomfield";
    private static final String ATTACHMENT_KEY_TAG = "ATTACHMENTNPASSKEY";
    private static final String ATTACHMENT_NAME_TAG = "ATTACHMENTNAME";
    private static final String NOTE_TAG = "notes";
    private static final String VALUES_TAG = "value";
    /**
     * Last position of a deleted record row, so those rows have 19 entries (0 through 18).
     */
    private static final int RECORDS_DELETED_INDEX_FOR_OFFLINE = 18;

    /**
     * Last position of a deleted category row, giving rows of four entries.
     */
    private static final int CATEGORY_DELETED_INDEX_FOR_OFFLINE = 3;

    /**
     * Used to read the def string arrays and to open the database handler for custom types.
     */
    private Context mContext;

    /**
     * Created once per instance; constructJson writes into it and returns this same object, so a
     * second call replaces the three sections of the object it returned earlier.
     */
    private JSONObject mJsonObject = new JSONObject();

    /**
     * Shared by the constructCustomType calls of one records build and replaced at the start of
     * each build. It gains entries for every record of that build, and the records object holds a
     * reference to this same array.
     */
    JSONArray fieldRows = new JSONArray();

    public JsonBuilder(Context mContext) {
        super();
        this.mContext = mContext;
    }

    /**
     * Both arrays are read at indices 0, 1 and 2. A datestamp of 0 keeps each row's stored
     * datestamp. The types and categories builders close their cursors, but the records builder
     * leaves the records cursor open.
     */
    public JSONObject constructJson(Cursor[] cursorResult, Cursor[] deletedCursorResult) {
        JSONObject typeJson = constructTypeData(cursorResult[TYPES_CURSOR],
                deletedCursorResult[TYPES_CURSOR], ADD_OR_UPDATE, 0);
        JSONObject categoryJson = constructCategorydata(
                cursorResult[CATEGORY_CURSOR], deletedCursorResult[CATEGORY_CURSOR], ADD_OR_UPDATE, 0);
        JSONObject recordsJson = constructRecordsData(
                cursorResult[RECORDS_CURSOR], deletedCursorResult[RECORDS_CURSOR], ADD_OR_UPDATE, 0);

        // A failing put is only printed, and the object is returned with whichever sections were
        // stored.
        try {
            mJsonObject.put(TYPE_TAG, typeJson);
            mJsonObject.put(CATEGORY_TAG, categoryJson);
            mJsonObject.put(RECORDS_TAG, recordsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mJsonObject;
    }

    /**
     * Builds the records section: def, data rows, and, when the cursor has a customtypeuid column,
     * fieldArrayDef and fieldArray. originalFlag fills a row's delete entry when it has none, and
     * a nonzero userSelectedDateStamp replaces every stored datestamp.
     */
    public JSONObject constructRecordsData(Cursor recordsCursor, Cursor deletedCursor,
                                           int originalFlag, long userSelectedDateStamp) {

        JSONArray recordDefArray = new JSONArray();
        JSONArray recordAllRows = new JSONArray();
        JSONObject recordJsonObject = new JSONObject();
        JSONArray customTypeFieldDefArray = new JSONArray();
        // A new array rather than a cleared one, so an object returned by an earlier build keeps
        // its own field rows.
        fieldRows = new JSONArray();

        try {
            if (null != recordsCursor) {
                recordsCursor.moveToFirst();
                // def is only put when the cursor is present; with a null cursor the section holds
                // only data, built from deleted rows alone.
                recordJsonObject.put(DEF_TAG, constructRedordDef());
                String[] columnNames = recordsCursor.getColumnNames();
                // Holds the favorite value from the flag column; it is written at the end of the
                // row, not at the column's position.
                int flag = 0;


                for (int i = 0; i < recordsCursor.getCount(); i++) {
                    recordsCursor.moveToPosition(i);
                    JSONArray recordRow = new JSONArray();
                    // Unmatched columns add nothing, so entry positions follow the order of
                    // matched columns, not the cursor's column indices.
                    for (int j = 0; j < columnNames.length; j++) {

                        if (recordsCursor.getColumnName(j).equals(UID_TAG)) {
                            recordRow.put(Base64.encode(recordsCursor
                                    .getString(j).getBytes()));
                        } else if (recordsCursor.getColumnName(j).equals(DUID_TAG)) {
                            // duid is read as a long and its decimal text is encoded, e.g. 42
                            // becomes Base64 of "42".
                            recordRow.put(Base64.encode(String.valueOf(
                                    recordsCursor.getLong(j)).getBytes()));
                        } else if (recordsCursor.getColumnName(j).equals(CATEGORY_UID_TAG)) {
                            recordRow.put(Base64.encode(recordsCursor
                                    .getString(j).getBytes()));
                        } else if (recordsCursor.getColumnName(j).equals(TYPEUID_TAG)) {
                            recordRow.put(Base64.encode(recordsCursor
                                    .getString(j).getBytes()));
                        } else if (recordsCursor.getColumnName(j).contains(VALUES_TAG)) {
                            recordRow.put(Base64.encode(recordsCursor
                                    .getBlob(j)));
                        } else if (recordsCursor.getColumnName(j).equals(NOTE_TAG)) {
                            recordRow.put(Base64.encode(recordsCursor
                                    .getBlob(j)));
                            // Notes add a second entry: "0" when the blob at the fixed column 19
                            // converts to an empty string, else "1".
                            if (TextUtils.isEmpty(SplashIDEncryptorUtil
                                    .convertBlobToString(recordsCursor
                                            .getBlob(19)))) {
                                recordRow.put(Base64.encode("0".getBytes()));
                            } else {
                                recordRow.put(Base64.encode("1".getBytes()));
                            }
                        } else if (recordsCursor.getColumnName(j).equals(
                                HASCUSTOMFIELD_TAG)) {
                            recordRow.put(Base64.encode(String.valueOf(
                                    recordsCursor.getInt(j)).getBytes()));

                        } else if (recordsCursor.getColumnName(j).equals(
                                CUSTOMTYPEUID_TAG)) {
                            // This column adds no row entry; constructCustomType appends to
                            // fieldRows and returns the same record object. An empty or null uid
                            // is passed as "".
                            if (!TextUtils.isEmpty(recordsCursor.getString(j))) {
                                recordJsonObject = constructCustomType(customTypeFieldDefArray,
                                        recordsCursor.getString(j), recordJsonObject);
                            } else {
                                recordJsonObject = constructCustomType(customTypeFieldDefArray,
                                        "", recordJsonObject);
                            }
                        } else if (recordsCursor.getColumnName(j).equals(DATESTAMP_TAG)) {
                            // With userSelectedDateStamp 0 a stored 1500 gives "1500"; with 2000
                            // every row gets "2000".
                            recordRow.put(Base64.encode(String.valueOf(
                                    (userSelectedDateStamp == 0) ? recordsCursor
                                            .getLong(j) : userSelectedDateStamp)
                                    .getBytes()));
                        } else if (recordsCursor.getColumnName(j).contains(FAVORITE_TAG)) {
                            // Checked after all other names, so a column that also matched an
                            // earlier test never sets flag.
                            flag = recordsCursor.getInt(j);

                        }


                    }
                    // JSONArray.isNull is also true past the end, so a row shorter than 25 entries
                    // gets originalFlag appended; a 20-entry row gets it at 20 and the favorite at
                    // 21.
                    if (recordRow.isNull(RECORD_DELETED_INDEX)) {
                        recordRow.put(Base64.encode(String.valueOf(originalFlag)
                                .getBytes()));
                    }
                    // The favorite value is always the last entry of a live record row.
                    recordRow.put(Base64
                            .encode((flag + "").getBytes()));
                    recordAllRows.put(recordRow);
                }
            }

            // Deleted rows go after all live rows; addDeletedrecord closes the deleted cursor.
            recordJsonObject.put(DATA_TAG, deletedCursor != null ? addDeletedrecord(
                    recordAllRows, deletedCursor) : recordAllRows);

        } catch (Exception e) {
            // Any exception, including from cursor reads, ends the build; the returned object may
            // then have no data entry.
            e.printStackTrace();
        }
        return recordJsonObject;
    }

    /**
     * Copies the custom_type_def string array in resource order.
     */
    private JSONArray constrcutCustomDefArray() {
        JSONArray customDefArray = new JSONArray();
        String[] ctdef = mContext.getResources()
                .getStringArray(R.array.custom_type_def);
        for (int i = 0; i < ctdef.length; i++) {
            customDefArray.put(ctdef[i]);
        }
        return customDefArray;
    }

    /**
     * Copies the records_def string array in resource order.
     */
    private JSONArray constructRedordDef() {
        JSONArray recordsJsonDefs = new JSONArray();
        String[] recdef = mContext.getResources().getStringArray(
                R.array.records_def);
        for (int i = 0; i < recdef.length; i++) {
            recordsJsonDefs.put(recdef[i]);

        }
        return recordsJsonDefs;
    }

    /**
     * Looks up the custom type rows for customUid and appends each as an encoded array to the
     * shared fieldRows, then stores fieldRows and the custom def in recordJsonObject and returns
     * that same object.
     */
    private JSONObject constructCustomType(JSONArray customTypeFieldDefArray, String customUid,
                                           JSONObject recordJsonObject) {
        // A new database handler is opened on each call, that is, once per record row with a
        // customtypeuid column.
        Cursor customTypesCursor = new SplashIDDatabaseHandler(mContext)
                .getTypesDBHandler().getCustomType(customUid, true);
        JSONArray customRow = new JSONArray();

        try {
            customTypesCursor.moveToFirst();

            // Rewritten with the same content on every call, so one def remains.
            recordJsonObject.put(FIELD_ARRAY_DEF, constrcutCustomDefArray());
            String[] columnNames = customTypesCursor.getColumnNames();
            for (int i = 0; i < customTypesCursor.getCount(); i++) {

                customTypesCursor.moveToPosition(i);
                customRow = new JSONArray();
                // iconid is tested before mask and field, so a name containing several tags is
                // taken by the first test; other columns are skipped.
                for (int j = 0; j < columnNames.length; j++) {
                    if (customTypesCursor.getColumnName(j).contains(ICONID_TAG)) {
                        customRow.put(Base64.encode(String.valueOf(
                                customTypesCursor.getInt(j)).getBytes()));
                    } else if (customTypesCursor.getColumnName(j)
                            .contains(MASK_TAG)) {
                        customRow.put(Base64.encode(String.valueOf(
                                customTypesCursor.getInt(j)).getBytes()));
                    } else if (customTypesCursor.getColumnName(j).contains(FIELD_TAG)) {
                        customRow.put(Base64.encode(customTypesCursor
                                .getBlob(j)));
                    }

                }
                // Rows go into the shared array, so fieldArray holds the custom rows of every
                // record of this build in record order.
                fieldRows.put(customRow);
            }
            // An empty lookup adds [""], so each call adds at least one entry: record A with 2
            // rows and B with none give A's two rows then [""].
            if (customTypesCursor.getCount() == 0) {
                fieldRows.put(new JSONArray().put(""));
            }

            // Stores the shared array itself, so entries added by later records of this build
            // appear in it too.
            recordJsonObject.put(FIELD_ARRAY, fieldRows);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so the cursor is closed even when the loop throws.
        customTypesCursor.close();

        return recordJsonObject;
    }

    /**
     * Appends one 19-entry row per deleted record to recordAllRows in place, returns that same
     * array and closes the cursor.
     */
    private JSONArray addDeletedrecord(JSONArray recordAllRows,
                                       Cursor deletedCursor) {

        for (int i = 0; i < deletedCursor.getCount(); i++) {
            JSONArray typeRow = new JSONArray();
            deletedCursor.moveToPosition(i);
            for (int j = 0; j <= RECORDS_DELETED_INDEX_FOR_OFFLINE; j++) {
                // Position 1 comes from cursor column 0; positions 0, 2 and 3 carry a fixed
                // constant string.
                if (j == RECORDS_UID_INDEX)
                    typeRow.put(Base64.encode("0000000000000000".getBytes()));
                else if (j == RECORDS_DUID_INDEX)
                    typeRow.put(Base64.encode(deletedCursor.getString(j - 1)
                            .getBytes()));
                else if (j == RECORDS_CATEGORY_UID_INDEX)
                    typeRow.put(Base64.encode("0000000000000000".getBytes()));
                else if (j == RECORDS_TYPES_UID_INDEX)
                    typeRow.put(Base64.encode("0000000000000000".getBytes()));
                else if (j == RECORDS_DATESTAMP_INDEX) {
                    // Reads cursor column 2 (17 minus 15) and adds SplashIDUtils.getRawOffset(); a
                    // stored 1000 with an offset of 500 gives "1500".
                    typeRow.put(Base64.encode(String.valueOf(
                            (deletedCursor.getLong(j - 15) + SplashIDUtils
                                    .getRawOffset())).getBytes()));

                } else if (j == RECORDS_DELETED_INDEX_FOR_OFFLINE) {
                    typeRow.put(Base64.encode(String.valueOf(DELETE_FLAG)
                            .getBytes()));

                } else {
                    // Other positions are empty strings, not Base64-encoded, and these rows have
                    // no favorite entry after the delete flag.
                    typeRow.put("");
                }
            }
            recordAllRows.put(typeRow);
        }

        deletedCursor.close();
        return recordAllRows;
    }

    /**
     * Builds the categories section: def always, then data from live rows and any deleted rows.
     * Live rows use originalFlag when no delete state was written and userSelectedDateStamp when
     * nonzero.
     */
    public JSONObject constructCategorydata(Cursor categoryCursor,
                                            Cursor deletedCategoryCursor, int originalFlag, long userSelectedDateStamp) {

        JSONArray categoryFieldArr = new JSONArray();
        JSONArray categoryAllRowsJson = new JSONArray();
        JSONObject categoryObject = new JSONObject();
        JSONArray categoryDefArr = constructCategoryDef();
        try {
            // def is stored before the cursor check, so a null cursor still yields def plus any
            // deleted rows.
            categoryObject.put(DEF_TAG, categoryDefArr);
            if (null != categoryCursor) {

                categoryCursor.moveToFirst();
                String[] coloumNames = categoryCursor.getColumnNames();

                for (int i = 0; i < categoryCursor.getCount(); i++) {
                    JSONArray categoryRow = new JSONArray();
                    categoryCursor.moveToPosition(i);
                    for (int j = 0; j < coloumNames.length; j++) {

                        // contains, so every column whose name includes "uid" is encoded as a
                        // string.
                        if (categoryCursor.getColumnName(j).contains(UID_TAG)) {
                            categoryRow.put(Base64.encode(categoryCursor
                                    .getString(j).getBytes()));
                        } else if (categoryCursor.getColumnName(j).contains(
                                NAME_TAG)) {

                            categoryRow.put(Base64.encode(categoryCursor
                                    .getBlob(j)));
                        } else if (categoryCursor.getColumnName(j).contains(
                                DATESTAMP_TAG)) {
                            categoryRow.put(Base64.encode(String.valueOf(
                                    (userSelectedDateStamp == 0) ? categoryCursor
                                            .getLong(j) : userSelectedDateStamp)
                                    .getBytes()));
                        } else if (j == CATEGORY_DELETED_INDEX) {
                            // stored states 1 and 2 are sent as 0, state 3 as deleted (1)
                            int deleteFlag = categoryCursor.getInt(j);
                            // Any other stored value gives null; encoding it throws, and the catch
                            // below ends the build, so the object is returned without data.
                            String value = deleteFlag == 1 ? String
                                    .valueOf(0)
                                    : deleteFlag == 2 ? String
                                    .valueOf(0)
                                    : deleteFlag == 3 ? String
                                    .valueOf(1) : null;

                            categoryRow.put(Base64.encode((value).getBytes()));

                        }

                    }
                    // Where no column 3 was written, e.g. a cursor with only uid, name and
                    // DATESTAMP, originalFlag becomes the fourth entry.
                    if (categoryRow.isNull(CATEGORY_DELETED_INDEX)) {
                        categoryRow.put(Base64.encode(String.valueOf(
                                originalFlag).getBytes()));
                    }
                    categoryAllRowsJson.put(categoryRow);
                }
            }
            categoryObject.put(DATA_TAG, deletedCategoryCursor != null ? addDeletedCategory(
                    categoryAllRowsJson, deletedCategoryCursor)
                    : categoryAllRowsJson);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed here even after an exception; the deleted cursor is closed only if
        // addDeletedCategory is reached.
        if (categoryCursor != null) {
            categoryCursor.close();
        }
        return categoryObject;
    }

    private JSONArray constructCategoryDef() {

        JSONArray categoryJsonDefs = new JSONArray();
        String[] catdef = mContext.getResources().getStringArray(
                R.array.category_def);
        for (int i = 0; i < catdef.length; i++) {
            categoryJsonDefs.put(catdef[i]);

        }
        return categoryJsonDefs;
    }

    /**
     * Appends one four-entry row per deleted category: uid from column 0, "" at 1, datestamp at 2
     * and DELETE_FLAG at 3.
     */
    private JSONArray addDeletedCategory(JSONArray categoryAllRowsJson,
                                         Cursor deletedCategoryCursor) {

        for (int i = 0; i < deletedCategoryCursor.getCount(); i++) {
            JSONArray typeRow = new JSONArray();
            deletedCategoryCursor.moveToPosition(i);
            for (int j = 0; j <= CATEGORY_DELETED_INDEX_FOR_OFFLINE; j++) {

                if (j == CATEGORY_UID_INDEX)
                    typeRow.put(Base64.encode(deletedCategoryCursor
                            .getString(j).getBytes()));
                else if (j == CATEGORY_DATESTAMP_INDEX) {
                    // Column 2 plus SplashIDUtils.getRawOffset(); a stored 1000 with an offset of
                    // 500 gives "1500".
                    typeRow.put(Base64
                            .encode(String.valueOf(
                                    (deletedCategoryCursor.getLong(j) + SplashIDUtils
                                            .getRawOffset())).getBytes()));
                } else if (j == CATEGORY_DELETED_INDEX_FOR_OFFLINE) {
                    typeRow.put(Base64.encode(String.valueOf(DELETE_FLAG)
                            .getBytes()));
                } else {
                    typeRow.put("");
                }

            }
            categoryAllRowsJson.put(typeRow);

        }

        // The cursor is closed here, so callers must not reuse it.
        deletedCategoryCursor.close();
        return categoryAllRowsJson;

    }

    /**
     * Builds the types section like the categories one, but icon id and mask are encrypted with
     * cryptorRecords before Base64 and the delete state is read at column 15.
     */
    public JSONObject constructTypeData(Cursor typesCursor,
                                        Cursor deletedTypesCursor, int originalFlag, long userSelectedDateStamp) {
        JSONObject typesObject = new JSONObject();
        JSONArray typeFieldArr = new JSONArray();
        JSONArray allRowsJson = new JSONArray();
        JSONArray typeDef = constructDefArray();
        try {
            typesObject.put(DEF_TAG, typeDef);
            if (null != typesCursor) {
                typesCursor.moveToFirst();

                String[] coloumn = typesCursor.getColumnNames();

                for (int i = 0; i < typesCursor.getCount(); i++) {
                    JSONArray typeRow = new JSONArray();
                    typesCursor.moveToPosition(i);
                    for (int j = 0; j < coloumn.length; j++) {

                        // uid, name, iconid, mask and DATESTAMP are matched with equals, field
                        // columns with contains.
                        if (typesCursor.getColumnName(j).equals(UID_TAG)) {
                            typeRow.put(Base64.encode(typesCursor.getString(j)
                                    .getBytes()));

                        } else if (typesCursor.getColumnName(j).equals(NAME_TAG)) {
                            typeRow.put(Base64
                                    .encode(typesCursor.getBlob(j)));

                        } else if (typesCursor.getColumnName(j).equals(ICONID_TAG)) {
                            // Icon id and mask go encrypted, as JsonParser.parseTypeData reads them back.
                            typeRow.put(Base64.encode(SplashIDWorldObject.cryptorRecords.encryptString(
                                    String.valueOf(typesCursor.getInt(j)))));
                        } else if (typesCursor.getColumnName(j).equals(MASK_TAG)) {
                            typeRow.put(Base64.encode(SplashIDWorldObject.cryptorRecords.encryptString(
                                    String.valueOf(typesCursor.getInt(j)))));
                        } else if (typesCursor.getColumnName(j).contains(FIELD_TAG)) {
                            typeRow.put(Base64
                                    .encode(typesCursor.getBlob(j)));

                        } else if (typesCursor.getColumnName(j).equals(DATESTAMP_TAG)) {
                            typeRow.put(Base64.encode(String.valueOf(
                                    (userSelectedDateStamp == 0) ? typesCursor
                                            .getLong(j) : userSelectedDateStamp)
                                    .getBytes()));
                        } else if (j == TYPE_DELETED_INDEX) {
                            // stored states 1 and 2 are sent as 0, state 3 as deleted (1)
                            int deleteFlag = typesCursor.getInt(j);
                            // Same mapping as for categories; any other stored value gives null,
                            // and the exception from encoding it ends the build.
                            String value = deleteFlag == 1 ? String
                                    .valueOf(0)
                                    : deleteFlag == 2 ? String
                                    .valueOf(0)
                                    : deleteFlag == 3 ? String
                                    .valueOf(1) : null;

                            typeRow.put(Base64.encode((value).getBytes()));

                        }

                    }
                    // A row without an entry at 15 gets originalFlag appended at its end.
                    if (typeRow.isNull(TYPE_DELETED_INDEX)) {
                        typeRow.put(Base64.encode(String.valueOf(originalFlag)
                                .getBytes()));
                    }
                    allRowsJson.put(typeRow);

                }
            }
            typesObject.put(DATA_TAG, deletedTypesCursor != null ? addDeletedType(
                    allRowsJson, deletedTypesCursor) : allRowsJson);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed after the try, so it is closed even when building failed.
        if (typesCursor != null) {
            typesCursor.close();
        }
        return typesObject;
    }

    /**
     * Appends one 16-entry row (positions 0 through 15) per deleted type and closes the cursor.
     */
    private JSONArray addDeletedType(JSONArray allRowsJson,
                                     Cursor deletedTypesCursor) {
        for (int i = 0; i < deletedTypesCursor.getCount(); i++) {
            JSONArray typeRow = new JSONArray();
            deletedTypesCursor.moveToPosition(i);
            for (int j = 0; j <= NO_OF_FIELDS_TYPES; j++) {

                if (j == TYPES_UID_INDEX)
                    typeRow.put(Base64.encode(deletedTypesCursor.getString(j)
                            .getBytes()));

                else if (j == TYPES_DATESTAMP_INDEX) {
                    // Reads cursor column 2 (14 minus 12) plus SplashIDUtils.getRawOffset(), e.g.
                    // 1000 plus 500 gives "1500".
                    typeRow.put(Base64
                            .encode(String.valueOf(
                                    (deletedTypesCursor.getLong(j - 12) + SplashIDUtils
                                            .getRawOffset())).getBytes()));
                } else if (j == TYPE_DELETED_INDEX) {
                    typeRow.put(Base64.encode(String.valueOf(DELETE_FLAG)
                            .getBytes()));
                } else {
                    typeRow.put("");
                }
            }
            allRowsJson.put(typeRow);

        }

        deletedTypesCursor.close();
        return allRowsJson;

    }

    /**
     * Copies the types_def string array in resource order.
     */
    private JSONArray constructDefArray() {
        JSONArray typesJsonDefs = new JSONArray();
        String[] typesDef = mContext.getResources().getStringArray(
                R.array.types_def);
        for (int i = 0; i < typesDef.length; i++) {
            typesJsonDefs.put(typesDef[i]);

        }
        return typesJsonDefs;
    }


}
