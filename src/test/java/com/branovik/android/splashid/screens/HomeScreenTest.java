package com.branovik.android.splashid.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.datahandler.SplashIDDatabase;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 7, the home screen: the records list and a record's screen on the phone layout, and log
 * out from the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	Context context;

	@Before
	public void setUp() throws Exception {
		// No run reaches the cloud service or the web-login sheet: both point at a closed port here.
		System.setProperty("splashid.server", "http://127.0.0.1:9/");
		System.setProperty("splashid.spreadsheet", "http://127.0.0.1:9/sheet");
		context = RuntimeEnvironment.getApplication();
		// The database handler keeps its connection in static fields: each test starts a new one.
		for (String name : new String[] {"mSplashIDDatabase", "mSqlReadableInstance", "mSqlWritableInstance"})
			setStatic(SplashIDDatabaseHandler.class, name);
		setStatic(SplashIDDatabase.class, "sInstance");
		// An unlocked session of a licensed account without sync, set here in the test only.
		HomeScreenActivity.STR_PWD = "secret";
		HomeScreenActivity.SELECTED_OPTION = 0;
		HomeScreenActivity.isTwoPaneLayout = false;
		RecordDetailsFragment.hasUnsavedChanges = false;
		SplashIDSharedPreferences.setUserName(context, "user@mail.example");
		SplashIDSharedPreferences.setUserType(context, 1);
		SplashIDSharedPreferences.setCloudSubscribed(context, "1");
		SplashIDSharedPreferences.setOptOutValidated(context, "1");
		SplashIDSharedPreferences.setSyncMethod(context, 3);
		SplashIDSharedPreferences.setReadoutTime(context, 0);
	}

	static void setStatic(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	HomeScreenActivity start(boolean sampleRecords) {
		new SplashIDDatabaseHandler(context).populateSamples(sampleRecords, context);
		HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static Fragment content(HomeScreenActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	ArrayList<SplashIDRecord> storedRecords() {
		return new SplashIDDatabaseHandler(context).getRecordsDBHandler().getAllRecords("All Types", "", "All Categories", "");
	}

	SplashIDRecord stored(String title) {
		for (SplashIDRecord record : storedRecords()) {
			if (title.equals(record.getValues()[0]))
				return record;
		}
		return null;
	}

	static List<String> shownTitles(RecordListFragment list) {
		List<String> titles = new ArrayList<String>();
		for (SplashIDRecord record : list.displayRecords) {
			if (!record.isHeader())
				titles.add(record.getValues()[0]);
		}
		return titles;
	}

	static void type(HomeScreenActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void open(RecordListFragment list, String title) {
		ListView listView = list.recordsListView;
		for (int i = 0; i < list.displayRecords.size(); i++) {
			if (!list.displayRecords.get(i).isHeader() && title.equals(list.displayRecords.get(i).getValues()[0])) {
				listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		idle();
	}

	@Test
	public void aRecordIsAddedFoundBySearchEditedAndDeleted() {
		HomeScreenActivity activity = start(false);
		shadowOf(activity).clickMenuItem(R.id.action_record_add);
		idle();
		assertTrue(content(activity) instanceof RecordDetailsFragment);
		type(activity, R.id.et_record_field1, "My Bank");
		type(activity, R.id.et_record_field3, "s3cret");
		shadowOf(activity).clickMenuItem(R.id.action_record_save);
		idle();
		SplashIDRecord saved = stored("My Bank");
		assertNotNull(saved);
		assertEquals("s3cret", saved.getValues()[2]);
		assertFalse(RecordDetailsFragment.hasUnsavedChanges);

		activity.onBackPressed();
		idle();
		RecordListFragment list = (RecordListFragment) content(activity);
		shadowOf(activity).clickMenuItem(R.id.action_record_search);
		type(activity, R.id.et_search, "BANK");
		assertEquals(List.of("My Bank"), shownTitles(list));
		type(activity, R.id.et_search, "nothing like it");
		assertEquals(List.of(), shownTitles(list));
		activity.onBackPressed();
		assertFalse(list.isSearchMode);
		assertEquals(List.of("My Bank"), shownTitles(list));

		open(list, "My Bank");
		shadowOf(activity).clickMenuItem(R.id.action_record_edit);
		type(activity, R.id.et_record_field2, "jdoe");
		shadowOf(activity).clickMenuItem(R.id.action_record_save);
		idle();
		assertEquals("jdoe", stored("My Bank").getValues()[1]);
		assertEquals("s3cret", stored("My Bank").getValues()[2]);

		shadowOf(activity).clickMenuItem(R.id.action_record_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(stored("My Bank"));
		assertTrue(content(activity) instanceof RecordListFragment);
		assertEquals(List.of(), shownTitles((RecordListFragment) content(activity)));
	}

	@Test
	public void aSearchStaysWithItsBarWhenARecordFoundIsClosed() {
		HomeScreenActivity activity = start(true);
		RecordListFragment list = (RecordListFragment) content(activity);
		shadowOf(activity).clickMenuItem(R.id.action_record_search);
		type(activity, R.id.et_search, "visa");
		open(list, "Visa Card [Sample]");
		activity.onBackPressed();
		idle();
		list = (RecordListFragment) content(activity);
		assertEquals(List.of("Visa Card [Sample]"), shownTitles(list));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
	}

	@Test
	public void anAccountNotYetActivatedGetsTheReminderFromTheDrawer() {
		SplashIDSharedPreferences.setUserType(context, 10);
		HomeScreenActivity activity = start(false);
		activity.findViewById(R.id.ll_settings).performClick();
		idle();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reminder.isShowing());
		assertEquals("user@mail.example", ((TextView) reminder.findViewById(R.id.tv_mail_id)).getText().toString());
		assertFalse(content(activity) instanceof SettingsListFragment);
	}

	@Test
	public void recordsAreSortedByCategoryAndFilteredByOne() {
		HomeScreenActivity activity = start(true);
		RecordListFragment list = (RecordListFragment) content(activity);
		assertEquals(10, shownTitles(list).size());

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
		HomeScreenActivity activity = start(true);
		RecordListFragment list = (RecordListFragment) content(activity);
		open(list, "Visa Card [Sample]");
		activity.findViewById(R.id.iv_details_favorite).performClick();
		assertEquals(1, stored("Visa Card [Sample]").getFlags());

		activity.onBackPressed();
		idle();
		list = (RecordListFragment) content(activity);
		assertEquals("Favorites (1)", list.smartViews.get(1).getName());
		select(list.categorySpinner, list.categoryFilters.size() + 1);
		assertEquals(List.of("Visa Card [Sample]"), shownTitles(list));
	}

	@Test
	public void backWithUnsavedChangesAsksFirst() {
		HomeScreenActivity activity = start(false);
		shadowOf(activity).clickMenuItem(R.id.action_record_add);
		idle();
		type(activity, R.id.et_record_field1, "Draft");
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your record has been edited but not saved", shadowOf(dialog).getMessage().toString());
		assertTrue(content(activity) instanceof RecordDetailsFragment);

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(content(activity) instanceof RecordListFragment);
		assertNull(stored("Draft"));
	}

	@Test
	public void logOutWipesLocalData() throws Exception {
		HomeScreenActivity activity = start(true);
		String dbPath = new SplashIDDatabaseHandler(context).getSQLDBPath();
		assertTrue(new File(dbPath).exists());
		activity.findViewById(R.id.ll_settings).performClick();
		idle();
		assertTrue(content(activity) instanceof SettingsListFragment);

		activity.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(activity.isFinishing());
		assertEquals(0, HomeScreenActivity.SELECTED_OPTION);
		assertFalse(new File(dbPath).exists());
		assertEquals("", SplashIDSharedPreferences.getUserName(context));
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null && !LaunchScreenActivity.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
	}
}
