/*
 * Shows the stored records as a filtered, sorted and searchable list, and opens the chosen one in
 * a details fragment. On activity creation the saved filters, sort and search are read back from
 * SplashIDSharedPreferences, then refreshListView runs loadFilters (record counts and spinners)
 * and then updateListView (loadRecords, sort, adapters). The spinner, sort and search listeners
 * change the filter fields, store them in the preferences and call updateListView again.
 * loadRecords reads the types and categoryFilters lists that loadFilters builds, so loadFilters
 * must have run first; updateListView makes sure of this when types is still null. State is also
 * shared through the static shouldRefreshList and HomeScreenActivity.isTwoPaneLayout.
 */
package com.branovik.android.splashid.screens;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.controller.NewCategoriesAdapter;
import com.branovik.android.splashid.controller.QuickRecordAccessAdapter;
import com.branovik.android.splashid.controller.RecordsAdapter;
import com.branovik.android.splashid.controller.SortSpinnerAdapter;
import com.branovik.android.splashid.controller.TypesAdapter;
import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDSmartView;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The records list: filtered by category or smart view and by type, sorted with headers, searched,
 * and multi-selected for delete or move. A record opens in a RecordDetailsFragment, in the details
 * pane (two-pane layout) or as a portrait screen. Built with newInstance(ArrayList, int, int) it
 * shows only the dashboard's records.
 */
public class RecordListFragment extends Fragment {

	/**
	 * Set when records changed elsewhere; the list reloads on its next resume and clears it.
	 */
	public static boolean shouldRefreshList = false;

	/**
	 * The uid that stands for Unfiled as both a category and a type filter; loadRecords turns it
	 * into the name "Unfiled" before asking the database.
	 */
	static final String UNFILED_UID = "0000000000000000";
	/**
	 * Values of smartView, where 0 means no smart view. In the category spinner a smart view's
	 * position is categoryFilters.size() plus this value.
	 */
	static final int SMART_VIEW_FAVORITES = 1;
	static final int SMART_VIEW_LOCAL = 2;

	public boolean isSearchMode = false;
	public Button cancelSearchButton = null;
	public TextView mTvSelectAll = null;

	ListView recordsListView = null;
	ListView quickAccessListView = null;
	Spinner categorySpinner = null;
	Spinner typeSpinner = null;
	Spinner sortSpinner = null;
	EditText searchEdit = null;
	View searchLayout = null;
	View selectBar = null;
	View refreshProgress = null;
	TextView emptyText = null;

	RecordsAdapter recordsAdapter = null;
	QuickRecordAccessAdapter quickAccessAdapter = null;
	/** The rows as shown, header rows included. */
	ArrayList<SplashIDRecord> displayRecords = new ArrayList<SplashIDRecord>();
	/** Every known type, Unfiled last, as RecordsAdapter.findType expects. */
	ArrayList<SplashIDType> types = null;
	ArrayList<SplashIDCategory> categoryFilters = null;
	ArrayList<SplashIDSmartView> smartViews = null;
	ArrayList<SplashIDType> typeFilters = null;

	/** "" is all categories. */
	String categoryUid = "";
	/** "" is all types. */
	String typeUid = "";
	/**
	 * Sort spinner position, stored in the preferences; 0 is the name sort, the only one that
	 * shows the quick access index.
	 */
	int smartView = 0;
	int sortType = 0;
	String searchString = "";
	boolean editMode = false;
	/**
	 * Count of non-header records before the chosen one, as showRecordAt counts them; -1 from
	 * newInstance asks for a new record instead.
	 */
	int selectedIndex = 0;

