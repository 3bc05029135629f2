package com.branovik.android.splashid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program's start: the launcher on a fresh install, and a later start once set up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void aFreshInstallShowsTheWelcomePagesThenTheEmailScreen() throws Exception {
		StartApp start = new StartApp();
		start.boot();
		assertTrue(start.screen(), start.screen().startsWith("== LaunchScreenActivity ==") && start.screen().contains("[btn_get_started] Get Started"));
		String email = start.act("tap Get Started");
		assertTrue(email, email.startsWith("== UserNameActivity ==") && email.contains("[addedit] (Email)"));
	}

	@Test
	public void onceSetUpALaterStartShowsTheLockScreen() throws Exception {
		StartApp start = new StartApp();
		start.boot();
		for (String step : new String[] {"tap Get Started", "type addedit later@example.com", "tap addok", "tap radioButtonEUNo",
				"tap radioButtonEmailYes", "tap radioButtonMarketingNo", "tap btn_reg_details", "type et_actual_password Secret-pass-2026",
				"type et_confirm_password Secret-pass-2026", "tap btn_sign_in", "tap no_sync_check", "tap sync_select"}) {
			start.act(step);
		}
		assertTrue(start.screen(), start.screen().startsWith("== HomeScreenActivity =="));
		String later = start.act("restart");
		assertTrue(later, later.startsWith("== NewLockScreenActivity =="));
	}
}
