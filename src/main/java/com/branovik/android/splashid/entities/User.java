/*
 * Holds one account's state as a plain mutable bean: account identifiers, plan and subscription
 * text, status flags, counters, backups, record and type lists, and details of received records.
 * There is no logic here. Each getter returns its field as is and each setter overwrites it, so
 * callers must keep counters, lists and related flags consistent. BackUp instances are tied to a
 * User instance, while ReceivedRecInfo stands alone and can be serialized without one.
 */
package com.branovik.android.splashid.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class to represent a user
 */

public class User {

    /**
     * Fields with no modifier, such as this one, are package-private, and so are several further
     * down (isUpgrade, isOptOut, vl, errMsg and others). Classes in the entities package can read
     * and write them directly, bypassing the setters. The private fields can be reached only
     * through the accessors.
     */
    String userName;
    int auth;
    String strRecurlyAccCode;
    /**
     * int2Factor and mIs2FactorEnabled are stored separately, and neither setter touches the
     * other. Code that reads one will not see a change made through the other.
     */
    int int2Factor;
    /**
     * The time is a long and the count an int. Neither is derived from mReceivedRecInfo, so the
     * count need not equal that list's size.
     */
    long intReceivedRecordsTime;
    int intReceivedRecords;
    String hint;
    int status;
    int syncMethod;
    String trialDays;
    String trialDaysRemaining;
    int save;
    int resetPwd;
    String uuid;
    /**
     * Several yes/no values, such as this one, isLifeTime, isUpgrade and isOptOut, are held as
     * Strings rather than booleans. They default to null and keep exactly the text the setter was
     * given.
     */
    String isCloudSubscribed;
    String isLifeTime;
    String passwordTime;
    private ArrayList<ReceivedRecInfo> mReceivedRecInfo;
    private boolean mIs2FactorEnabled;

    /**
     * Starts as five null slots. Nothing here fills them or keeps backupNum in step with them, and
     * setBackupList may replace the array with one of any length. Readers should bound loops by
     * the array length and skip null entries.
     */
    private BackUp[] backupList=new BackUp[5];

    private int backupNum = 0;
    private String lockedFile = null;
    private String lastBackupTime = null;
    /**
     * The type and record lists start empty. mMonths, mRecCount and mReceivedRecInfo start null.
     * Until a setter runs, only these two lists can be iterated without a null check.
     */
    private ArrayList<SplashIDType> typesList = new ArrayList<SplashIDType>();
    private ArrayList<SplashIDRecord> recordsList = new ArrayList<SplashIDRecord>();
    /**
     * These counters are plain values set by callers. They are not computed from recordsList,
     * typesList or mMonths, so a recordCount of 3 can sit beside an empty list.
     */
    private int recordCount = 0;
    private int categoryCount = 0;
    private int typeCount = 0;
    private int monthsCount = 0;
    private ArrayList<String> mMonths = null;
    private ArrayList<Integer> mRecCount = null;
    private String mRegPlatform = null;
    private boolean mIsShieldSubscribed = false;
    private String userPlan = null;
    String isUpgrade;
    private String endDate = null;
    private String actualPlan = null;
    String isOptOut;
    private String createdAt = null;
    String vl;
    String strNewEmailId;
    private long m2FactorRefId;
    /**
     * errMsg and mErrMsg are two independent message slots with their own accessors. A value
     * stored through setErrMsg is not visible through getmErrMsg.
     */
    String errMsg;
    int isWiFiAppPurchase;
    int isNoSyncAppPurchase;
    private int mDeleted;
    private String mErrMsg;

    public String getActualPlan() {
        return actualPlan;
    }

    public int getAuth() {
        return auth;
    }

    /**
     * Returns the stored array itself, so writing into its slots changes this User's backups.
     */
    public BackUp[] getBackupList() {
        return backupList;
    }

