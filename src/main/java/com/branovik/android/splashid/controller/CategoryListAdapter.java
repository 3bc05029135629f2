/*
 * Adapts a raw ArrayList whose elements getView casts to SplashIDCategory, so an element of
 * another type throws ClassCastException when its row is drawn. The list is held, not copied, so
 * count and items follow it directly. Every row shows the same icon.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovik.android.splashid.entities.SplashIDCategory;
import com.splashidandroid.R;

import java.util.ArrayList;

/**
 * Lists the categories by name for the categories screen. Row positions are indexes into the list
 * last handed over, so the screen must pass each fresh list through setCategories.
 */
public class CategoryListAdapter extends BaseAdapter{

	ArrayList categories = null;
	Context context;
	LayoutInflater inflater = null;

	public CategoryListAdapter(Context ctx, ArrayList categoryList){
		context = ctx;
		categories = categoryList;
		inflater = (LayoutInflater) LayoutInflater.from(ctx);
	}

	/**
	 * Only swaps the reference; the caller must still call notifyDataSetChanged for the list view
	 * to redraw.
	 */
	public void setCategories(ArrayList categoryList){
		categories = categoryList;
	}

	@Override
	public int getCount() {
		// A null list, which the constructor accepts, fails here with a NullPointerException.
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.category_list_item, null);
		}

		TextView tvName = (TextView) convertView.findViewById(R.id.tv_category_name);
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_category_image);
		tvName.setText(((SplashIDCategory)categories.get(position)).getName());
		ivIcon.setImageResource(R.drawable.ic_personal);
		return convertView;
	}

}
