/*
 * Creates or edits a record type: a name, an icon and nine field labels, each with a mask
 * checkbox, and the checkbox states are packed into one bit mask. newInstance stores a row index
 * and a type as arguments, and an index of -1 starts a blank new type. Any edit to a field,
 * checkbox or icon calls markChanged, which sets the static changed flag and redraws the options
 * menu so that Save appears. saveType copies the views into the type, validates it, writes it to
 * the local database and the cloud, then refreshes the type list. deleteType asks the cloud to
 * delete the type at once, deletes it from the database half a second later, then reselects a row
 * in two-pane mode or pops the back stack.
 */
package com.branovik.android.splashid.screens;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.File;
import java.util.ArrayList;

public class AddEditTypeFragment extends Fragment
{

	boolean active = false;
	int currentChoice = 0;

	/**
	 * Shows the type's icon and opens the icon picker when tapped.
	 */
	ImageView iconView = null;
	/**
	 * Icon id that saveType stores in type.idIcon; ids of 1000 or more name an image file in the
	 * database's directory, and lower ids index SplashIDConstants.highiconMatrix. It starts at 24,
	 * is set from the stored type when editing, and is replaced by the picker result.
	 */
	int iconIndex = 24;

	SplashIDType type = null;

	/**
	 * Parallel arrays of nine: checkbox i controls bit i of type.mask, so the first field's
	 * checkbox is bit 0.
	 */
	EditText[] fieldEditors = null;
	CheckBox[] maskCheckBoxes = null;

	EditText nameEditor = null;
	/**
	 * Static, so every instance shares it; it is cleared on save, in onDestroy and in
	 * onDestroyView, and onPrepareOptionsMenu adds Save only while it is true.
	 */
	static boolean changed = false;
	/**
	 * Copy of the index argument, where -1 means a new type; saveType sets it to 0 after the first
	 * insert so that a second Save updates instead of inserting again.
	 */
	int index = 0;

