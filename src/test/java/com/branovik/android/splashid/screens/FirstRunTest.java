/*
 * Robolectric tests drive the first-run screens one after another against a CloudServer that each
 * test starts for itself. Each test builds an activity, fills in its views and clicks. It then
 * polls for the intent that activity started and builds the next screen from that intent, so
 * extras such as "sign_up" travel the same way they would in the app. HomeScreenActivity.STR_PWD
 * and the LaunchRegDetailsActivity consent flags are static, so setUp clears them. Each test ends
 * by checking the server's answer and what the device kept: preferences, STR_PWD and the encrypted
 * password crib in the database.
 */
package com.branovik.android.splashid.screens;

import static com.branovik.android.splashid.screens.AppTestSupport.closeDatabase;
import static com.branovik.android.splashid.screens.AppTestSupport.idle;
import static com.branovik.android.splashid.screens.AppTestSupport.signUp;
import static com.branovik.android.splashid.screens.AppTestSupport.startServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stopServer;
import static com.branovik.android.splashid.screens.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.controller.TabPagerAdapter;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.screens.AppTestSupport.Reply;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

/** A new user starts the app and makes an account, or signs in to one. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	static final String EMAIL = "new.user@example.com";
	static final String PWD = "Secret-42";
	/**
	 * Filled in setUp: the test application and the server that the app's web calls reach during
	 * this test.
	 */
	Application app;
	CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		app = RuntimeEnvironment.getApplication();
		// These fields are static, so clearing them here keeps one test's password or consent
		// answers from reaching the next test.
		HomeScreenActivity.STR_PWD = null;
		LaunchRegDetailsActivity.StrEUBool = false;
		LaunchRegDetailsActivity.StrEmailBool = false;
		LaunchRegDetailsActivity.StrMarketingBool = false;
	}

	@After
	public void tearDown() throws Exception {
		// Stops the server before the database is closed; both are set up again for every test.
		stopServer(server);
		closeDatabase(app);
	}

	@Test
	public void signUpWithATextPassword() {
		// freshInstall goes through the launch screen and returns the intent for this email
		// screen, so the activity starts the way it would after Get started.
		UserNameActivity name = Robolectric.buildActivity(UserNameActivity.class, freshInstall()).setup().get();
		((EditText) name.findViewById(R.id.addedit)).setText(EMAIL);
		// No account exists for EMAIL yet, so OK leads to the consent screen (asserted next) and
		// not to the password screen.
		name.findViewById(R.id.addok).performClick();
		Intent next = nextStarted(name, LaunchRegDetailsActivity.class);
		assertEquals(EMAIL, SplashIDSharedPreferences.getUserName(app));

		LaunchRegDetailsActivity consent = Robolectric.buildActivity(LaunchRegDetailsActivity.class, next).setup().get();
		((RadioButton) consent.findViewById(R.id.radioButtonEUNo)).setChecked(true);
		consent.findViewById(R.id.btn_reg_details).performClick();
		// The consent screen passes sign_up=true on, which puts the password screen into
		// account-creation mode.
		next = nextStarted(consent, UserPasswordActivity.class);
		assertTrue(next.getBooleanExtra("sign_up", false));

		UserPasswordActivity password = Robolectric.buildActivity(UserPasswordActivity.class, next).setup().get();
		// The text-password tab is the alphaFragment held by the pager's adapter; its fields are
		// filled in directly.
		AlphaNumericFragment abc = ((TabPagerAdapter) password.viewPager.getAdapter()).alphaFragment;
		abc.passwordField.setText(PWD);
		abc.confirmField.setText(PWD);
		abc.hintField.setText("my hint");
		// The click sends the sign up to the server; nextStarted polls until the reply has moved
		// the app on to the sync choice.
		abc.signInButton.performClick();
		nextStarted(password, SyncSelectionActivity.class);

		// The server made the account and let it in; the device keeps the password's crib.
		assertTrue(SplashIDSharedPreferences.isPwdCorrect(app));
		assertEquals(PWD, HomeScreenActivity.STR_PWD);
		assertTrue(SplashIDSharedPreferences.isSplashIDSevenSetupDone(app));
		// The stored bytes must match a crib that SplashBlowfishCryptor builds from the same
		// password, so the database value is tied to PWD.
		assertArrayEquals(crib(PWD), new SplashIDDatabaseHandler(app).getEncryptedPwd());
	}

	@Test
	public void signInToAnExistingAccountOnAFreshInstall() {
		// The account is made on the server first, so the email screen finds it and goes straight
		// to the password screen with sign_up false.
		makeAccount(PWD);
		UserNameActivity name = Robolectric.buildActivity(UserNameActivity.class, freshInstall()).setup().get();
		((EditText) name.findViewById(R.id.addedit)).setText(EMAIL);
		name.findViewById(R.id.addok).performClick();
		Intent next = nextStarted(name, UserPasswordActivity.class);
		assertFalse(next.getBooleanExtra("sign_up", false));

		UserPasswordActivity password = Robolectric.buildActivity(UserPasswordActivity.class, next).setup().get();
		AlphaNumericFragment abc = ((TabPagerAdapter) password.viewPager.getAdapter()).alphaFragment;
		// A wrong password is refused by the server and nothing opens.
		abc.passwordField.setText("not-it-1");
		abc.signInButton.performClick();
		// The server is asked in the background, so the test polls until the incorrect-password
		// alert appears.
		waitFor(() -> latestAlert(app.getString(R.string.msg_pwd_incorrect)) != null);
		assertNull(shadowOf(password).getNextStartedActivity());
		assertFalse(SplashIDSharedPreferences.isSplashIDSevenSetupDone(app));

		abc.passwordField.setText(PWD);
		abc.signInButton.performClick();
		// Signing in to an existing account goes straight to the home screen, while a new sign up
		// in the first test goes to the sync choice.
		nextStarted(password, HomeScreenActivity.class);
		assertEquals(PWD, HomeScreenActivity.STR_PWD);
		assertTrue(SplashIDSharedPreferences.isSplashIDSevenSetupDone(app));
		assertArrayEquals(crib(PWD), new SplashIDDatabaseHandler(app).getEncryptedPwd());
		// A sign in on a fresh install starts from the sample categories and types.
		assertFalse(new SplashIDDatabaseHandler(app).getTypesDBHandler().getTypes().isEmpty());
	}

	@Test
	public void aPatternPassword() {
		// Setting the user name directly skips the launch and email screens; the password screen
		// reads the name from preferences.
		SplashIDSharedPreferences.setUserName(app, EMAIL);
		UserPasswordActivity password = Robolectric.buildActivity(UserPasswordActivity.class,
				new Intent().putExtra("sign_up", true)).setup().get();
		// Switching tabs only queues the pattern fragment; idle lets it be created, and then it is
		// found among the activity's fragments by type.
		password.getActionBar().setSelectedNavigationItem(TabPagerAdapter.TabOptions.TAB_PATTERN);
		idle();
		LockPatternFragment tab = null;
		for (Fragment fragment : password.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof LockPatternFragment) tab = (LockPatternFragment) fragment;
		}
		assertNotNull(tab);

		// Three dots are too few. The info text asks for 4 dots and the confirm button stays
		// disabled.
		draw(tab.patternView, 0, 1, 2);
		assertEquals(app.getResources().getQuantityString(R.plurals.alp_pmsg_connect_x_dots, 4, 4), tab.infoView.getText().toString());
		assertFalse(tab.confirmButton.isEnabled());
		// Across the top row and down: the dots 1, 2, 3 and 6.
		draw(tab.patternView, 0, 1, 2, 5);
		assertTrue(tab.confirmButton.isEnabled());
		// The first click accepts the pattern and starts the confirmation step, so the button is
		// disabled again until a matching pattern is drawn.
		tab.confirmButton.performClick();
		assertFalse(tab.confirmButton.isEnabled());
		// Dots 0, 3, 6, 7 go down the left column and along the bottom, a different pattern, so
		// confirmation stays off.
		draw(tab.patternView, 0, 3, 6, 7);
		assertFalse("a different pattern", tab.confirmButton.isEnabled());
		draw(tab.patternView, 0, 1, 2, 5);
		assertTrue(tab.confirmButton.isEnabled());
		tab.hintField.setText("top row, then down");
		tab.confirmButton.performClick();

		nextStarted(password, SyncSelectionActivity.class);
		// The pattern becomes the password as its dots numbered from 1. For example, ids 0, 1, 2,
		// 5 become "1", "2", "3", "6", which gives "1236".
		assertEquals("1236", HomeScreenActivity.STR_PWD);
		assertArrayEquals(crib("1236"), new SplashIDDatabaseHandler(app).getEncryptedPwd());
		assertEquals(2, SplashIDSharedPreferences.getLoginPreference(app));
	}

	@Test
	public void theChoiceOfSyncMethod() {
		makeAccount(PWD);
		SplashIDSharedPreferences.setUserName(app, EMAIL);
		// Built with no intent; the user name and the server account set up just above are all the
		// screen needs.
		SyncSelectionActivity sync = Robolectric.buildActivity(SyncSelectionActivity.class).setup().get();
		assertTrue("cloud is offered first", ((RadioButton) sync.findViewById(R.id.cloud_sync_check)).isChecked());
		((RadioButton) sync.findViewById(R.id.wifi_sync_check)).setChecked(true);

		// Without the account's password the server keeps nothing, and neither does the device.
		HomeScreenActivity.STR_PWD = "not-it-1";
		sync.findViewById(R.id.sync_select).performClick();
		waitFor(() -> latestAlert("The sync method was not saved") != null);
		assertNull(shadowOf(sync).getNextStartedActivity());
		// The refused save leaves the stored sync method at its default of 0 rather than the Wi-Fi
		// choice.
		assertEquals(0, SplashIDSharedPreferences.getSyncMethod(app));

		HomeScreenActivity.STR_PWD = PWD;
		sync.findViewById(R.id.sync_select).performClick();
		nextStarted(sync, HomeScreenActivity.class);
		assertTrue(sync.isFinishing());
		// With the right password, the Wi-Fi choice is kept on the device as 2 and the screen
		// finishes on its way to the home screen.
		assertEquals(2, SplashIDSharedPreferences.getSyncMethod(app));
	}

	@Test
	public void theTextPasswordRules() {
		SplashIDSharedPreferences.setUserName(app, EMAIL);
		UserPasswordActivity password = Robolectric.buildActivity(UserPasswordActivity.class,
				new Intent().putExtra("sign_up", true)).setup().get();
		AlphaNumericFragment abc = ((TabPagerAdapter) password.viewPager.getAdapter()).alphaFragment;
		// Each row holds a password, its confirmation and the alert expected for them: empty,
		// mismatched, and "aaaa", which has only one distinct character.
		String[][] refused = {
				{ "", "", "Password can not be empty." },
				{ "abc123", "abc124", app.getString(R.string.msg_new_confirm_pwd_mismatch) },
				{ "aaaa", "aaaa", app.getString(R.string.msg_pwd_must_have_2chars_2unique_chars) } };
		for (String[] row : refused) {
			abc.passwordField.setText(row[0]);
			abc.confirmField.setText(row[1]);
			abc.signInButton.performClick();
			// idle runs the work the click posted, so the alert for this row is the latest one
			// when it is checked.
			idle();
			assertNotNull(row[2], latestAlert(row[2]));
		}
		assertNull(shadowOf(password).getNextStartedActivity());
		// checkUser asks the server directly, so this reads the server's state and not anything
		// the activity kept.
		assertEquals("nothing reached the server", 7, checkUser().getAuth());
	}

	@Test
	public void aVolumeLicenceAsksForTwelveLettersAndDigits() {
		SplashIDSharedPreferences.setUserName(app, EMAIL);
		// The volume licence makes the change-password screen apply the stricter rule checked
		// below.
		SplashIDSharedPreferences.setVolumeLicensedUser(app, 10);
		UserPasswordActivity change = Robolectric.buildActivity(UserPasswordActivity.class,
				new Intent().putExtra("change_pwd", true)).setup().get();
		AlphaNumericFragment abc = ((TabPagerAdapter) change.viewPager.getAdapter()).alphaFragment;
		String rule = app.getString(R.string.password_should_be_minimum_8_character_alphanumeric_value);
		// Each of these fails in a different way: 11 characters of letters and digits are too
		// short, twelve letters have no digit, and twelve digits have no letter.
		for (String tooWeak : new String[] { "abcdef12345", "abcdefghijkl", "123456789012" }) {
			// Clearing the toasts means the latest toast can only come from this click.
			ShadowToast.reset();
			abc.newPasswordField.setText(tooWeak);
			abc.signInButton.performClick();
			idle();
			assertEquals(tooWeak, rule, ShadowToast.getTextOfLatestToast());
		}
		// Twelve letters and digits pass this rule and meet the next one: the confirmation.
		ShadowToast.reset();
		abc.newPasswordField.setText("abcdef123456");
		// An empty confirmation shows that the strength rule passed and the next check, for the
		// confirmation, is the one that refused.
		abc.confirmField.setText("");
		abc.signInButton.performClick();
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNotNull(latestAlert("Password can not be empty."));
		// A volume licence has no pattern tab.
		assertEquals(2, change.getActionBar().getTabCount());
	}

	/**
	 * A fresh install as a phone starts it, with shared storage and the permissions granted: the
	 * launch screen sets up the data, and Get started opens the email screen.
	 */
	Intent freshInstall() {
		// The launch screen is given shared storage and these three permissions up front, so it
		// can set up the data and show Get started.
		ShadowEnvironment.addExternalDir("sdcard");
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE);
		LaunchScreenActivity launch = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
		launch.findViewById(R.id.btn_get_started).performClick();
		return nextStarted(launch, UserNameActivity.class);
	}

	/** An account on the server, made through the app's own call. */
	void makeAccount(String password) {
		// signUp goes through the app's own web call. A save flag other than 1 fails the test
		// here, before any screen is built on a missing account.
		assertEquals(1, signUp(app, EMAIL, password).getSave());
	}

	/**
	 * Reply gathers the callback from checkUser, and waitFor polls its done flag because the
	 * answer comes back asynchronously.
	 */
	User checkUser() {
		Reply reply = new Reply();
		new WebServiceManager().checkUser(EMAIL, reply, app);
		waitFor(() -> reply.done);
		return reply.user();
	}

	static byte[] crib(String password) {
		// The crib a record decryptor for this password produces; tests compare it with what the
		// database stores.
		return SplashBlowfishCryptor.createRecordDecryptor(password).encryptCrib();
	}

	/** A finger from the first dot through the others (ids row * 3 + column), then lifted. */
	static void draw(LockPatternView view, int... dots) {
		// The view must be laid out already; with a width of 0, every dot would map to the corner.
		assertTrue(view.getWidth() > 0);
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length; i++) {
			// Aims at the centre of the dot's cell. For example, dot 5 is column 2, row 1, so x is
			// 2.5 * width / 3 and y is 1.5 * height / 3.
			float x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3;
			float y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3;
			// All events share one downTime. The first is a DOWN and the others are MOVEs 50 ms
			// apart, so the view sees a single gesture.
			MotionEvent event = MotionEvent.obtain(down, down + i * 50, i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, x, y, 0);
			view.dispatchTouchEvent(event);
			// The finger lifts 10 ms after the last move, at the same point, which completes the
			// pattern.
			if (i == dots.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Lets the view's listeners and any posted work run before the caller checks the result.
		idle();
	}

	/** The next screen that activity started, once it was started, if it is of that class. */
	static Intent nextStarted(Activity activity, Class<? extends Activity> screen) {
		// A one-element array lets the lambda keep the intent it found.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent from the shadow's queue, so the loop polls
		// until one arrives and a later call sees the next one.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	static AlertDialog latestAlert(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when there is no dialog or when its message differs; String.valueOf turns a
		// missing message into "null", so equals never meets a null.
		return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
	}
}
