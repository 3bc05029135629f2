/*
 * Walks through the settings screens on a started HomeScreenActivity, opening each section with
 * openSetting or the drawer and checking both what the screen shows and what it stores in
 * preferences or the database. setUp prepares the session from AppTestSupport, clears the static
 * LockTimerTask and marks the account licensed. Tests that touch the account first call
 * signUpOnServer, which starts the local cloud server that tearDown later stops. Records are added
 * through AppTestSupport.add and read back by storedTitles, which takes each stored record's first
 * value as its title.
 */
package com.branovik.android.splashid.screens;

import static com.branovik.android.splashid.screens.AppTestSupport.UNFILED;
import static com.branovik.android.splashid.screens.AppTestSupport.add;
import static com.branovik.android.splashid.screens.AppTestSupport.confirm;
import static com.branovik.android.splashid.screens.AppTestSupport.content;
import static com.branovik.android.splashid.screens.AppTestSupport.idle;
import static com.branovik.android.splashid.screens.AppTestSupport.licensed;
import static com.branovik.android.splashid.screens.AppTestSupport.openSetting;
import static com.branovik.android.splashid.screens.AppTestSupport.record;
import static com.branovik.android.splashid.screens.AppTestSupport.session;
import static com.branovik.android.splashid.screens.AppTestSupport.shownTitles;
import static com.branovik.android.splashid.screens.AppTestSupport.signUp;
import static com.branovik.android.splashid.screens.AppTestSupport.start;
import static com.branovik.android.splashid.screens.AppTestSupport.startServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stopServer;
import static com.branovik.android.splashid.screens.AppTestSupport.storedRecords;
import static com.branovik.android.splashid.screens.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.datahandler.SplashIDDatabase;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.DataBaseRecord;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings screens: the lock timeout, the password generator, de-dupe, the dashboard's
 * password counts, the storage backup, and the account's sync method and email, each opened as the
 * settings list or the drawer opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The category the tests file web-login records under; the dashboard counts only records in
	 * it.
	 */
	static final String WEB_LOGINS = "0000000000000012";

	Context context;
	CloudServer server;

	@Before
	public void setUp() throws Exception {
		context = session();
		// Cleared so getTimerTask returns only a timer started during this test.
		LockTimerTask.lockTimerTask = null;
		SplashIDSharedPreferences.setUserName(context, "user@mail.example");
		licensed(context);
	}

	@After
	public void tearDown() {
		// The timer is static, so one started here is rescheduled before the next test.
		if (LockTimerTask.getTimerTask() != null)
			LockTimerTask.getTimerTask().rescheduleTask();
		if (server != null)
			stopServer(server);
	}

	/** The replacement cloud service with this account on it, and the database's password crib. */
	void signUpOnServer() throws Exception {
		// The server keeps the account, and the database info is stored with the same password it
		// was signed up with.
		server = startServer();
		signUp(context, "user@mail.example", "secret");
		new SplashIDDatabaseHandler(context).insertDBInfo(
				new DataBaseRecord("SplashIDDataBase.db", 15, "Android", "user@mail.example", "secret", "user@mail.example"));
	}

	List<String> storedTitles() {
		List<String> titles = new ArrayList<String>();
		// The first value of a record is its title.
		for (SplashIDRecord record : storedRecords())
			titles.add(record.getValues()[0]);
		return titles;
	}

	@Test
	public void theChosenTimeoutIsSavedAndTheLockTimerLocksAfterIt() {
		HomeScreenActivity activity = start(false).get();
		openSetting(activity, SettingsListFragment.SETTINGS.SECURITY);
		activity.findViewById(R.id.rl_timeout_setting).performClick();
		ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The fifth option, index 4, is saved as timeout 5 and shown as "5 minutes".
		options.performItemClick(options.getAdapter().getView(4, null, options), 4, 4);
		idle();
		assertEquals(5, SplashIDSharedPreferences.getReadoutTime(context));
		assertEquals("5 minutes", ((TextView) activity.findViewById(R.id.tv_timeout_value)).getText().toString());

		LockTimerTask timer = LockTimerTask.getTimerTask();
		assertNotNull(timer);
		// Drains earlier started activities so the checks below see only launches made by
		// lockWindow.
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		// Four minutes elapsed is under the five-minute timeout, so no lock screen is started.
		timer.startTime = System.currentTimeMillis() - 4 * 60000L;
		timer.lockWindow();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Six minutes is past the timeout, so lockWindow starts the lock screen.
		timer.startTime = System.currentTimeMillis() - 6 * 60000L;
		timer.lockWindow();
		Intent lock = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewLockScreenActivity.class.getName(), lock.getComponent().getClassName());
		timer.rescheduleTask();
	}

	@Test
	public void aSixteenDigitPasswordIsGeneratedIntoThePasswordView() {
		HomeScreenActivity activity = start(false).get();
		openSetting(activity, SettingsListFragment.SETTINGS.SECURITY);
		activity.findViewById(R.id.rl_generate_password).performClick();
		idle();
		assertTrue(content(activity) instanceof GeneratePasswordFragment);
		// Lower and upper case are on at first, with digits: only digits stay asked for.
		activity.findViewById(R.id.passwordsmallcharacters).performClick();
		activity.findViewById(R.id.passwordcapitalcharacters).performClick();
		((SeekBar) activity.findViewById(R.id.seek)).setProgress(16);
		idle();
		String password = ((TextView) activity.findViewById(R.id.password)).getText().toString();
		// The password is the failure message, so a wrong value shows what was generated.
		assertTrue(password, password.matches("[0-9]{16}"));
	}

	@Test
	public void deDupeDeletesTheCopiesAndKeepsOne() {
		HomeScreenActivity activity = start(false).get();
		add(record(UNFILED, "Gym", "1234"));
		for (int i = 0; i < 3; i++)
			add(record(WEB_LOGINS, "Mail", "pa55word"));
		openSetting(activity, SettingsListFragment.SETTINGS.MANAGE);
		activity.findViewById(R.id.ll_dedupe).performClick();
		idle();
		assertTrue(content(activity) instanceof DeDupeFragment);
		// Each copy to delete is listed once: the two earlier "Mail" records.
		assertEquals(2, ((DeDupeFragment) content(activity)).listView.getAdapter().getCount());

		shadowOf(activity).clickMenuItem(DeDupeFragment.DELETE_ALL);
		confirm();
		// After deleting all copies, one record of each title remains.
		assertEquals(List.of("Gym", "Mail"), storedTitles());
	}

	@Test
	public void theDashboardCountsWeakOldAndRepeatedWebLoginPasswords() throws Exception {
		// The dashboard is for paid plans: the test sets one.
		SplashIDSharedPreferences.setUserPlan(context, "Pro");
		HomeScreenActivity activity = start(false).get();
		// Five web logins: "ab1" and "abcdefgh" are the weak pair, "Str0ngPass" appears twice, and
		// "Old" is backdated; the unfiled "Locker" stays out of the counts.
		add(record(WEB_LOGINS, "Short", "ab1"));
		add(record(WEB_LOGINS, "Letters", "abcdefgh"));
		add(record(WEB_LOGINS, "Shop", "Str0ngPass"));
		add(record(WEB_LOGINS, "Forum", "Str0ngPass"));
		long old = add(record(WEB_LOGINS, "Old", "An0therOne"));
		add(record(UNFILED, "Locker", "1"));
		// DATESTAMP is in seconds, so milliseconds are divided by 1000; two years back is 2 * 365
		// * 24 * 3600 = 63072000 seconds.
		long twoYearsAgo = System.currentTimeMillis() / 1000 - 2 * 365 * 24 * 3600L;
		SplashIDDatabase.getInstance(context).getWritableDatabase().execSQL(
				"update recordstable set DATESTAMP = ? where duid = ?", new Object[] {twoYearsAgo, old});

		// Without cloud sync the drawer offers the dashboard in limited mode.
		activity.openDashboardScreen();
		// In this dialog the negative button is the one that goes on to the dashboard.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(content(activity) instanceof DashboardFragment);
		TextView weak = (TextView) activity.findViewById(R.id.tv_weak_pwd);
		TextView oldLabel = (TextView) activity.findViewById(R.id.tv_old_pwd);
		TextView repeated = (TextView) activity.findViewById(R.id.tv_repeated_pwd);
		// The counts are filled in asynchronously, so the test waits until all three labels have
		// text.
		waitFor(() -> weak.getText().length() > 0 && oldLabel.getText().length() > 0 && repeated.getText().length() > 0);
		assertEquals("2 out of 5 weblogins", weak.getText().toString());
		assertEquals("1 out of 5 weblogins", oldLabel.getText().toString());
		assertEquals("2 out of 5 weblogins", repeated.getText().toString());

		activity.findViewById(R.id.btn_weak_view_and_fix).performClick();
		idle();
		RecordListFragment list = (RecordListFragment) content(activity);
		// View and fix lists the two weak passwords' records, in this order.
		assertEquals(List.of("Letters", "Short"), shownTitles(list));
	}

	@Test
	public void aStorageBackupThenRestoreBringsTheRecordsBack() throws Exception {
		// A running lock timer, as a session with the default timeout has: the restore locks.
		SplashIDSharedPreferences.setReadoutTime(context, 5);
		SplashIDSharedPreferences.setResetTime(context, System.currentTimeMillis());
		HomeScreenActivity activity = start(false).get();
		add(record(WEB_LOGINS, "Bank", "s3cretPin"));
		openSetting(activity, SettingsListFragment.SETTINGS.MANAGE);

		activity.findViewById(R.id.ll_backup).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming starts the backup; a new dialog replacing the question means it has finished.
		confirm();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertEquals(context.getString(R.string.backup_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Delete all clears the records, so the restore alone must bring "Bank" back.
		activity.findViewById(R.id.ll_delete_all).performClick();
		confirm();
		assertEquals(List.of(), storedTitles());

		activity.findViewById(R.id.ll_restore).performClick();
		confirm();
		// The restore locks the screen when done, so the lock flag is what the test waits on.
		waitFor(() -> SplashIDSharedPreferences.isScreenLocked(context));
		assertEquals(List.of("Bank"), storedTitles());

		// A backup file that is not a database is refused, and the records stay.
		Files.write(new File(ManageListFragment.backupFolder(), "com.splashid_records.db").toPath(), "not a database".getBytes());
		activity.findViewById(R.id.ll_restore).performClick();
		confirm();
		waitFor(() -> context.getString(R.string.restore_dbcorruptalert).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(List.of("Bank"), storedTitles());
	}

	@Test
	public void theSyncMethodIsChangedOnTheAccount() throws Exception {
		signUpOnServer();
		HomeScreenActivity activity = start(false).get();
		openSetting(activity, SettingsListFragment.SETTINGS.ACCOUNT_INFO);
		activity.findViewById(R.id.ll_account_sync).performClick();
		idle();
		((RadioGroup) activity.findViewById(R.id.sync_option)).check(R.id.wifi_sync_check);
		shadowOf(activity).clickMenuItem(R.id.action_done);
		waitFor(() -> content(activity) instanceof AccountInfoListFragment);
		assertEquals(2, SplashIDSharedPreferences.getSyncMethod(context));
	}

	@Test
	public void theEmailIsChangedOnlyWithTheRightPassword() throws Exception {
		signUpOnServer();
		HomeScreenActivity activity = start(false).get();
		openSetting(activity, SettingsListFragment.SETTINGS.ACCOUNT_INFO);
		activity.findViewById(R.id.btn_change_email).performClick();
		idle();
		((EditText) activity.findViewById(R.id.et_new_email)).setText("new@mail.example");
		((EditText) activity.findViewById(R.id.et_confirm_email)).setText("new@mail.example");
		((EditText) activity.findViewById(R.id.et_password)).setText("wrong");
		// A wrong password gets an immediate alert, and the email stays unchanged.
		activity.findViewById(R.id.btn_change).performClick();
		assertEquals("You entered incorrect password. Please try again",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) activity.findViewById(R.id.et_password)).setText("secret");
		activity.findViewById(R.id.btn_change).performClick();
		// With the right password the new email lands in preferences and in the stored database
		// info.
		waitFor(() -> "new@mail.example".equals(SplashIDSharedPreferences.getUserName(context)));
		assertEquals("new@mail.example", new SplashIDDatabaseHandler(context).readStoredUserName());
		// Confirming the success dialog returns to the account info list.
		confirm();
		assertTrue(content(activity) instanceof AccountInfoListFragment);
	}

	@Test
	public void theStandaloneSwitchOfAPaidPlanTakesTheAppOffline() {
		// Standalone is offered to paid plans without cloud sync: the test sets one.
		SplashIDSharedPreferences.setUserPlan(context, "Pro");
		HomeScreenActivity activity = start(false).get();
		openSetting(activity, SettingsListFragment.SETTINGS.ACCOUNT_INFO);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_standalone).getVisibility());
		// The switch turns the app isolated and replaces the password text with the offline
		// message.
		activity.findViewById(R.id.sw_standalone).performClick();
		assertTrue(SplashIDSharedPreferences.isIsolatedApp(context));
		assertEquals(context.getString(R.string.offline_msg),
				((TextView) activity.findViewById(R.id.tv_change_pwd_text)).getText().toString());
	}
}
