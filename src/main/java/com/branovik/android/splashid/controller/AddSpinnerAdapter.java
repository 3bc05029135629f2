/*
 * Backs a Spinner with the three fixed strings in addOptions. getDropDownView shows the option at
 * each position, while getView ignores the position and always shows "Add", so the closed spinner
 * never displays what was picked. Both inflate the same row layout, reuse a recycled view when
 * given one and restyle it on every call. Item ids equal positions.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.splashidandroid.R;

/**
 * The action-bar "Add" spinner of the categories and types screens. The collapsed spinner always
 * shows "Add"; position 0 adds a record, 1 a type and 2 a category.
 */
public class AddSpinnerAdapter extends BaseAdapter{

	Context context;
	LayoutInflater inflater = null;
	String[] addOptions = { "New Record", "New Type", "New Category" };

	public AddSpinnerAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return addOptions.length;
	}

	@Override
	public Object getItem(int position) {
		return addOptions[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.spinner_list_item, null);
		TextView tvOption = (TextView) convertView.findViewById(R.id.tv_options);
		tvOption.setText(addOptions[position]);
		tvOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		// Styling is applied on every call rather than only on inflation, and the two methods give
		// the same layout different backgrounds.
		tvOption.setTextColor(context.getResources().getColor(android.R.color.black));
		tvOption.setBackgroundColor(context.getResources().getColor(R.color.spinner_bg_color));
		// setPadding takes raw pixels, so the gap is 10 px on any screen density.
		tvOption.setPadding(10, 10, 10, 10);
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.spinner_list_item, null);
		TextView tvOption = (TextView) convertView.findViewById(R.id.tv_options);
		tvOption.setText("Add");
		tvOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		tvOption.setTextColor(context.getResources().getColor(android.R.color.black));
		tvOption.setBackgroundColor(context.getResources().getColor(R.color.backup_pressed_color));
		tvOption.setPadding(10, 10, 10, 10);
		return convertView;
	}

}
