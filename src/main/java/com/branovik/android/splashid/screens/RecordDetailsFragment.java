/*
 * Shows, adds, edits and deletes one stored record inside a fragment whose mode (view, edit or
 * add) decides which views are filled. onActivityCreated loads types, categories and the record,
 * then showMode fills either the read-only layout or the form; the options menu, rebuilt after
 * each fill, switches between Edit/Delete and Save/Cancel. Saving and deleting write through the
 * records database handler, reach the cloud unless the record is local-only, and then refresh the
 * record list. The static hasUnsavedChanges and currentMode flags are kept in step with this
 * fragment's own state at each change so they can be read without an instance.
 */
package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.controller.TypesAdapter;
import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.google.gdata.util.common.util.Base64;
import com.splashidandroid.R;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One record: shown (masked fields on request, a field copied on long press, a URL opened in
 * WebLogin with autofill), added, edited, deleted, made a favourite, and its attachment saved to a
 * folder chosen in FileBrowser. Shown in fl_recorddetails beside the list, or alone in portrait.
 */
public class RecordDetailsFragment extends Fragment {

	/**
	 * Set while an edit or a new record has changes that are not saved; HomeScreenActivity asks
	 * before leaving.
	 */
	public static boolean hasUnsavedChanges = false;

	/**
	 * Mode values; mode holds one of them for this instance, and currentMode mirrors it.
	 */
	public static final int viewMode = 0;
	public static final int editMode = 1;
	public static final int addMode = 2;
	/**
	 * Static, so it outlives this instance; each place here that changes mode also copies it here,
	 * and closeDetails resets it to view.
	 */
	public static int currentMode = viewMode;

	/**
	 * Fixed ids for the nine generated form fields; Android saves and restores view state by id,
	 * so each field keeps a stable identity across recreation.
	 */
	static final int[] FIELD_IDS = {R.id.et_record_field1, R.id.et_record_field2, R.id.et_record_field3,
			R.id.et_record_field4, R.id.et_record_field5, R.id.et_record_field6, R.id.et_record_field7,
			R.id.et_record_field8, R.id.et_record_field9};

	/**
	 * Request code matched in onActivityResult when FileBrowser returns a chosen folder.
	 */
	static final int REQUEST_SAVE_ATTACHMENT = 12;

	/**
	 * -1 means no stored record yet; it is replaced by the new duid once an added record is saved.
	 */
	long duid = -1;
	int mode = viewMode;
	SplashIDRecord record = null;
	SplashIDType type = null;
	ArrayList<SplashIDType> types = null;
	ArrayList<SplashIDCategory> categories = null;
	/**
	 * Filled by showForm, one per field index 0 to 8; read by saveRecordType and relabelled by
	 * typeSelectedListener, so those must only run after a form was shown.
	 */
	EditText[] fieldEdits = new EditText[9];
	/** Set while the views are filled, so the fill itself is not taken for a change. */
	boolean filling = false;
	/** The type and category the form's spinners show, so a change of them can be told. */
	String shownTypeUid, shownCategoryUid;

	ImageView iconView, favoriteView;
	TextView titleView, typeCategoryView, notesView, attachmentView, lastModifiedView;
	EditText notesEdit;
	View spinnersLayout, attachmentLayout;
	Spinner typeSpinner, categorySpinner;
	LinearLayout fieldsLayout;
	CheckBox localOnlyCheck;

