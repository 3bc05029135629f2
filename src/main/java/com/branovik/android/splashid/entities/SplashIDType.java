package com.branovik.android.splashid.entities;

import java.io.Serializable;

/**
 * A record type: its name, built-in icon id, mask and the labels of its ten fields. Types sort
 * by name, ignoring case.
 */
public class SplashIDType implements Serializable, Comparable<SplashIDType> {

	private static final long serialVersionUID = 1L;

	public String uid;
	public String name;
	public int idIcon;
	public int mask;
	public String[] fields;
	private String displayTxt;

	public SplashIDType() {
	}

	public SplashIDType(String name, int idIcon, int mask, String[] fields, String uid) {
		this.name = name;
		this.idIcon = idIcon;
		this.mask = mask;
		this.fields = fields;
		this.uid = uid;
	}

	/** A type's name and labels encrypted, as they are written back to the types tables. */
	public class SplashIDEncryptedType {
		public String uid;
		public byte[] name;
		public int idIcon;
		public int mask;
		public byte[][] fields;
	}

	@Override
	public int compareTo(SplashIDType another) {
		String a = name == null ? "" : name;
		String b = another.name == null ? "" : another.name;
		return a.compareToIgnoreCase(b);
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIdIcon() {
		return idIcon;
	}

	public void setIdIcon(int idIcon) {
		this.idIcon = idIcon;
	}

	public int getMask() {
		return mask;
	}

	public void setMask(int mask) {
		this.mask = mask;
	}

	public String[] getFields() {
		return fields;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	/** List text, e.g. "Web Logins (3)". */
	public String getDisplayTxt() {
		return displayTxt;
	}

	public void setDisplayTxt(String displayTxt) {
		this.displayTxt = displayTxt;
	}
}
