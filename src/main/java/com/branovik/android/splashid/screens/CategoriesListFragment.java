/*
 * Fragment that lists categories and lets the user add, rename and delete them. Each change is
 * written to the local database, sent to the cloud through WebServiceManager, and followed by a
 * reload of the list from the database. An action-bar spinner offers "all records", "unfiled
 * records" and "new category". For user type 10 or free users, these choices open an activation or
 * upgrade prompt instead. Names are checked with an input filter, a non-empty rule, a
 * case-insensitive uniqueness check against the loaded list and a reserved-name check. The
 * fragment removes itself when HomeScreenActivity has no stored password.
 */
package com.branovik.android.splashid.screens;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.controller.AddSpinnerAdapter;
import com.branovik.android.splashid.controller.CategoryListAdapter;
import com.branovik.android.splashid.customcontrols.CustomSpiner;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;

public class CategoriesListFragment extends Fragment {

	ArrayList categories = null;
	ListView listView = null;
	CategoryListAdapter adapter = null;
	boolean spinnerAdded;
	CustomSpiner categorySpinner;

	/**
	 * A tap on a row opens the rename/delete dialog for that row's position in the current list.
	 */
	OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			showEditCategoryDialog(position);
		}
	};
	OnItemSelectedListener onItemSelectedListener=new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position,
				long arg3) {
			// Only selections reported without a view are handled
			if (view != null) {
				return;
			}
			int userType=SplashIDSharedPreferences.getUserType(getActivity());
			// Spinner position 0 shows all records, 1 shows unfiled records and 2 opens the
			// new-category dialog. In each case, when the activity is HomeScreenActivity, user
			// type 10 gets the activation dialog first, and otherwise free users get the upgrade
			// prompt.
			switch (position) {
			case 0:
				if (getActivity() instanceof HomeScreenActivity &&userType==10) {
					((HomeScreenActivity)getActivity()).showActivationDialog();
				} else if (getActivity() instanceof HomeScreenActivity &&
						SplashIDUtils.isFreeUser(getActivity())) {
					SplashIDUtils.showFUDProInstall(getActivity(), (HomeScreenActivity)getActivity());
				} else {
					showAllRecords();
				}
				break;

			case 1:
				if (getActivity() instanceof HomeScreenActivity&&userType==10) {
					((HomeScreenActivity)getActivity()).showActivationDialog();
				} else if (getActivity() instanceof HomeScreenActivity &&
						SplashIDUtils.isFreeUser(getActivity())) {
					SplashIDUtils.showFUDProInstall(getActivity(), (HomeScreenActivity)getActivity());
				} else {
					showUnfiledRecords();
				}
				break;
			case 2:
				if (getActivity() instanceof HomeScreenActivity&&userType==10) {
					((HomeScreenActivity)getActivity()).showActivationDialog();
				} else if (getActivity() instanceof HomeScreenActivity &&
						SplashIDUtils.isFreeUser(getActivity())) {
					SplashIDUtils.showFUDProInstall(getActivity(), (HomeScreenActivity)getActivity());
				} else {
					showNewCategoryDialog();
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
		}
	};

	public static CategoriesListFragment newInstance() {
		CategoriesListFragment fragment = new CategoriesListFragment();
		return fragment;
	}

	/**
	 * The dialog text gets capitalised words. On Create, an input that fails the filter only shows
	 * a toast and creates nothing.
	 */
	void showNewCategoryDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("New Category");

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		alert.setView(input);

		alert.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				boolean isSafe = isSafeInput(value);
				if(!isSafe){
					SplashIDUtils.showToast(getString(R.string.xss_tag_err_msg), Toast.LENGTH_SHORT, getActivity().getApplicationContext());
				}else{
					SplashIDDatabaseHandler splashIDDatabaseHandler = new SplashIDDatabaseHandler(getActivity());
					// The list is reloaded before the name check, because checkCategoryName
					// compares against categories.
					categories = splashIDDatabaseHandler.getCategoryDBHandler().getCategories();
					if (checkCategoryName(value)){
						// The local insert returns the new category's uid, and the cloud call uses
						// that uid, so the local insert must come first.
						String uid = new SplashIDDatabaseHandler(getActivity()).getCategoryDBHandler().addNewCategory(value, true, false, getActivity());
						new WebServiceManager().addCategoryToCloud(uid, value, true, false, getActivity());
						updateListView();	
						HomeScreenActivity.markListForRefresh();
					}
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.create().show();

	}

	void showAllRecords() {
		((HomeScreenActivity)getActivity()).showRecordListScreen(-1);
	}

	void showUnfiledRecords() {
		((HomeScreenActivity)getActivity()).showTypeListScreen(-1);
	}

	/**
	 * The position is captured when the dialog opens and is used with the categories list as it
	 * stands when a button is pressed.
	 */
	void showEditCategoryDialog(final int position) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("SplashID Safe");

		final EditText input = new EditText(getActivity());
		input.setText(((SplashIDCategory) categories.get(position)).getName());
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				if (!isSafeInput(value)) {
					SplashIDUtils.showToast(getString(R.string.xss_tag_err_msg), Toast.LENGTH_SHORT, getActivity().getApplicationContext());
				} else if (value.equalsIgnoreCase(((SplashIDCategory) categories.get(position)).getName())
						|| checkCategoryName(value)) {
					renameCategory(value, position);
				}
				// The home list is marked for refresh even when the rename was rejected.
				HomeScreenActivity.markListForRefresh();
			}
		});

		alert.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Delete only opens a confirmation. The refresh mark is set before the user has
				// confirmed.
				confirmDeleteCategory(position);
				HomeScreenActivity.markListForRefresh();
			}
		});

		alert.show();
	}

	/**
	 * Checks run in this order: an empty name, a duplicate of a loaded category, then a reserved
	 * name matched by unfiled or allCategories. Each failure shows its own toast and returns
	 * false.
	 */
	private boolean checkCategoryName(String cName) {
		if (cName.equals("")) {
			SplashIDUtils.showToast(getString(R.string.msg_provide_category_name), Toast.LENGTH_SHORT, getActivity());
			return false;
		}
		if (!isNewCategoryName(cName)) {
			SplashIDUtils.showToast(getString(R.string.msg_category_already_exists), Toast.LENGTH_SHORT, getActivity());
			return false;
		}
		if (!(SplashIDUtils.unfiled(cName)) && !(SplashIDUtils.allCategories(cName))) {
			return true;
		} else {
			SplashIDUtils.showToast(getString(R.string.msg_cannot_add_category_with_this_name),
					Toast.LENGTH_SHORT, getActivity());
			return false;
		}
	}

	boolean isNewCategoryName(String categoryName) {
		int pos = getCatagoryPosition(categoryName);
		if (pos == -1)
			return true;
		else {
			return false;
		}
	}

	/**
	 * Compares lower-cased names, so "Work" matches a stored "work" and its index is returned. The
	 * result is -1 when no name matches. Requires categories to be loaded.
	 */
	public int getCatagoryPosition(String catagoryName) {
		int size = categories.size();
		for (int i = 0; i < size; i++) {
			if (((SplashIDCategory) categories.get(i)).getName().toLowerCase()
					.equals(catagoryName.toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	void confirmDeleteCategory(final int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(getString(R.string.delete_category_msg));
		dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteCategory2(position);
			}
		});
		dialog.setNegativeButton(R.string.cancel_text, null);
		dialog.create().show();
	}

	/**
	 * The cloud delete is issued with the uid before the local row is removed. The list is then
	 * reloaded, which shifts later positions.
	 */
	void deleteCategory2(int position) {
		new WebServiceManager().deleteCategoryFromCloud(getActivity(), ((SplashIDCategory) categories.get(position)).getUid());
		SplashIDDatabaseHandler splashIDDatabaseHandler = new SplashIDDatabaseHandler(getActivity());
		splashIDDatabaseHandler.getCategoryDBHandler().deleteCategory(((SplashIDCategory) categories.get(position)).getUid(), getActivity());
		updateListView();
	}

	boolean isSafeInput(String input) {
		if (SplashIDUtils.isFreeFromXSS(input)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The cloud update is sent only when the local update reports success. It sends the uid only,
	 * not the new name.
	 */
	void renameCategory(String value, int position) {
		SplashIDDatabaseHandler splashIDDatabaseHandler = new SplashIDDatabaseHandler(getActivity());
		boolean success = splashIDDatabaseHandler.getCategoryDBHandler().updateCategory(((SplashIDCategory) categories.get(position)).getUid(), value);
		if (success) {
			new WebServiceManager().updateCategoryToCloud(((SplashIDCategory) categories.get(position)).getUid(), getActivity());
			updateListView();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A null password means the app was locked after going to the background. The fragment
		// removes itself and returns before any list or adapter is set up.
		if(HomeScreenActivity.STR_PWD==null){
			FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
			beginTransaction.remove(this);			
			beginTransaction.commit();
			return;
		}

		if (getActivity() != null){
			ActionBar bar = getActivity().getActionBar();
			bar.setTitle("Edit Categories");
		}
		// Starts with an empty list so the adapter has data at once. updateListView then loads the
		// real categories from the database.
		categories = new ArrayList();

		adapter = new CategoryListAdapter(getActivity(), categories);
		// listView is assigned in onCreateView, which runs before this method.
		listView.setAdapter(adapter);

		updateListView();	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.type_list_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.lv_types_list);
		listView.setOnItemClickListener(onItemClickListener);
		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);	
		// While the drawer is open, the menu is left unchanged. Otherwise it is cleared and the
		// spinner is installed in the action bar.
		if(((HomeScreenActivity)getActivity()).drawerLayout.isDrawerOpen(((HomeScreenActivity)getActivity()).slidingDrawerLayout)){

		}else{
			menu.clear();
			if (!spinnerAdded) {
				ActionBar actionBar = getActivity().getActionBar();
				ActionBar.LayoutParams params = new ActionBar.LayoutParams(
						ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.RIGHT;
				// The fixed width of 100 replaces the WRAP_CONTENT width given to the constructor.
				params.width = 100;
				LayoutInflater layoutInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				actionBar.setCustomView(layoutInflater.inflate(R.layout.actionbar_view, null), params);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
				categorySpinner = (CustomSpiner) actionBar.getCustomView().findViewById(R.id.spinner);
				AddSpinnerAdapter addSpinnerAdapter = new AddSpinnerAdapter(getActivity());
				categorySpinner.setAdapter(addSpinnerAdapter);
				categorySpinner.setSelection(0);
				categorySpinner.setOnItemSelectedListener(onItemSelectedListener);
				// Also fires when the already-selected item is picked again, so choosing position
				// 0 a second time still opens "all records".
				categorySpinner.setOnItemSelectedEvenIfUnchangedListener(onItemSelectedListener);
			}
		}
	}

	public void updateListView() {
		// Replaces the categories reference with a fresh database load. Later dialog positions and
		// name checks then use this new list.
		categories = new SplashIDDatabaseHandler(getActivity()).getCategoryDBHandler().getCategories();
		adapter.setCategories(categories);
		adapter.notifyDataSetChanged();
	}
}
