package com.branovik.android.splashid.entities;

/**
 * A type row read from a vID file: icon, name, ten field labels and mask.
 */
public class RecordTypeInfo {
	public int iconId;
	public String name;
	public String[] fields;
	public int mask;
}
