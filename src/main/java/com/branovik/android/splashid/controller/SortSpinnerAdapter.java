/*
 * Feeds a sort spinner with seven fixed labels. The closed spinner always reads "Sort", while each
 * drop-down row shows one label and is highlighted when its index equals the shared static
 * SplashIDRecord.sortType. The label order must therefore line up with the numeric sort types that
 * value holds.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovik.android.splashid.entities.SplashIDRecord;
import com.splashidandroid.R;

public class SortSpinnerAdapter extends BaseAdapter{
	
	Context context;
	LayoutInflater inflater = null;
	/**
	 * The index into this array is the sort type number, so "Category" at index 1 is highlighted
	 * when sortType is 1; reordering the array changes which row appears selected.
	 */
	String[] sortOptions = { "Name", "Category", "Type", "Recently modified", "Most visited", "Recently viewed", "Recently added" };

	public SortSpinnerAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return sortOptions.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {

		// Rows are recycled, so both branches below set text and background colours to overwrite
		// whatever the reused view showed before.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.spinner_list_item, null);
		TextView tvOption = (TextView) convertView.findViewById(R.id.tv_options);
		tvOption.setText(sortOptions[position]);
		tvOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		tvOption.setPadding(10, 10, 10, 10);
		
		// Only the row whose index equals the current sort type gets the white-on-header colours;
		// every other row gets black on the spinner background.
		if(SplashIDRecord.sortType == position){
			tvOption.setTextColor(context.getResources().getColor(android.R.color.white));
			tvOption.setBackgroundColor(context.getResources().getColor(R.color.header_color));
		}else{
			tvOption.setTextColor(context.getResources().getColor(android.R.color.black));
			tvOption.setBackgroundColor(context.getResources().getColor(R.color.spinner_bg_color));
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.spinner_list_item, null);
		TextView tvOption = (TextView) convertView.findViewById(R.id.tv_options);
		// The collapsed spinner never shows the chosen option, only this fixed caption.
		tvOption.setText("Sort");
		tvOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		tvOption.setTextColor(context.getResources().getColor(android.R.color.black));
		tvOption.setBackgroundColor(context.getResources().getColor(R.color.backup_pressed_color));
		tvOption.setPadding(10, 10, 10, 10);
		return convertView;
	}

}
