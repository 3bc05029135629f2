/*
 * Drives the app end to end through a StartApp, whose act calls take text steps such as tap, type,
 * swipe, pick or restart and return the screen as text. The assertions search that text for an
 * activity header like "== HomeScreenActivity ==", bracketed view ids, toasts and dialogs.
 * newInstall clears static state before every test, so each one starts as a new install. Five of
 * the six tests build on signedUp, which walks a fresh install through registration without sync
 * into the records list. otherDeviceChangesThePassword posts straight to the cloud service,
 * hashing both passwords with sha256.
 */
package com.branovik.android.splashid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.branovik.android.splashid.screens.AppTestSupport;
import com.branovik.android.splashid.screens.HomeScreenActivity;
import com.branovik.android.splashid.screens.RecordDetailsFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The program's start: the launcher on a fresh install, a later start once set up, and a new account's jobs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Each test is a new install: no database connection, password or screen choice is left from the one before. */
	@Before
	public void newInstall() throws Exception {
		AppTestSupport.forgetDatabase();
		// These static fields live as long as the test process, so a password, option or
		// unsaved-changes flag left by an earlier test would otherwise carry over into this one.
		HomeScreenActivity.STR_PWD = null;
		HomeScreenActivity.SELECTED_OPTION = 0;
		RecordDetailsFragment.hasUnsavedChanges = false;
	}

	@Test
	public void aFreshInstallShowsTheWelcomePagesThenTheEmailScreen() throws Exception {
		StartApp start = new StartApp();
		start.boot();
		// The screen text is also the assertion message, so a failure prints what was showing;
		// both the launcher header and the Get Started button must be present.
		assertTrue(start.screen(), start.screen().startsWith("== LaunchScreenActivity ==") && start.screen().contains("[btn_get_started] Get Started"));
		// Swiping moves the welcome pager forward one page, and swiping back returns to the first
		// page, whose tv_text_one line differs from the second's.
		String second = start.act("swipe viewpager");
		assertTrue(second, second.contains("[tv_text_one] Protect Your Identity"));
		assertTrue(start.act("swipe viewpager back").contains("[tv_text_one] Welcome to SplashID"));
		String email = start.act("tap Get Started");
		assertTrue(email, email.startsWith("== UserNameActivity ==") && email.contains("[addedit] (Email)"));
	}

	/** A new account without sync, from the welcome pages to the records list. */
	static StartApp signedUp(String email) throws Exception {
		StartApp start = new StartApp();
		start.boot();
		// The steps follow the screens in order: the email, the three consent radio choices, the
		// password typed twice, then declining sync. A step run out of order would act on a screen
		// that lacks that view.
		for (String step : new String[] {"tap Get Started", "type addedit " + email, "tap addok", "tap radioButtonEUNo",
				"tap radioButtonEmailYes", "tap radioButtonMarketingNo", "tap btn_reg_details", "type et_actual_password Secret-pass-2026",
				"type et_confirm_password Secret-pass-2026", "tap btn_sign_in", "tap no_sync_check", "tap sync_select"}) {
			start.act(step);
		}
		// The store's billing service answers: home shows no billing problem.
		assertTrue(start.screen(), start.screen().startsWith("== HomeScreenActivity ==") && !start.screen().contains("-- dialog --"));
		// Callers receive the app already on the records list.
		start.act("tap SplashID Safe");
		return start;
	}

	@Test
	public void onceSetUpALaterStartShowsTheLockScreen() throws Exception {
		// After setup, a restart lands on the lock screen instead of the welcome pages.
		String later = signedUp("later@example.com").act("restart");
		assertTrue(later, later.startsWith("== NewLockScreenActivity =="));
	}

	@Test
	public void aLongPressOnARecordsFieldCopiesIt() throws Exception {
		StartApp start = signedUp("copy@example.com");
		start.act("pick lv_records 3");
		// The hold step long-presses the field of the picked record whose text is johndoe.
		String copied = start.act("hold johndoe");
		assertTrue(copied, copied.contains("-- toast: Copied to clipboard"));
		// The clipboard is read from the framework service to check that the exact field text was
		// copied, not only that the toast appeared.
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("johndoe", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aFreeAccountImportsAVidFileCopiedOntoThePhone() throws Exception {
		StartApp start = signedUp("import@example.com");
		// Copies the sample .vid file into the device's Download folder, opens import from the
		// second settings row, takes the first dialog item, then picks entry 0 of lv_filelist
		// three times.
		for (String step : new String[] {"push src/test/resources/example-records.vid Download", "tap ll_settings", "pick lv_settings 1",
				"tap ll_import", "dialog item 0", "pick lv_filelist 0", "pick lv_filelist 0", "pick lv_filelist 0"}) {
			start.act(step);
		}
		assertTrue(start.screen(), start.screen().contains("Enter VID File Password"));
		start.act("type et_pwd wrong-pass");
		// A wrong password keeps the dialog open with an error line, so the right password can be
		// typed into the same dialog.
		assertTrue(start.act("dialog OK").contains("[tv_error] Incorrect password"));
		start.act("type et_pwd vid-pass-2026");
		String records = start.act("dialog OK");
		assertTrue(records, records.contains("Garage Door") && records.contains("Library Card"));
		assertTrue(start.act("menu action_done").contains("-- toast: Imported vID file Successfully."));
		start.act("menu home");
		// After import, the category header counts 12 records.
		assertTrue(start.act("tap SplashID Safe").contains("All Categories (12)"));
		// Typing in the search field narrows the list to titles matching "Door", so the other
		// imported record drops out.
		String found = start.act("type et_search Door");
		assertTrue(found, found.contains("[tv_record_line1] Garage Door"));
		assertFalse(found, found.contains("Library Card"));
	}

	@Test
	public void theLogoShowsTheStoresAnswerForAnAccountWithNoSubscription() throws Exception {
		StartApp start = signedUp("logo@example.com");
		start.act("menu home");
		// For an account with no subscription, tapping the logo turns the status line to expired
		// and opens a dialog about read-only mode.
		String answer = start.act("tap iv_logo");
		assertTrue(answer, answer.contains("[tv_last_updated_time] Subscription expired. Tap to purchase.")
				&& answer.contains("-- dialog --") && answer.contains("read-only mode"));
		start.act("dialog OK");
		assertTrue(start.act("tap ll_settings").contains("[btn_logout] Log Out"));
	}

	/** Another device of the account changes its password on the cloud service (as an offline change, which needs no session). */
	static void otherDeviceChangesThePassword(String email, String password, String newPassword) throws Exception {
		// The base URL is read from the splashid.server system property at call time, and
		// savePassword.php is appended to it directly, so the property has to end with a slash.
		HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("splashid.server") + "savePassword.php").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		// The body carries both passwords as hex SHA-256 digests, an empty hint and offline set to
		// "1", and it sends no session cookie.
		post.getOutputStream().write(new JSONObject().put("email", email).put("oldPwd", sha256(password))
				.put("pwd", sha256(newPassword)).put("hint", "").put("offline", "1").toString().getBytes(StandardCharsets.UTF_8));
		// Reading the input stream completes the request; the test fails here unless the reply
		// contains "save":1.
		assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"save\":1"));
	}

	static String sha256(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, zero-padded (a byte 0x0a gives "0a"),
		// so the 32-byte digest always yields 64 characters.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	@Test
	public void aPasswordChangedOnAnotherDeviceIsTakenAsTheLockScreenAsks() throws Exception {
		StartApp start = signedUp("moved@example.com");
		// The server now holds the new password while this install still keeps the old one.
		otherDeviceChangesThePassword("moved@example.com", "Secret-pass-2026", "Other-device-2027");
		String lock = start.act("restart");
		assertTrue(lock, lock.contains("[password_changed_msg] Your password was changed on another device. Enter the password you used on this device, then the new password."));
		// The password used on this device is entered first; the app then moves to
		// UserPasswordActivity, which asks for the new password.
		start.act("type et_actual_password Secret-pass-2026");
		String asked = start.act("tap btn_sign_in");
		assertTrue(asked, asked.startsWith("== UserPasswordActivity ==") && asked.contains("[new_pwd_msg] Enter the new password"));
		start.act("type et_actual_password Other-device-2027");
		// Once the new password is entered, home opens.
		assertTrue(start.act("tap btn_sign_in").startsWith("== HomeScreenActivity =="));
	}
}
