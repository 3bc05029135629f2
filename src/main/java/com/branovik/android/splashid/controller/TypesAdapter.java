/*
 * Adapts a list of SplashIDType entries to a spinner, building plain TextViews in code instead of
 * inflating a layout. In long-name mode the closed view and the drop-down rows cut the display
 * text before its first "(", and in short-name mode they show it whole. The closed view sits on a
 * transparent background, left aligned or centred by mode, while drop-down rows are left aligned
 * on the spinner background with more padding.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovik.android.splashid.entities.SplashIDType;
import com.splashidandroid.R;

import java.util.ArrayList;

public class TypesAdapter extends BaseAdapter{
	
	ArrayList types;
	Context context;
	LayoutInflater inflater = null;
	/**
	 * Chosen once in the constructor and fixed for the life of the adapter.
	 */
	boolean useShortName = false; 
	
	public TypesAdapter(ArrayList<SplashIDType> fillArrayList, Context ctx, boolean shortName){		
		types = fillArrayList;
		context = ctx;
		inflater = (LayoutInflater) LayoutInflater.from(ctx);
		useShortName = shortName;
	}


	@Override
	public int getCount() {
		return types.size();
	}


	@Override
	public Object getItem(int position) {
		return types.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public int getItemViewType(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
			convertView = new TextView(context);	
		if(!useShortName){
			String tempDisplayIdString = ((SplashIDType)types.get(position)).getDisplayTxt();
			// With null text nothing is set, so a recycled view keeps the text it showed before.
			if(tempDisplayIdString!=null){
				// Keeps the text before the first "(", e.g. "Credit Card (12)" becomes "Credit
				// Card " with its trailing space.
				String idString = tempDisplayIdString.substring(0, ((SplashIDType)types.get(position)).getDisplayTxt().indexOf("("));
				((TextView)convertView).setText(idString);
				((TextView)convertView).setGravity(Gravity.LEFT);
			}
		} else {
			((TextView)convertView).setText(((SplashIDType)types.get(position)).getDisplayTxt());
			((TextView)convertView).setGravity(Gravity.CENTER_HORIZONTAL);
		}
		// Transparent so the closed spinner shows its own background behind the text.
		convertView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		((TextView)convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		((TextView)convertView).setSingleLine(true);
		((TextView)convertView).setEllipsize(TextUtils.TruncateAt.END);
		convertView.setPadding(10, 0, 10, 0);
		return convertView;
	}


	@Override
	public int getViewTypeCount() {
		return 1;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}


	@Override
	public boolean isEmpty() {
		return false;
	}


	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}


	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}


	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		if(convertView==null)
			convertView = new TextView(context);	
		if(!useShortName){
			String tempDisplayIdString = ((SplashIDType)types.get(position)).getDisplayTxt();
			String idString = tempDisplayIdString;
			// Null or empty text is shown as it is; other text is cut before its first "(" as in
			// getView.
			if(tempDisplayIdString!=null && !tempDisplayIdString.isEmpty()){
				idString = tempDisplayIdString.substring(0, tempDisplayIdString.indexOf("("));
			}
			((TextView)convertView).setText(idString);
		} else {
			((TextView)convertView).setText(((SplashIDType)types.get(position)).getDisplayTxt());
		}
		convertView.setBackgroundColor(context.getResources().getColor(R.color.spinner_bg_color));
		((TextView)convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		((TextView)convertView).setGravity(Gravity.LEFT);
		((TextView)convertView).setSingleLine(true);
		((TextView)convertView).setEllipsize(TextUtils.TruncateAt.END);
		convertView.setPadding(10, 10, 10, 10);
		return convertView;	
	}
	
	/**
	 * Replaces the list that getCount, getItem and both view methods read; the caller's list is
	 * held, not copied.
	 */
	public void setTypes(ArrayList<SplashIDType> types){
		this.types = types;
		notifyDataSetChanged();
	}
}
