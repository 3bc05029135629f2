/*
 * Robolectric tests run the home screen in its phone layout on a session and licence that
 * AppTestSupport prepares. Tests that call start(true) find the sample records, and tests that
 * call start(false) begin with none. Each test works the UI through shadow menu clicks, typing,
 * spinner choices and dialog buttons. It then checks the list that is shown, through shownTitles,
 * against the database, through stored. This keeps what the user sees and what is kept in step.
 * Static flags such as RecordDetailsFragment.hasUnsavedChanges and
 * HomeScreenActivity.SELECTED_OPTION are read as state the screens share. The spreadsheet test
 * starts its own CloudServer and points the fetch at it with a system property.
 */
package com.branovik.android.splashid.screens;

import static com.branovik.android.splashid.screens.AppTestSupport.content;
import static com.branovik.android.splashid.screens.AppTestSupport.idle;
import static com.branovik.android.splashid.screens.AppTestSupport.licensed;
import static com.branovik.android.splashid.screens.AppTestSupport.session;
import static com.branovik.android.splashid.screens.AppTestSupport.shownTitles;
import static com.branovik.android.splashid.screens.AppTestSupport.start;
import static com.branovik.android.splashid.screens.AppTestSupport.startServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stopServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stored;
import static com.branovik.android.splashid.screens.AppTestSupport.type;
import static com.branovik.android.splashid.screens.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the records list and a record's screen on the phone layout, and log
 * out from the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	Context context;

	@Before
	public void setUp() throws Exception {
		// session() gives the context every test uses; the user name and licence are set before
		// any activity starts.
		context = session();
		SplashIDSharedPreferences.setUserName(context, "user@mail.example");
		licensed(context);
	}

	/**
	 * Clicks the first non-header row whose first value matches the title, then runs the work the
	 * click posted. The test fails if no row matches.
	 */
	static void open(RecordListFragment list, String title) {
		ListView listView = list.recordsListView;
		for (int i = 0; i < list.displayRecords.size(); i++) {
			if (!list.displayRecords.get(i).isHeader() && title.equals(list.displayRecords.get(i).getValues()[0])) {
				// performItemClick needs a row view, so one is built from the adapter at that
				// position.
				listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static void select(Spinner spinner, int position) {
		// Besides setting the selection, the listener is called directly so the fragment handles
		// the choice in this step; idle then runs anything it posted.
		spinner.setSelection(position);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		idle();
	}

	@Test
	public void aRecordIsAddedFoundBySearchEditedAndDeleted() {
		HomeScreenActivity activity = start(false).get();
		shadowOf(activity).clickMenuItem(R.id.action_record_add);
		idle();
		assertTrue(content(activity) instanceof RecordDetailsFragment);
		// Field 1 and field 3 are stored as values[0] and values[2], as the checks below show.
		type(activity, R.id.et_record_field1, "My Bank");
		type(activity, R.id.et_record_field3, "s3cret");
		shadowOf(activity).clickMenuItem(R.id.action_record_save);
		idle();
		SplashIDRecord saved = stored("My Bank");
		assertNotNull(saved);
		assertEquals("s3cret", saved.getValues()[2]);
		// A save clears the static unsaved flag, so going back does not ask for confirmation.
		assertFalse(RecordDetailsFragment.hasUnsavedChanges);

		activity.onBackPressed();
		idle();
		RecordListFragment list = (RecordListFragment) content(activity);
		shadowOf(activity).clickMenuItem(R.id.action_record_search);
		// "BANK" still finds "My Bank", so search ignores case.
		type(activity, R.id.et_search, "BANK");
		assertEquals(List.of("My Bank"), shownTitles(list));
		type(activity, R.id.et_search, "nothing like it");
		assertEquals(List.of(), shownTitles(list));
		// Back first leaves search mode and brings the full list back, while the list screen stays
		// open.
		activity.onBackPressed();
		assertFalse(list.isSearchMode);
		assertEquals(List.of("My Bank"), shownTitles(list));

		open(list, "My Bank");
		shadowOf(activity).clickMenuItem(R.id.action_record_edit);
		// Field 2 is stored as values[1]. The check after it shows that editing one field keeps
		// the others.
		type(activity, R.id.et_record_field2, "jdoe");
		shadowOf(activity).clickMenuItem(R.id.action_record_save);
		idle();
		assertEquals("jdoe", stored("My Bank").getValues()[1]);
		assertEquals("s3cret", stored("My Bank").getValues()[2]);

		shadowOf(activity).clickMenuItem(R.id.action_record_delete);
		// The delete asks first; the positive button confirms it, and the screen goes back to an
		// empty list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(stored("My Bank"));
		assertTrue(content(activity) instanceof RecordListFragment);
		assertEquals(List.of(), shownTitles((RecordListFragment) content(activity)));
	}

	@Test
	public void aSearchStaysWithItsBarWhenARecordFoundIsClosed() {
		HomeScreenActivity activity = start(true).get();
		RecordListFragment list = (RecordListFragment) content(activity);
		shadowOf(activity).clickMenuItem(R.id.action_record_search);
		type(activity, R.id.et_search, "visa");
		// The record is opened from the filtered results, so going back must return to those
		// results rather than the full list.
		open(list, "Visa Card [Sample]");
		activity.onBackPressed();
		idle();
		list = (RecordListFragment) content(activity);
		assertEquals(List.of("Visa Card [Sample]"), shownTitles(list));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
	}

	@Test
	public void anAccountNotYetActivatedGetsTheReminderFromTheDrawer() {
		// The test treats user type 10 as an account not yet activated: Settings shows a reminder
		// with the user's email and does not open the settings list.
		SplashIDSharedPreferences.setUserType(context, 10);
		HomeScreenActivity activity = start(false).get();
		activity.findViewById(R.id.ll_settings).performClick();
		idle();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reminder.isShowing());
		assertEquals("user@mail.example", ((TextView) reminder.findViewById(R.id.tv_mail_id)).getText().toString());
		assertFalse(content(activity) instanceof SettingsListFragment);
	}

	@Test
	public void recordsAreSortedByCategoryAndFilteredByOne() {
		HomeScreenActivity activity = start(true).get();
		RecordListFragment list = (RecordListFragment) content(activity);
		// There are ten sample records in all.
		assertEquals(10, shownTitles(list).size());

		// Sort choice 1 groups the records under category headers. The loop checks that each
		// record sits under its own category's header.
		select(list.sortSpinner, 1);
		List<String> headers = new ArrayList<String>();
		String header = null;
		for (SplashIDRecord record : list.displayRecords) {
			if (record.isHeader()) {
				header = record.getDisplayTxt();
				headers.add(header);
			} else {
				assertEquals(header, record.getCategoryName());
			}
		}
		assertEquals(List.of("Business", "Personal"), headers);

		// Rows: the header, All Categories, Business, Personal, Unfiled.
		select(list.categorySpinner, 2);
		List<String> business = shownTitles(list);
		assertEquals(4, business.size());
		assertTrue(business.contains("Gym Locker Combo [Sample]"));
		assertFalse(business.contains("Visa Card [Sample]"));
	}

	@Test
	public void aFavouriteIsStoredAndListedInItsSmartView() {
		HomeScreenActivity activity = start(true).get();
		RecordListFragment list = (RecordListFragment) content(activity);
		open(list, "Visa Card [Sample]");
		activity.findViewById(R.id.iv_details_favorite).performClick();
		// Tapping the star on the details screen stores the record's flags as 1.
		assertEquals(1, stored("Visa Card [Sample]").getFlags());

		activity.onBackPressed();
		idle();
		list = (RecordListFragment) content(activity);
		// The smart view's name carries its count, which is now 1.
		assertEquals("Favorites (1)", list.smartViews.get(1).getName());
		// The spinner row after the header and the category filters lists the favourite; the shown
		// titles confirm it.
		select(list.categorySpinner, list.categoryFilters.size() + 1);
		assertEquals(List.of("Visa Card [Sample]"), shownTitles(list));
	}

	@Test
	public void anAttachmentIsSavedIntoTheStorageFolderChosen() throws Exception {
		HomeScreenActivity activity = start(false).get();
		// The record is added straight to the database, and its attachment file is written into
		// the files folder under the record's duid.
		SplashIDRecord record = AppTestSupport.record(SettingsTest.WEB_LOGINS, "Scanned", "pw");
		record.attachmentName = "scan.txt";
		long duid = AppTestSupport.add(record);
		Files.write(new File(activity.getFilesDir(), "" + duid).toPath(), "scan".getBytes());
		((RecordListFragment) content(activity)).showRecordDetails(duid);
		idle();

		activity.findViewById(R.id.btn_details_save_attachment).performClick();
		// peek keeps the intent queued; it is needed again below to send the result back.
		Intent browse = shadowOf(activity).peekNextStartedActivityForResult().intent;
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, browse).setup().get();
		ListView folders = browser.findViewById(R.id.lv_filelist);
		assertEquals("internal", ((FileBrowser.FileInfo) folders.getItemAtPosition(0)).name);
		folders.setItemChecked(0, true);
		// Choosing the first folder, "internal", and Done make the file browser finish with its
		// result.
		browser.onClickDone(null);
		// Sends the browser's result back to the home screen, which copies the attachment into the
		// chosen folder.
		shadowOf(activity).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		idle();
		assertArrayEquals("scan".getBytes(), Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "scan.txt").toPath()));
	}

	@Test
	public void backWithUnsavedChangesAsksFirst() {
		HomeScreenActivity activity = start(false).get();
		shadowOf(activity).clickMenuItem(R.id.action_record_add);
		idle();
		type(activity, R.id.et_record_field1, "Draft");
		// An unsaved title makes back ask first. The details screen stays open until the dialog is
		// answered.
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your record has been edited but not saved", shadowOf(dialog).getMessage().toString());
		assertTrue(content(activity) instanceof RecordDetailsFragment);

		// The negative button leaves without saving; the list returns and the draft was never
		// stored.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(content(activity) instanceof RecordListFragment);
		assertNull(stored("Draft"));
	}

	@Test
	public void logOutWipesLocalData() throws Exception {
		HomeScreenActivity activity = start(true).get();
		String dbPath = new SplashIDDatabaseHandler(context).getSQLDBPath();
		assertTrue(new File(dbPath).exists());
		activity.findViewById(R.id.ll_settings).performClick();
		idle();
		assertTrue(content(activity) instanceof SettingsListFragment);

		// Logout asks for confirmation; waitFor covers the wipe, which finishes the activity when
		// it completes.
		activity.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertEquals(0, HomeScreenActivity.SELECTED_OPTION);
		// The database file, the user name and the selected option are all cleared.
		assertFalse(new File(dbPath).exists());
		assertEquals("", SplashIDSharedPreferences.getUserName(context));
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Skips any other intents started on the way until the launch screen's intent is found.
		while (next != null && !LaunchScreenActivity.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
	}

	@Test
	public void theWebLoginSheetIsStoredAndALaterStartFindsItsVersionCurrent() throws Exception {
		HomeScreenActivity home = start(false).get();
		CloudServer cloud = startServer();
		// The app reads the sheet's URL from this property, which points the fetch at the local
		// server.
		System.setProperty("splashid.spreadsheet", cloud.getUrl() + "spreadsheet");
		try {
			home.fetchSpreadsheetData();
			// The fetch runs in the background, so the test polls until the stored sheet version
			// is 1.
			waitFor(() -> SplashIDSharedPreferences.getSpreadSheetVersion(context) == 1);
			// Its rows, version row included, are in the database.
			SplashIDConstants.mDataList.clear();
			new SplashIDDatabaseHandler(context).getSpreadSheetResponse();
			assertEquals(6, SplashIDConstants.mDataList.size());
			assertEquals("https://www.paypal.com/signin", SplashIDConstants.mDataList.get("PayPal").url);

			// A later start finds the version current and reads the stored rows.
			SplashIDConstants.mDataList.clear();
			home.fetchSpreadsheetData();
			// With the version already current, the second fetch fills the map again from the
			// stored rows.
			waitFor(() -> SplashIDConstants.mDataList.size() == 6);
		} finally {
			// This server is started inside the test, so it is stopped here even when a check
			// fails.
			stopServer(cloud);
		}
	}
}
