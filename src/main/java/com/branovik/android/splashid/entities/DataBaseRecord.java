package com.branovik.android.splashid.entities;

/**
 * The row of databaseinfotable: the database's name and version, its owner and the password
 * its crib is made from.
 */
public class DataBaseRecord {

	public String nameDB;
	public int version;
	public String deviceId;
	public String nameUser;
	public String cribPassword = "";
	public String idUser;
	/** Seconds since the epoch. */
	public long dateCreated = System.currentTimeMillis() / 1000;

	/** A database with no user and no password yet. */
	public DataBaseRecord(String nameDB, int version, String deviceId, String idUser) {
		this.nameDB = nameDB;
		this.version = version;
		this.deviceId = deviceId;
		this.idUser = idUser;
	}

	public DataBaseRecord(String nameDB, int version, String deviceId, String nameUser,
			String cribPassword, String idUser) {
		this(nameDB, version, deviceId, idUser);
		this.nameUser = nameUser;
		this.cribPassword = cribPassword;
	}
}
