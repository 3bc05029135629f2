/*
 * Shows the stored types in a list sorted by their natural order and opens an AddEditTypeFragment
 * for the tapped one. In a two-pane layout it opens in the details frame, otherwise through
 * HomeScreenActivity's portrait view. An action bar spinner offers three actions: show the record
 * list, create a new type, or create a category. Each action is gated by user type and free-user
 * checks. The category dialog validates the name, then writes it to the local database and the
 * cloud. The chosen row index lives in selectedIndex, which is seeded from the "index" argument
 * and saved across recreation under "curChoice".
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.controller.AddSpinnerAdapter;
import com.branovik.android.splashid.controller.TypesListAdapter;
import com.branovik.android.splashid.customcontrols.CustomSpiner;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;
import java.util.Collections;

public class TypeListFragment extends Fragment
{
	/**
	 * Checked in onPrepareOptionsMenu before installing the action bar spinner; the setup runs
	 * only while this is false.
	 */
	boolean spinnerAdded;
	CustomSpiner actionBarSpinner;
	
	ListView listView = null;
	/**
	 * Raw list of SplashIDType rows, replaced by updateListView; its positions match the list
	 * view's positions, so click positions index straight into it.
	 */
	ArrayList types = null;
	TypesListAdapter typesAdapter = null;

	// To hold the index of item shown in detail pane.
	int selectedIndex = 0;

	/**
	 * The "index" argument is read back by getShownIndex; onCreate copies it into selectedIndex,
	 * and -1 means no existing type is shown.
	 */
	public static TypeListFragment newInstance(int index) {
		TypeListFragment f = new TypeListFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Null until the Create button of the category dialog reloads it; getCatagoryPosition reads
	 * it, so duplicate checks only work after that reload.
	 */
	ArrayList categories = null;
	
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			if(RecordDetailsFragment.currentMode == RecordDetailsFragment.editMode)
			{
			}
			// The clicked position goes straight to showTypeDetails, which also records it as
			// selectedIndex.
			showTypeDetails(position);
		}
	};
	
	AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
		{
			// Only handled when no item view is supplied.
			if(view != null)
				return;
			
			// Every position applies the same gate, but only when the host is HomeScreenActivity:
			// user type 10 gets the activation dialog, a free user gets the pro-install prompt,
			// and anyone else gets the action.
			int mUserType = SplashIDSharedPreferences.getUserType(getActivity());
			
			// Position 0 opens the record list, 1 opens an empty type editor and 2 opens the
			// new-category dialog; other positions do nothing.
			switch(position)
			{
				case 0:
				{
					if((getActivity() instanceof HomeScreenActivity) && (mUserType == 10))
					{
						((HomeScreenActivity)getActivity()).showActivationDialog();
					}
					else if((getActivity() instanceof HomeScreenActivity) && SplashIDUtils.isFreeUser(getActivity()))
					{
						SplashIDUtils.showFUDProInstall(getActivity(), (HomeScreenActivity)getActivity());
					}
					else
					{
						openAddTypeScreen();
					}
				}
				break;
				case 1:
				{
					if((getActivity() instanceof HomeScreenActivity) && (mUserType == 10))
					{
						((HomeScreenActivity)getActivity()).showActivationDialog();
					}
					else if((getActivity() instanceof HomeScreenActivity) && SplashIDUtils.isFreeUser(getActivity()))
					{
						SplashIDUtils.showFUDProInstall(getActivity(), (HomeScreenActivity)getActivity());
					}
					else
					{
						openNewTypeDetails();
					}
				}
				break;
				case 2:
				{
					if((getActivity() instanceof HomeScreenActivity) && (mUserType == 10))
					{
						((HomeScreenActivity)getActivity()).showActivationDialog();
					}
					else if((getActivity() instanceof HomeScreenActivity) && SplashIDUtils.isFreeUser(getActivity()))
					{
						SplashIDUtils.showFUDProInstall(getActivity(), (HomeScreenActivity)getActivity());
					}
					else
					{
						showNewCategoryDialog();
					}
				}
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
		}
	};
	
	/**
	 * The dialog closes on Create even when validation fails, so the only feedback is the toast
	 * shown by the checks.
	 */
	void showNewCategoryDialog()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("New Category");
		final EditText input = new EditText(getActivity());
		// Capitalizes the first letter of each word as the user types.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		alertDialog.setView(input);

		alertDialog.setPositiveButton("Create",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which) 
			{
				String categoryName = input.getText().toString().trim();
				
				// The XSS check runs before the empty, duplicate and reserved-name checks, so
				// rejected text never reaches the database or the cloud.
				if(!isValidInput(categoryName)){
					SplashIDUtils.showToast(getString(R.string.xss_tag_err_msg), 0, getActivity().getApplicationContext());
					return;
				}
				//input category into DB
				SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
				// Reloaded on every Create so the duplicate check compares against the current
				// database contents.
				categories = dbHandler.getCategoryDBHandler().getCategories();
				if(checkCategoryName(categoryName))
				{
						String Id = new SplashIDDatabaseHandler(getActivity()).getCategoryDBHandler().
							addNewCategory(categoryName, true, false, getActivity());
						
						// The cloud copy reuses the Id returned by the local insert, with the same
						// true/false flags.
						new WebServiceManager().addCategoryToCloud(Id, categoryName, true, false, getActivity());
						
						HomeScreenActivity.markListForRefresh();
				}
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which) 
			{
			}
		});
		alertDialog.create().show();
	}
	
	void openAddTypeScreen()
	{
		((HomeScreenActivity)getActivity()).showRecordListScreen(-1);
	}
	
	/**
	 * -1 is the "new type" index: showTypeDetails leaves selectedIndex unchanged and the editor
	 * gets a null type.
	 */
	void openNewTypeDetails() 
 	{
 		showTypeDetails(-1);
 	}
 	
	@Override
 	public void onActivityCreated(Bundle savedInstanceState) 
 	{
 		super.onActivityCreated(savedInstanceState);
 		
 		// With no password held in HomeScreenActivity.STR_PWD, the fragment removes itself and
 		// skips all list setup.
 		if(HomeScreenActivity.STR_PWD == null)
 		{
 			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
 	  		fragmentTransaction.remove(this);
 	  		fragmentTransaction.commit();
 			return;
 		}
 		if(getActivity() != null)
 			getActivity().getActionBar().setTitle("Edit Types");
     	// Types must be loaded before the showTypeDetails call below, which indexes into them.
     	updateListView();
     	listView.setOnItemClickListener(listItemClickListener);
		
     	//Check is two-pane interface
     	View detailsFrame = getActivity().findViewById(R.id.fl_recorddetails);
     	// This static flag is read by showTypeDetails, so it must be set before the branch below.
     	HomeScreenActivity.isTwoPaneLayout = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
     	
         if(savedInstanceState != null)
         {
             // Restore last state for checked position.
             selectedIndex = savedInstanceState.getInt("curChoice", 0);
         }

         // Single pane with a shown index only checks the row. Otherwise details open: with
         // newInstance(-1) and no saved state, selectedIndex stays -1, the argument is rewritten
         // to 0, and showTypeDetails(-1) opens an empty editor.
         if((!HomeScreenActivity.isTwoPaneLayout) && getShownIndex() != -1)
         {
         	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
             
             listView.setItemChecked(selectedIndex, true);
         } 
         else
         {
             // Update the list selections in the dual pane case.
         	if(getShownIndex() == -1)
         	{
         		getArguments().putInt("index", 0);
         	}
         	listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
         	showTypeDetails(selectedIndex);
         }
 	}
     
	@Override
 	public void onCreate(Bundle savedInstanceState) 
	{
 		super.onCreate(savedInstanceState);
 		
         selectedIndex = getShownIndex();
         setHasOptionsMenu(true);
 	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.type_list_fragment, container, false);

		listView = (ListView)view.findViewById(R.id.lv_types_list);
		types = new ArrayList();
		
		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// While the navigation drawer is open, the current menu is left untouched.
		if(((HomeScreenActivity)getActivity()).drawerLayout.isDrawerOpen(((HomeScreenActivity)getActivity()).slidingDrawerLayout))
			return;
		
		menu.clear();
		
		if(!spinnerAdded)
		{
			ActionBar actionBar = getActivity().getActionBar();
			
			// The width of 100 overrides the WRAP_CONTENT passed to the constructor; right gravity
			// places the spinner at the end of the bar.
			ActionBar.LayoutParams displayopts = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
			displayopts.gravity = Gravity.RIGHT;
			displayopts.width = 100;
			
			actionBar.setCustomView(((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_view, null), displayopts);
			// DISPLAY_SHOW_CUSTOM is what makes the inflated view appear; the other flags keep the
			// title, home icon and up arrow.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_HOME);
			
			actionBarSpinner = (CustomSpiner)actionBar.getCustomView().findViewById(R.id.spinner);
			AddSpinnerAdapter spinnerAdapter = new AddSpinnerAdapter(getActivity());
			actionBarSpinner.setAdapter(spinnerAdapter);
			actionBarSpinner.setOnItemSelectedListener(spinnerItemSelectedListener);
			// The same listener is registered through both hooks.
			actionBarSpinner.setOnItemSelectedEvenIfUnchangedListener(spinnerItemSelectedListener);
		}
	}
	
	/**
     * Saves the currently selected index so it can be restored
     * in {@link #onActivityCreated(Bundle)}.
     *
     * @param outState Bundle in which to place your saved state.
     */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", selectedIndex);
	}
	
	
	/**
	 * Returns the result of SplashIDUtils.isFreeFromXSS unchanged.
	 */
	boolean isValidInput(String input)
	{
		boolean isValid = SplashIDUtils.isFreeFromXSS(input);
		
		if(!isValid)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Checks in order: empty name, case-insensitive duplicate in categories, then the reserved
	 * unfiled/all-categories names. The first failure shows its toast and returns false;
	 * categories must already be loaded.
	 */
	private boolean checkCategoryName(String categoryName)
	{
		if(categoryName.equals(""))
		{
			SplashIDUtils.showToast(getString(R.string.msg_provide_category_name), Toast.LENGTH_SHORT, getActivity());
			return false;
		}
		else if(!isCategoryNameUnused(categoryName))
		{
			SplashIDUtils.showToast(getString(R.string.msg_category_already_exists), Toast.LENGTH_SHORT, getActivity());
			return false;
		}
		else if(SplashIDUtils.unfiled(categoryName) || SplashIDUtils.allCategories(categoryName))
		{
			SplashIDUtils.showToast(getString(R.string.msg_cannot_add_category_with_this_name), Toast.LENGTH_SHORT, getActivity());
			return false;
		}
		
		return true;
	}

	/**
	 * True when getCatagoryPosition finds no match (-1).
	 */
	boolean isCategoryNameUnused(String categoryName)
	{
		int catagoryPos = getCatagoryPosition(categoryName);
		
		if(catagoryPos == -1)
		{
			return true;
		}
		
		return false;
	}
	
	// Helper function to show the details of a selected item, either by
	// displaying a fragment in-place in the details pane, or by
	// switching to the portrait view that displays it.
	void showTypeDetails(int index) 
	{
		// -1 leaves selectedIndex alone, so opening an empty editor keeps the last real choice for
		// onSaveInstanceState.
		if(index != -1)
		{
			selectedIndex = index;
		}
        if(HomeScreenActivity.isTwoPaneLayout) 
        {
        	SplashIDType splashidType = null;
        	
        	// Two-pane only: an index past the end returns without touching the pane. For example,
        	// with 3 types index 3 returns, and with 0 types even index 0 returns. -1 passes
        	// because size > -1 and yields a null type.
        	if(types.size() > index)
        	{
        		if(index != -1)
        		{
        			splashidType = (SplashIDType)types.get(index);
        		}
        	}
        	else
        	{
        		return;
        	}
            // Display the type in-place in the details pane.
            AddEditTypeFragment typeFragment = (AddEditTypeFragment)AddEditTypeFragment.newInstance(index, splashidType);

            // Execute a transaction, replacing any existing fragment
            // with this one inside the frame.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fl_recorddetails, typeFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        	
        } 
        else 
        {
             // Otherwise show the type fragment in the portrait view.
        	
        	AddEditTypeFragment addEditFragment = (AddEditTypeFragment) AddEditTypeFragment.newInstance(index, index == -1 ?
        			null : (SplashIDType)types.get(index));
            ((HomeScreenActivity)getActivity()).goToPortraitView(addEditFragment, "listFragment", null);
        }
    }

	/**
	 * Case-insensitive linear search that returns the first matching position or -1; for example
	 * "work" matches a stored "Work". Throws if categories has not been loaded.
	 */
	public int getCatagoryPosition(String catName) 
	{
		int catagoryPosition = -1;
		
		int catSize = categories.size();
		
		for(int catPosition = 0 ; catPosition < catSize ; catPosition++)
		{
			SplashIDCategory category =(SplashIDCategory) categories.get(catPosition);
			
			if(category.getName().toLowerCase().equals(catName.toLowerCase()))
			{
				catagoryPosition = catPosition;
				
				return catagoryPosition;
			}
		}
		return catagoryPosition;
	}
    
    
    /**
     * Get shown index. It is possible there is no content being shown,
     * which yields a result of -1.
     */
    public int getShownIndex()
    {
        // Falls back to 0 when no "index" argument is present.
        return getArguments().getInt("index", 0);
    }
    
    /**
     * Linear search by uid; returns the position in the sorted types list or -1 when none matches.
     */
    public int returnRecPosition(String mUid) 
	{
		for (int i = 0; i < types.size(); i++) 
		{
			if (((SplashIDType) types.get(i)).uid.equals(mUid))
				return i;
		}
		return -1;
	}

    public void updateListView() 
	{
		// Each call loads a fresh list, sorts it with SplashIDType's natural ordering, and
		// installs a new adapter, so list positions equal indexes into types.
		types = new SplashIDDatabaseHandler(getActivity()).getTypesDBHandler().getTypes();
		Collections.sort(types);
		typesAdapter = new TypesListAdapter(getActivity(), types);
		listView.setAdapter(typesAdapter);
	}
}
