/*
 * Lists record types, each with the number of records of that type and an icon. All records are
 * loaded once in the constructor and counted per type on each row bind, so counts reflect the
 * database as it was when the adapter was built. Icon numbers of 1000 or more name an image file
 * stored beside the database, and lower numbers index a built-in icon table.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.splashidandroid.R;

import java.io.File;
import java.util.ArrayList;

public class TypesListAdapter extends BaseAdapter{

	ArrayList types = null;
	Context context;
	LayoutInflater inflater = null;
	ArrayList records = null;
	
	public TypesListAdapter(Context ctx, ArrayList<SplashIDType> typeList){
		context = ctx;
		types = typeList;
		inflater = (LayoutInflater) LayoutInflater.from(ctx);
		// Loads every record across all types and categories; the adapter never reloads this
		// snapshot.
		records = new SplashIDDatabaseHandler(context).getRecordsDBHandler().getAllRecords("All Types", "", "All Categories", "");
	}
	
	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Linear scan over the cached records on every call, matching type IDs with equals, so each
	 * row bind costs one comparison per record.
	 */
	int countRecordsByType(String typeId){
		int count = 0;
		SplashIDRecord record;
		for(int i=0;i<records.size();i++){
			record = (SplashIDRecord) records.get(i);
			if(record.getTypeID().equals(typeId))
				count++;
		}
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Bitmap btm = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.types_list_item, null);
		}
		
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_type_name);
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.iv_type_icon);
		tvName.setText(((SplashIDType)types.get(position)).getName() + " (" + countRecordsByType(((SplashIDType)types.get(position)).getUid()) + ")");
		// Custom icon: the database file's parent folder is scanned for a name equal to the number
		// or starting with the number and a dot, e.g. 1005 matches "1005" or "1005.png"; the first
		// match in listing order wins.
		if(((SplashIDType)types.get(position)).getIdIcon()>=1000){
			try {
				String dirPath = new SplashIDDatabaseHandler(context).getSQLDBPath();
				File iconDir = new File(dirPath);
				iconDir = iconDir.getParentFile();
				String imgPath = null;
				if(iconDir.isDirectory()){
					String[] existingFiles = iconDir.list();
					for(int i=0; i<existingFiles.length;i++){
						if(existingFiles[i].startsWith(((SplashIDType)types.get(position)).getIdIcon()+".")){
							imgPath = existingFiles[i];
							break;
						}else if(existingFiles[i].equals(String.valueOf(((SplashIDType)types.get(position)).getIdIcon()))){
							imgPath = existingFiles[i];
							break;
						}
					}
					
				}
				
				if(imgPath!=null){
					btm = BitmapFactory.decodeFile(iconDir.getPath()+"/"+imgPath);
				} else{
					// With no matching file the row falls back to the first built-in icon.
					btm = BitmapFactory.decodeResource(context.getResources(), SplashIDConstants.highiconMatrix[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			int id = ((SplashIDType)types.get(position)).getIdIcon();
			// Built-in ids are capped at 329, e.g. an id of 400 shows the icon at index 329.
			if(((SplashIDType)types.get(position)).getIdIcon()>=330){
				id=329;
			}
			btm = BitmapFactory.decodeResource(context.getResources(), SplashIDConstants.highiconMatrix[id]);
		}
		
		convertView.requestLayout();
		imgIcon.setImageBitmap(btm);
		return convertView;
	}

}
