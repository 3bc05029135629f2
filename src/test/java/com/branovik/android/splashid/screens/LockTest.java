/*
 * Drives the app's lock screens through Robolectric: each test builds the home, lock, fingerprint
 * or password-change activities, feeds them input, and hands a finishing screen's result back to
 * the activity that started it with receiveResult before resuming that activity. setUp seeds a
 * sample database under PWD and clears the static STR_PWD, so the home screen asks for a password
 * unless a test sets it; tearDown reschedules any static LockTimerTask and closes the database.
 * The helpers enter, started and idle type a password, find a screen launched for a result, and
 * drain the main looper. readAll snapshots the decrypted data so a password change can be compared
 * before and after.
 */
package com.branovik.android.splashid.screens;

import static com.branovik.android.splashid.screens.AppTestSupport.closeDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.controller.TabPagerAdapter;
import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDWorldObject;
import com.branovik.android.splashid.entities.DataBaseRecord;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.stubkeystore.AndroidKeyStoreProvider;
import com.branovik.android.splashid.utils.SplashIDApplication;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lock, unlock, idle lock and password change. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	/**
	 * The password the sample database is keyed with in setUp, and the one a correct unlock must
	 * type.
	 */
	static final String PWD = "secret12";
	/**
	 * The target of the password change; once it is applied, only this password unlocks.
	 */
	static final String NEW_PWD = "changed34";
	Application app;

	@Before
	public void setUp() {
		// Nothing listens there: the cloud calls fail at once and the jobs run on local data.
		System.setProperty("splashid.server", "http://127.0.0.1:9");
		System.setProperty("splashid.spreadsheet", "http://127.0.0.1:9/sheet");
		app = RuntimeEnvironment.getApplication();
		SplashIDSharedPreferences.setUserName(app, "user@example.com");
		SplashIDSharedPreferences.isolateApp(app, true);
		SplashIDSharedPreferences.setSyncMethod(app, 2);
		SplashIDSharedPreferences.setOptOutValidated(app, "1");
		// The static cryptor that readAll and the screens read records through is keyed with PWD
		// before the samples are added.
		SplashIDWorldObject.cryptorRecords = SplashBlowfishCryptor.createRecordDecryptor(PWD);
		SplashIDDatabaseHandler db = new SplashIDDatabaseHandler(app);
		db.populateSamples(true, app);
		// The stored database info carries PWD alongside the user name, the pair the lock tests
		// treat as right.
		db.insertDBInfo(new DataBaseRecord("SplashIDDataBase.db", 15, "Android", "user@example.com", PWD, "uid1"));
		// STR_PWD is static and outlives a test, so it is cleared here; with it null the home
		// screen starts locked and launches the lock screen.
		HomeScreenActivity.STR_PWD = null;
	}

	@After
	public void tearDown() throws Exception {
		// The timer task is held statically, so one left by a test is rescheduled here before the
		// next test runs.
		if (LockTimerTask.getTimerTask() != null) LockTimerTask.getTimerTask().rescheduleTask();
		closeDatabase(app);
	}

	@Test
	public void rightPasswordUnlocksAndReturnsToTheRecords() {
		// setup() runs create, start and resume; with STR_PWD null the home screen starts
		// NewLockScreenActivity for a result.
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		IntentForResult lock = started(home.get(), NewLockScreenActivity.class);
		assertNotNull(lock);
		// Home is paused and stopped as the lock screen covers it, so the later restart and resume
		// follow the same path as a real return.
		home.pause().stop();
		NewLockScreenActivity screen = Robolectric.buildActivity(NewLockScreenActivity.class, lock.intent).setup().get();
		enter(screen, PWD);
		assertTrue(screen.isFinishing());
		assertEquals("true", shadowOf(screen).getResultIntent().getStringExtra("result"));
		// Separately built activities don't pass results to each other, so the lock screen's code
		// and intent are delivered to home by hand.
		shadowOf(home.get()).receiveResult(lock.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		home.restart().resume();
		idle();
		// Unlocking leaves the typed password in STR_PWD for the rest of the session.
		assertEquals(PWD, HomeScreenActivity.STR_PWD);
		assertFalse(SplashIDSharedPreferences.isScreenLocked(app));
		// started() consumed the first lock launch, so null here means home started no new lock
		// screen on resume.
		assertNull(started(home.get(), NewLockScreenActivity.class));
		assertTrue(home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecordListFragment);
	}

	@Test
	public void aFingerprintThatCantBeUsedLeavesThePasswordScreen() {
		// Here the device has no fingerprint sensor: the password is asked.
		SplashIDSharedPreferences.setFingerprintUse(app, true);
		// With fingerprint use turned on, home asks FingerprintActivity instead of the password
		// screen.
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		IntentForResult finger = started(home.get(), FingerprintActivity.class);
		assertNotNull(finger);
		home.pause().stop();
		FingerprintActivity screen = Robolectric.buildActivity(FingerprintActivity.class, finger.intent).setup().get();
		// The emulated device has no sensor hardware, so the fingerprint screen finishes during
		// setup without waiting.
		assertTrue(screen.isFinishing());
		shadowOf(home.get()).receiveResult(finger.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		home.restart().resume();
		// After its result STR_PWD is still null, and home falls back to launching the password
		// lock.
		assertNull(HomeScreenActivity.STR_PWD);
		assertNotNull(started(home.get(), NewLockScreenActivity.class));
	}

	@Test
	public void theFingerprintTurnedOnInTheSettingsUnlocks() throws Exception {
		// The device: its keystore, a secure screen lock and an enrolled finger.
		AndroidKeyStoreProvider.install();
		// A secure keyguard, detected hardware and one enrolled fingerprint are the device
		// conditions set up for the fingerprint path.
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		// A preset STR_PWD makes home come up unlocked, so the settings can be reached without a
		// lock screen first.
		HomeScreenActivity.STR_PWD = PWD;
		SplashIDSharedPreferences.setResetTime(app, System.currentTimeMillis());
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		// The actions list holds the fingerprint toggle and the lock-now button that the rest of
		// the test presses.
		home.get().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, ActionsListFragment.newInstance()).commitNow();
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.rl_fingerprint).getVisibility());
		home.get().findViewById(R.id.tb_fingerprint).performClick();
		// Turning the toggle on stores the fingerprint data off the main thread; this polls up to
		// 200 times at 20 ms, about 4 seconds, until readStoredFingerprint returns something.
		for (int i = 0; i < 200 && new SplashIDDatabaseHandler(app).readStoredFingerprint() == null; i++) Thread.sleep(20);

		// Lock now sends home to FingerprintActivity rather than the password screen, because
		// fingerprint use is now on.
		home.get().findViewById(R.id.btn_lock_now).performClick();
		IntentForResult finger = started(home.get(), FingerprintActivity.class);
		assertNotNull(finger);
		home.pause().stop();
		FingerprintActivity screen = Robolectric.buildActivity(FingerprintActivity.class, finger.intent).setup().get();
		// Unlike the no-sensor case, this screen stays open waiting for the sensor.
		assertFalse(screen.isFinishing());
		// The shadow sensor reports a match; the screen finishes with result "true" and hands back
		// the stored password.
		sensor.authenticationSucceeds();
		assertTrue(screen.isFinishing());
		assertEquals("true", shadowOf(screen).getResultIntent().getStringExtra("result"));
		assertEquals(PWD, shadowOf(screen).getResultIntent().getStringExtra("password"));
		shadowOf(home.get()).receiveResult(finger.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		home.restart().resume();
		assertFalse(SplashIDSharedPreferences.isScreenLocked(app));
		assertNull(started(home.get(), FingerprintActivity.class));
	}

	@Test
	public void wrongPasswordsAreCountedAndTheTenthLocksTheAccount() throws Exception {
		NewLockScreenActivity screen = Robolectric.buildActivity(NewLockScreenActivity.class).setup().get();
		enter(screen, "wrong1");
		// Each wrong entry adds one to the counter kept in preferences, and the screen stays open.
		assertEquals(1, SplashIDSharedPreferences.getIncorrectAttempt(app));
		assertFalse(screen.isFinishing());
		enter(screen, "wrong2");
		enter(screen, "wrong3");
		// From the third failure the sign-in button waits.
		assertFalse(((TabPagerAdapter) screen.viewPager.getAdapter()).alphaFragment.signInButton.isEnabled());
		// Entries four to ten bring the count to exactly ten.
		for (int i = 4; i <= 10; i++) enter(screen, "wrong" + i);
		assertEquals(10, SplashIDSharedPreferences.getIncorrectAttempt(app));

		// lockAccount runs on a thread; the block dialog follows it.
		String blocked = app.getString(R.string.msg_entered_incorrect_pwd_10_times);
		// Polls up to 200 times at 20 ms, draining the looper each time so the dialog posted from
		// the background thread appears; matching on the message skips any other dialog that is
		// latest.
		AlertDialog dialog = null;
		for (int i = 0; i < 200 && dialog == null; i++) {
			Thread.sleep(20);
			idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && blocked.equals(String.valueOf(shadowOf(latest).getMessage()))) dialog = latest;
		}
		assertNotNull(dialog);
		// Accepting the block dialog closes the lock screen with result "false".
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		assertEquals("false", shadowOf(screen).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void theIdleTimerLocks() {
		HomeScreenActivity.STR_PWD = PWD;
		// A timeout of 1, with the reset time set to now, gives the idle timer a one-minute window
		// starting at the test's start.
		SplashIDSharedPreferences.setReadoutTime(app, 1);
		SplashIDSharedPreferences.setResetTime(app, System.currentTimeMillis());
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		assertNull(started(home.get(), NewLockScreenActivity.class));
		LockTimerTask timer = LockTimerTask.getTimerTask();
		// Run right after start, elapsed time is under the minute, so no lock screen is started.
		timer.run();
		assertNull(started(home.get(), NewLockScreenActivity.class));

		// Moving startTime back 2 * 60 * 1000 = 120000 ms puts elapsed time at two minutes, past
		// the one-minute timeout, so the next run locks.
		timer.startTime -= 2 * 60 * 1000;
		timer.run();
		IntentForResult lock = started(home.get(), NewLockScreenActivity.class);
		assertNotNull(lock);
		// The idle lock is launched with request code 99.
		assertEquals(99, lock.requestCode);

		// With no screen visible the lock is kept and shown on return.
		timer.resetRecipient(home.get());
		home.pause();
		// Moved back another two minutes so this run is again past the timeout.
		timer.startTime -= 2 * 60 * 1000;
		timer.run();
		// With home paused, the run records the lock in preferences instead of launching a screen,
		// and resume then shows it.
		assertTrue(SplashIDSharedPreferences.isScreenLocked(app));
		home.resume();
		assertNotNull(started(home.get(), NewLockScreenActivity.class));
	}

	@Test
	public void leavingTheAppWithLockOnExitLocksTheSyncScreens() {
		SplashIDSharedPreferences.setShouldLockOnExit(app, true);
		ActivityController<HelpAboutSync> help = Robolectric.buildActivity(HelpAboutSync.class).setup();
		// Another screen of the app coming up is not leaving it.
		help.windowFocusChanged(false).pause();
		// Telling the application another screen resumed before stop makes this stop count as
		// moving within the app, not leaving it.
		SplashIDApplication.activityResumed();
		help.stop();
		assertFalse(SplashIDSharedPreferences.isScreenLocked(app));

		help.restart().resume().windowFocusChanged(true);
		// This time no other screen resumes between pause and stop, so the app counts as left and
		// the locked flag is set.
		help.windowFocusChanged(false).pause().stop();
		assertTrue(SplashIDSharedPreferences.isScreenLocked(app));
		help.restart().resume();
		// On return the sync help screen itself launches the lock screen for a result.
		IntentForResult lock = started(help.get(), NewLockScreenActivity.class);
		assertNotNull(lock);
		// Back on the lock screen answers "false": the screen closes too.
		shadowOf(help.get()).receiveResult(lock.intent, Activity.RESULT_OK, new Intent().putExtra("result", "false"));
		assertTrue(help.get().isFinishing());
	}

	@Test
	public void aPasswordChangeReencryptsEveryRecordTypeAndCategory() {
		// Snapshot of all decrypted data under the old password, to compare after the change.
		List<String> before = readAll();
		// The change screen works from the current password held in STR_PWD.
		HomeScreenActivity.STR_PWD = PWD;
		UserPasswordActivity change = Robolectric.buildActivity(UserPasswordActivity.class,
				new Intent().putExtra("change_pwd", true)).setup().get();
		AlphaNumericFragment form = ((TabPagerAdapter) change.viewPager.getAdapter()).alphaFragment;
		form.newPasswordField.setText(NEW_PWD);
		form.confirmField.setText(NEW_PWD);
		form.hintField.setText("hint");
		// Submitting re-encrypts the data and finishes the screen with the new password in its
		// result.
		form.signInButton.performClick();
		idle();
		assertTrue(change.isFinishing());
		assertEquals(NEW_PWD, shadowOf(change).getResultIntent().getStringExtra("password"));

		// Reading with a cryptor keyed by the new password must give the same strings, which holds
		// only if every record, type and category was rewritten.
		SplashIDWorldObject.cryptorRecords = SplashBlowfishCryptor.createRecordDecryptor(NEW_PWD);
		assertEquals(before, readAll());

		NewLockScreenActivity screen = Robolectric.buildActivity(NewLockScreenActivity.class).setup().get();
		// The old password is now rejected and counted as one wrong attempt; only the new one
		// unlocks.
		enter(screen, PWD);
		assertFalse(screen.isFinishing());
		assertEquals(1, SplashIDSharedPreferences.getIncorrectAttempt(app));
		enter(screen, NEW_PWD);
		assertTrue(screen.isFinishing());
		assertEquals(NEW_PWD, shadowOf(screen).getResultIntent().getStringExtra("password"));
	}

	/** Every record's values and notes, every type and category name, as the current cryptor reads them. */
	List<String> readAll() {
		SplashIDDatabaseHandler db = new SplashIDDatabaseHandler(app);
		List<String> all = new ArrayList<>();
		RecordDBHandler records = db.getRecordsDBHandler();
		// Column 0 of this cursor is the record id that getDataRecord loads.
		Cursor duids = records.getAllRecDuidCursor();
		while (duids.moveToNext()) {
			SplashIDRecord record = records.getDataRecord(duids.getLong(0));
			all.add(Arrays.toString(record.getValues()) + record.getNotes());
		}
		duids.close();
		for (SplashIDType type : db.getTypesDBHandler().getTypes()) all.add(type.getName());
		for (SplashIDCategory category : db.getCategoryDBHandler().getCategories()) all.add(category.getName());
		// More than four entries are required, so an empty or near-empty read can't make the
		// before and after lists match trivially.
		assertTrue(all.size() > 4);
		return all;
	}

	/** Types the password in the ABC tab and signs in. */
	static void enter(NewLockScreenActivity screen, String password) {
		// alphaFragment is the ABC tab held by the pager adapter.
		AlphaNumericFragment abc = ((TabPagerAdapter) screen.viewPager.getAdapter()).alphaFragment;
		abc.passwordField.setText(password);
		abc.signInButton.performClick();
		// Drained so the work the click posts has run before the caller asserts.
		idle();
	}

	/** The next screen of that class that the activity started for a result, or null. */
	static IntentForResult started(Activity activity, Class<?> screen) {
		IntentForResult next;
		// Each call removes entries from the shadow's queue, dropping those for other classes, so
		// a later call sees only screens started afterwards.
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (screen.getName().equals(next.intent.getComponent().getClassName())) return next;
		}
		return null;
	}

	static void idle() {
		// Runs the tasks queued on the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