	AdapterView.OnItemClickListener itemClickListener =  new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {

		}

	};

	TextWatcher textWatcher = new TextWatcher() {

		// Any typing in a field or the name counts as user activity for the lock timer and marks
		// the form changed.
		@Override
		public void afterTextChanged(Editable s) {
			LockTimerTask timerTask =  LockTimerTask.getTimerTask();
			if(timerTask != null)
				timerTask.resetTime(System.currentTimeMillis());

			markChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			markChanged();
		}
	};

	/**
	 * Check with the existing list for duplicate Type name
	 */
	private boolean isUniqueTypeName(String typeName){
		// Reads every type from the database on each call, and the match ignores case, so "Bank"
		// collides with a stored "bank"; with no stored types every name is unique.
		ArrayList<SplashIDType> types = new SplashIDDatabaseHandler(getActivity()).
				getTypesDBHandler().getTypes();

		boolean isUnique = true;
		for(int i = 0; i < types.size(); i++){

			String listedType = types.get(i).getName();
			if(listedType.equalsIgnoreCase(typeName)){
				isUnique = false;
				break;
			}
		}

		return isUnique;
	}

	/**
	 * getShownIndex and getType read these two arguments back, so every instance must be created
	 * here rather than with the constructor.
	 */
	public static AddEditTypeFragment newInstance(int position, SplashIDType type) {

		AddEditTypeFragment f = new AddEditTypeFragment();

		Bundle args = new Bundle();
		args.putInt("index", position);
		args.putSerializable("type", type);
		f.setArguments(args);

		return f;
	}

	/**
	 * The mask is rebuilt from zero: with the first and third checkboxes ticked, bits 0 and 2 are
	 * set, giving 1 | 4 = 5. Field texts and the name are trimmed, so a name of only spaces
	 * becomes empty and saveType rejects it.
	 */
	private void updateWorkingRecordFromView() {		int mask = 1;

		type.mask = 0;

		for(int i = 0; i < 9; i++){
			this.type.fields[i] = fieldEditors[i].getText().toString().trim();
			if(this.maskCheckBoxes[i].isChecked())
				this.type.mask |= mask;
			mask = mask << 1;
		}
		type.name = nameEditor.getText().toString().trim();
		type.idIcon = iconIndex;
	}

	void clearFocus(){
		// Every array and view is null-checked, so this can run before onCreateView has built
		// them.
		if(fieldEditors != null){
			for(int i = 0; i < 9; i++){
				EditText field = fieldEditors[i];
				if(field!=null)
					field.clearFocus();
			}
		}

		if(nameEditor != null)
			nameEditor.clearFocus();
	}

	void deleteType(){

		/*
		 * Delete type from cloud
		 */
		WebServiceManager manager = new WebServiceManager();
		manager.deleteTypeFromCloud(getActivity(), type.uid);

		/*
		 * Delete data from Db after 500 ms
		 */
		// The list shown by then was read before the delete: it is read again afterwards.
		final FragmentActivity activity = getActivity();
		// The activity is captured first because this fragment is removed below, after which
		// getActivity can return null; the runnable runs on the main thread after the cloud
		// request has been started.
		Handler uiHandler = new Handler( Looper.getMainLooper() );
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SplashIDDatabaseHandler sqlDB = new SplashIDDatabaseHandler(activity);
				sqlDB.getTypesDBHandler().deleteTypeForCloud("typestable", type);
				// The list is refreshed only if a TypeListFragment is the fragment shown and still
				// has a view.
				Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if(shown instanceof TypeListFragment && shown.getView() != null)
					((TypeListFragment)shown).updateListView();
			}
		}, 500);

		// In two-pane mode the list and details stay on screen and must be updated; in single-pane
		// mode this screen is simply popped off the back stack.
		if(HomeScreenActivity.isTwoPaneLayout){

			Fragment targetFragment = getFragmentManager().findFragmentById(R.id.content_frame);
			if(targetFragment != null && targetFragment instanceof TypeListFragment){
				((TypeListFragment)targetFragment).updateListView();
			}

			// After the delete, show the row above the deleted one. Row 0 stays at 0. With no rows
			// left, the details pane is removed instead. The list still holds the deleted row here.
			int index = getShownIndex();
			// Example: with 3 rows listed and row 2 deleted, row 1 is shown; with 1 row listed,
			// the else branch runs.
			if(((TypeListFragment)targetFragment).types.size() > 1){
				if(index == 0)
					index = 0;
				else
					index -= 1;

				((TypeListFragment)targetFragment).showTypeDetails(index);

			}
			else{
				// Only the details pane is removed, with a fade, and the list fragment stays.
				RecordDetailsFragment details = 
						(RecordDetailsFragment)getFragmentManager().findFragmentById(R.id.fl_recorddetails);
				if(details != null){
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(details);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
				}
			}
		}
		else
			getActivity().getSupportFragmentManager().popBackStack();

		// Runs in both layouts, right after the cloud request and before the delayed database
		// delete.
		HomeScreenActivity.markListForRefresh();						
	}

	void loadIcon(){		Bitmap bitmap = null;
	// For ids of 1000 or more, the icon file sits beside the database, named by the id with or
	// without an extension: id 1005 matches "1005.png" or "1005", but not "10050.png".
	if(type.getIdIcon() >= 1000){
		try
		{
			SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
			String dbPath = dbHandler.getSQLDBPath();
			File dbFile = new File(dbPath);

			File dir = dbFile.getParentFile();

			String name = null;
			if(dir.isDirectory()){
				// The order of dir.list is not defined, so if several files match, whichever is
				// listed first is used.
				String children[] = dir.list();
				for(int i=0; i < children.length; i++){
					String file = children[i];
					if(file.startsWith(type.getIdIcon()+ ".")){
						name = file;
						break;
					}
					else if(file.equals(String.valueOf(type.getIdIcon())))
					{
						name = file;
						break;
					}
				}
			}
			// When no file matches, built-in icon 0 is shown; an exception is only printed, which
			// leaves bitmap null.
			if(name!= null)
			{
				bitmap = BitmapFactory.decodeFile(dir.getPath()+"/"+name);
			}
			else
			{
				bitmap = BitmapFactory.decodeResource(getActivity().getResources(), 
						SplashIDConstants.highiconMatrix[0]);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}else
	{
		int index = type.getIdIcon();
		// Built-in ids above 329 are clamped to 329, so highiconMatrix is never read beyond index
		// 329.
		if(index >= 330)
			index = 329;
		bitmap = BitmapFactory.decodeResource(getActivity().getResources(), 
				SplashIDConstants.highiconMatrix[index]);
	}
	iconView.setImageBitmap(bitmap);
	}

	void hideKeyboard(){
		// Does nothing before onCreateView has created the name editor, since its window token is
		// needed.
		if(this.nameEditor != null){
			InputMethodManager imManager = 
					(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imManager.hideSoftInputFromWindow(this.nameEditor.getWindowToken(), 0);
		}
	}

	void markChanged(){
		changed = true;
		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, and it now adds Save because
		// changed is true.
		getActivity().invalidateOptionsMenu();
	}

	/*
	 * Checks each field so that no XSS characters are present
	 * in any of the fields
	 */
	boolean fieldsAreSafe(){

		// Checks the raw, untrimmed text of the nine fields and then the name, and stops at the
		// first text that SplashIDUtils.isFreeFromXSS rejects.
		for(int i=0; i < fieldEditors.length; i++)
		{
			if(!SplashIDUtils.isFreeFromXSS(fieldEditors[i].getText().toString()))
				return false;
		}

		if(!SplashIDUtils.isFreeFromXSS(nameEditor.getText().toString()))
			return false;

		return true;
	}

	void saveType(){
		// The checks below run in this order, and each one shows a toast and returns: empty name,
		// a name that SplashIDUtils.unfiled or allTypes accepts, field text that fails
		// fieldsAreSafe, and, for a new type only, a case-insensitive clash with a stored name.
		changed = false;

		updateWorkingRecordFromView();

		if(type.name.equals("")){
			SplashIDUtils.showToast(getString(R.string.msg_provide_valid_type_name), 
					0, getActivity());
			return;
		}
		else if(SplashIDUtils.unfiled(type.name) || SplashIDUtils.allTypes(type.name)){
			SplashIDUtils.showToast(getString(R.string.msg_type_name_cannot_be_added), 
					0, getActivity());
			return;
		}
		else {
			if(!fieldsAreSafe()){
				SplashIDUtils.showToast(getString(R.string.xss_tag_err_msg), 0, 
						getActivity());
				return;
			}
		}

		// A new type is inserted, and an existing one is updated.
		if(index == -1){
			/*
			 * Check for duplicate type name here
			 */
			if(!isUniqueTypeName(type.name)){
				SplashIDUtils.showToast(getString(R.string.msg_type_name_already_exists), 
						0, getActivity());
				return;
			}
			else
				type.uid = null;

			// type.uid is cleared just before this insert, and the reload below looks the type up
			// by whatever uid it holds after addNewType and addTypeToCloud.
			new SplashIDDatabaseHandler(getActivity()).getTypesDBHandler()
			.addNewType("typestable", type, false, getActivity());

			/*
			 * Add type to cloud
			 */
			WebServiceManager manager = new WebServiceManager();
			manager.addTypeToCloud("typestable", type, false, 
					getActivity());

			// The type is stored now, so a later save in this screen updates it as stored.
			type = new SplashIDDatabaseHandler(getActivity()).getTypesDBHandler().getType(type.uid, false);
			index = 0;
		}
		else{
			boolean isTScreen = false;
			boolean isUpdated = new SplashIDDatabaseHandler(getActivity()).
					getTypesDBHandler().updateType(type, isTScreen);

			// The cloud is updated only when the local update reports success.
			if(isUpdated){
				/*
				 * Update type on cloud
				 */
				WebServiceManager manager = new WebServiceManager();
				manager.updateTypeToCloud(type, getActivity());	
			}
		}

		HomeScreenActivity.markListForRefresh();

		if(HomeScreenActivity.isTwoPaneLayout){

			Fragment targetFragment = getFragmentManager().findFragmentById(R.id.content_frame);
			if(targetFragment != null && targetFragment instanceof TypeListFragment){
				TypeListFragment typeListFragment = ((TypeListFragment)targetFragment); 
				typeListFragment.updateListView();

				// The saved type's row is found again by uid after the list is reloaded; -1 means
				// it is not listed, and the selection is then left as it is.
				int row = typeListFragment.returnRecPosition(type.uid);				
				if(row != -1){
					((TypeListFragment)targetFragment).showTypeDetails(row);
				}
			}
		}else
			clearFocus();

		// Ends by hiding the keyboard, clearing changed and redrawing the menu, which removes
		// Save.
		hideKeyboard();

		changed = false;
		getActivity().invalidateOptionsMenu();		
	}

	public int getShownIndex(){
		// Defaults to 0 when the argument is missing, which counts as editing rather than as a new
		// type.
		return getArguments().getInt("index", 0);
	}

	public SplashIDType getType(){
		return (SplashIDType)getArguments().getSerializable("type");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// When HomeScreenActivity.STR_PWD is null, the fragment removes itself as soon as its
		// activity is created.
		if(HomeScreenActivity.STR_PWD == null){
			FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				mFragmentTransaction.remove(AddEditTypeFragment.this);
				mFragmentTransaction.commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode){

		// Request code 2 comes from startIconPicker. The result is applied only when the picked id
		// differs from type.idIcon, and type.idIcon then changes even before Save.
		case 2:
			if(resultCode == getActivity().RESULT_OK && data != null)
			{
				iconIndex = data.getIntExtra("iconIndex", 0);
				if(iconIndex != type.idIcon)
				{
					type.idIcon = iconIndex;
					iconIndex = data.getIntExtra("iconIndex", 0);
					// Unlike loadIcon, a file icon is loaded here only from a file named exactly
					// by the id, with no extension.
					if(iconIndex >= 1000)
					{
						String path = new SplashIDDatabaseHandler(getActivity()).getSQLDBPath();
						File f = new File(path);
						String parentPath = f.getParent();
						parentPath += "/" + iconIndex;
						Uri imageURI = Uri.fromFile(new File(parentPath));
						iconView.setImageURI(imageURI);
					}
					else
						iconView.setImageResource(SplashIDConstants.highiconMatrix[iconIndex]);

					iconView.invalidate();
					markChanged();
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a restore, the options menu is not enabled, and onCreateView pops the back stack
		// instead of rebuilding the screen.
		if(savedInstanceState != null){
			return;
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(savedInstanceState != null){
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}

		View root = inflater.inflate(R.layout.add_edit_type, container, false);

		// A new type starts with nine empty field labels and mask 0.
		if(getShownIndex() == -1){
			type = new SplashIDType();
			type.setFields(new String[]{"", "", "", "", "", "", "", "", ""});
		}else
			type = getType();

		fieldEditors = new EditText[9];
		maskCheckBoxes = new CheckBox[9];

		index = getShownIndex();

		// View ids are looked up by name: i = 0 gives "et_field1" and "cb_mask_1", up to
		// "et_field9" and "cb_mask_9".
		for(int i = 0; i < 9; i++){
			String fieldName = "et_field" + (i+1);
			int resID = getActivity().getResources().getIdentifier(fieldName, "id", getActivity().getPackageName());
			fieldEditors[i] = (EditText)root.findViewById(resID);
			// Text is set before the watcher is added, and checkboxes are set before their
			// listener, so filling the form does not mark it changed.
			if(index != -1)
				fieldEditors[i].setText(type.getFields()[i]);
			fieldEditors[i].addTextChangedListener(textWatcher);			String checkBoxName = "cb_mask_" + (i+1);
			int cbResID = getActivity().getResources().getIdentifier(checkBoxName, "id", getActivity().getPackageName());
			maskCheckBoxes[i] = (CheckBox)root.findViewById(cbResID);
			if((type.mask & (1 << i)) != 0)
				maskCheckBoxes[i].setChecked(true);
			maskCheckBoxes[i].setOnCheckedChangeListener(checkedListener);
		}

		iconView = (ImageView)root.findViewById(R.id.iv_type_icon);
		iconView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startIconPicker();
			}
		});

		nameEditor = (EditText) root.findViewById(R.id.et_type_name);
		// When editing, the name and icon are shown and iconIndex follows the stored icon; a new
		// type focuses the name instead and forces the soft keyboard open.
		if(index != -1){
			nameEditor.setText(type.getName());
			loadIcon();
			iconIndex = type.idIcon;
		}
		else{
			nameEditor.requestFocus();
			InputMethodManager imManager = 
					(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

		// Added after setText for the same reason as the field watchers.
		nameEditor.addTextChangedListener(textWatcher);
		
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		changed = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing changed here keeps a stale Save from showing in the next instance, since the
		// flag is static.
		changed = false;
		hideKeyboard();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 1 and 2 are the Save and Delete items added in onPrepareOptionsMenu; Delete first
		// asks for confirmation, and Cancel only dismisses the dialog.
		switch(item.getItemId()){
		case 1:
			saveType();
			return true;
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.delete_type_msg));
			builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteType();
				}
			});
			builder.setNegativeButton(R.string.cancel_text, null);
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// While the navigation drawer is open, the menu is left as the drawer set it.
		if(((HomeScreenActivity)getActivity()).drawerLayout.isDrawerOpen(((HomeScreenActivity)getActivity()).slidingDrawerLayout))
		{
			return;
		}

		// The menu is rebuilt from scratch each time, so it only holds what the checks below add.
		menu.clear();

		// Only the two-pane layout shows the action bar's custom view.
		if(HomeScreenActivity.isTwoPaneLayout){
			getActivity().getActionBar().setDisplayShowCustomEnabled(true);
			getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		else{
			getActivity().getActionBar().setDisplayShowCustomEnabled(false);
			getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE);
		}

		// Delete is only offered when editing an existing type
		if(getShownIndex() != -1)
			menu.add(0, 2, 0, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Save is listed only while there are unsaved edits.
		if(changed)
			menu.add(0, 1, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", currentChoice);
	}

	public void startIconPicker(){
		// Clears BaseFragmentActivity.lockOnPause before starting the picker, passing the current
		// icon id, with request code 2 for onActivityResult.
		BaseFragmentActivity.lockOnPause = false;
		Intent intent = new Intent(getActivity(), IconPickerActivityOld.class);
		intent.putExtra("iconIndex", iconIndex);
		startActivityForResult(intent, 2);
	}
}
