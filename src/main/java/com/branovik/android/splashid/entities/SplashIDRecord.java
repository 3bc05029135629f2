/*
 * A mutable data holder with public fields plus getters and setters. equals and hashCode compare
 * content only, so records from different sources can be matched and put in hash sets. compareTo
 * reads the static sortType shared by every instance, so sortType must be set before a sort and
 * left unchanged while one runs. The private view and add counters are read only by compareTo and,
 * for the two times, their getters.
 */
package com.branovik.android.splashid.entities;

import java.util.Arrays;

/**
 * One record: ten values under its type's labels, notes, an optional attachment, and the
 * category and type it is filed under. A list also holds header rows (isHeader) that carry only
 * their section text.
 */
public class SplashIDRecord implements Comparable<SplashIDRecord> {

	/**
	 * Order used by compareTo, as the sort spinner lists them: 0 name, 1 category, 2 type,
	 * 3 recently modified, 4 most visited, 5 recently viewed, 6 recently added. Other codes sort
	 * by name.
	 */
	public static int sortType = 0;

	public String uid;
	public long duid;
	public long palmuid;
	public String categoryID;
	public String typeID;
	/**
	 * By convention ten entries: values[0] is the name that sorting falls back on, and equals
	 * looks at the first nine.
	 */
	public String[] values;
	public String notes;
	public int hasCustomType;
	public String customtTypeID;
	public int flags;
	public String attachmentName;
	public String attachmentKey;
	public boolean isLocalOnly;
	public long lastModifiedTime;
	public String[] fieldNames;
	public int iconId;
	public int mask;
	public String typeName;
	public String categoryName;
	/** Set by the de-dupe scan on a record found equal to another. */
	public boolean bCompared;

	/**
	 * Set through setViewedCount but never read except by compareTo under sortType 4.
	 */
	private int viewedCount;
	private long viewedTime;
	private long addedTime;

	private boolean header;
	private String alphabet;
	private String displayTxt;

	public SplashIDRecord() {
	}

	/** A sample record: six values (the rest empty) and notes. */
	public SplashIDRecord(String categoryID, String typeID, String value1, String value2,
			String value3, String value4, String value5, String value6, String notes) {
		this.categoryID = categoryID;
		this.typeID = typeID;
		// Padding with "" keeps all ten slots non-null; equals compares only the first nine, so
		// two samples with the same six values, notes, type and category are equal.
		this.values = new String[] { value1, value2, value3, value4, value5, value6, "", "", "", "" };
		this.notes = notes;
	}

	public SplashIDRecord(String uid, long duid, String[] fieldNames, String[] values,
			String notes, int iconId, int mask, String typeName, String categoryName,
			String typeID, int hasCustomType, String customtTypeID, String attachmentName,
			String attachmentKey) {
		this.uid = uid;
		this.duid = duid;
		this.fieldNames = fieldNames;
		// The arrays are stored as passed, not copied, so later changes by the caller show through
		// this record.
		this.values = values;
		this.notes = notes;
		this.iconId = iconId;
		this.mask = mask;
		this.typeName = typeName;
		this.categoryName = categoryName;
		this.typeID = typeID;
		this.hasCustomType = hasCustomType;
		this.customtTypeID = customtTypeID;
		this.attachmentName = attachmentName;
		this.attachmentKey = attachmentKey;
	}

	/** A record's values encrypted, as they are written back to recordstable. */
	public class SplashIDEncryptedDataRecord {
		public String uid;
		public long duid;
		public byte[][] values;
		public byte[] notes;
		public byte[] attachmentName;
		public byte[] attachmentKey;
	}

	/**
	 * Same content: type, category, notes and the nine data values. Ids, flags, dates and
	 * values[9] (the modification date) are left out, so an imported copy equals its original.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Also rejects null, since null is not an instance of any class.
		if (!(o instanceof SplashIDRecord))
			return false;
		SplashIDRecord other = (SplashIDRecord) o;
		return same(typeID, other.typeID) && same(categoryID, other.categoryID)
				&& same(notes, other.notes)
				&& Arrays.equals(content(values), content(other.values));
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, and content() trims values the same way, so equal
		// records get equal hashes; Arrays.hashCode accepts null arrays and elements.
		return Arrays.hashCode(new Object[] { typeID, categoryID, notes })
				* 31 + Arrays.hashCode(content(values));
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static String[] content(String[] values) {
		// At most nine entries, so values[9] never counts. Shorter arrays are kept whole, so an
		// eight-value array differs from a nine-value one even when they share a prefix. Ten
		// values that differ only at index 9 compare equal.
		return values == null ? null : Arrays.copyOf(values, Math.min(values.length, 9));
	}

	@Override
	public int compareTo(SplashIDRecord another) {
		int result;
		switch (sortType) {
		case 1:
			result = text(categoryName).compareToIgnoreCase(text(another.categoryName));
			break;
		case 2:
			result = text(typeName).compareToIgnoreCase(text(another.typeName));
			break;
		case 3:
			// Arguments are swapped to sort newest first: with this at 200 and another at 100,
			// Long.compare(100, 200) is negative, so this comes first.
			result = Long.compare(another.lastModifiedTime, lastModifiedTime);
			break;
		case 4:
			// Highest count first, by the same swap.
			result = Integer.compare(another.viewedCount, viewedCount);
			break;
		case 5:
			result = Long.compare(another.viewedTime, viewedTime);
			break;
		case 6:
			result = Long.compare(another.addedTime, addedTime);
			break;
		// Name order (code 0) and unknown codes leave the decision to the name tie-break below.
		default:
			result = 0;
		}
		// Any tie is broken by the first value, ignoring case, so records with equal dates or the
		// same category still list alphabetically.
		return result != 0 ? result : text(name()).compareToIgnoreCase(text(another.name()));
	}

	private String name() {
		// null or empty values give null, which text() turns into "", so such records sort before
		// every named one.
		return (values != null && values.length > 0) ? values[0] : null;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getDuid() {
		return duid;
	}

	public void setDuid(long duid) {
		this.duid = duid;
	}

	public String getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public String getTypeID() {
		return typeID;
	}

	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getHasCustomType() {
		return hasCustomType;
	}

	public void setHasCustomType(int hasCustomType) {
		this.hasCustomType = hasCustomType;
	}

	public String getCustomtTypeID() {
		return customtTypeID;
	}

	public void setCustomtTypeID(String customtTypeID) {
		this.customtTypeID = customtTypeID;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public String getAttachmentKey() {
		return attachmentKey;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public int getIconId() {
		return iconId;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setViewedCount(int viewedCount) {
		this.viewedCount = viewedCount;
	}

	public long getViewedTime() {
		return viewedTime;
	}

	public void setViewedTime(long viewedTime) {
		this.viewedTime = viewedTime;
	}

	public long getAddedTime() {
		return addedTime;
	}

	public void setAddedTime(long addedTime) {
		this.addedTime = addedTime;
	}

	public boolean isHeader() {
		return header;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}

	public String getAlphabet() {
		return alphabet;
	}

	public void setAlphabet(String alphabet) {
		this.alphabet = alphabet;
	}

	public String getDisplayTxt() {
		return displayTxt;
	}

	public void setDisplayTxt(String displayTxt) {
		this.displayTxt = displayTxt;
	}
}
