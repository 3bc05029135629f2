/*
 * Shows the category list for adding, renaming and deleting categories, all written through
 * CategoryDao on the database from DatabaseHelper. Adding and renaming share one dialog layout:
 * its Delete button is hidden for adds, and both check the new name with validateNewName before
 * writing. The adding and editing flags, the edited row and the typed text go into the saved state
 * bundle. After the activity is recreated, onResume reopens the same dialog with that text.
 * onResume also reloads the list each time and runs the same lock screen and sync flow as the
 * other activities.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.splashid.util.DialogFactory;
import com.splashidandroid.R;

public class EditCategoryActivity extends BaseListActivity {

	SQLiteDatabase database;
	LockManager idleTimer;
	Dialog dialog;
	/**
	 * Starts empty.
	 */
	String categoryName = "";
	CategoryAdapter categoryAdapter;

	/**
	 * Set when the rename dialog opens and saved with the instance state; reset to false when
	 * that dialog is dismissed.
	 */
	boolean editing = false;
	/**
	 * Set when the add dialog opens and saved with the instance state, like editing.
	 */
	boolean adding = false;
	/**
	 * True only after the activity is recreated from a bundle; onResume clears it once it reopens
	 * a dialog, so the dialog is restored only once.
	 */
	boolean restoring = false;
	/**
	 * List row of the category last opened for renaming; used to reopen the rename dialog on that
	 * row after recreation.
	 */
	int editPosition = 0;
	/**
	 * Text typed in the dialog before recreation; onResume puts it back into the reopened dialog.
	 */
	String pendingNewName = "";
	/**
	 * Set by onPause and cleared by onResume once it checks the lock, like resumeLocked in the
	 * Dropbox screen.
	 */
	protected boolean paused = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Keep the screen contents out of screenshots
		if ( Build.VERSION.SDK_INT>10)
		{
			getWindow().addFlags(LayoutParams.FLAG_SECURE);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		idleTimer = LockManager.getInstance();

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		database = dbHelper.database;
		// The database is the helper's shared one: this screen holds a reference of its own, which
		// the close in onDestroy releases, so the other screens keep it open.
		database.acquireReference();
		
		this.setTitle("Edit Categories");
		getListView().setFocusable(true);
		getListView().setFocusableInTouchMode(true);
		
		categoryAdapter = new CategoryAdapter(this, this, database);

		// Tapping a row opens its rename dialog directly, without needing a selected row.
		getListView().setOnItemClickListener(
				new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						showEditDialog(position);
				}
		});
		
		if(b!=null) {
			restoring = true;
			editing = b.getBoolean("editing");
			adding = b.getBoolean("adding");
			// Read even when no dialog was open; the value then lies unused.
			editPosition = b.getInt("currentEditSelection");
			if( editing || adding) {
				pendingNewName = b.getString("newCategoryName");
			}
		}
	}
	
	/**
	 * Rereads categories into the adapter and sets it again on the list, so the list shows the
	 * latest database state.
	 */
	public void refreshCategories() {
		categoryAdapter.reload();
		this.setListAdapter(categoryAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.add_done_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// The base class runs first for every item; this method then always returns true, whatever
		// the item.
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
			// Item ids 2 and 3 act on the list's selected row: 2 renames it, and 3 asks for
			// confirmation, then deletes it.
			case 2: {
				editSelectedCategory();
				break;
			}
			case 3: {
				// The delete prompt shows only when the list has rows; an empty list ignores the
				// item.
				if(this.getListView().getCount()>0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(EditCategoryActivity.this);
					builder.setMessage(getString(R.string.delete_category_msg));
					builder.setPositiveButton(getString(R.string.confirm),new Dialog.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							deleteSelectedCategory(); 
						} 
					} );
					builder.setNegativeButton(getString(R.string.cancel_text), null);
					builder.create().show();
				}
				break;
			}
			case R.id.action_new: {
				showAddDialog();
				break;
			}
			case R.id.action_done: {
				confirmAndFinish();
				break;
			}
		}
		
	    return true;
	}
	
	/**
	 * Case-insensitive: with "Email" already listed, "email" is not free.
	 */
	boolean isNameFree(String name) {
		int position = findCategoryPosition(name);
		return position == -1; 
	}
	
	/**
	 * Every add dialog replaces the dialog field, which onSaveInstanceState and onDestroy read.
	 */
	private void showAddDialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.adddialoglayout);
		adding = true;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				adding = false;
			}
		});

		EditText edittext = (EditText)dialog.findViewById(R.id.addedit);
		Button ok = (Button)dialog.findViewById(R.id.addok);
		Button deleteButton = (Button)dialog.findViewById(R.id.adddelete);
		deleteButton.setVisibility(View.GONE);
		Button cancel = (Button)dialog.findViewById(R.id.addcancel);
		TextView categoryTitle = (TextView)dialog.findViewById(R.id.cattitle);
		categoryTitle.setText("Add Category");

		ok.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				String newCategoryName = edittext.getText().toString();
				// The dialog stays open when validation fails, so the user can fix the name.
				if(validateNewName(newCategoryName)) {
					resolveCategory(newCategoryName);
					refreshCategories();
					dialog.cancel();
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Checks in order: an empty name, a name already listed (ignoring case), then a default or
	 * reserved name. Each failure shows its own alert and returns false, so only one message
	 * appears.
	 */
	final boolean validateNewName(String name) {
		boolean result = false;

		if(name.equals("")) {
			DialogFactory.showAlert(this, null, getString(R.string.msg_provide_category_name));
		} else {
			if(isNameFree(name)) {
				if(CategoryNames.isDefault(name) || CategoryNames.isReserved(name)) {
					DialogFactory.showAlert(this, null, getString(R.string.msg_cannot_add_category_with_this_name));
				} else {
					result = true;
				}
			} else {
				DialogFactory.showAlert(this, null, getString(R.string.msg_category_already_exists));
			}
		}

		return result;
	}

	/**
	 * getSelectedItemPosition is negative when no row is selected, and then nothing happens.
	 */
	private void editSelectedCategory() {
		int position = this.getListView().getSelectedItemPosition(); 
		if(position<0) {
			return;
		}
		
		showEditDialog(position);

	}

	private void showEditDialog(int selectedPosition) {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.adddialoglayout);
		editPosition = selectedPosition;
		editing = true;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				editing = false;
			}
		});

		EditText edittext = (EditText)dialog.findViewById(R.id.addedit);
		// The category at that row is captured when the dialog opens; OK and Delete use this
		// object even if the list reloads.
		CategoryItem category = (CategoryItem) this.getListView().getAdapter().getItem(selectedPosition);
		edittext.setText(category.name);
		// Puts the cursor after the existing name.
		edittext.setSelection(category.name.length());
		Button ok = (Button)dialog.findViewById(R.id.addok);
		Button deleteButton = (Button)dialog.findViewById(R.id.adddelete);
		deleteButton.setVisibility(View.VISIBLE);
		Button cancel = (Button)dialog.findViewById(R.id.addcancel);
		TextView categoryTitle = (TextView)dialog.findViewById(R.id.cattitle);
		categoryTitle.setText("Edit Category");

		ok.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				String newCategoryName = edittext.getText().toString();
				if(validateNewName(newCategoryName)) {
					// Renames by the old name, not by id.
					updateCategory(category.name, newCategoryName);
					refreshCategories();
					dialog.cancel();
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(EditCategoryActivity.this);
				builder.setMessage(getString(R.string.delete_category_msg));
				builder.setPositiveButton(getString(R.string.confirm),new Dialog.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						CategoryDao.getInstance(EditCategoryActivity.this, database)
						.deleteCategory(category.id);
						refreshCategories();
						dialog.cancel();
					} 
				} );
				builder.setNegativeButton(getString(R.string.cancel_text), null);
				builder.create().show();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Returns CategoryDao's result, which the dialog ignores.
	 */
	boolean updateCategory(String originalString, String updatedString) {
		return CategoryDao.getInstance(this, database)
				.renameCategory(originalString, updatedString);
	}

	/**
	 * Returns what addCategory gives back; the add dialog ignores it.
	 */
	String resolveCategory(String categoryName) {
		return CategoryDao
				.getInstance(this, database)
				.addCategory(categoryName, true, false);
	}
	
	/**
	 * Linear scan over the adapter's current rows, comparing lower-cased names; returns the first
	 * match, or -1 if none.
	 */
	public int findCategoryPosition(String searchName) {
		int count = this.categoryAdapter.getCount();
		for(int i = 0; i<count; i++) {
			if(this.categoryAdapter.getCategory(i).name.toLowerCase().equals(searchName.toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Needs a selected row; with none, an alert asks the user to pick one and nothing is deleted.
	 */
	public void deleteSelectedCategory() {
		int position = this.getListView().getSelectedItemPosition(); 
		if(position<0) {
			DialogFactory.showAlert(this, getString(R.string.msg_plz_select_an_item_to_delete));
			return;
		}
		CategoryItem category = (CategoryItem)this.getListView().getAdapter().getItem(position);

		CategoryDao.getInstance(this, database)
		.deleteCategory(category.id);
		this.refreshCategories();	
	}

	/**
	 * Always returns RESULT_OK with no extras; changes are already written, so no data needs to go
	 * back.
	 */
	public void confirmAndFinish() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Any key press or release counts as user activity, resetting the idle time that onResume
	 * compares against the lock timeout.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(idleTimer !=null)
		{
			idleTimer.setLastActivityTime(System.currentTimeMillis());
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (idleTimer != null) {
			idleTimer.setLastActivityTime(System.currentTimeMillis());
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(LockSettings.isPasswordEnabled(this) && AppPreferences.isLockOnStart(this) && LockManager.isLockAllowed(this) )
		{
			paused = false;
			this.startActivityForResult(new Intent(this,BlankActivity.class), 9);
			LockManager.getInstance().stopTimer();
		}	
		else if ( LockSettings.isPasswordEnabled(this) && paused && LockManager.isLockAllowed(this) )
		{
			paused = false;
			long idleTimeout = LockSettings.getIdleTimeoutMinutes(this)*60000L;
			if ( (System.currentTimeMillis()-LockManager.getInstance().lastActivityTime) > idleTimeout )
			{
				this.startActivityForResult(new Intent(this,BlankActivity.class), 9);
				LockManager.getInstance().stopTimer();
			}
		}

		LockManager.register(this);

		// Reloading each resume brings in category changes made while this screen was in the
		// background.
		this.categoryAdapter.reload();
		this.setListAdapter(categoryAdapter);
				
		// Runs only after recreation; showEditDialog shows the dialog at once, so isShowing is
		// true and the saved text replaces the category name it set.
		if(this.editing && this.restoring) {
			this.restoring = false;
			this.getListView().setSelection(this.editPosition);
			this.showEditDialog(editPosition);
			if(dialog!=null && dialog.isShowing()) {
				EditText edittext = (EditText)dialog.findViewById(R.id.addedit);
				edittext.setText(pendingNewName);
			}
		} else if(this.adding && this.restoring) {
			this.restoring = false;
			this.showAddDialog();
			if(dialog!=null && dialog.isShowing()) {
				EditText edittext = (EditText)dialog.findViewById(R.id.addedit);
				edittext.setText(pendingNewName);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here keeps an open dialog from outliving its window.
		if(dialog!=null) {
			dialog.dismiss();
		}
		if(database!=null) {
			database.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putBoolean("adding", adding);
		savedInstanceState.putBoolean("editing", editing);
		savedInstanceState.putInt("currentEditSelection", editPosition);
		// Text is saved only while a dialog is on screen; otherwise restore has no pending name to
		// put back.
		if( (adding || editing) && dialog!=null && dialog.isShowing()) {
			EditText edittext = (EditText)dialog.findViewById(R.id.addedit);
			savedInstanceState.putString("newCategoryName", edittext.getText().toString());
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(resultCode == RESULT_OK) {
    		if(data != null)
    		{
    			// As in the other screens, a "result" extra of "false" is passed on to the caller
    			// and ends this activity.
    			String s = data.getStringExtra("result");
    			if(s != null && s.equals("false")) {
    				setResult(RESULT_OK, data);
                    finish();
                    return;
    			}
    		}
    	}
    	if(requestCode == 9)
		{
    		if(data!=null)
    		{
				SplashID.password = data.getStringExtra("password");
				String password = SplashID.password;
				// Same key rebuild as the other screens: an EmptyCipherKey unless stored key bytes
				// longer than one byte exist for the password.
				CipherKey key = new EmptyCipherKey();
				byte[] savedKey = PasswordHasher.getKeyBytes(password);
				if (savedKey != null) {
					if (savedKey.length > 1)
					{
						PasswordHasher hasher = new PasswordHasher();
						key = hasher;
						byte[] decodedKey = PasswordHasher.decodeKey(savedKey);
						hasher.setKey(DatabaseHelper.deriveKey(new String(decodedKey).trim()));
					}
				}
				CipherHolder.currentKey = key;
    		}

			if ( !AppPreferences.isSyncDisabled(this) )
			{
				if ( NetworkUtil.isConnected(this) )
				{
					// If connected to internet and account is established, then sync
					if ( AppPreferences.hasAccount(this) )
					{
						(new SyncTask()).execute(this);
					}	
				}
			}

		}        
    	
    }
}
