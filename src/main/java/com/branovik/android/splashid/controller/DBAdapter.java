package com.branovik.android.splashid.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovik.android.splashid.screens.DropboxFragment.FileEntity;
import com.splashidandroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files and folders of the Dropbox folder that DropboxFragment shows, in the order it
 * hands them over: a folder or file icon and the name.
 */
public class DBAdapter extends BaseAdapter {

	LayoutInflater inflater = null;
	ArrayList<FileEntity> files = new ArrayList<FileEntity>();

	public DBAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps a copy, because the fragment refills its own list on a worker thread.
	 */
	public void setFilesList(List<FileEntity> files) {
		this.files = new ArrayList<FileEntity>(files);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_icon_text, null);
		FileEntity entity = files.get(position);
		((ImageView) convertView.findViewById(R.id.iv_icon))
				.setImageResource(entity.isDir ? R.drawable.ic_folder : R.drawable.ic_file);
		((TextView) convertView.findViewById(R.id.tv_text)).setText(entity.fileName);
		return convertView;
	}
}