    public int getBackupNum() {
        return backupNum;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getHint() {
        return hint;
    }

    public int getInt2Factor() {
        return int2Factor;
    }

    public int getIntReceivedRecords() {
        return intReceivedRecords;
    }

    public long getIntReceivedRecordsTime() {
        return intReceivedRecordsTime;
    }

    public String getIsCloudSubscribed() {
        return isCloudSubscribed;
    }

    public String getIsLifeTime() {
        return isLifeTime;
    }

    public int getIsNoSyncAppPurchase() {
        return isNoSyncAppPurchase;
    }

    public String getIsOptOut() {
        return isOptOut;
    }

    public String getIsUpgrade() {
        return isUpgrade;
    }

    public int getIsWiFiAppPurchase() {
        return isWiFiAppPurchase;
    }

    public String getLastBackupTime() {
        return lastBackupTime;
    }

    public String getLockedFile() {
        return lockedFile;
    }

    public long getM2FactorRefId() {
        return m2FactorRefId;
    }

    public int getMonthsCount() {
        return monthsCount;
    }

    public String getPasswordTime() {
        return passwordTime;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Returns the live list, so adding or removing through the result changes this User's records
     * directly.
     */
    public ArrayList<SplashIDRecord> getRecordsList() {
        return recordsList;
    }

    public int getResetPwd() {
        return resetPwd;
    }

    public int getSave() {
        return save;
    }

    public int getStatus() {
        return status;
    }

    public String getStrNewEmailId() {
        return strNewEmailId;
    }

    public String getStrRecurlyAccCode() {
        return strRecurlyAccCode;
    }

    public int getSyncMethod() {
        return syncMethod;
    }

    public String getTrialDays() {
        return trialDays;
    }

    public String getTrialDaysRemaining() {
        return trialDaysRemaining;
    }

    public int getTypeCount() {
        return typeCount;
    }

    public ArrayList<SplashIDType> getTypesList() {
        return typesList;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPlan() {
        return userPlan;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVl() {
        return vl;
    }

    public int getmDeleted() {
        return mDeleted;
    }

    public String getmErrMsg() {
        return mErrMsg;
    }

    public ArrayList<String> getmMonths() {
        return mMonths;
    }

    public ArrayList<Integer> getmRecCount() {
        return mRecCount;
    }

    public ArrayList<ReceivedRecInfo> getmReceivedRecInfo() {
        return mReceivedRecInfo;
    }

    public String getmRegPlatform() {
        return mRegPlatform;
    }

    public boolean ismIs2FactorEnabled() {
        return mIs2FactorEnabled;
    }

    public boolean ismIsShieldSubscribed() {
        return mIsShieldSubscribed;
    }

    public void setActualPlan(String actualPlan) {
        this.actualPlan = actualPlan;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    public void setBackupList(BackUp[] backupList) {
        this.backupList = backupList;
    }

    public void setBackupNum(int backupNum) {
        this.backupNum = backupNum;
    }

    public void setCategoryCount(int categoryCount) {
        this.categoryCount = categoryCount;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setInt2Factor(int int2Factor) {
        this.int2Factor = int2Factor;
    }

    public void setIntReceivedRecords(int intReceivedRecords) {
        this.intReceivedRecords = intReceivedRecords;
    }

    public void setIntReceivedRecordsTime(long intReceivedRecordsTime) {
        this.intReceivedRecordsTime = intReceivedRecordsTime;
    }

    public void setIsCloudSubscribed(String isCloudSubscribed) {
        this.isCloudSubscribed = isCloudSubscribed;
    }

    public void setIsLifeTime(String isLifeTime) {
        this.isLifeTime = isLifeTime;
    }

    public void setIsNoSyncAppPurchase(int isNoSyncAppPurchase) {
        this.isNoSyncAppPurchase = isNoSyncAppPurchase;
    }

    public void setIsOptOut(String isOptOut) {
        this.isOptOut = isOptOut;
    }

    public void setIsUpgrade(String isUpgrade) {
        this.isUpgrade = isUpgrade;
    }

    public void setIsWiFiAppPurchase(int isWiFiAppPurchase) {
        this.isWiFiAppPurchase = isWiFiAppPurchase;
    }

    public void setLastBackupTime(String lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    public void setLockedFile(String lockedFile) {
        this.lockedFile = lockedFile;
    }

    public void setM2FactorRefId(long m2FactorRefId) {
        this.m2FactorRefId = m2FactorRefId;
    }

    public void setMonthsCount(int monthsCount) {
        this.monthsCount = monthsCount;
    }

    public void setPasswordTime(String passwordTime) {
        this.passwordTime = passwordTime;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    /**
     * Keeps the caller's list reference as is. Later changes the caller makes to that list show up
     * here, and passing null makes getRecordsList return null.
     */
    public void setRecordsList(ArrayList<SplashIDRecord> recordsList) {
        this.recordsList = recordsList;
    }

    public void setResetPwd(int resetPwd) {
        this.resetPwd = resetPwd;
    }

    public void setSave(int save) {
        this.save = save;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStrNewEmailId(String strNewEmailId) {
        this.strNewEmailId = strNewEmailId;
    }

    public void setStrRecurlyAccCode(String strRecurlyAccCode) {
        this.strRecurlyAccCode = strRecurlyAccCode;
    }

    public void setSyncMethod(int syncMethod) {
        this.syncMethod = syncMethod;
    }

    public void setTrialDays(String trialDays) {
        this.trialDays = trialDays;
    }

    public void setTrialDaysRemaining(String trialDaysRemaining) {
        this.trialDaysRemaining = trialDaysRemaining;
    }

    public void setTypeCount(int typeCount) {
        this.typeCount = typeCount;
    }

    public void setTypesList(ArrayList<SplashIDType> typesList) {
        this.typesList = typesList;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPlan(String userPlan) {
        this.userPlan = userPlan;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVl(String vl) {
        this.vl = vl;
    }

    public void setmDeleted(int mDeleted) {
        this.mDeleted = mDeleted;
    }

    public void setmErrMsg(String mErrMsg) {
        this.mErrMsg = mErrMsg;
    }

    public void setmIs2FactorEnabled(boolean mIs2FactorEnabled) {
        this.mIs2FactorEnabled = mIs2FactorEnabled;
    }

    public void setmIsShieldSubscribed(boolean mIsShieldSubscribed) {
        this.mIsShieldSubscribed = mIsShieldSubscribed;
    }

    public void setmMonths(ArrayList<String> mMonths) {
        this.mMonths = mMonths;
    }

    public void setmRecCount(ArrayList<Integer> mRecCount) {
        this.mRecCount = mRecCount;
    }

    public void setmReceivedRecInfo(ArrayList<ReceivedRecInfo> mReceivedRecInfo) {
        this.mReceivedRecInfo = mReceivedRecInfo;
    }

    public void setmRegPlatform(String mRegPlatform) {
        this.mRegPlatform = mRegPlatform;
    }

    /**
     * Inner, non-static class. Creating one needs an enclosing User, as in user.new BackUp(), and
     * each instance keeps a reference to that User. It does not implement Serializable.
     */
    public class BackUp {

        /**
         * Public fields with no accessors. The record number and time stamp are kept as text, not
         * parsed.
         */
        public String backupId, recNum, timeStamp;

    }

    /**
     * Static nested class, so it holds no reference to an enclosing User.
     */
    public static class ReceivedRecInfo implements Serializable {
        /**
         * The serial version is fixed at 1. Adding fields later keeps previously serialized data
         * readable, with the new fields left at their defaults.
         */
        private static final long serialVersionUID = 1L;
        private String mEmailAddress;
        private int mNumOfRec;
        /**
         * The titles are serialized along with the object, since ArrayList and String are both
         * Serializable. mNumOfRec is stored separately and is not taken from this list's size.
         */
        private ArrayList<String> mRecTitles;
        private String mReceivedTime;
        private long mRefId;

        public String getmEmailAddress() {
            return mEmailAddress;
        }

        public int getmNumOfRec() {
            return mNumOfRec;
        }

        public ArrayList<String> getmRecTitles() {
            return mRecTitles;
        }

        public String getmReceivedTime() {
            return mReceivedTime;
        }

        public long getmRefId() {
            return mRefId;
        }

        public void setmEmailAddress(String mEmailAddress) {
            this.mEmailAddress = mEmailAddress;
        }

        public void setmNumOfRec(int mNumOfRec) {
            this.mNumOfRec = mNumOfRec;
        }

        public void setmRecTitles(ArrayList<String> mRecTitles) {
            this.mRecTitles = mRecTitles;
        }

        public void setmReceivedTime(String mReceivedTime) {
            this.mReceivedTime = mReceivedTime;
        }

        public void setmRefId(long mRefId) {
            this.mRefId = mRefId;
        }
    }

}