	/**
	 * duid -1 makes a new record, filed under the given category and type when they are set.
	 */
	public static RecordDetailsFragment newInstance(long duid, String categoryUid, String typeUid) {
		// The ids go in the arguments rather than fields, so they survive the fragment being
		// recreated by the system.
		RecordDetailsFragment fragment = new RecordDetailsFragment();
		Bundle args = new Bundle();
		args.putLong("duid", duid);
		args.putString("categoryUid", categoryUid);
		args.putString("typeUid", typeUid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No duid argument also counts as -1, which opens the add form.
		duid = getArguments().getLong("duid", -1);
		mode = duid == -1 ? addMode : viewMode;
		// After recreation the saved duid and mode win, so an add that was already saved comes
		// back as that record, and an edit stays an edit.
		if (savedInstanceState != null) {
			duid = savedInstanceState.getLong("duid", duid);
			mode = savedInstanceState.getInt("mode", mode);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.record_details_fragment, container, false);
		iconView = (ImageView) view.findViewById(R.id.iv_details_icon);
		titleView = (TextView) view.findViewById(R.id.tv_details_title);
		favoriteView = (ImageView) view.findViewById(R.id.iv_details_favorite);
		typeCategoryView = (TextView) view.findViewById(R.id.tv_details_type_category);
		spinnersLayout = view.findViewById(R.id.ll_details_spinners);
		typeSpinner = (Spinner) view.findViewById(R.id.sp_details_type);
		categorySpinner = (Spinner) view.findViewById(R.id.sp_details_category);
		fieldsLayout = (LinearLayout) view.findViewById(R.id.ll_details_fields);
		notesView = (TextView) view.findViewById(R.id.tv_details_notes);
		notesEdit = (EditText) view.findViewById(R.id.et_details_notes);
		localOnlyCheck = (CheckBox) view.findViewById(R.id.cb_details_local_only);
		attachmentLayout = view.findViewById(R.id.ll_details_attachment);
		attachmentView = (TextView) view.findViewById(R.id.tv_details_attachment);
		lastModifiedView = (TextView) view.findViewById(R.id.tv_details_last_modified);

		favoriteView.setOnClickListener(favoriteListener);
		view.findViewById(R.id.btn_details_save_attachment).setOnClickListener(saveAttachmentListener);
		notesEdit.addTextChangedListener(changeWatcher);
		localOnlyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				markChanged();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When this reports true nothing is loaded or shown.
		if (HomeScreenActivity.removeWhenLocked(this))
			return;
		// A new record screen drops the changes of any one it replaced.
		hasUnsavedChanges = false;
		loadTypesAndCategories();
		// Add mode has no record to load; view and edit need one, and a duid that no longer
		// matches a record closes the details instead of showing an empty screen.
		if (mode != addMode) {
			loadRecord();
			if (record == null) {
				closeDetails();
				return;
			}
			// A visit counts once per opening: it feeds the "Most visited" and "Recently viewed"
			// sorts.
			if (savedInstanceState == null && mode == viewMode) {
				RecordDBHandler recordsHandler = new SplashIDDatabaseHandler(getActivity()).getRecordsDBHandler();
				recordsHandler.incrementCount(duid);
				ArrayList<Long> dates = recordsHandler.getRecDate().get(duid);
				// The record's stored second date is passed back unchanged, with the current time
				// beside it; with no stored dates both become the current time.
				long addedDate = dates != null ? dates.get(1) : SplashIDUtils.getCurrentTime();
				recordsHandler.updateRecDate(duid, addedDate, SplashIDUtils.getCurrentTime(), true);
			}
		}
		currentMode = mode;
		showMode();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("duid", duid);
		outState.putInt("mode", mode);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is built anew after each invalidateOptionsMenu in showMode, so the items always
		// match the mode at that moment.
		if (mode == viewMode) {
			menu.add(0, R.id.action_record_edit, 0, "Edit").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(0, R.id.action_record_delete, 0, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			menu.add(0, R.id.action_record_save, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(0, R.id.action_record_cancel, 0, "Cancel").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_record_edit) {
			// Edit and delete do nothing while the list is read-only, but the item is still
			// reported handled.
			if (!RecordListFragment.isReadOnly(getActivity())) {
				mode = editMode;
				currentMode = mode;
				showMode();
			}
			return true;
		} else if (id == R.id.action_record_delete) {
			if (!RecordListFragment.isReadOnly(getActivity()))
				confirmDelete();
			return true;
		} else if (id == R.id.action_record_save) {
			// saveRecordType checks read-only itself.
			saveRecordType();
			return true;
		} else if (id == R.id.action_record_cancel) {
			hasUnsavedChanges = false;
			// Cancel drops the edits by reloading the record, which also restores the type the
			// type spinner may have replaced.
			if (mode == addMode) {
				closeDetails();
			} else {
				mode = viewMode;
				currentMode = mode;
				loadRecord();
				showMode();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SAVE_ATTACHMENT && resultCode == Activity.RESULT_OK && data != null)
			saveAttachment(data.getStringExtra("filepath"));
	}

	void loadTypesAndCategories() {
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
		types = dbHandler.getTypesDBHandler().getTypes();
		// The unfiled type is appended last; findType falls back to that last entry.
		types.add(RecordListFragment.unfiledType());
		for (SplashIDType t : types)
			t.setDisplayTxt(t.getName());
		categories = new ArrayList<SplashIDCategory>();
		// Unfiled is always the first category and its database copy is skipped below, so position
		// 0 is where categoryPosition falls back to without a duplicate entry.
		categories.add(RecordListFragment.category("Unfiled", RecordListFragment.UNFILED_UID, 0));
		for (SplashIDCategory category : dbHandler.getCategoryDBHandler().getCategories()) {
			if (!RecordListFragment.UNFILED_UID.equals(category.getUid()))
				categories.add(category);
		}
	}

	/**
	 * A record of a custom type takes its field labels from that type.
	 */
	void loadRecord() {
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
		record = dbHandler.getRecordsDBHandler().getDataRecord(duid);
		if (record == null)
			return;
		// A custom type is read from the database by its own id; otherwise the type is looked up
		// among the loaded types, so loadTypesAndCategories must run first.
		if (record.getHasCustomType() == 1 && !TextUtils.isEmpty(record.getCustomtTypeID()))
			type = dbHandler.getTypesDBHandler().getType(record.getCustomtTypeID(), true);
		else
			type = findType(record.getTypeID());
	}

	SplashIDType findType(String uid) {
		for (SplashIDType t : types) {
			if (t.getUid().equals(uid))
				return t;
		}
		// An unknown uid resolves to the last type, the unfiled one.
		return types.get(types.size() - 1);
	}

	int categoryPosition(String uid) {
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).getUid().equals(uid))
				return i;
		}
		// An unknown or empty uid resolves to position 0, the Unfiled category.
		return 0;
	}

	void showMode() {
		// Setting text and checks while filling would fire the watchers; filling makes markChanged
		// ignore them.
		filling = true;
		if (mode == viewMode)
			showRecord();
		else
			showForm();
		filling = false;
		// Rebuilds the options menu so it shows the items for the new mode.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Fields with a value are listed under their type's labels. A masked field shows "****" until
	 * it is tapped, unless the "unmask" setting is on.
	 */
	void showRecord() {
		spinnersLayout.setVisibility(View.GONE);
		notesEdit.setVisibility(View.GONE);
		localOnlyCheck.setVisibility(View.GONE);
		typeCategoryView.setVisibility(View.VISIBLE);
		favoriteView.setVisibility(View.VISIBLE);

		// Index 0 is the title, 1 to 8 the fields and 9 the last-modified text; the loop below
		// starts at 1 because the title is shown above.
		String[] values = record.getValues();
		showIcon();
		titleView.setText(values[0]);
		setLongClickCopy(titleView, values[0]);
		favoriteView.setImageResource(record.getFlags() == 1 ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
		String categoryName = categories.get(categoryPosition(record.getCategoryID())).getName();
		typeCategoryView.setText(type.getName() + " \u00b7 " + categoryName + (record.isLocalOnly ? " \u00b7 Local record" : ""));

		fieldsLayout.removeAllViews();
		boolean unmasked = SplashIDSharedPreferences.getGlobalUnmask(getActivity());
		for (int i = 1; i < 9; i++) {
			final String value = values[i];
			if (value == null || value.trim().length() == 0)
				continue;
			TextView label = new TextView(getActivity());
			label.setText(fieldLabel(i));
			label.setTextColor(getResources().getColor(R.color.header_color));
			label.setPadding(0, 12, 0, 0);
			fieldsLayout.addView(label);

			final TextView valueView = new TextView(getActivity());
			valueView.setTextSize(16);
			valueView.setTextColor(Color.BLACK);
			// Bit i of the type's mask hides field i; with mask 4 (binary 100) only field 2 is
			// masked.
			boolean masked = !unmasked && ((type.getMask() >> i) & 1) == 1;
			valueView.setText(masked ? "****" : value);
			if (masked) {
				valueView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping toggles between the mask and the value, comparing against the
						// shown text.
						valueView.setText(valueView.getText().toString().equals("****") ? value : "****");
					}
				});
			} else if (isUrl(value)) {
				valueView.setTextColor(Color.BLUE);
				valueView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openWebLogin(value);
					}
				});
			}
			// Copy works on masked fields too and copies the real value.
			setLongClickCopy(valueView, value);
			fieldsLayout.addView(valueView);
		}

		notesView.setVisibility(View.VISIBLE);
		notesView.setText(record.getNotes());
		setLongClickCopy(notesView, record.getNotes());

		// The attachment is the app-private file named by the duid.
		boolean hasAttachment = !TextUtils.isEmpty(record.getAttachmentName())
				&& new File(getActivity().getFilesDir(), "" + duid).exists();
		attachmentLayout.setVisibility(hasAttachment ? View.VISIBLE : View.GONE);
		attachmentView.setText(record.getAttachmentName());

		lastModifiedView.setText("");
		try {
			// Parses the format that saveRecordType writes into values[9]; a null value or another
			// format throws and leaves the line blank.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(values[9]);
			lastModifiedView.setText("Last modified on " + new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(date));
		} catch (Exception e) {
			// no date: the line stays empty
		}
	}

	/**
	 * The add and edit form: type, category, the nine fields under the type's labels, notes and
	 * the local-only choice.
	 */
	void showForm() {
		spinnersLayout.setVisibility(View.VISIBLE);
		typeCategoryView.setVisibility(View.GONE);
		favoriteView.setVisibility(View.GONE);
		notesView.setVisibility(View.GONE);
		notesEdit.setVisibility(View.VISIBLE);
		localOnlyCheck.setVisibility(View.VISIBLE);
		attachmentLayout.setVisibility(View.GONE);
		lastModifiedView.setText("");

		// Only the first fill of an add form picks the type; later fills keep the one chosen in
		// the spinner.
		if (mode == addMode && type == null) {
			String typeUid = getArguments().getString("typeUid");
			// No type argument takes the first loaded type.
			type = TextUtils.isEmpty(typeUid) ? types.get(0) : findType(typeUid);
		}
		String categoryUid = mode == addMode ? getArguments().getString("categoryUid") : record.getCategoryID();

		// A record of a custom type shows the type it is based on.
		SplashIDType shownType = findType(mode == addMode ? type.getUid() : record.getTypeID());
		shownTypeUid = shownType.getUid();
		// The listener is removed while the adapter and selection change, and shownTypeUid is set
		// first, so a selection event from this fill matches it and is ignored.
		typeSpinner.setOnItemSelectedListener(null);
		typeSpinner.setAdapter(new TypesAdapter(types, getActivity(), true));
		typeSpinner.setSelection(types.indexOf(shownType));
		typeSpinner.setOnItemSelectedListener(typeSelectedListener);

		ArrayList<String> categoryNames = new ArrayList<String>();
		for (SplashIDCategory category : categories)
			categoryNames.add(category.getName());
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categoryNames);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setOnItemSelectedListener(null);
		categorySpinner.setAdapter(categoryAdapter);
		// A null category argument is looked up as an empty uid, which falls back to Unfiled.
		int shownCategory = categoryPosition(categoryUid == null ? "" : categoryUid);
		shownCategoryUid = categories.get(shownCategory).getUid();
		categorySpinner.setSelection(shownCategory);
		categorySpinner.setOnItemSelectedListener(categorySelectedListener);

		showIcon();
		titleView.setText(mode == addMode ? "New Record" : record.getValues()[0]);
		fieldsLayout.removeAllViews();
		// The form has nine edits, index 0 to 8, so the title is edited as field 0 while values[9]
		// is not shown.
		for (int i = 0; i < 9; i++) {
			EditText edit = new EditText(getActivity());
			edit.setId(FIELD_IDS[i]);
			edit.setHint(fieldLabel(i));
			edit.setSingleLine(true);
			// Masked fields use visible-password input, which keeps the text visible while turning
			// off suggestions.
			if (((type.getMask() >> i) & 1) == 1)
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			// In add mode the edits start empty; in edit mode a null value leaves them empty.
			if (mode == editMode && record.getValues()[i] != null)
				edit.setText(record.getValues()[i]);
			edit.addTextChangedListener(changeWatcher);
			fieldEdits[i] = edit;
			fieldsLayout.addView(edit);
		}
		notesEdit.setText(mode == editMode ? record.getNotes() : "");
		localOnlyCheck.setChecked(mode == editMode && record.isLocalOnly);
	}

	String fieldLabel(int field) {
		String[] labels = type.getFields();
		// Missing, short or empty label arrays fall back to a one-based name: index 3 with only
		// three labels gives "Field 4".
		if (labels != null && field < labels.length && !TextUtils.isEmpty(labels[field]))
			return labels[field];
		return "Field " + (field + 1);
	}

	/**
	 * Built-in icons by index; ids from 1000 are custom icon files kept beside the database.
	 */
	void showIcon() {
		Bitmap bitmap = null;
		int iconId = type.getIdIcon();
		// For an id from 1000 the folder holding the database is searched for a file named by the
		// id, with or without an extension; the first one that decodes is used.
		if (iconId >= 1000) {
			File folder = new File(new SplashIDDatabaseHandler(getActivity()).getSQLDBPath()).getParentFile();
			String[] files = folder.list();
			for (int i = 0; files != null && i < files.length && bitmap == null; i++) {
				if (files[i].equals("" + iconId) || files[i].startsWith(iconId + "."))
					bitmap = BitmapFactory.decodeFile(new File(folder, files[i]).getPath());
			}
			// If no custom file decoded, index 0 is the built-in fallback.
			iconId = 0;
		}
		if (bitmap != null)
			iconView.setImageBitmap(bitmap);
		else
			iconView.setImageResource(SplashIDConstants.highiconMatrix[Math.max(0, Math.min(iconId, SplashIDConstants.highiconMatrix.length - 1))]);
	}

	static boolean isUrl(String value) {
		String text = value.trim().toLowerCase();
		return text.startsWith("www.") || text.startsWith("http://") || text.startsWith("https://");
	}

	/**
	 * Fields 1 and 2 are the user name and password that WebLogin fills in.
	 */
	void openWebLogin(String url) {
		// Cleared before starting WebLogin so the stop that follows is not taken as leaving the
		// app; the lock cycle's onStop checks this flag and sets it back to true.
		BaseFragmentActivity.checkBackground = false;
		Intent intent = new Intent(getActivity(), WebLogin.class);
		intent.putExtra("url", url);
		// Null values are sent as empty text; others are trimmed.
		intent.putExtra("userName", record.getValues()[1] == null ? "" : record.getValues()[1].trim());
		intent.putExtra("password", record.getValues()[2] == null ? "" : record.getValues()[2].trim());
		startActivity(intent);
	}

	/**
	 * A long press copies the text. With the "clear clipboard" setting the clipboard is emptied
	 * 30 seconds later.
	 */
	void setLongClickCopy(TextView view, final String text) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The clipboard is looked up at press time, so the delayed clear below uses the
				// same manager.
				final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("SplashID", text));
				SplashIDUtils.showToast("Copied to clipboard", Toast.LENGTH_SHORT, getActivity());
				if (SplashIDSharedPreferences.getClearClipBoard(getActivity())) {
					// The clear runs on the main thread after 30 000 ms and replaces whatever the
					// clipboard holds by then.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
						}
					}, 30 * 1000);
				}
				return true;
			}
		});
	}

	void markChanged() {
		// Nothing counts as a change in view mode or during a fill.
		if (!filling && mode != viewMode)
			hasUnsavedChanges = true;
	}

	TextWatcher changeWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			markChanged();
		}
	};

	/**
	 * Another type relabels the fields and keeps what was typed.
	 */
	AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			SplashIDType selected = types.get(position);
			// The spinner also reports the selection it already shows; comparing against
			// shownTypeUid keeps that from counting as a change.
			if (selected.getUid().equals(shownTypeUid))
				return;
			shownTypeUid = selected.getUid();
			// Only the labels and icon follow the new type; fieldEdits keep their text, and the
			// mask bits of the new type apply only to the next fill.
			type = selected;
			showIcon();
			for (int i = 0; i < 9; i++)
				fieldEdits[i].setHint(fieldLabel(i));
			markChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	AdapterView.OnItemSelectedListener categorySelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Same guard as for types: reselecting the shown category is no change.
			if (categories.get(position).getUid().equals(shownCategoryUid))
				return;
			shownCategoryUid = categories.get(position).getUid();
			markChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Saves the new or edited record, sends it to the cloud unless it stays on this device, and
	 * shows it.
	 */
	public void saveRecordType() {
		// Also returns when the list became read-only while the form was open, leaving the form as
		// it is.
		if (mode == viewMode || RecordListFragment.isReadOnly(getActivity()))
			return;
		String[] values = new String[10];
		for (int i = 0; i < 9; i++)
			values[i] = fieldEdits[i].getText().toString().trim();
		// An empty title is saved as "-Untitled-" rather than left blank.
		if (values[0].length() == 0)
			values[0] = "-Untitled-";
		// The same pattern that showRecord parses for its last-modified line.
		values[9] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(System.currentTimeMillis()));
		// Read from the spinner's position, which matches the categories list because the adapter
		// was built from it in the same order.
		String categoryUid = categories.get(categorySpinner.getSelectedItemPosition()).getUid();
		boolean isLocal = localOnlyCheck.isChecked();

		RecordDBHandler recordsHandler = new SplashIDDatabaseHandler(getActivity()).getRecordsDBHandler();
		SplashIDRecord saved = mode == addMode ? new SplashIDRecord() : record;
		// Another type than the record had replaces its custom type.
		if (mode == addMode || !type.getUid().equals(saved.getHasCustomType() == 1 ? saved.getCustomtTypeID() : saved.getTypeID())) {
			saved.setTypeID(type.getUid());
			saved.setHasCustomType(0);
			saved.setCustomtTypeID("");
		}
		saved.setValues(values);
		saved.setNotes(notesEdit.getText().toString());
		saved.setCategoryID(categoryUid);
		saved.isLocalOnly = isLocal;
		if (mode == addMode) {
			saved.setFlags(0);
			// A failed add leaves the form open with its text, in add mode.
			if (!recordsHandler.addNewRecord(saved, false, isLocal, getActivity())) {
				SplashIDUtils.showToast("The record could not be saved", Toast.LENGTH_SHORT, getActivity());
				return;
			}
			// The database sets the new duid on the record; it is needed for the cloud send and
			// the reload below.
			duid = saved.getDuid();
		} else {
			recordsHandler.updateRecord(saved, true);
		}
		// Local-only records are written here only and never sent.
		if (!isLocal)
			new WebServiceManager().addRecordsToCloud(new long[]{duid}, false, getActivity());

		hasUnsavedChanges = false;
		mode = viewMode;
		currentMode = mode;
		// Reloading shows what was stored, including the new record of an add.
		loadRecord();
		showMode();
		notifyRecordList();
	}

	void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Are you sure you want to delete this record?");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteRecord();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create().show();
	}

	/**
	 * The cloud is told first, as for the list's deletions; a record kept on this device only is
	 * deleted here alone. The attachment file goes with it.
	 */
	void deleteRecord() {
		long[] duids = new long[]{duid};
		// Local-only records were never sent, so only the local copy is deleted.
		if (!record.isLocalOnly)
			new WebServiceManager().deleteRecords(duids, getActivity());
		new SplashIDDatabaseHandler(getActivity()).getRecordsDBHandler().deleteRecord(duid);
		// The attachment file is named by the duid, so it is deleted even when the record had
		// none.
		getActivity().deleteFile("" + duid);
		hasUnsavedChanges = false;
		SplashIDUtils.showToast(getString(R.string.record_s_deleted_successfully), Toast.LENGTH_SHORT, getActivity());
		notifyRecordList();
		closeDetails();
	}

	/**
	 * Beside the list the pane is emptied; alone, the screen goes back to the list.
	 */
	void closeDetails() {
		currentMode = viewMode;
		// Only a fragment placed in the side pane of a two-pane layout is removed in place;
		// anywhere else it was pushed on the back stack and popping it returns to the list.
		if (HomeScreenActivity.isTwoPaneLayout && getId() == R.id.fl_recorddetails) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(this);
			transaction.commit();
		} else {
			getFragmentManager().popBackStack();
		}
	}

	void notifyRecordList() {
		// Marked first, so a list that is not resumed now can refresh later; a resumed list is
		// refreshed at once.
		HomeScreenActivity.markListForRefresh();
		Fragment list = getFragmentManager().findFragmentById(R.id.content_frame);
		if (list instanceof RecordListFragment && list.isResumed())
			((RecordListFragment) list).refreshListView();
	}

	/**
	 * Shows a favourite set from the list on this record.
	 */
	public void updateFavorite(long duid, boolean isFavorite) {
		// The list may change any record; only the one shown here updates.
		if (record == null || duid != this.duid)
			return;
		record.setFlags(isFavorite ? 1 : 0);
		favoriteView.setImageResource(isFavorite ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
	}

	/**
	 * Stored locally first and then sent, both values Base64 text, as the list does it.
	 */
	View.OnClickListener favoriteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (record == null || RecordListFragment.isReadOnly(getActivity()))
				return;
			// Flags 1 means favourite, so any other value is switched on by this tap.
			boolean isFavorite = record.getFlags() != 1;
			try {
				JSONObject json = new JSONObject();
				json.put("recordId", Base64.encode(String.valueOf(duid).getBytes()));
				json.put("favourite", Base64.encode((isFavorite ? "1" : "0").getBytes()));
				new SplashIDDatabaseHandler(getActivity()).getRecordsDBHandler().makeFavorite(SplashIDSharedPreferences.getUUID(getActivity()), duid, isFavorite, true);
				new WebServiceManager().makeFavorite(getActivity(), json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateFavorite(duid, isFavorite);
			notifyRecordList();
		}
	};

	View.OnClickListener saveAttachmentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cleared for the same reason as in openWebLogin: opening FileBrowser is not leaving
			// the app.
			BaseFragmentActivity.checkBackground = false;
			Intent intent = new Intent(getActivity(), FileBrowser.class);
			intent.putExtra("select_folder", true);
			startActivityForResult(intent, REQUEST_SAVE_ATTACHMENT);
		}
	};

	/**
	 * Copies the stored attachment into the chosen folder under its name. A name that leads out of
	 * the folder is refused.
	 */
	void saveAttachment(String folderPath) {
		// An empty result or a record gone since the picker opened saves nothing.
		if (TextUtils.isEmpty(folderPath) || record == null)
			return;
		File folder = new File(folderPath);
		File target = new File(folder, record.getAttachmentName());
		InputStream in = null;
		OutputStream out = null;
		try {
			// The trailing separator makes the prefix test exact: with folder "/sdcard/Docs", a
			// target resolving to "/sdcard/Docs2/x" fails even though it starts with
			// "/sdcard/Docs".
			String base = folder.getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(base))
				throw new IOException("Attachment name leads outside of " + folderPath);
			in = new FileInputStream(new File(getActivity().getFilesDir(), "" + duid));
			out = new FileOutputStream(target);
			byte[] buffer = new byte[4096];
			int length;
			// Copies 4096-byte chunks until read returns -1 at the end of the stored file.
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
			// Closed inside the try so a failure while closing still reaches the catch and its
			// toast.
			in.close();
			out.close();
			SplashIDUtils.showToast("Attachment saved to " + target.getPath(), Toast.LENGTH_LONG, getActivity());
		} catch (IOException e) {
			e.printStackTrace();
			SplashIDUtils.showToast("The attachment could not be saved", Toast.LENGTH_SHORT, getActivity());
		} finally {
			// Closes the streams that an exception left open; a missing source file leaves both
			// null or only in open.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			// already reported or nothing left to do
		}
	}
}
