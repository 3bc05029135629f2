/*
 * Calls WebServiceManager's account operations against a CloudServer started for each test, with
 * the user name preset in shared preferences. signUp and login wrap the callback forms in a Reply
 * and wait for the answer; the direct login form returns an object or null. The tests cover the
 * state sign-up and login leave in preferences, the password hint, a locked account, refusal after
 * repeated wrong guesses and a device with no network.
 */
package com.branovik.android.splashid.networkhandler;

import static com.branovik.android.splashid.screens.AppTestSupport.EMAIL;
import static com.branovik.android.splashid.screens.AppTestSupport.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.screens.AppTestSupport;
import com.branovik.android.splashid.screens.AppTestSupport.Reply;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.google.gdata.util.common.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account calls against the replacement cloud service. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceManagerTest {

	private CloudServer server;
	private Context context;
	/**
	 * One manager serves every call within a test.
	 */
	private final WebServiceManager manager = new WebServiceManager();

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
		SplashIDSharedPreferences.setUserName(context, EMAIL);
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer(server);
	}

	private Reply signUp() {
		Reply reply = new Reply();
		manager.saveUser(EMAIL, PASSWORD, "my hint", false, reply, context, "1", "1", "0");
		return reply.await();
	}

	private Reply login(String password) {
		Reply reply = new Reply();
		manager.login(EMAIL, password, reply, context);
		return reply.await();
	}

	@Test
	public void signUpThenLogInKeepsTheSessionAndANewAccountsTrial() {
		assertEquals(1, signUp().user().getSave());
		// A second sign-up with the same email answers save 0 rather than failing.
		assertEquals("the same email again", 0, signUp().user().getSave());

		// Status 1 means success; login then stores the password flag, a cookie starting "SID=",
		// user type 13 and 30 trial days in preferences.
		assertEquals(1, login(PASSWORD).status);
		assertTrue(SplashIDSharedPreferences.isPwdCorrect(context));
		assertTrue(SplashIDSharedPreferences.getCookie(context).startsWith("SID="));
		assertEquals(13, SplashIDSharedPreferences.getUserType(context));
		assertEquals("30", SplashIDSharedPreferences.getTrialDaysRemaining(context));
		// User type 13 with a trial does not count as a paid account.
		assertFalse("a new account is not paid", SplashIDUtils.isProUser(context));

		Reply check = new Reply();
		manager.checkUser(EMAIL, check, context);
		// checkUser answers auth 13 for the existing account and 7 for an unknown email.
		assertEquals(13, check.await().user().getAuth());
		Reply unknown = new Reply();
		manager.checkUser("nobody@example.com", unknown, context);
		assertEquals("no account yet", 7, unknown.await().user().getAuth());
	}

	@Test
	public void wrongPasswordIsRefused() {
		signUp();
		// A wrong password gives status 2 and leaves the correct-password flag false.
		assertEquals(2, login("not-the-password").status);
		assertFalse(SplashIDSharedPreferences.isPwdCorrect(context));
		// The direct form returns null on a wrong password and an object on the right one.
		assertNull(manager.login("not-the-password", context));
		assertNotNull(manager.login(PASSWORD, context));
	}

	@Test
	public void passwordHintComesBackAsSignUpGaveIt() throws Exception {
		signUp();
		Reply reply = new Reply();
		manager.getPwdHint(context, reply);
		assertEquals(1, reply.await().status);
		// The hint comes back as Base64 text; decoding it and decrypting under the app's fixed key
		// gives the text signUp sent.
		String hint = new SplashBlowfishCryptor().initWithPlainTextPassword(SplashIDEncryptorUtil.ENCRYPTION_KEY)
				.decryptString(Base64.decode(reply.user().getHint()));
		assertEquals("my hint", hint);
	}

	@Test
	public void blockedAccountIsAnsweredWith403() {
		signUp();
		Reply lock = new Reply();
		manager.lockAccount(EMAIL, lock, context);
		lock.await();
		Reply check = new Reply();
		manager.checkUser(EMAIL, check, context);
		// After lockAccount, checkUser answers auth 3.
		assertEquals(3, check.await().user().getAuth());

		// Login on the locked account fails through onFailure with a device exception carrying
		// code 403, not through a status.
		SplashIDException refused = login(PASSWORD).exception;
		assertEquals(SplashIDException.ExceptionType.DEVICE_EXCEPTION, refused.getExecptionType());
		assertEquals("403", refused.getErrorCode());
	}

	@Test
	public void repeatedWrongPasswordsAreAnsweredWith429() {
		signUp();
		// Five wrong guesses in a row each give status 2; the sixth attempt is refused with 429
		// even with the right password.
		for (int i = 0; i < 5; i++) {
			assertEquals(2, login("guess" + i).status);
		}
		SplashIDException refused = login(PASSWORD).exception;
		assertEquals(SplashIDException.ExceptionType.CLOUDFLARE_EXCEPTION, refused.getExecptionType());
		assertEquals("429", refused.getErrorCode());
	}

	@Test
	public void noNetworkFailsWithoutReachingTheServer() {
		// With no active network reported, saveUser still answers through the callback, so await
		// returns a 400 failure instead of waiting.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Reply reply = new Reply();
		manager.saveUser(EMAIL, PASSWORD, "", false, reply, context, "", "", "");
		SplashIDException failed = reply.await().exception;
		assertEquals(SplashIDException.ExceptionType.SERVER_RESPONSE_EXCEPTION, failed.getExecptionType());
		assertEquals("400", failed.getErrorCode());
	}
}
