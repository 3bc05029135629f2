package com.branovik.android.splashid.entities;

/**
 * A smart view (a saved filter such as favourites) in the categories list: its name and its
 * drawable. A list may also hold a header row (isHeader).
 */
public class SplashIDSmartView {

	public boolean isHeader;
	private String name;
	private int iconId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** A drawable resource id. */
	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}
}
