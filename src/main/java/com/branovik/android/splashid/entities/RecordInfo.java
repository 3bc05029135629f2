package com.branovik.android.splashid.entities;

/**
 * A record row read from a vID file: the type icon and mask, ten values and their field labels,
 * the category name, notes and, from v4 files, the attachment.
 */
public class RecordInfo {
	public int iconId;
	public int mask;
	public String[] values;
	public String[] customFields;
	public String categoryName;
	public String notes;
	public String attName;
	public String attKey;
	public String attFileName;
}
