package com.branovik.android.splashid.entities;

/**
 * A category records are filed under. A list may also hold a header row (isHeader). Categories
 * sort by name, ignoring case.
 */
public class SplashIDCategory implements Comparable<SplashIDCategory> {

	public boolean isHeader;
	private String uid;
	private String name;
	private String displayTxt;

	@Override
	public int compareTo(SplashIDCategory another) {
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

	/** List text, e.g. "Personal (4)". */
	public String getDisplayTxt() {
		return displayTxt;
	}

	public void setDisplayTxt(String displayTxt) {
		this.displayTxt = displayTxt;
	}
}
