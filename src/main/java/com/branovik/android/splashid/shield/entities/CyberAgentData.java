package com.branovik.android.splashid.shield.entities;

/**
 * One finding of the cyber agent report: an enrolled detail (its kind and masked value), what the
 * watch of it found and when. productSubj, header, body and footer are the report's texts (HTML)
 * from the same reply; CyberAgentFragment shows them as rows around the findings.
 */
public class CyberAgentData {

	public static String productSubj = "";
	public static String header = "";
	public static String body = "";
	public static String footer = "";

	String nameFirst;
	String nameLast;
	String dataType;
	String dataValue;
	String status;
	String date;

	public String getNameFirst() {
		return nameFirst;
	}

	public String getNameLast() {
		return nameLast;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDataValue() {
		return dataValue;
	}

	public String getStatus() {
		return status;
	}

	public String getDate() {
		return date;
	}

	public void setNameFirst(String nameFirst) {
		this.nameFirst = nameFirst;
	}

	public void setNameLast(String nameLast) {
		this.nameLast = nameLast;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setDataValue(String dataValue) {
		this.dataValue = dataValue;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
