/*
 * Backs an alphabet index of 28 fixed sections ("#", A to Z and "*"), marking which letters have
 * records and where each letter's header sits in the record list. setRecords scans the records
 * once to fill sectionPositions, and getView reads that map for each row's colour and tag.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovik.android.splashid.entities.SplashIDRecord;
import com.splashidandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

public class QuickRecordAccessAdapter extends BaseAdapter
{
	LayoutInflater inflater = null;
	Context context = null;
	
	String[] sections = { "#","A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R","S", "T","U", "V", "W", "X", "Y", "Z","*" };
	/**
	 * Maps a section letter to the index of its header record; letters with no header are absent.
	 */
	HashMap sectionPositions = new HashMap();

	public QuickRecordAccessAdapter(Context context,ArrayList<SplashIDRecord> records)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		setRecords(records);
	}
	
	@Override
	public int getCount() 
	{
		return sections.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView == null)
			convertView = inflater.inflate(R.layout.quick_access_list_item, null);
		
		TextView tvTitle= (TextView)convertView.findViewById(R.id.tv_title);
		tvTitle.setText(sections[position]);
		
		if(sectionPositions.containsKey(sections[position]))
		{
			tvTitle.setTextColor(Color.BLACK);
			tvTitle.setTypeface(null,Typeface.BOLD);
			// The tag carries the header's index in the record list; empty letters get -1 instead.
			convertView.setTag(sectionPositions.get(sections[position]));
		}
		else
		{
			tvTitle.setTextColor(Color.GRAY);
			tvTitle.setTypeface(null,Typeface.NORMAL);
			convertView.setTag(-1);
		}
		return convertView;
	}
	
	public void setRecords(ArrayList<SplashIDRecord> records)
	{
		// Cleared first so letters from an earlier record list do not linger. Example: headers "#"
		// at 0, "A" at 5 and "#" at 40 map "#" to 0, "A" to 5 and "*" to 40.
		sectionPositions.clear();
		for(int i=0 ; i<records.size();i++)
		{
			SplashIDRecord record = records.get(i);
			if(record.isHeader())
			{
				// A second "#" header marks the start of the "*" section
				if(record.getAlphabet().equals("#") && sectionPositions.containsKey("#"))
				{
					sectionPositions.put("*", i);
				}
				else
				{
					sectionPositions.put(record.getAlphabet(),i);
				}
			}
		}
	}
}
