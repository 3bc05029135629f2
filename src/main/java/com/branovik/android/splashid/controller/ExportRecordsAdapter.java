/*
 * Feeds a list view for choosing records to export. The record list handed in is regrouped in
 * place, with header rows inserted wherever the first letter, category, type or date bucket
 * changes. Each row is drawn as a header, as a record with an optional checkbox or, at position 0,
 * as a select-all row. A copy of the records taken before grouping holds only real records, and
 * select-all copies it into mSelectedRecords. One listener, shared by the select-all box and every
 * record box, keeps mSelectedRecords and selectAll in step and redraws the list after each change.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.splashidandroid.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ExportRecordsAdapter extends BaseAdapter{


	/**
	 * Same list object the caller passed in, so groupRecords adds the header rows to the caller's
	 * list too; getView indexes into it by position.
	 */
	ArrayList records = null;
	ArrayList types = null;
	LayoutInflater inflater = null;
	Context context = null;
	/**
	 * Read only by the constructor, so changing it later through setSortType does not regroup the
	 * records.
	 */
	int sortType = 0;
	boolean editMode = false;
	/**
	 * Null until the first checkbox change creates it; getView treats null as nothing selected.
	 */
	public ArrayList<SplashIDRecord> mSelectedRecords = null;
	/**
	 * Copied before groupRecords runs, so it holds no header rows; its size is also how unchecking
	 * select-all recognises a full selection.
	 */
	public ArrayList<SplashIDRecord> mActualRecords = null;	/* This stores the list of all the records */
	boolean selectAll = false;

	public ExportRecordsAdapter(ArrayList<SplashIDRecord> records, ArrayList<SplashIDType> types,Context con,int _sortType,boolean _editMode) {
		this.records = records;
		mActualRecords = new ArrayList<SplashIDRecord>(records);
		this.types = types;
		//Add Unfiled Type
		SplashIDType unfiledType = new SplashIDType();
		unfiledType.setName("Unfiled");
		unfiledType.setFields(new String[]{"Field1","Field2","Field3","Field4","Field5","Field6","Field7","Field8","Field9","Field10"});
		unfiledType.setIdIcon(24);
		unfiledType.setUid("0000000000000000");
		// Appended to the caller's types list, so each construction adds one more entry there;
		// getTypeOf finds it for records whose type id equals its uid.
		this.types.add(unfiledType);

		context = con;
		inflater = LayoutInflater.from(con);
		sortType = _sortType;
		editMode = _editMode;
		groupRecords(sortType);

	}


	/**
	 * Tests buckets from the most recent down and the first match wins: today, yesterday, 1–7
	 * whole days ago, 8–14, same month, previous month, same year, earlier year. A time in a later
	 * year than now matches none and yields null.
	 */
	String getDateLabel(long lastModified){
		String dateString = null;
		Date compDate = new Date(lastModified*1000);	/* 1000 = to convert seconds to milliseconds */
		Calendar compCalender = Calendar.getInstance();
		compCalender.setTime(compDate);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String dateComp = sdf.format(compDate);
		Date today = Calendar.getInstance().getTime(); 


		if(Calendar.getInstance().get(Calendar.YEAR) == compCalender.get(Calendar.YEAR) && Calendar.getInstance().get(Calendar.MONTH)  == compCalender.get(Calendar.MONTH) && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == compCalender.get(Calendar.DAY_OF_MONTH)){
			dateString = "TODAY";
		}
		else{

			Calendar calender = Calendar.getInstance();
			calender.add(Calendar.DAY_OF_YEAR, -1);
			if(calender.get(Calendar.YEAR) == compCalender.get(Calendar.YEAR) && calender.get(Calendar.DAY_OF_YEAR) == compCalender.get(Calendar.DAY_OF_YEAR)){
				dateString = "YESTERDAY";
			}
			else{
				// Truncating division, so a record 9 days and 23 hours old gives 9 and lands in
				// LAST WEEK; since today and yesterday are already excluded, 0 or less only comes
				// from a time ahead of now.
				long days =  (today.getTime() - compDate.getTime())/(1000*60*60*24);
				if(days >0 && days <= 7){
					dateString = "THIS WEEK";
				}
				else if(days > 7 && days <= 14){
					dateString = "LAST WEEK";
				}
				else if(Calendar.getInstance().get(Calendar.YEAR) == compCalender.get(Calendar.YEAR) && Calendar.getInstance().get(Calendar.MONTH)  == compCalender.get(Calendar.MONTH)){
					dateString = "THIS MONTH";
				}
				else if((Calendar.getInstance().get(Calendar.YEAR)*12 + Calendar.getInstance().get(Calendar.MONTH) - 1) == (compCalender.get(Calendar.YEAR)*12 + compCalender.get(Calendar.MONTH))){
					dateString = "LAST MONTH";
				}
				else if(Calendar.getInstance().get(Calendar.YEAR) == compCalender.get(Calendar.YEAR)){
					dateString = "THIS YEAR";
				}
				else if(Calendar.getInstance().get(Calendar.YEAR) > compCalender.get(Calendar.YEAR)){
					dateString = "OLDER";
				}
			}
		}
		return dateString;
	}

	/**
	 * Custom types are read from the database on every call, once per drawn record row; other
	 * types are matched by uid, and an unknown id gets a blank SplashIDType whose default mask and
	 * icon then apply.
	 */
	SplashIDType getTypeOf(SplashIDRecord rec){
		if(rec.getHasCustomType() == 1)
		{
			return new SplashIDDatabaseHandler(context).getTypesDBHandler().getType(rec.getCustomtTypeID(), true);
		}

		for(int i =0;i < types.size(); i++)
		{
			if(((SplashIDType)types.get(i)).getUid().equals(rec.getTypeID()))
			{
				return (SplashIDType)types.get(i);
			}

		}
		return new SplashIDType();
	}

	/**
	 * Requires a non-null mSelectedRecords; getView checks that first and the listener creates the
	 * list before calling.
	 */
	int indexOfSelected(SplashIDRecord _record)
	{
		for(int i = 0; i < mSelectedRecords.size(); i++)
		{
			if(mSelectedRecords.get(i).getDuid() == _record.getDuid())
				return i;
		}
		return -1;
	}

	/* Inserts header rows: 0 = by name, 1 = by category, 2 = by type, 3 = by date */
	void groupRecords(int typeToSort)
	{
		// Each branch assumes records are already ordered by its key, since a header is added only
		// when the key differs from the previous record's. Output goes to a separate list and is
		// copied back because inserting into records while walking it by index would shift the
		// records still to visit.
		if(typeToSort == 0)
		{
			char gc = ' ';
			char ngc = ' ';
			ArrayList recordsForSubStrings = new ArrayList();
			for (int i = 0; i < records.size(); i++) {
				if(((SplashIDRecord)records.get(i)).getValues()[0].length() > 0)
				{
					ngc = ((SplashIDRecord)records.get(i)).getValues()[0].charAt(0);
				}
				else
				{
					ngc = ' ';
				}
				if ((ngc <= 'z' && ngc >= 'a') || (ngc <= 'Z' && ngc >= 'A')) {
					ngc = String.valueOf(ngc).toUpperCase().charAt(0);
					if (ngc != gc) {
						SplashIDRecord rec = new SplashIDRecord();
						rec.setAlphabet(String.valueOf(ngc));
						rec.setHeader(true);
						rec.setDisplayTxt(String.valueOf(ngc));
						recordsForSubStrings.add(rec);
						gc = ngc;
					}
					recordsForSubStrings.add((SplashIDRecord)records.get(i));
				} else {
					// Added only when the previous group was a letter or at the start, where gc is
					// a space; consecutive non-letter names, including empty ones, share one
					// header.
					if (gc != '#') {
						SplashIDRecord rec = new SplashIDRecord();
						rec.setAlphabet("#");
						rec.setHeader(true);
						rec.setDisplayTxt("#");
						recordsForSubStrings.add(rec);
						gc = '#';
					}
					recordsForSubStrings.add((SplashIDRecord)records.get(i));
				}

			}
			records.clear();
			records.addAll(recordsForSubStrings);
			recordsForSubStrings.clear(); //Recycle
		}
		else if(typeToSort == 1)
		{
			// Starting from null, the first record always gets a header row.
			String lastCatName = null;
			ArrayList recordsForSubStrings = new ArrayList();
			for (int i = 0; i < records.size(); i++) {

				String categoryName = ((SplashIDRecord)records.get(i)).getCategoryName();

				// equals is called on the record's own value, so this path relies on every record
				// having a category name.
				if (!categoryName.equals(lastCatName)) {

					SplashIDRecord rec = new SplashIDRecord();
					rec.setAlphabet(categoryName);
					rec.setHeader(true);
					rec.setDisplayTxt(categoryName);
					recordsForSubStrings.add(rec);

					lastCatName = categoryName;
				}
				recordsForSubStrings.add((SplashIDRecord)records.get(i));
			}
			records.clear();
			records.addAll(recordsForSubStrings);
			recordsForSubStrings.clear(); //Recycle

		}

		else if(typeToSort == 2)
		{
			String lastCatName = null;
			ArrayList recordsForSubStrings = new ArrayList();
			for (int i = 0; i < records.size(); i++) {

				String typeName = ((SplashIDRecord)records.get(i)).getTypeName();

				if (!typeName.equals(lastCatName)) {

					SplashIDRecord rec = new SplashIDRecord();
					rec.setAlphabet(typeName);
					rec.setHeader(true);
					rec.setDisplayTxt(typeName);
					recordsForSubStrings.add(rec);

					lastCatName = typeName;
				}
				recordsForSubStrings.add((SplashIDRecord)records.get(i));
			}
			records.clear();
			records.addAll(recordsForSubStrings);
			recordsForSubStrings.clear(); //Recycle
		}

		else if(typeToSort == 3)
		{
			// Starts as the empty string so that even a null label differs from it and the first
			// record still gets a header.
			String lastCatName = "";
			ArrayList recordsForSubStrings = new ArrayList();
			for (int i = 0; i < records.size(); i++) {

				String dateLabel = getDateLabel(((SplashIDRecord)records.get(i)).getLastModifiedTime());

				if (!TextUtils.equals(dateLabel, lastCatName)) {

					SplashIDRecord rec = new SplashIDRecord();
					rec.setAlphabet(dateLabel);
					rec.setHeader(true);
					rec.setDisplayTxt(dateLabel);
					recordsForSubStrings.add(rec);

					lastCatName = dateLabel;
				}
				recordsForSubStrings.add((SplashIDRecord)records.get(i));
			}
			records.clear();
			records.addAll(recordsForSubStrings);
			recordsForSubStrings.clear(); //Recycle
		}
	}	

	/**
	 * Items are not exposed through the adapter; the selection is read from mSelectedRecords
	 * instead.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}




	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TextView txt,txt1,txt2,txt3;
		final ImageView img;
		final View imgFavorite;
		final CheckBox chkBox;
		final LinearLayout ll_record_data;
		// Rows are recycled, so each branch below resets the visibility and checked state it
		// relies on.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.record_list_item, null);
		}
		txt = ((TextView)convertView.findViewById(R.id.tv_record_line1));
		txt1 = ((TextView)convertView.findViewById(R.id.tv_record_line2));
		txt2 = ((TextView)convertView.findViewById(R.id.tv_record_line3));
		img = ((ImageView)convertView.findViewById(R.id.iv_record_icon));

		chkBox = ((CheckBox)convertView.findViewById(R.id.cb_records_list));
		ll_record_data = ((LinearLayout)convertView.findViewById(R.id.ll_record_data));
		txt3 = ((TextView)convertView.findViewById(R.id.tv_text4));
		imgFavorite = convertView.findViewById(R.id.iv_favorite);
		imgFavorite.setVisibility(View.GONE);

		// Replaces whatever records holds at index 0; with sort types 0–3 and any records, that
		// entry is always a header, since each grouping starts with one.
		if(position == 0)
		{
			convertView.findViewById(R.id.rl_select_all).setVisibility(View.VISIBLE);
			((CheckBox)convertView.findViewById(R.id.cb_items)).setOnCheckedChangeListener(checkChangeListener);
			ll_record_data.setVisibility(View.GONE);
			txt3.setVisibility(View.GONE);
			// The listener is attached first, so if this changes the box's state it fires the
			// listener like a tap.
			if(selectAll)
			{
				((CheckBox)convertView.findViewById(R.id.cb_items)).setChecked(true);
			}
			else
			{
				((CheckBox)convertView.findViewById(R.id.cb_items)).setChecked(false);
			}
			return convertView;
		}
		else
		{
			convertView.findViewById(R.id.rl_select_all).setVisibility(View.GONE);
		}
		if(((SplashIDRecord)records.get(position)).isHeader())
		{
			txt3.setVisibility(View.VISIBLE);
			ll_record_data.setVisibility(View.GONE);
			txt3.setText(((SplashIDRecord)records.get(position)).getDisplayTxt());
		}
		else
		{
			if(editMode)
			{
				chkBox.setVisibility(View.VISIBLE);
				// The tag tells the shared listener which record was toggled; the select-all box
				// has none.
				chkBox.setTag(records.get(position));
				chkBox.setOnCheckedChangeListener(checkChangeListener);
			}
			else
			{
				chkBox.setVisibility(View.GONE);
			}
			txt3.setVisibility(View.GONE);
			ll_record_data.setVisibility(View.VISIBLE);
			txt.setText(((SplashIDRecord)records.get(position)).getValues()[0]);
			String field2 = ((SplashIDRecord)records.get(position)).getValues()[1];
			String field3 = ((SplashIDRecord)records.get(position)).getValues()[2];

			SplashIDType type = getTypeOf((SplashIDRecord)records.get(position));

			// Bit 1 of the mask hides field 2 and bit 2 hides field 3: a mask of 6 (binary 110)
			// hides both, 2 only field 2. Empty values are never replaced by stars.
			if(((type.getMask() >> 1) & 1) == 1 && !TextUtils.isEmpty(field2)) { //Masked
				txt1.setText("****");                
			} else {
				txt1.setText(field2);
			}

			if(((type.getMask() >> 2) & 1) == 1 && !TextUtils.isEmpty(field3)) { //Masked
				txt2.setText("****");                
			} else {
				txt2.setText(field3);
			}

			Bitmap bmpRec = null;
			/* Icons from 1000 on are image files stored beside the database */
			if( type.getIdIcon() >= 1000 ){
				try {					
					SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(context);
					String sqlDBPath = dbHandler.getSQLDBPath();
					File configFile = new File(sqlDBPath);
					File importDestDir = configFile.getParentFile();

					// Takes the first directory entry named exactly the icon number or starting
					// with it and a dot, e.g. icon 1005 matches "1005" or "1005.png"; with no
					// match the first built-in icon is shown.
					String fileName = null;
					if( importDestDir.isDirectory() ){
						String[] children = importDestDir.list();
						for (int i = 0; i < children.length; i++) {
							if( children[i].startsWith(type.getIdIcon() + ".") ) {
								fileName = children[i];
								break;
							}else if( children[i].equals( String.valueOf(type.getIdIcon())) ) {
								fileName = children[i];
								break;
							}
						}
					}

					if (fileName != null) {
						bmpRec = BitmapFactory.decodeFile(importDestDir.getPath() + '/' + fileName );
					}
					else{
						bmpRec = BitmapFactory.decodeResource(context.getResources(), SplashIDConstants.highiconMatrix[0] );
					}
				} catch (Exception e) {
					// On any failure bmpRec stays null and the row shows no icon.
					e.printStackTrace();
				}

			} else { 

				// Ids from 330 up to 999 are clamped to 329, e.g. 512 shows icon 329.
				int iconIdx = (type.getIdIcon() >= 330) ? 329 : type.getIdIcon() ;
				bmpRec = BitmapFactory.decodeResource(context.getResources(), SplashIDConstants.highiconMatrix[iconIdx] );
			}			
			convertView.requestLayout();

			img.setImageBitmap(bmpRec);

			// Set on every draw so a recycled box shows this record's selection, not the previous
			// row's.
			if(mSelectedRecords != null &&	indexOfSelected((SplashIDRecord)records.get(position)) != -1)
			{
				chkBox.setChecked(true);
			}
			else
			{
				chkBox.setChecked(false);
			}
		}
		return convertView;
	}

	/**
	 * Checking select-all replaces the selection with every real record; unchecking it clears only
	 * when the selection is still full, so after one record was unticked the rest survive. A
	 * record box adds or removes just its record, skips duplicates and misses, and clears
	 * selectAll.
	 */
	CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {


		@Override
		public void onCheckedChanged(CompoundButton buttonview, boolean isChecked) {
			if(mSelectedRecords == null)
				mSelectedRecords = new ArrayList<SplashIDRecord>();
			boolean isSelectAll = false;
			SplashIDRecord tmp = null;
			if(buttonview.getTag() == null)
			{
				isSelectAll = true;
			}
			else
			{
				tmp = (SplashIDRecord)buttonview.getTag();
			}

			if(isChecked)
			{
				if(isSelectAll)
				{
					mSelectedRecords.clear();
					mSelectedRecords.addAll(mActualRecords);
					selectAll = true;
					notifyDataSetChanged();
				}
				else
				{
					if(tmp != null)
					{
						int index = indexOfSelected(tmp);
						if(index == -1)
						{
							mSelectedRecords.add(tmp);
							selectAll = false;
							notifyDataSetChanged();
						}
					}
				}
			}
			else
			{
				if(isSelectAll)
				{
					if(mSelectedRecords.size() == mActualRecords.size())
						mSelectedRecords.clear();
					selectAll = false;
					notifyDataSetChanged();
				}
				else
				{
					if(tmp != null)
					{
						int index = indexOfSelected(tmp);
						if(index != -1)
						{
							mSelectedRecords.remove(index);
							selectAll = false;
							notifyDataSetChanged();
						}
					}
				}
			}
		}
	};

	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}

	/**
	 * Only stores the value; the headers inserted by the constructor stay as they are.
	 */
	public void setSortType(int _sortType)
	{
		this.sortType = _sortType;
	}
}
