/*
 * Drives the phone home screen under Robolectric with native graphics to add, rename, validate and
 * delete categories and record types through the drawer's edit screens, and checks each outcome
 * against the database. Small helpers act out user gestures: drawer opens a screen, pick chooses
 * an action-bar spinner entry, answer fills and submits the latest name dialog, and clickRow taps
 * a list row by its name text. Each gesture ends with idle(), so queued main-looper work finishes
 * before the next assertion. Database lookups build a fresh handler every time, so they read what
 * is stored now rather than what a screen holds. One test runs against a local cloud server and
 * stops it in a finally block.
 */
package com.branovik.android.splashid.screens;

import static com.branovik.android.splashid.screens.AppTestSupport.EMAIL;
import static com.branovik.android.splashid.screens.AppTestSupport.PASSWORD;
import static com.branovik.android.splashid.screens.AppTestSupport.UNFILED;
import static com.branovik.android.splashid.screens.AppTestSupport.add;
import static com.branovik.android.splashid.screens.AppTestSupport.content;
import static com.branovik.android.splashid.screens.AppTestSupport.finishAsyncTasks;
import static com.branovik.android.splashid.screens.AppTestSupport.idle;
import static com.branovik.android.splashid.screens.AppTestSupport.licensed;
import static com.branovik.android.splashid.screens.AppTestSupport.record;
import static com.branovik.android.splashid.screens.AppTestSupport.session;
import static com.branovik.android.splashid.screens.AppTestSupport.signUp;
import static com.branovik.android.splashid.screens.AppTestSupport.start;
import static com.branovik.android.splashid.screens.AppTestSupport.stored;
import static com.branovik.android.splashid.screens.AppTestSupport.startServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stopServer;
import static com.branovik.android.splashid.screens.AppTestSupport.sync;
import static com.branovik.android.splashid.screens.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.CustomIconUtils;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Categories, record types and icons: edited from the drawer's "Edit Categories" and
 * "Edit Types" screens on the phone layout. Icons are real PNGs (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoriesTypesTest {

	/**
	 * Session context from setUp; the lookup helpers read the database through it.
	 */
	Context context;
	HomeScreenActivity activity;

	@Before
	public void setUp() throws Exception {
		// Order matters here: session first, then the preferences, then start(false), so the home
		// screen is built only after the user name and licence are stored.
		context = session();
		// Spinners select as on a device (Robolectric's own stand-in reports every selection at once).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		SplashIDSharedPreferences.setUserName(context, "user@mail.example");
		licensed(context);
		activity = start(false).get();
	}

	@After
	public void tearDown() {
		// The property is JVM-wide, so it is cleared to keep other test classes on Robolectric's
		// default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Picks an entry of the action bar's "Add" spinner as its drop-down does. */
	static void pick(Spinner spinner, int position) {
		// With real spinner selection on, the selection listener runs from queued main-looper
		// work, so the idle() below is what delivers the pick.
		spinner.setSelection(position);
		idle();
	}

	/** Types a name into the latest dialog's box and presses its first button. */
	static void answer(String name) {
		// Takes whichever dialog opened last; the isShowing check fails if the pick or row click
		// opened nothing and an old, closed dialog is all that remains.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Linear scan with an exact, case-sensitive match that returns the first hit, or null when
	 * none matches; the tests use null to prove a rename or delete.
	 */
	SplashIDCategory category(String name) {
		for (SplashIDCategory category : new SplashIDDatabaseHandler(context).getCategoryDBHandler().getCategories()) {
			if (category.getName().equals(name))
				return category;
		}
		return null;
	}

	/**
	 * Same scan as category(name), over the stored record types.
	 */
	SplashIDType storedType(String name) {
		for (SplashIDType type : new SplashIDDatabaseHandler(context).getTypesDBHandler().getTypes()) {
			if (type.getName().equals(name))
				return type;
		}
		return null;
	}

	/** Picks a drawer entry; the drawer (open on the first start) ends its closing at once. */
	void drawer(int id) {
		activity.findViewById(id).performClick();
		// Closes without animation, so no drawer animation is left pending when idle() runs.
		activity.drawerLayout.closeDrawer(activity.slidingDrawerLayout, false);
		idle();
	}

	CategoriesListFragment openCategories() {
		drawer(R.id.ll_edit_category);
		// The cast fails at once if the drawer entry opened some other screen.
		return (CategoriesListFragment) content(activity);
	}

	TypeListFragment openTypes() {
		drawer(R.id.ll_edit_types);
		return (TypeListFragment) content(activity);
	}

	static void clickRow(ListView list, String text) {
		// Rows are built fresh from the adapter at each position rather than taken from visible
		// children, so rows off screen are found too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Category rows and type rows use different name views; whichever exists in the built
			// row is read.
			TextView name = (TextView) row.findViewById(row.findViewById(R.id.tv_category_name) != null
					? R.id.tv_category_name : R.id.tv_type_name);
			// A prefix match, so "Servers (1)" or a bare "Servers" both hit, and the first row
			// that starts with the text wins; an AssertionError is thrown when none does.
			if (name.getText().toString().startsWith(text)) {
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Makes a custom icon through the picker: a gallery picture cropped to 96x96, then chosen. */
	int pickNewIcon(Intent pickerIntent) throws Exception {
		// Storage and camera permissions are granted on the application before the picker activity
		// is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
		IconPickerActivityOld picker = Robolectric.buildActivity(IconPickerActivityOld.class, pickerIntent).setup().get();
		// Menu item 1 followed by the dialog's negative button leads to a gallery ACTION_PICK
		// request, as the assertion below checks.
		shadowOf(picker).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Intent gallery = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());

		// A 300x200 solid red PNG in the cache folder serves as the gallery's chosen picture; its
		// file URI comes back as the result's data.
		File photo = new File(context.getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// The picker then starts the cropper; it is built from that exact intent, and its result
		// code and intent are handed back to the picker as a finished activity would return them.
		Intent crop = shadowOf(picker).getNextStartedActivity();
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		shadowOf(picker).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		GridView grid = (GridView) picker.findViewById(R.id.myGrid);
		// The newly made icon is expected at the grid's last position; clicking it finishes the
		// picker with an "iconIndex" extra, or -1 when that extra is missing.
		int position = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, position, position);
		assertTrue(picker.isFinishing());
		return shadowOf(picker).getResultIntent().getIntExtra("iconIndex", -1);
	}

	@Test
	public void categoryAndTypeAreAddedRenamedUsedAndTheCategoryDeleted() throws Exception {
		CategoriesListFragment categories = openCategories();
		// Spinner entry 2 opens the new-category name dialog that answer fills.
		pick(categories.categorySpinner, 2);
		answer("Travel");
		assertNotNull(category("Travel"));
		// Tapping an existing row opens a rename dialog, so the same answer helper renames it; the
		// old name then has no row in the database.
		clickRow(categories.listView, "Travel");
		answer("Trips");
		assertNull(category("Travel"));
		// The uid is kept to check how a record gets filed, both now and after the category is
		// deleted.
		String tripsUid = category("Trips").getUid();

		TypeListFragment types = openTypes();
		// Entry 1 of the type list's spinner opens the add/edit type form.
		pick(types.actionBarSpinner, 1);
		assertTrue(content(activity) instanceof AddEditTypeFragment);
		activity.findViewById(R.id.iv_type_icon).performClick();
		// The started intent is kept and reused in receiveResult below, so the result matches the
		// request the activity made.
		Intent pickerIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(IconPickerActivityOld.class.getName(), pickerIntent.getComponent().getClassName());
		int iconId = pickNewIcon(pickerIntent);
		assertTrue(iconId >= 1000);
		// The icon is stored as a file named by its number, for example 1000 gives a file "1000"
		// in the custom icons folder.
		File iconFile = new File(CustomIconUtils.getCustomIconsDirectory(context), "" + iconId);
		assertTrue(iconFile.exists());
		shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, new Intent().putExtra("iconIndex", iconId));
		type(activity, R.id.et_type_name, "Gym");
		type(activity, R.id.et_field1, "Locker");
		type(activity, R.id.et_field2, "Code");
		((CheckBox) activity.findViewById(R.id.cb_mask_2)).setChecked(true);
		// Menu item 1 saves the form; fields are stored in order, so "Code" lands at index 1.
		shadowOf(activity).clickMenuItem(1);
		idle();
		SplashIDType gym = storedType("Gym");
		assertNotNull(gym);
		assertEquals(iconId, gym.getIdIcon());
		assertEquals(2, gym.getMask());
		assertEquals("Code", gym.getFields()[1]);

		activity.onBackPressed();
		idle();
		// Reopening the saved type and renaming it keeps its uid, so the stored row is updated in
		// place rather than added again.
		clickRow(((TypeListFragment) content(activity)).listView, "Gym");
		type(activity, R.id.et_type_name, "Gym Bag");
		shadowOf(activity).clickMenuItem(1);
		idle();
		assertNull(storedType("Gym"));
		assertEquals(gym.getUid(), storedType("Gym Bag").getUid());

		// A record filed under both: its masked field shows as stars.
		drawer(R.id.ll_splashid_safe);
		shadowOf(activity).clickMenuItem(R.id.action_record_add);
		idle();
		RecordDetailsFragment details = (RecordDetailsFragment) content(activity);
		// Positions come from the fragment's own lists. The listener is invoked by hand after
		// setSelection, so the chosen type and category are applied before the field boxes are
		// filled.
		int typePosition = details.types.indexOf(details.findType(gym.getUid()));
		details.typeSpinner.setSelection(typePosition);
		details.typeSpinner.getOnItemSelectedListener().onItemSelected(details.typeSpinner, null, typePosition, typePosition);
		int categoryPosition = details.categoryPosition(tripsUid);
		details.categorySpinner.setSelection(categoryPosition);
		details.categorySpinner.getOnItemSelectedListener().onItemSelected(details.categorySpinner, null, categoryPosition, categoryPosition);
		type(activity, R.id.et_record_field1, "Locker 12");
		type(activity, R.id.et_record_field2, "4321");
		shadowOf(activity).clickMenuItem(R.id.action_record_save);
		idle();
		SplashIDRecord locker = stored("Locker 12");
		assertEquals(gym.getUid(), locker.getTypeID());
		assertEquals(tripsUid, locker.getCategoryID());
		activity.onBackPressed();
		idle();
		RecordListFragment list = (RecordListFragment) content(activity);
		// Header entries are skipped; the matching record's position is used both to build its row
		// and as the click position, and every match is clicked.
		for (int i = 0; i < list.displayRecords.size(); i++) {
			if (!list.displayRecords.get(i).isHeader() && "Locker 12".equals(list.displayRecords.get(i).getValues()[0]))
				list.recordsListView.performItemClick(list.recordsListView.getAdapter().getView(i, null, list.recordsListView), i, 0);
		}
		idle();
		LinearLayout fields = (LinearLayout) activity.findViewById(R.id.ll_details_fields);
		// The details pane shows the masked field's label, then its value as four stars in place
		// of "4321".
		assertEquals("Code", ((TextView) fields.getChildAt(0)).getText().toString());
		assertEquals("****", ((TextView) fields.getChildAt(1)).getText().toString());

		categories = openCategories();
		deleteCategory(categories, "Trips");
		assertNull(category("Trips"));
		// The list's row count matching the fragment's categories shows the list was refreshed
		// after the delete.
		assertEquals(categories.categories.size(), categories.listView.getAdapter().getCount());
		assertEquals("0000000000000000", stored("Locker 12").getCategoryID());
	}

	/** Deleting the row's category as the user does: the row, Delete, then Confirm. */
	void deleteCategory(CategoriesListFragment categories, String name) {
		clickRow(categories.listView, name);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aDeletedCategorysRecordStaysUnfiledWhenTheCloudAnswers() throws Exception {
		// The server is stopped in finally, so a failed assertion does not leave it running for
		// later tests.
		CloudServer cloud = startServer();
		try {
			// The stored user name matches the signed-up email before the login call.
			SplashIDSharedPreferences.setUserName(context, EMAIL);
			signUp(context, EMAIL, PASSWORD);
			assertNotNull(new WebServiceManager().login(PASSWORD, context));
			CategoriesListFragment categories = openCategories();
			pick(categories.categorySpinner, 2);
			answer("Finance");
			// The record is filed under the new category, queued for sync and synced, so the cloud
			// holds it under that category before the delete.
			SplashIDRecord broker = record("0000000000000012", "Broker Login", "pw");
			broker.setCategoryID(category("Finance").getUid());
			add(broker);
			new SplashIDDatabaseHandler(context).addRecordsToSyncTable();
			sync(activity);

			// The delete goes to the cloud, whose answer pulls the account's data again.
			deleteCategory(categories, "Finance");
			// Runs the delete request and the pull that follows it; the record must be unfiled
			// locally, and a second sync must not file it again.
			finishAsyncTasks();
			assertEquals(UNFILED, stored("Broker Login").getCategoryID());
			sync(activity);
			assertEquals(UNFILED, stored("Broker Login").getCategoryID());
		} finally {
			stopServer(cloud);
		}
	}

	@Test
	public void theRecordsListTakesOffTheAddSpinnerOfEditCategoriesAndEditTypes() {
		// For both edit screens: the custom-view flag is set while the screen shows its Add
		// spinner, and the bitwise test on the display options proves it cleared after Back to the
		// record list.
		for (int screen : new int[] {R.id.ll_edit_category, R.id.ll_edit_types}) {
			drawer(screen);
			assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
			activity.onBackPressed();
			idle();
			assertTrue(content(activity) instanceof RecordListFragment);
			assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
		}
	}

	@Test
	public void emptyDuplicateOrReservedCategoryNamesAreRefused() {
		CategoriesListFragment categories = openCategories();
		// Each pair is an input and its expected toast; only the latest toast is read, so every
		// refusal must raise its own.
		int count = categories.categories.size();
		// The same spinner entry is picked each time: the spinner reports it again.
		String[][] refusals = {
				{"  ", context.getString(R.string.msg_provide_category_name)},
				{"personal", context.getString(R.string.msg_category_already_exists)},
				{"Unfiled", context.getString(R.string.msg_cannot_add_category_with_this_name)},
				{"All Categories", context.getString(R.string.msg_cannot_add_category_with_this_name)}};
		for (String[] refusal : refusals) {
			// Whitespace-only, existing and reserved names each end with the category count
			// unchanged.
			pick(categories.categorySpinner, 2);
			answer(refusal[0]);
			assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
		}
		// A rename is held to the same rules; its own name in other letters' case is no duplicate.
		clickRow(categories.listView, "Business");
		answer("personal");
		assertEquals(context.getString(R.string.msg_category_already_exists), ShadowToast.getTextOfLatestToast());
		// Renaming "Business" to an existing name is refused and leaves the category in place;
		// renaming it to its own name in capitals succeeds without adding a row.
		assertNotNull(category("Business"));
		clickRow(categories.listView, "Business");
		answer("BUSINESS");
		assertNotNull(category("BUSINESS"));
		assertEquals(count, new SplashIDDatabaseHandler(context).getCategoryDBHandler().getCategories().size());
		assertEquals(count, categories.listView.getAdapter().getCount());
	}

	@Test
	public void emptyDuplicateOrReservedTypeNamesAreRefused() {
		// The form stays open between attempts, so each refusal is typed and saved on the same
		// screen.
		int count = new SplashIDDatabaseHandler(context).getTypesDBHandler().getTypes().size();
		pick(openTypes().actionBarSpinner, 1);
		String[][] refusals = {
				{"", context.getString(R.string.msg_provide_valid_type_name)},
				{"web logins", context.getString(R.string.msg_type_name_already_exists)},
				{"Unfiled", context.getString(R.string.msg_type_name_cannot_be_added)},
				{"All Types", context.getString(R.string.msg_type_name_cannot_be_added)}};
		for (String[] refusal : refusals) {
			type(activity, R.id.et_type_name, refusal[0]);
			shadowOf(activity).clickMenuItem(1);
			idle();
			assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
		}
		// No refused name reached the database.
		assertEquals(count, new SplashIDDatabaseHandler(context).getTypesDBHandler().getTypes().size());
		// A second save on the same screen changes the type that the first one added.
		type(activity, R.id.et_type_name, "Gym");
		shadowOf(activity).clickMenuItem(1);
		idle();
		type(activity, R.id.et_type_name, "Gym Bag");
		shadowOf(activity).clickMenuItem(1);
		idle();
		assertNull(storedType("Gym"));
		// The second save on the still-open form renames the type the first save added, so the
		// count rises by one only.
		assertEquals(count + 1, new SplashIDDatabaseHandler(context).getTypesDBHandler().getTypes().size());
	}

	@Test
	public void aDeletedTypeLeavesTheListAndItsRecordsBecomeUnfiled() {
		// A record of the "Servers" type is stored directly, which is why its list row reads
		// "Servers (1)".
		SplashIDType servers = storedType("Servers");
		SplashIDRecord record = new SplashIDRecord();
		record.setTypeID(servers.getUid());
		record.setCategoryID("0000000000000000");
		record.setValues(new String[] {"Mail server", "admin", "pw", "", "", "", "", "", "", ""});
		record.setNotes("");
		new SplashIDDatabaseHandler(context).getRecordsDBHandler().addNewRecord(record, false, false, context);

		clickRow(openTypes().listView, "Servers (1)");
		// Menu item 2 starts the delete, and the dialog's positive button confirms it.
		shadowOf(activity).clickMenuItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper's clock is moved 600 ms forward, so work posted with a delay up to then
		// also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNull(storedType("Servers"));
		assertEquals("0000000000000000", stored("Mail server").getTypeID());
		TypeListFragment types = (TypeListFragment) content(activity);
		// The list shows exactly the fragment's types, and none of them is named "Servers".
		assertEquals(types.types.size(), types.listView.getAdapter().getCount());
		for (Object type : types.types)
			assertFalse("Servers".equals(((SplashIDType) type).getName()));
	}
}
