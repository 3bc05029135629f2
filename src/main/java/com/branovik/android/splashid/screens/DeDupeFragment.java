package com.branovik.android.splashid.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.datahandler.SplashIDDatabase;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.splashidandroid.R;

import java.util.ArrayList;

/**
 * Lists duplicate records and deletes them.
 * 
 */
public class DeDupeFragment extends Fragment {

	SplashIDDatabase database = null;
	/**
	 * This list holds every record at first and only the matched duplicates after filterListData
	 * runs.
	 */
	ArrayList records = null;

	DupeListAdapter adapter = null;
	protected boolean deleting = false;
	ListView listView = null;
	TextView emptyView = null;
	
	public static DeDupeFragment newInstance () {
		DeDupeFragment dedupeFragment = new DeDupeFragment ();
		return (dedupeFragment);
	}
	
	//delete all menu item id
	public static final int DELETE_ALL = 1;

	
	/**
	 * Delete the Duplicate Records
	 * 
	 * @param uids
	 */
	void deleteRecordsByIds(long[] uids) {
		// delete the records through the webservice
		WebServiceManager webServiceManager = new WebServiceManager();
		// Records are deleted on the server first, then from the local database. Then the home
		// list is marked for refresh and the page is closed.
		webServiceManager.deleteRecords(uids,getActivity());

		// delete the records from the local database
		new SplashIDDatabaseHandler (getActivity ()).getRecordsDBHandler ().deleteRecordswithUIDs (uids);

		// Mark the record list for refresh
		HomeScreenActivity.markListForRefresh ();
		// Now finish this page
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	/**
	 * This method deletes all the duplicate records.
	 */
	public void deleteAll () {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (getActivity ());
		alertDialogBuilder.setMessage(getString(R.string.msg_ays_delete_all_dupes));
		
		//Set positive button for deleting all duplicates.
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Records are deleted by their duid values.
				String strArray[]  = new String[records.size ()];
				long [] indices = new long[records.size ()];
				SplashIDRecord rec = new SplashIDRecord ();
				for (int i=0;i<records.size ();i++) {
					rec = (SplashIDRecord) records.get (i);
					strArray[i] = rec.uid;
					indices[i] = rec.duid;
				}

				deleteRecordsByIds(indices);
			}
		});
		//Set the negative button for cancel. No action, thus passing null.
		alertDialogBuilder.setNegativeButton("Cancel", null);
		
		//Show the dialog
		alertDialogBuilder.create().show();
	}
	
	/**
	 * This method is used to check the duplication 
	 * of records and add the duplicated record to a list 
	 */
	public void filterListData ()
	{
		// Compares each record with equals() against the records after it, so the last copy of
		// each set is never added and stays. The first match flags the record as compared and
		// adds it, so a record equal to several others is added only once.
		int listSize  =0;
		ArrayList filterdList = new ArrayList ();
		listSize = records.size();
		SplashIDRecord firstVector,secondVector;

		for (int itemCount=0;itemCount<listSize;itemCount++)
		{
			for (int secondItemCount=itemCount+1;secondItemCount<listSize;secondItemCount++)
			{
				firstVector = (SplashIDRecord) records.get (itemCount);
				secondVector =(SplashIDRecord) records.get (secondItemCount);

				/*
				 *	Skip comparing a record with itself.
				 */
				if (firstVector != secondVector)
				{
					if (firstVector.equals(secondVector))
					{
						firstVector.bCompared = true;
						filterdList.add (firstVector);
						break;
					}
				}
			}
		}

		// The list is replaced in place, so the adapter and the options menu see only the
		// duplicates.
		records.clear();

		records.addAll(filterdList);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Without a loaded password, the fragment removes itself and reads no records.
        if (HomeScreenActivity.STR_PWD == null) {
			FragmentTransaction trans = getActivity ().getSupportFragmentManager ().beginTransaction ();
			trans.remove (this);
			trans.commit ();
			return;
		}

		// On restore, no records are loaded. onCreateView has already popped the back stack and
		// returned no view.
		if (savedInstanceState != null) {
			return;
		}

        records = new SplashIDDatabaseHandler (getActivity ()).getRecordsDBHandler ()
				.getAllRecords("All Types", "", "All Categories", "");

		filterListData();
		adapter = new DupeListAdapter (records,getActivity());
		listView.setEmptyView(emptyView);
        listView.setAdapter (adapter);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// On restore, the options menu is not registered again.
		if (savedInstanceState != null) {
			return;
		}
		//Register the option menu
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (savedInstanceState != null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return(null);
		}

		View rootView = inflater.inflate(R.layout.dedupe_layout, null);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		emptyView =  (TextView) rootView.findViewById(android.R.id.empty);
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId ()) {
		case DELETE_ALL:
			deleteAll ();
			break;
		}

		// The superclass is called even after Delete All has been handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Group 0 is cleared first so repeated prepare calls never add Delete All twice. The item
		// appears only while duplicates exist.
		menu.removeGroup(0);
		super.onPrepareOptionsMenu(menu);
		if (records != null) {
			if (records.size()>0) {
				menu.add(0, DELETE_ALL, 0, R.string.menu_delete_all);
			}
		}
	}
	
	/**
	 * Adapter for the ListView with duplicate records
	 *
	 */
	class DupeListAdapter extends BaseAdapter {

		ArrayList records = null;
		Context context = null;
		public DupeListAdapter (ArrayList<SplashIDRecord> records, Context context) {
			this.records = records;
			this.context = context;
		}

		@Override
		public int getCount() {
			return (records.size());
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the record.
			return (position);
		}

		@Override
		public long getItemId(int position) {
			return (position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// Inflated rows keep their text view in a holder tag, so recycled rows skip
			// findViewById.
			if(convertView == null){
				LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.dedupe_item_layout,null);
				TextView textView = (TextView) convertView.findViewById (R.id.dedupe_textView);
				holder = new ViewHolder();
				holder.mTextView = textView;
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			SplashIDRecord recData = (SplashIDRecord) records.get (position);
			// Each row shows the record's first value.
			holder.mTextView.setText(recData.values[0]);
			return(convertView);
		}
		
		private class ViewHolder{
			private TextView mTextView;	
		}

	}
}
