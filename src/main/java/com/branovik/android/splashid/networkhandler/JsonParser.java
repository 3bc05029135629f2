/*
 * Applies one sync response to the local database: parsedata reads categories, then types, then
 * records, writes each through the database handlers, and then decides what to store as the last
 * update time. Record data goes through two passes. parseRecordData runs first and synchronously:
 * it saves live records and their custom types, and bulk-deletes local synced records the server
 * did not list as live. syncRecordChangesAsync then runs on a worker thread, removes records
 * flagged deleted, and refreshes the home screen list. Every value is Base64-encoded, and names,
 * labels, notes and field values are also decrypted with the shared record cryptor. When
 * categories, types and records all arrive empty, the tsAll summary is checked against local rows
 * to choose between the server timestamp and "0".
 */
package com.branovik.android.splashid.networkhandler;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gdata.util.common.util.Base64DecoderException;
import com.branovik.android.splashid.datahandler.CategoryDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.TypeDBHandler;
import com.branovik.android.splashid.encryptionhandler.SplashIDWorldObject;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.screens.HomeScreenActivity;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.branovik.android.splashid.utils.UID;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Top-level response keys. The categories, types and records objects each carry a data array
     * of changed entries, and the timeStamp value is read with getInt, so it must fit an int.
     */
    private final static String TIMESTAMP_TAG           = "timeStamp";
    private final static String CATEGORY_TAG            = "categories";
    private final static String RECORDS_TAG             = "records";
    private final static String TYPE_TAG                = "types";
    private final static String DATA_TAG                = "data";
    private static final String TRIAL_DAYS_REMAINING_TAG = "trialDaysRemaining";
    private static final String TRIAL_DAYS_TAG          = "trialDays";


    /**
     * Context used to open database handlers, delete attachment files and write preferences; the
     * post-sync list refresh casts this field after checking the ctx argument.
     */
    private Context mContext;

    /**
     * Positions inside one category entry array; parseCategoryData reads every position past the
     * date stamp as the deleted flag.
     */
    private final static int CATEGORY_NAME_INDEX        = 0;
    private final static int CATEGORY_UID_INDEX         = 1;
    private final static int CATEGORY_DATESTAMP_INDEX     = 2;

    //Indexes for Type JsonArray
    private final static int TYPE_NAME_INDEX            = 1;
    /**
     * Positions inside one type entry array, where position 0 is the UID and positions 4 to 13 are
     * encrypted field labels; the date stamp at 14 lands in slot 10 of the label array.
     */
    private final static int TYPE_ICONID_INDEX          = 2;
    private final static int TYPE_MASK_INDEX            = 3;
    private final static int TYPE_DATESTAMP_INDEX       = 14;
    private final static int TYPE_DELETEDFLAG_INDEX     =15;


    //Indexes for Record JsonArray
    private final static int UID_INDEX                  = 0;
    /**
     * Positions inside one record entry array: 4 to 13 hold the ten encrypted field values, 14 the
     * encrypted note, 15 the attachment flag, 16 the custom type flag, 17 the date stamp, 18 the
     * deleted flag and 19 the flags value.
     */
    private final static int DUID_INDEX                 = 1;
    private final static int CATEGORYID_INDEX           = 2;
    private final static int TYPEID_INDEX               = 3;
    private final static int HASATTACHMENT_INDEX        =15;
    private final static int NOTE_INDEX                 =14;
    private final static int HASCUSTOMTYPE_INDEX        = 16;
    private final static int DATESTAMP_INDEX 		      = 17;
    private final static int DELETEDFLAG_INDEX          = 18;
    private final static int FAVORITE_INDEX             = 19;

    /**
     * Key inside the records object for the custom type arrays, matched to records purely by
     * position in records.data.
     */
    private final static String  FIELD_ARRAY            = "fieldArray";

    /**
     * Positions inside one custom type array; every position from 2 on is an encrypted field
     * label.
     */
    private final static int     CUSTOMTYPE_ICONID_INDEX = 0;
    private final static int     CUSTOMTYPE_MASK_INDEX   = 1;

    private SQLiteDatabase mSqldb;

    /**
     * Stores the context only; no database or network work happens until parsedata is called.
     */
    public JsonParser(Context ctx){
        mContext = ctx;

    }


    /**
     * Subtracts the raw offset so server timestamps can be compared with stored ones; for example,
     * 10000 with an offset of 3000 gives 7000, and a negative offset moves the time forward
     * instead.
     */
    private long getGMTConversion(long timeInLong) {

        long gmtTime = timeInLong - SplashIDUtils.getRawOffset();

        return gmtTime;
    }

    /**
     * Returns true when the tsAll summary and the local tables disagree. Each of r, t and c holds
     * Base64 triples of [uid, timestamp, deletedFlag]. Live triples are kept, with timestamps
     * shifted by getGMTConversion. Then the counts and the per-row timestamps are compared against
     * the record, type and category cursors. A JSON or Base64 failure gives false.
     */
    private boolean isResyncRequired(JSONObject reSyncObj) {
        try {
            JSONArray recordSync =null,typeSync=null,categorySync=null;
            try{
                // If any of the three keys is missing, no resync is asked for, as for any other
                // JSON failure.
                recordSync = reSyncObj.getJSONArray("r");
                typeSync = reSyncObj.getJSONArray("t");
                categorySync = reSyncObj.getJSONArray("c");
            }catch(JSONException e)
            {
                e.printStackTrace();
                return false;
            }



            // Parallel lists: entry i of a UID list belongs to entry i of the matching timestamp
            // list, so each pair is appended together.
            ArrayList<String> recUIDArry = new ArrayList<String>();
            ArrayList<String> recTSArry = new ArrayList<String>();


            ArrayList<String> typeUIDArry = new ArrayList<String>();
            ArrayList<String> typeTSArry = new ArrayList<String>();

            ArrayList<String> catUIDArry = new ArrayList<String>();
            ArrayList<String> catTSArry = new ArrayList<String>();


            String deletedFlag = null;

            // Only triples whose flag decodes to "0" are kept. Any other flag, including "1",
            // drops the triple, so the counts compared below cover live entries only.
            for(int count=0;count<recordSync.length();count++) {
                JSONArray arr = recordSync.getJSONArray(count);
                deletedFlag = new String(com.google.gdata.util.common.util.Base64.decode(arr.getString(2).getBytes()));
                if (deletedFlag.equalsIgnoreCase("0")) {
                    recUIDArry.add(new String(com.google.gdata.util.common.util.Base64.decode(arr.getString(0).getBytes())));
                    // A timestamp that is not a number throws NumberFormatException, which this
                    // method does not catch; it reaches parsedata's generic catch, and no last
                    // update time is stored.
                    recTSArry.add(String.valueOf(getGMTConversion(Long.parseLong(new String(com.google.gdata.util.common.util.Base64.decode(arr.getString(1).getBytes()))))));
                }
            }


            for(int count=0;count<typeSync.length();count++) {
                JSONArray arr = typeSync.getJSONArray(count);
                deletedFlag = new String (com.google.gdata.util.common.util.Base64.decode(arr.getString(2).getBytes()));
                if(deletedFlag.equalsIgnoreCase("0")) {
                    typeUIDArry.add(new String(com.google.gdata.util.common.util.Base64.decode(arr.getString(0).getBytes())));
                    typeTSArry.add(String.valueOf(getGMTConversion(Long.parseLong(new String(com.google.gdata.util.common.util.Base64.decode(arr.getString(1).getBytes()))))));
                }
            }


            for(int count=0;count<categorySync.length();count++) {
                JSONArray arr = categorySync.getJSONArray(count);
                deletedFlag = new String(com.google.gdata.util.common.util.Base64.decode(arr.getString(2).getBytes()));
                if(deletedFlag.equalsIgnoreCase("0")) {
                    catUIDArry.add(new String(com.google.gdata.util.common.util.Base64.decode(arr.getString(0).getBytes())));
                    catTSArry.add(String.valueOf(getGMTConversion(Long.parseLong(new String(com.google.gdata.util.common.util.Base64.decode(arr.getString(1).getBytes()))))));

                }


            }


            // Each cursor comes from a new handler; the finally block closes all three on every
            // return path, including the early returns inside the loops.
            Cursor recCur=new SplashIDDatabaseHandler(mContext).getRecordsDBHandler().getAllRecCursor();
            Cursor typeCur=new SplashIDDatabaseHandler(mContext).getTypesDBHandler().getAllTypeInfo(false);
            Cursor catCur=new SplashIDDatabaseHandler(mContext).getCategoryDBHandler().getCategoryCursor();
            try {

            // A null type cursor counts as zero local types, so it matches only a server list with
            // no live types. A null record or category cursor always asks for a resync.
            int locTypeCount=0;
            if(typeCur!=null)
                locTypeCount=typeCur.getCount();


            // Example: 3 local records against 2 live server records returns true here, before any
            // timestamp is compared.
            if(recCur==null||catCur==null||recCur.getCount()!=recTSArry.size()||catCur.getCount()!=catTSArry.size()||typeUIDArry.size()!=locTypeCount)
            {

                SplashIDUtils.SplashLog("TMS parsing","Conditions not matched");

                return true;
            }else
            {
                int recCount=recCur.getCount();

                recCur.moveToFirst();
                for(int count=0;count<recCount;count++)
                {
                    recCur.moveToPosition(count);
                    String getUID=recCur.getString(0);
                    // A local row must find its UID in the server list and carry the same
                    // timestamp text. Because the comparison is on strings, a stored "07000" does
                    // not equal "7000". With duplicate server UIDs, indexOf picks the first, so
                    // only that timestamp counts.
                    int ind=recUIDArry.indexOf(getUID);
                    String tStamp=null;
                    boolean uidisFound=false;
                    if(recUIDArry.contains(getUID))
                    {
                        tStamp=recTSArry.get(ind);
                        uidisFound=true;
                    }
                    // Records are compared against cursor column TYPE_DATESTAMP_INDEX+8, which is
                    // column 22 of getAllRecCursor.
                    if(uidisFound&&tStamp.equals(recCur.getString(TYPE_DATESTAMP_INDEX+8))){
                    }else
                    {
                        return true;
                    }
                }

                // Categories follow the same UID and timestamp check, against cursor column 2.
                int catCount=catCur.getCount();
                catCur.moveToFirst();
                for(int count=0;count<catCount;count++){
                    catCur.moveToPosition(count);
                    String getUID=catCur.getString(0);
                    int ind=catUIDArry.indexOf(getUID);
                    String tStamp=null;
                    boolean uidisFound=false;
                    if(catUIDArry.contains(getUID))
                    {
                        tStamp=catTSArry.get(ind);
                        uidisFound=true;
                    }
                    if(uidisFound&&tStamp.equals(catCur.getString(2)))
                    {
                    }else
                    {
                        return true;
                    }

                }

                // When the type cursor is null, typCount is 0, so the loop below never
                // dereferences it.
                int typCount=locTypeCount;
                if(typeCur!=null)
                    typeCur.moveToFirst();
                for(int count=0;count<typCount;count++)
                {
                    typeCur.moveToPosition(count);
                    String getUID=typeCur.getString(0);
                    int ind=typeUIDArry.indexOf(getUID);
                    String tStamp=null;
                    boolean uidisFound=false;
                    if(typeUIDArry.contains(getUID))
                    {
                        tStamp=typeTSArry.get(ind);
                        uidisFound=true;
                    }

                    // Types are compared against cursor column 14.
                    if(uidisFound&&tStamp.equals(typeCur.getString(14)))
                    {
                    }else
                    {
                        return true;
                    }

                }

            }
            } finally {
                if(recCur!=null) recCur.close();
                if(typeCur!=null) typeCur.close();
                if(catCur!=null) catCur.close();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }


        // Reached when every count and timestamp matched, or after a JSON or Base64 failure.
        return false;   }

    /**
     * Writes each category entry of [encrypted name, uid, date stamp, deleted flag]. Flag 0 stores
     * the category from the cloud with its decrypted name, flag 1 removes it by UID, and any other
     * value is ignored. A JSON or Base64 failure stops at that entry, leaving earlier entries
     * already written.
     */
    private void parseCategoryData(JSONArray categoryDataArray)
    {
        try {
            for (int categoryDataCount = 0; categoryDataCount < categoryDataArray.length(); categoryDataCount++) {
                JSONArray category_json= (JSONArray) categoryDataArray.get(categoryDataCount);

                String catgName = "",catgUid = "",catgDateStamp = "";
                String dltFlag = null;

                // Positions past 2 all go to dltFlag, so with extra items the last one wins. With
                // fewer than four items dltFlag stays null, and Integer.parseInt then throws
                // NumberFormatException out of this method.
                for(int catCnt=0;catCnt<category_json.length();catCnt++)
                {
                    if(catCnt==CATEGORY_NAME_INDEX)
                        catgName = SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(category_json.getString(catCnt).getBytes()));
                    else if(catCnt==CATEGORY_UID_INDEX)
                        catgUid = new String(com.google.gdata.util.common.util.Base64.decode(category_json.getString(catCnt).getBytes()));
                    else if(catCnt==CATEGORY_DATESTAMP_INDEX)
                        catgDateStamp = new String(com.google.gdata.util.common.util.Base64.decode(category_json.getString(catCnt)));
                    else
                        dltFlag = new String(com.google.gdata.util.common.util.Base64.decode(category_json.getString(catCnt)));
                }

                CategoryDBHandler categoryDBHandler=new SplashIDDatabaseHandler(mContext).getCategoryDBHandler();

                if(Integer.parseInt(dltFlag) == 0){ //not deleted record
                    categoryDBHandler.insertCategoryFromCloud(catgUid,catgName,true,catgDateStamp);
                }else if(Integer.parseInt(dltFlag) == 1){//record Deleted
                    categoryDBHandler.removeCategoryForCloud(catgUid);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves live server records and deletes local synced records that the server did not list as
     * live. tmpLocArr starts as the DUIDs of every local record that isRecordLocalOnly reports
     * false for. Each live server record removes its DUID, and whatever remains is deleted in bulk
     * before the live records are added. Custom types are paired with records by position in
     * itemsCustomTypeArray.
     */
    private void parseRecordData(JSONArray recordDataArray, JSONArray itemsCustomTypeArray) {

        int recordCount = recordDataArray.length();
        JSONArray record_json;
        SplashIDRecord sRecord = null;
        ArrayList<SplashIDRecord> recordsList = new ArrayList<SplashIDRecord>();
        ArrayList<Long> tmpLocArr=new ArrayList<Long>();
        int customTypeIndex = -1;
        // The local snapshot is taken only when the server sent records, so an empty records array
        // never deletes anything.
        if(recordCount>0) {
            Cursor curs = null;
            try {

                curs = new SplashIDDatabaseHandler(mContext).getRecordsDBHandler().getAllRecCursor();

                // On an empty table moveToFirst fails and getLong throws
                // CursorIndexOutOfBoundsException. That is caught below and leaves tmpLocArr
                // empty.
                curs.moveToFirst();
                long duid = 0L;
                do {
                    duid = curs.getLong(1);
                    boolean locRecOnly = new SplashIDDatabaseHandler(mContext).getRecordsDBHandler().isRecordLocalOnly(duid);
                    if ( !locRecOnly)
                        tmpLocArr.add(duid);

                } while (curs.moveToNext());



            } catch (CursorIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            } finally {
                if (curs != null)
                    curs.close();
            }
            SplashIDUtils.SplashLog("Local Data", tmpLocArr.toString());

        }

try{

        for (int recordCount_k = 0; recordCount_k < recordCount; recordCount_k++) {

            record_json = (JSONArray) recordDataArray.get(recordCount_k);
            sRecord = new SplashIDRecord();

            // Slots 0 to 9 hold the decrypted field values, slot 12 the date stamp and slot 14 the
            // deleted flag; slots 10, 11 and 13 stay null.
            String[] value_array = new String[15];
            int field_array = record_json.length();

            sRecord.uid = new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(UID_INDEX).getBytes()));
            // A DUID that is not a number throws NumberFormatException past this method's catches,
            // so nothing from this batch is deleted or added.
            sRecord.duid = Long.parseLong(new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(DUID_INDEX))));
            sRecord.categoryID = new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(CATEGORYID_INDEX)));
            sRecord.typeID = new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(TYPEID_INDEX)));
            sRecord.notes =  SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(record_json.getString(NOTE_INDEX)));

            // A missing or non-numeric custom type flag counts as 0.
            try{
                sRecord.hasCustomType = Integer.parseInt(new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(HASCUSTOMTYPE_INDEX))));
            }catch(Exception e)
            {
                 sRecord.hasCustomType=0;
            }

            // Parsing and printing again normalises the date stamp, so "0042" is stored as "42".
            value_array[12] = "" + Long.parseLong(new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(DATESTAMP_INDEX))));

            value_array[14] = new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(DELETEDFLAG_INDEX)));

            // Attachment flag "0" deletes the local file named after the DUID at once. The record
            // list is saved only after the loop, so these files are already gone if a later entry
            // fails.
            String attAckeyFromServer=new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(HASATTACHMENT_INDEX)));
                if(attAckeyFromServer.equals("0")) {
                    mContext.deleteFile(""+sRecord.duid);
                    sRecord.attachmentName="";
                    sRecord.attachmentKey="";
                }
            //value array from Field Array i.e. 4-14 index contains value for each field--------start--------------//
            for (int valueArray_k = 4; valueArray_k < 14; valueArray_k++) {

                // Positions 4 to 13 map to slots 0 to 9; for example, position 7 lands in slot 3.
                value_array[valueArray_k - 4] = SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(record_json.getString(valueArray_k)));

            }
            //value array from Field Array i.e. 4-14 index contains value for each field--------end--------------//

            sRecord.values = value_array;
            sRecord.palmuid = 0L;

            // If position 19 is missing or not numeric, flags keeps the value the new
            // SplashIDRecord started with.
            try{
                sRecord.flags=Integer.parseInt(new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(FAVORITE_INDEX))));
            }catch(Exception e)
            {
                e.printStackTrace();
            }

            // customTypeIndex rises for every record, custom or not, so entry i of the custom type
            // array belongs to record i. A custom record takes whatever ID parseCustomType
            // returns, which can be "" or null.
            if (sRecord.hasCustomType == 1) {

                customTypeIndex++;
                sRecord.customtTypeID = parseCustomType(itemsCustomTypeArray.getJSONArray(customTypeIndex));

            } else {
                customTypeIndex++;
                sRecord.customtTypeID = "";
            }

            // Only deleted flag 0 is saved here. Records flagged 1 keep their DUID in tmpLocArr,
            // so the bulk delete below can also remove them.
            if (Integer.parseInt(value_array[14]) == 0) {

                recordsList.add(sRecord);
                // duid is boxed to a Long, so this removes by value, not by list position.
                tmpLocArr.remove(sRecord.duid);

            }

            }


        // Example: local DUIDs [5, 6, 7] with live server records 5 and 6 leave [7], and since 2 >
        // 1, record 7 is deleted. With only record 5 sent, [6, 7] remains and 1 > 2 skips the
        // delete.
        if (recordCount > tmpLocArr.size()){

            new SplashIDDatabaseHandler(mContext).getRecordsDBHandler().deleteRecordswithUIDs(SplashIDUtils.longArrayListToLongArray(tmpLocArr));

        }
            // Runs even when recordsList is empty, for example when every server record was
            // flagged deleted.
            new SplashIDDatabaseHandler(mContext).getRecordsDBHandler().addRecordsListToDatabase(recordsList);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Base64DecoderException e) {
            // undecodable data ends parsing without saving
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }

    }

    /**
     * Decodes one custom type array of [icon ID, mask, labels...], gives it a fresh UID and stores
     * it in customtypestable, returning the ID the type handler reports. An empty icon entry
     * yields "" (no custom type), and a JSON or Base64 failure yields null. A non-numeric icon or
     * mask throws NumberFormatException to the caller.
     */
    private String parseCustomType(JSONArray custom_Type) {


        try {

            // Labels at positions 2 to 15 fill slots 0 to 13.
            String[] fieldLabels = new String[14];
            SplashIDType splashIdType=new SplashIDType();


            for (int i = 0; i < custom_Type.length(); i++) {

                //check if Custom Type is Present
                if(i==0&&TextUtils.isEmpty(new String(com.google.gdata.util.common.util.Base64.decode(custom_Type.getString(i)))) )
                    return "";

                // Position 0 only gets here when it is non-empty, because the check above already
                // returned for an empty one.
                if (i == CUSTOMTYPE_ICONID_INDEX&&!TextUtils.isEmpty(new String(com.google.gdata.util.common.util.Base64.decode(custom_Type.getString(i)))))

                    splashIdType.idIcon=Integer.parseInt(new String(com.google.gdata.util.common.util.Base64.decode(custom_Type.getString(i))));

                else if (i == CUSTOMTYPE_MASK_INDEX) {

                    splashIdType.mask = Integer.parseInt(new String(com.google.gdata.util.common.util.Base64.decode(custom_Type.getString(i))));

                } else {

                    fieldLabels[i - 2] = SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(custom_Type.getString(i)));

                }


            }
            splashIdType.fields = fieldLabels;
            // The UID is generated on each call rather than read from the response.
            splashIdType.uid = new UID(mContext).getUID();

            TypeDBHandler typeHandler=new SplashIDDatabaseHandler(mContext).getTypesDBHandler();

            return typeHandler.insertORupdateTypeFromCloud("customtypestable", splashIdType);


        } catch (JSONException e) {
            e.printStackTrace();

        } catch (Base64DecoderException e) {
        }


        return null;
    }

    /**
     * Writes each type entry to typestable: UID, decrypted name, icon ID and mask, ten decrypted
     * labels, a plain date stamp and a deleted flag. Flag 0 inserts or updates, flag 1 deletes,
     * and other values are ignored. A JSON or Base64 failure stops at that entry, leaving earlier
     * entries already written.
     */
    private void parseTypeData(JSONArray typeDataArray) {

        try {

            for (int t_count=0; t_count< typeDataArray.length(); t_count++){

                JSONArray type_json_array = (JSONArray) typeDataArray.get(t_count);

                SplashIDType sTypes = new SplashIDType();
                // Positions 4 to 13 fill slots 0 to 9 and the date stamp fills slot 10; slot 11 is
                // never set by this loop.
                String[] fieldLabels = new String[12];
                String typeIcon = null;
                String mask = "";
                int type_json_length = type_json_array.length();

                //JSON Format of Type at Index 0-3 are UID / Name / IconId / Mask respectively
                //JSON Format of Type at Index 4-13 are Label Name of Fields
                //JSON Format of Type at Index 14 is dateStamp
                //JSON Format of Type at Index 15 is deletedFlag
                String dltFlag = null;
                for (int type_index = 0; type_index < type_json_length; type_index++) {

                    if (type_index == 0) {
                        sTypes.uid = new String(com.google.gdata.util.common.util.Base64.decode(type_json_array.getString(type_index).getBytes()));

                    } else if (type_index == TYPE_NAME_INDEX) {
                        sTypes.name = SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(type_json_array.getString(type_index).getBytes()));

                    }  else if (type_index == TYPE_ICONID_INDEX) {
                        // The icon is decrypted and parsed as an int. If that fails it is parsed
                        // as a long and narrowed, so "3000000000" becomes -1294967296. If that
                        // also fails, the icon falls back to 24.
                        try{
                            typeIcon = (SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(type_json_array.getString(type_index).getBytes())));
                            sTypes.idIcon=Integer.parseInt(typeIcon);

                        }catch(Exception e)
                        {
                            try{
                                typeIcon = (SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(type_json_array.getString(type_index).getBytes())));
                                sTypes.idIcon=(int)Long.parseLong(typeIcon);
                            }catch(Exception ex)
                            {
                                sTypes.idIcon=24;
                            }
                        }

                    } else if (type_index == TYPE_MASK_INDEX) {

                        // A mask that fails to decrypt or parse becomes 0.
                        try{
                            mask = SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(type_json_array.getString(type_index).getBytes()));
                            sTypes.mask = Integer.parseInt(mask);

                        }catch(Exception e){

                            sTypes.mask=0;
                        }


                    }   else if (type_index == TYPE_DATESTAMP_INDEX){
                        // Unlike the labels, the date stamp is only Base64-decoded, not decrypted.
                        fieldLabels[type_index-4] = new String (com.google.gdata.util.common.util.Base64.decode(type_json_array.getString(type_index).getBytes()));
                    } else if (type_index == TYPE_DELETEDFLAG_INDEX) {
                        dltFlag = new String(com.google.gdata.util.common.util.Base64.decode(type_json_array.getString(type_index)));

                    } else {

                        fieldLabels[type_index-4] = SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(type_json_array.getString(type_index).getBytes()));
                    }
                }

                sTypes.fields = fieldLabels;

                TypeDBHandler typeHandler=new SplashIDDatabaseHandler(mContext).getTypesDBHandler();

                // With no item at position 15, dltFlag stays null and parseInt throws
                // NumberFormatException out of this method.
                if(Integer.parseInt(dltFlag) == 0){
                    typeHandler.insertORupdateTypeFromCloud("typestable",sTypes);
                }else if(Integer.parseInt(dltFlag) == 1){
                    typeHandler.deleteTypeForCloud("typestable",sTypes);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }

    }

    /**
     * This is a second pass over the same record array on a background thread. It only removes
     * records whose deleted flag is 1. Custom types are not stored again here, and flags is reset to 0
     * for these in-memory records.
     */
    void syncRecordChangesAsync(final JSONArray recordDataArray, final JSONArray itemsCustomTypeArray, final Context ctx){
        // The task reads both arrays later, on a worker thread, while parsedata goes on to store
        // the last update time.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                int recordCount = recordDataArray.length();
                JSONArray record_json;
                SplashIDRecord sRecord = null;
                int customTypeIndex = -1;

                try {

                    for (int recordCount_k = 0; recordCount_k < recordCount; recordCount_k++) {

                        record_json = (JSONArray) recordDataArray.get(recordCount_k);
                        sRecord = new SplashIDRecord();
                        String[] value_array = new String[15];

                        sRecord.uid = new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(UID_INDEX).getBytes()));
                        sRecord.duid = Long.parseLong(new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(DUID_INDEX))));
                        sRecord.categoryID = new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(CATEGORYID_INDEX)));
                        sRecord.typeID = new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(TYPEID_INDEX)));
                        sRecord.notes = SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(record_json.getString(NOTE_INDEX)));

                        try{
                            sRecord.hasCustomType = Integer.parseInt(new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(HASCUSTOMTYPE_INDEX))));
                        }catch(Exception e)
                        {
                            sRecord.hasCustomType=0;
                        }



                        value_array[12] = "" + Long.parseLong(new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(DATESTAMP_INDEX))));

                        value_array[14] = new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(DELETEDFLAG_INDEX)));

                        String attAckeyFromServer = new String(com.google.gdata.util.common.util.Base64.decode(record_json.getString(HASATTACHMENT_INDEX)));
                        if (attAckeyFromServer.equals("0")) {
                            // On this pass the worker thread deletes attachment files for flag "0"
                            // a second time.
                            mContext.deleteFile("" + sRecord.duid);

                            sRecord.attachmentName = "";
                            sRecord.attachmentKey = "";
                        }

                        //value array from Field Array i.e. 4-14 index contains value for each field--------start--------------//

                            for (int valueArray_k = 4; valueArray_k < 14; valueArray_k++) {

                            value_array[valueArray_k - 4] = SplashIDWorldObject.cryptorRecords.decryptString(com.google.gdata.util.common.util.Base64.decode(record_json.getString(valueArray_k)));
                        }



                        //value array from Field Array i.e. 4-14 index contains value for each field--------end--------------//

                        sRecord.values = value_array;
                        sRecord.palmuid = 0L;
                        sRecord.flags = 0;


                        if (sRecord.hasCustomType == 1) {
                            customTypeIndex++;
                            // The index keeps the same pairing as parseRecordData. The custom
                            // type was already stored by that pass.
                            sRecord.customtTypeID = "";
                        } else {
                            customTypeIndex++;
                            sRecord.customtTypeID = "";
                        }

                        // Only deleted flag 1 acts here, removing the record by UID and DUID;
                        // records with flag 0 were already saved by parseRecordData.
                        if (Integer.parseInt(value_array[14]) == 1) {

                            new SplashIDDatabaseHandler(mContext).getRecordsDBHandler().removeRecordForCloud(sRecord.uid, sRecord.duid);

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Base64DecoderException e) {
                    // undecodable data ends the sync
                } finally{
                    if (mSqldb!=null){
                        mSqldb.close();
                    }
                }

                return null;
            }

            // Runs on the main thread once the worker finishes. The list is refreshed only when
            // ctx is the home screen activity, and the call goes through mContext.
            protected void onPostExecute(Void v){
              Activity act=((Activity) ctx);
                if(HomeScreenActivity.class.isInstance(ctx)){

                    ((HomeScreenActivity)mContext).setUpList();
                }
            }
        }.execute((Void) null);
    }


    /**
     * Entry point for one sync response. isNoCategoryAND_TypeChangesReceived stays true only while
     * every data array that is present is empty. That flag decides whether the tsAll summary is
     * checked before the last update time is stored.
     */
    public void parsedata(JSONObject json_data) {

        JSONObject object;
        JSONArray data_array;
        JSONArray fieldArray;
        boolean isNoCategoryAND_TypeChangesReceived = false;
        boolean isNoRecordDataReceived = false;
        try {


            // A missing or non-int timeStamp throws here, so the parse ends before anything is
            // written.
            String timeStamp = String.valueOf(json_data.getInt(TIMESTAMP_TAG));

            object = json_data.getJSONObject(RECORDS_TAG);



            // Without a fieldArray key an empty array is used. A record flagged as custom then
            // hits a JSONException in parseRecordData, and that batch is not saved.
            fieldArray = new JSONArray();
            if(!object.isNull(FIELD_ARRAY))
                fieldArray = object.getJSONArray(FIELD_ARRAY);



            object = json_data.getJSONObject(CATEGORY_TAG);

            // A null or empty categories data array starts the flag as true.
            if(object.isNull(DATA_TAG)){
                isNoCategoryAND_TypeChangesReceived=true;
            }else{
                data_array = object.getJSONArray(DATA_TAG);

                parseCategoryData(data_array);
                isNoCategoryAND_TypeChangesReceived = data_array.length() == 0;
            }




            object = json_data.getJSONObject(TYPE_TAG);

            // A null types data array leaves the flag unchanged; an empty one keeps it true only
            // if it was already true.
            if (!object.isNull(DATA_TAG))
            {
                         data_array = object.getJSONArray(DATA_TAG);

                        parseTypeData(data_array);
                        if( isNoCategoryAND_TypeChangesReceived && data_array.length() == 0)
                            isNoCategoryAND_TypeChangesReceived = true;
                        else
                            isNoCategoryAND_TypeChangesReceived = false;

            }

            object = json_data.getJSONObject(RECORDS_TAG);

            // A null records data array also leaves the flag unchanged and skips both record
            // passes.
            if(!object.isNull(DATA_TAG))
            {
                data_array = object.getJSONArray(DATA_TAG);

                if(isNoCategoryAND_TypeChangesReceived&&data_array.length()==0)
                    isNoCategoryAND_TypeChangesReceived = true;
                else
                    isNoCategoryAND_TypeChangesReceived = false;

                long time1 = System.currentTimeMillis();
                // The synchronous pass runs first, so live records and their custom types are
                // saved before the background pass removes deleted ones.
                parseRecordData(data_array,fieldArray);
                syncRecordChangesAsync(data_array,fieldArray,mContext);

                long time2 = System.currentTimeMillis();
            }else{
                isNoRecordDataReceived=true;
            }


            // Example: all three data arrays empty with tsAll present calls isResyncRequired. A
            // single changed category instead makes the flag false, and the server timestamp is
            // stored directly.
            if(isNoCategoryAND_TypeChangesReceived && json_data.has("tsAll")){

                JSONObject reSyncObject = json_data.getJSONObject("tsAll");
                isNoCategoryAND_TypeChangesReceived = isResyncRequired(reSyncObject);
                if(isNoCategoryAND_TypeChangesReceived){
                    // A mismatch stores "0" in place of the server timestamp.
                    SplashIDSharedPreferences.setLastUpdatedTime(mContext, "0");

                }else{

                    SplashIDSharedPreferences.setLastUpdatedTime(mContext, timeStamp);
                }
            }else{
                SplashIDSharedPreferences.setLastUpdatedTime(mContext, timeStamp);
            }
            SplashIDUtils.SplashLog("TimeStamp",SplashIDSharedPreferences.getLastUpdatedTimeStamp(mContext));


        } catch (JSONException e) {
            // Any failure before the preferences write leaves the previous last update time in
            // place.
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }finally
        {
            if (mSqldb!=null&&isNoRecordDataReceived){
                mSqldb.close();
            }
        }

    }

}