	public static RecordListFragment newInstance(int index) {
		RecordListFragment fragment = new RecordListFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Lists only the given records (the dashboard's weak, old or repeated passwords). They are
	 * kept by duid, so edits and deletions show when the list reloads.
	 */
	public static RecordListFragment newInstance(ArrayList records, int fieldNameId, int type) {
		// The duids go into the arguments bundle, so they come back with the fragment's arguments
		// if it is recreated.
		RecordListFragment fragment = newInstance(0);
		long[] duids = new long[records.size()];
		for (int i = 0; i < records.size(); i++)
			duids[i] = ((SplashIDRecord) records.get(i)).getDuid();
		fragment.getArguments().putLongArray("filtered", duids);
		fragment.getArguments().putInt("fieldNameId", fieldNameId);
		fragment.getArguments().putInt("type", type);
		return fragment;
	}

	long[] getFilteredDuids() {
		// Null for the normal list; getFilteredDuids() != null is how every method tells the
		// dashboard list apart.
		return getArguments() == null ? null : getArguments().getLongArray("filtered");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedIndex = getArguments() != null ? getArguments().getInt("index", 0) : 0;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.record_list_fragment, container, false);
		recordsListView = (ListView) view.findViewById(R.id.lv_records);
		quickAccessListView = (ListView) view.findViewById(R.id.lv_quick_access);
		categorySpinner = (Spinner) view.findViewById(R.id.sp_category_filter);
		typeSpinner = (Spinner) view.findViewById(R.id.sp_type_filter);
		sortSpinner = (Spinner) view.findViewById(R.id.sp_sort);
		searchLayout = view.findViewById(R.id.ll_search);
		searchEdit = (EditText) view.findViewById(R.id.et_search);
		cancelSearchButton = (Button) view.findViewById(R.id.btn_cancel_search);
		selectBar = view.findViewById(R.id.ll_select_bar);
		mTvSelectAll = (TextView) view.findViewById(R.id.tv_select_all);
		refreshProgress = view.findViewById(R.id.pb_records_refreshing);
		emptyText = (TextView) view.findViewById(R.id.tv_empty_list);

		recordsListView.setOnItemClickListener(recordClickListener);
		quickAccessListView.setOnItemClickListener(quickAccessClickListener);
		cancelSearchButton.setOnClickListener(cancelSearchListener);
		mTvSelectAll.setOnClickListener(selectAllListener);
		view.findViewById(R.id.btn_delete_selected).setOnClickListener(deleteSelectedListener);
		view.findViewById(R.id.btn_move_selected).setOnClickListener(moveSelectedListener);
		searchEdit.addTextChangedListener(searchWatcher);
		sortSpinner.setAdapter(new SortSpinnerAdapter(getActivity()));
		// The filtered dashboard lists show their records only.
		if (getFilteredDuids() != null)
			view.findViewById(R.id.ll_list_filters).setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When HomeScreenActivity.removeWhenLocked reports true, setup stops here and the list is
		// neither loaded nor shown.
		if (HomeScreenActivity.removeWhenLocked(this))
			return;
		View detailsFrame = getActivity().findViewById(R.id.fl_recorddetails);
		// Set on the shared static field, which showRecordDetails, removeDetailsPane and
		// updateDetailsViewForFav read to choose between the side pane and a portrait screen.
		HomeScreenActivity.isTwoPaneLayout = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		// The saved filters come back unless the "clear filters" setting is on.
		if (getFilteredDuids() == null && !SplashIDSharedPreferences.getClearClipFilters(getActivity())) {
			sortType = SplashIDSharedPreferences.getSortType(getActivity());
			if (SplashIDSharedPreferences.getCategoryUid(getActivity()) != null)
				categoryUid = SplashIDSharedPreferences.getCategoryUid(getActivity());
			if (SplashIDSharedPreferences.getTypeuId(getActivity()) != null)
				typeUid = SplashIDSharedPreferences.getTypeuId(getActivity());
			String search = SplashIDSharedPreferences.getSearchStr(getActivity());
			if (!TextUtils.isEmpty(search)) {
				// searchString is set before setText, so the search watcher sees an unchanged
				// string and returns without a second reload.
				searchString = search;
				isSearchMode = true;
				searchLayout.setVisibility(View.VISIBLE);
				searchEdit.setText(search);
			}
		}
		// Back from a record, the list keeps its search: its bar shows again with it.
		if (isSearchMode)
			searchLayout.setVisibility(View.VISIBLE);
		if (savedInstanceState != null)
			selectedIndex = savedInstanceState.getInt("curChoice", selectedIndex);

		// The selection is set before the listener is attached, and the listener also ignores a
		// position equal to sortType, so restoring the sort does not reload the list.
		sortSpinner.setSelection(sortType);
		sortSpinner.setOnItemSelectedListener(sortSelectedListener);
		refreshListView();

		// Index -1 opens a new record once; in two-pane the record at the index is shown beside the
		// list.
		if (savedInstanceState == null && selectedIndex == -1) {
			selectedIndex = 0;
			// Resetting the argument as well keeps a recreated fragment from opening yet another
			// new record.
			getArguments().putInt("index", 0);
			if (!isReadOnly(getActivity()))
				showRecordDetails(-1);
		} else if (savedInstanceState == null && HomeScreenActivity.isTwoPaneLayout)
			showRecordAt(selectedIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Edit Categories and Edit Types put their Add spinner in the action bar; the list takes it
		// off, as the drawer's onDrawerOpened does.
		getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP);
		// A non-null adapter means the list has been loaded at least once; the flag alone is not
		// enough to reload.
		if (shouldRefreshList && recordsAdapter != null)
			refreshListView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only read back when the activity is recreated; a fresh start takes the index from the
		// arguments.
		outState.putInt("curChoice", selectedIndex);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (getFilteredDuids() == null)
			menu.add(0, R.id.action_record_add, 0, "Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, R.id.action_record_search, 0, "Search").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// setEditMode calls invalidateOptionsMenu, so this title switches between "Done" and
		// "Select" as edit mode changes.
		menu.add(0, R.id.action_record_select, 0, editMode ? "Done" : "Select").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_record_add) {
			// In read-only mode isReadOnly already shows the alert; the item is still reported as
			// handled.
			if (!isReadOnly(getActivity()))
				showRecordDetails(-1);
			return true;
		} else if (id == R.id.action_record_search) {
			isSearchMode = true;
			searchLayout.setVisibility(View.VISIBLE);
			searchEdit.requestFocus();
			return true;
		} else if (id == R.id.action_record_select) {
			setEditMode(!editMode);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reloads the filters with their counts, then the records.
	 */
	public void refreshListView() {
		// Cleared first, so a pending refresh counts as done even when the view is not there yet.
		shouldRefreshList = false;
		if (getActivity() == null || recordsListView == null)
			return;
		loadFilters();
		updateListView();
	}

	/**
	 * Reads the records for the current filters, search and sort, and shows them.
	 */
	public void updateListView() {
		if (getActivity() == null || recordsListView == null)
			return;
		if (types == null)
			loadFilters();
		ArrayList<SplashIDRecord> records = loadRecords();
		// Set on the shared static field before sorting; being static it holds for every record
		// compared in this sort.
		SplashIDRecord.sortType = sortType;
		Collections.sort(records);
		displayRecords = records;
		// In edit mode the checked duids are carried over to the new adapter, so a reload keeps
		// the selection; outside edit mode the new adapter starts with none.
		boolean keepSelection = recordsAdapter != null && editMode;
		List<Long> selected = keepSelection ? recordsAdapter.mDuids : null;
		recordsAdapter = new RecordsAdapter(displayRecords, types, getActivity(), sortType, editMode, this);
		recordsAdapter.mDuids = selected;
		recordsListView.setAdapter(recordsAdapter);
		quickAccessAdapter = new QuickRecordAccessAdapter(getActivity(), displayRecords);
		quickAccessListView.setAdapter(quickAccessAdapter);
		// The # A-Z index only follows the name sort.
		quickAccessListView.setVisibility(sortType == 0 && displayRecords.size() > 0 ? View.VISIBLE : View.GONE);
		emptyText.setVisibility(displayRecords.size() == 0 ? View.VISIBLE : View.GONE);
		// The progress bar follows the global sync flag; stopRefreshing hides it when a sync
		// finishes.
		refreshProgress.setVisibility(SplashIDConstants.IS_SYNCING ? View.VISIBLE : View.GONE);
	}

	public void stopRefreshing() {
		if (refreshProgress != null)
			refreshProgress.setVisibility(View.GONE);
	}

	/**
	 * Recounts the smart views after a favourite changed. The favourites view itself is reloaded.
	 */
	public void updateSmartViewCount() {
		if (getActivity() == null || recordsListView == null)
			return;
		loadFilters();
		// Other views keep their rows; only the favourites list can gain or lose records when a
		// favourite changes.
		if (smartView == SMART_VIEW_FAVORITES)
			updateListView();
	}

	/**
	 * A favourite set in the list is shown at once on the record beside it (two-pane).
	 */
	public void updateDetailsViewForFav(boolean isFav, long duid) {
		if (!HomeScreenActivity.isTwoPaneLayout)
			return;
		// Only a RecordDetailsFragment in the side pane is updated; any other fragment there is
		// left alone.
		Fragment details = getFragmentManager().findFragmentById(R.id.fl_recorddetails);
		if (details instanceof RecordDetailsFragment)
			((RecordDetailsFragment) details).updateFavorite(duid, isFav);
	}

	/**
	 * A type made in memory for records whose type is not found; ten generic field names and
	 * UNFILED_UID, so it matches the Unfiled filter.
	 */
	static SplashIDType unfiledType() {
		SplashIDType unfiledType = new SplashIDType();
		unfiledType.setName("Unfiled");
		unfiledType.setFields(new String[]{"Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8", "Field9", "Field10"});
		unfiledType.setIdIcon(24);
		unfiledType.setUid(UNFILED_UID);
		return unfiledType;
	}

	/**
	 * Builds the category / smart view spinner and the type spinner, each entry with its record
	 * count, and selects the current filters.
	 */
	void loadFilters() {
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
		RecordDBHandler recordsHandler = dbHandler.getRecordsDBHandler();
		// The "All" names with empty uids ask for every record, which gives the totals for all
		// counts below.
		ArrayList<SplashIDRecord> all = recordsHandler.getAllRecords("All Types", "", "All Categories", "");
		HashMap<String, Integer> categoryCounts = new HashMap<String, Integer>();
		HashMap<String, Integer> typeCounts = new HashMap<String, Integer>();
		int favorites = 0;
		int locals = 0;
		for (SplashIDRecord record : all) {
			count(categoryCounts, record.getCategoryID());
			count(typeCounts, record.getTypeID());
			// A flags value of 1 is counted as a favourite, and isLocalOnly as a local record, for
			// the two smart view labels.
			if (record.getFlags() == 1)
				favorites++;
			if (record.isLocalOnly)
				locals++;
		}

		types = dbHandler.getTypesDBHandler().getTypes();
		// Unfiled is added after the stored types, so it is always the last type and the last type
		// filter.
		types.add(unfiledType());

		categoryFilters = new ArrayList<SplashIDCategory>();
		// Index 0 is "All Categories" with uid "" and the total count; loadRecords and the loops
		// below start at 1 to skip it.
		categoryFilters.add(category("All Categories", "", all.size()));
		for (SplashIDCategory category : dbHandler.getCategoryDBHandler().getCategories()) {
			// Unfiled is skipped here and added once at the end, so it is last even if the
			// categories table holds it.
			if (!UNFILED_UID.equals(category.getUid()))
				categoryFilters.add(category(category.getName(), category.getUid(), get(categoryCounts, category.getUid())));
		}
		categoryFilters.add(category("Unfiled", UNFILED_UID, get(categoryCounts, UNFILED_UID)));
		smartViews = new ArrayList<SplashIDSmartView>();
		smartViews.add(smartView("Favorites (" + favorites + ")", R.drawable.ic_favorite));
		smartViews.add(smartView("Local Records (" + locals + ")", R.drawable.ic_personal));

		typeFilters = new ArrayList<SplashIDType>();
		SplashIDType allTypes = new SplashIDType();
		allTypes.setName("All Types");
		allTypes.setUid("");
		allTypes.setDisplayTxt("All Types (" + all.size() + ")");
		typeFilters.add(allTypes);
		for (SplashIDType type : types) {
			SplashIDType filter = new SplashIDType();
			filter.setName(type.getName());
			filter.setUid(type.getUid());
			filter.setDisplayTxt(type.getName() + " (" + get(typeCounts, type.getUid()) + ")");
			typeFilters.add(filter);
		}

		// The adapter puts its header rows at index 0 of both lists.
		categorySpinner.setOnItemSelectedListener(null);
		categorySpinner.setAdapter(new NewCategoriesAdapter(categoryFilters, smartViews, getActivity(), true));
		int categoryPosition = 1;
		if (smartView != 0) {
			// For example, with five category filters and the local records view (2), the position
			// is 5 + 2 = 7; the category listener subtracts the size again to get 2 back.
			categoryPosition = categoryFilters.size() + smartView;
		} else {
			for (int i = 1; i < categoryFilters.size(); i++) {
				// A category uid no longer present keeps the default position 1.
				if (categoryFilters.get(i).getUid().equals(categoryUid))
					categoryPosition = i;
			}
		}
		categorySpinner.setSelection(categoryPosition);
		categorySpinner.setOnItemSelectedListener(categorySelectedListener);

		typeSpinner.setOnItemSelectedListener(null);
		typeSpinner.setAdapter(new TypesAdapter(typeFilters, getActivity(), false));
		// A type uid no longer present falls back to position 0, the "All Types" filter.
		int typePosition = 0;
		for (int i = 0; i < typeFilters.size(); i++) {
			if (typeFilters.get(i).getUid().equals(typeUid))
				typePosition = i;
		}
		typeSpinner.setSelection(typePosition);
		typeSpinner.setOnItemSelectedListener(typeSelectedListener);
	}

	static void count(HashMap<String, Integer> counts, String key) {
		// A missing key counts as 0, so the first record of a category stores 1, the second 2.
		counts.put(key, get(counts, key) + 1);
	}

	static int get(HashMap<String, Integer> counts, String key) {
		Integer value = counts.get(key);
		// Lets the labels show 0 for a category or type with no records instead of failing on a
		// null Integer.
		return value == null ? 0 : value;
	}

	static SplashIDCategory category(String name, String uid, int count) {
		SplashIDCategory category = new SplashIDCategory();
		category.setName(name);
		category.setUid(uid);
		// The spinner shows the name with its count, for example "Unfiled (3)", while getName
		// keeps the plain name for lookups and the move dialog.
		category.setDisplayTxt(name + " (" + count + ")");
		return category;
	}

	static SplashIDSmartView smartView(String name, int iconId) {
		SplashIDSmartView view = new SplashIDSmartView();
		view.setName(name);
		view.setIconId(iconId);
		return view;
	}

	/**
	 * The records of the current filters with their type and category names, searched.
	 */
	ArrayList<SplashIDRecord> loadRecords() {
		RecordDBHandler recordsHandler = new SplashIDDatabaseHandler(getActivity()).getRecordsDBHandler();
		// The handler tells "All ..." and "Unfiled" apart by name and filters any other by uid.
		String typeName = TextUtils.isEmpty(typeUid) ? "All Types" : (UNFILED_UID.equals(typeUid) ? "Unfiled" : typeUid);
		String categoryName = TextUtils.isEmpty(categoryUid) ? "All Categories" : (UNFILED_UID.equals(categoryUid) ? "Unfiled" : categoryUid);
		ArrayList<SplashIDRecord> records;
		long[] filtered = getFilteredDuids();
		// The dashboard list reads every record and keeps those whose duid is in the stored array,
		// so deleted records drop out and edits show on reload; filters and smart views are
		// ignored here.
		if (filtered != null) {
			records = new ArrayList<SplashIDRecord>();
			for (SplashIDRecord record : recordsHandler.getAllRecords("All Types", "", "All Categories", "")) {
				for (long duid : filtered) {
					if (record.getDuid() == duid)
						records.add(record);
				}
			}
		} else if (smartView == SMART_VIEW_FAVORITES) {
			records = recordsHandler.getAllFavoritesRecords(typeName, typeUid, categoryName, categoryUid);
		} else if (smartView == SMART_VIEW_LOCAL) {
			records = recordsHandler.getAllLocalRecords(typeName, typeUid, categoryName, categoryUid);
		} else {
			records = recordsHandler.getAllRecords(typeName, typeUid, categoryName, categoryUid);
		}

		ArrayList<SplashIDRecord> shown = new ArrayList<SplashIDRecord>();
		// Trimmed and lowercased once, as matches expects; an empty or all-blank search keeps
		// every record.
		String search = searchString.trim().toLowerCase();
		for (SplashIDRecord record : records) {
			// Records whose type or category uid matches nothing keep "Unfiled"; the Unfiled type
			// added in loadFilters matches UNFILED_UID and gives the same name.
			record.typeName = "Unfiled";
			for (SplashIDType type : types) {
				if (type.getUid().equals(record.getTypeID()))
					record.typeName = type.getName();
			}
			record.categoryName = "Unfiled";
			// Starts at 1 to skip "All Categories", whose uid is ""; a record with an empty
			// category ID stays "Unfiled".
			for (int i = 1; i < categoryFilters.size(); i++) {
				if (categoryFilters.get(i).getUid().equals(record.getCategoryID()) && !TextUtils.isEmpty(record.getCategoryID()))
					record.categoryName = categoryFilters.get(i).getName();
			}
			if (search.length() == 0 || matches(record, search))
				shown.add(record);
		}
		return shown;
	}

	/**
	 * The title, fields 1 to 9 and the notes are searched, ignoring case.
	 */
	static boolean matches(SplashIDRecord record, String search) {
		for (int i = 0; i < 9; i++) {
			// Reads entries 0 to 8 of getValues, so every record must carry at least nine values.
			String value = record.getValues()[i];
			if (value != null && value.toLowerCase().contains(search))
				return true;
		}
		return record.getNotes() != null && record.getNotes().toLowerCase().contains(search);
	}

	/**
	 * In the home screen's read-only mode (no licence, or an account not activated) records are
	 * not written: its alert is shown instead.
	 */
	static boolean isReadOnly(Activity activity) {
		// Besides answering, this shows the home screen's alert, so callers only need to return
		// when it is true.
		if (activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).mIsAppReadOnly) {
			((HomeScreenActivity) activity).showAlert();
			return true;
		}
		return false;
	}

	void setEditMode(boolean editMode) {
		this.editMode = editMode;
		selectBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
		mTvSelectAll.setText("Select All");
		if (recordsAdapter != null) {
			// Changing mode drops any selection and the select-all state, so each edit session
			// starts with nothing checked.
			recordsAdapter.mDuids = null;
			recordsAdapter.mIsSelectAll = false;
			recordsAdapter.setEditMode(editMode);
			recordsAdapter.notifyDataSetChanged();
		}
		// Rebuilds the options menu so the Select item reads "Done" in edit mode.
		getActivity().invalidateOptionsMenu();
	}

	long[] getSelectedDuids() {
		if (recordsAdapter == null || recordsAdapter.mDuids == null)
			return new long[0];
		return SplashIDUtils.longArrayListToLongArray(recordsAdapter.mDuids);
	}

	/**
	 * Shows the n-th record (headers not counted) beside the list; past the end nothing is shown.
	 */
	void showRecordAt(int index) {
		int n = 0;
		// Headers are skipped and not counted. For example, in [header, r1, r2, header, r3] index
		// 2 shows r3 and index 3 shows nothing.
		for (SplashIDRecord record : displayRecords) {
			if (record.isHeader())
				continue;
			if (n++ == index) {
				showRecordDetails(record.getDuid());
				return;
			}
		}
	}

	/**
	 * duid -1 opens a new record in the list's category and type.
	 */
	void showRecordDetails(long duid) {
		// The list's own category and type filters are passed on, which newInstance uses for a new
		// record (duid -1).
		RecordDetailsFragment details = RecordDetailsFragment.newInstance(duid, categoryUid, typeUid);
		if (HomeScreenActivity.isTwoPaneLayout) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fl_recorddetails, details);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		} else {
			((HomeScreenActivity) getActivity()).goToPortraitView(details, "listFragment", null);
		}
	}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The search field's window token is used, since it is the field that holds the keyboard.
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	AdapterView.OnItemClickListener recordClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SplashIDRecord record = displayRecords.get(position);
			// Header rows are not records and do nothing when tapped.
			if (record.isHeader())
				return;
			if (editMode) {
				// In edit mode a tap only toggles the row's check box; the record is not opened.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_records_list);
				checkBox.setChecked(!checkBox.isChecked());
				return;
			}
			int n = 0;
			// Counts the records before the tapped row, skipping headers, to match showRecordAt.
			// For example, position 4 in [header, r1, r2, header, r3] gives 2.
			for (int i = 0; i < position; i++) {
				if (!displayRecords.get(i).isHeader())
					n++;
			}
			selectedIndex = n;
			showRecordDetails(record.getDuid());
		}
	};

	/**
	 * Each index row is tagged with the list position of its header, or -1 when no record starts
	 * with that letter.
	 */
	AdapterView.OnItemClickListener quickAccessClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tag must be an Integer on every index row; position -1 leaves the list where it
			// is.
			int headerPosition = (Integer) view.getTag();
			if (headerPosition != -1)
				recordsListView.setSelection(headerPosition);
		}
	};

	AdapterView.OnItemSelectedListener categorySelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String newCategory = categoryUid;
			int newSmartView = smartView;
			// Positions below categoryFilters.size() are categories; those above are smart views,
			// offset by that size.
			if (position < categoryFilters.size()) {
				// Row 0 is the "YOUR CATEGORIES" header.
				if (position == 0)
					return;
				newCategory = categoryFilters.get(position).getUid();
				// Picking a category leaves any smart view.
				newSmartView = 0;
			} else {
				int viewIndex = position - categoryFilters.size();
				// Offset 0 is the smart views' header row and selects nothing.
				if (viewIndex == 0)
					return;
				// A smart view spans all categories, so the category filter is cleared.
				newCategory = "";
				newSmartView = viewIndex;
			}
			// Choosing the filter already in place, as a restored selection does, does not reload
			// the list.
			if (newCategory.equals(categoryUid) && newSmartView == smartView)
				return;
			categoryUid = newCategory;
			smartView = newSmartView;
			// The category is stored so onActivityCreated can restore it, unless the clear filters
			// setting is on.
			SplashIDSharedPreferences.setCategoryUid(getActivity(), categoryUid);
			updateListView();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is "All Types" with uid "", which loadRecords reads as no type filter.
			String newType = typeFilters.get(position).getUid();
			if (newType.equals(typeUid))
				return;
			typeUid = newType;
			SplashIDSharedPreferences.setTypeUid(getActivity(), typeUid);
			updateListView();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	AdapterView.OnItemSelectedListener sortSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == sortType)
				return;
			sortType = position;
			// Stored so that onActivityCreated selects the same sort next time.
			SplashIDSharedPreferences.setSortType(getActivity(), sortType);
			updateListView();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Text equal to the current search, as when the restored search is set, changes
			// nothing.
			if (s.toString().equals(searchString))
				return;
			searchString = s.toString();
			// Every change is stored at once, so the list reopens with the same search unless the
			// clear filters setting is on.
			SplashIDSharedPreferences.setSearchStr(getActivity(), searchString);
			updateListView();
		}
	};

	View.OnClickListener cancelSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isSearchMode = false;
			// Clearing the text goes through the search watcher, which empties searchString,
			// stores it and reloads the full list.
			searchEdit.setText("");
			searchLayout.setVisibility(View.GONE);
			hideKeyboard();
		}
	};

	View.OnClickListener selectAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles from the adapter's own select-all state, so the label and the selection stay
			// in step.
			boolean selectAll = !recordsAdapter.mIsSelectAll;
			recordsAdapter.selectAll(selectAll);
			mTvSelectAll.setText(selectAll ? "Unselect All" : "Select All");
		}
	};

	/**
	 * Deletes on the cloud first and then locally, as the dedupe screen does.
	 */
	View.OnClickListener deleteSelectedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isReadOnly(getActivity()))
				return;
			// Read before the dialog opens; the final array is what the confirm button deletes.
			final long[] duids = getSelectedDuids();
			if (duids.length == 0) {
				SplashIDUtils.showToast("Please select at least one record", Toast.LENGTH_SHORT, getActivity());
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Are you sure you want to delete the selected record(s)?");
			builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deleted on the cloud, then in the database, then each record's private file
					// named by its duid.
					new WebServiceManager().deleteRecords(duids, getActivity());
					new SplashIDDatabaseHandler(getActivity()).getRecordsDBHandler().deleteRecordswithUIDs(duids);
					for (long duid : duids)
						getActivity().deleteFile("" + duid);
					SplashIDUtils.showToast(getString(R.string.record_s_deleted_successfully), Toast.LENGTH_SHORT, getActivity());
					// The side pane is removed so it does not keep showing a deleted record; edit
					// mode ends and the counts and list reload.
					removeDetailsPane();
					setEditMode(false);
					refreshListView();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.create().show();
		}
	};

	View.OnClickListener moveSelectedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isReadOnly(getActivity()))
				return;
			final long[] duids = getSelectedDuids();
			if (duids.length == 0) {
				SplashIDUtils.showToast("Please select at least one record", Toast.LENGTH_SHORT, getActivity());
				return;
			}
			// The categories without the header and "All Categories".
			final ArrayList<SplashIDCategory> targets = new ArrayList<SplashIDCategory>(categoryFilters.subList(2, categoryFilters.size()));
			String[] names = new String[targets.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = targets.get(i).getName();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Move to category");
			// The index of the tapped name is the index in targets, which gives the category uid.
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The new category is written locally first, then the moved records are sent
					// to the cloud with it.
					new SplashIDDatabaseHandler(getActivity()).getRecordsDBHandler().updateRecordCategories(duids, targets.get(which).getUid(), true);
					new WebServiceManager().addRecordsToCloud(duids, false, getActivity());
					setEditMode(false);
					// Leaving edit mode clears the selection before the reload, so the moved
					// records are no longer checked.
					refreshListView();
				}
			});
			builder.create().show();
		}
	};

	void removeDetailsPane() {
		// In a single pane the list is not showing beside the details, so there is no pane to
		// remove.
		if (!HomeScreenActivity.isTwoPaneLayout)
			return;
		Fragment details = getFragmentManager().findFragmentById(R.id.fl_recorddetails);
		// Nothing is committed when the pane is already empty.
		if (details != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(details);
			transaction.commit();
		}
	}
}
