package com.branovik.android.splashid.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.datahandler.SplashIDDatabase;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.shield.entities.Question;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Issue 13, identity protection: from the drawer a signed-in user enrols, answers the questions
 * built from what was enrolled and opens each report, against the cloud service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShieldTest {

	static final String USER = "jane@mail.example";
	Context context;
	CloudServer cloud;
	HomeScreenActivity activity;

	@Before
	public void setUp() throws Exception {
		cloud = new CloudServer(0);
		cloud.start();
		System.setProperty("splashid.server", cloud.getUrl());
		System.setProperty("splashid.spreadsheet", "http://127.0.0.1:9/sheet");
		context = RuntimeEnvironment.getApplication();
		for (String name : new String[] {"mSplashIDDatabase", "mSqlReadableInstance", "mSqlWritableInstance"})
			setStatic(SplashIDDatabaseHandler.class, name);
		setStatic(SplashIDDatabase.class, "sInstance");
		SplashIDConstants.PRODUCTIDS.clear();
		// A signed-in, unlocked session of an account the stand-in holds.
		post("saveUser.php", "{\"email\":\"" + USER + "\",\"pwd\":\"" + sha256("secret") + "\"}");
		HomeScreenActivity.STR_PWD = "secret";
		HomeScreenActivity.SELECTED_OPTION = 0;
		HomeScreenActivity.isTwoPaneLayout = false;
		SplashIDSharedPreferences.setUserName(context, USER);
		SplashIDSharedPreferences.setUserType(context, 1);
		SplashIDSharedPreferences.setCloudSubscribed(context, "1");
		SplashIDSharedPreferences.setOptOutValidated(context, "1");
		SplashIDSharedPreferences.setSyncMethod(context, 3);
		new SplashIDDatabaseHandler(context).populateSamples(false, context);
		activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		await(() -> true);
		activity.findViewById(R.id.ll_splashid_shield).performClick();
		await(() -> content() instanceof EnrollShieldFragment);
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	static void setStatic(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	static String sha256(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	String post(String page, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(cloud.getUrl() + page).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return read(connection);
	}

	/** Runs the main looper, where the service's answers arrive, until done holds. */
	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean() && i > 2)
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	void enrol(String firstName, String zip) {
		type(R.id.et_first_name, firstName);
		type(R.id.et_last_name, "Roe");
		type(R.id.et_address, "5 Oak Court");
		type(R.id.et_city, "Boise");
		type(R.id.et_state, "ID");
		type(R.id.et_zip_code, zip);
		type(R.id.et_email_address, "jane@roe.example");
		type(R.id.et_dob, "04121985");
		type(R.id.et_ssn, "123456789");
		type(R.id.et_credit_card_number, "4111111111111111");
		activity.findViewById(R.id.btn_enroll).performClick();
	}

	static List<RadioButton> choices(View v) {
		List<RadioButton> found = new ArrayList<RadioButton>();
		if (v instanceof RadioButton)
			found.add((RadioButton) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(choices(((ViewGroup) v).getChildAt(i)));
		return found;
	}

	/** Checks, per question, the choice that is (or, when right is false, is not) an enrolled detail. */
	void answer(boolean right, String... enrolled) {
		ViewGroup root = activity.findViewById(R.id.ll_root_layout);
		for (int q = 0; q < root.getChildCount(); q++) {
			for (RadioButton choice : choices(root.getChildAt(q))) {
				if (List.of(enrolled).contains(choice.getText().toString()) == right) {
					choice.setChecked(true);
					break;
				}
			}
		}
		activity.findViewById(R.id.btn_authenticate).performClick();
	}

	String firstQuestion() {
		return ((Question) ((IDVerificationFragment) content()).questions.get(0)).getQuestion();
	}

	/** Opens a row of the services list and hands back the report's fragment once it has loaded. */
	Fragment open(int row, BooleanSupplier loaded) throws Exception {
		activity.findViewById(row).performClick();
		await(loaded);
		return content();
	}

	String shownPage(Fragment report) throws Exception {
		WebView webView = report.getView().findViewById(R.id.wv_score_tracker_url);
		return read((HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection());
	}

	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString().trim();
	}

	ListView listOf(Fragment report) {
		return report.getView().findViewById(R.id.lv_ssn_trace);
	}

	@Test
	public void enrolAnswerAndOpenEachReportOfWhatWasEnrolled() throws Exception {
		enrol("Jane", "83702");
		await(() -> content() instanceof IDVerificationFragment);
		assertEquals("Which of these addresses have you lived at?", firstQuestion());
		answer(true, "5 Oak Court", "1985");
		await(() -> content() instanceof SplashIDShieldListFragment);
		assertTrue(SplashIDSharedPreferences.getShieldSubscribed(context));

		Fragment score = open(R.id.ll_score_tracker, () -> content() instanceof ScoreTrackerFragment
				&& shadowOf((WebView) content().getView().findViewById(R.id.wv_score_tracker_url)).getLastLoadedUrl() != null);
		String page = shownPage(score);
		assertTrue(page, page.contains("Jane Roe") && page.contains("5 Oak Court, Boise, ID 83702"));
		activity.onBackPressed();
		await(() -> content() instanceof SplashIDShieldListFragment);

		Fragment report = open(R.id.ll_monitoring_report, () -> content() instanceof MonitoringReportFragment
				&& shadowOf((WebView) content().getView().findViewById(R.id.wv_score_tracker_url)).getLastLoadedUrl() != null);
		page = shownPage(report);
		assertTrue(page, page.contains("Jane Roe") && page.contains("***-**-6789") && page.contains("04/12/1985"));
		activity.onBackPressed();
		await(() -> content() instanceof SplashIDShieldListFragment);

		// Rows: header, body, the enrolled person, footer.
		ListView trace = listOf(open(R.id.ll_ssn_trace, () -> content() instanceof SSNTrackingFragment
				&& listOf(content()).getAdapter() != null));
		assertEquals(4, trace.getAdapter().getCount());
		assertEquals("Jane", row(trace, 2, R.id.tv_first_name));
		assertEquals("5 Oak Court", row(trace, 2, R.id.tv_address));
		assertEquals("04/12/1985", row(trace, 2, R.id.tv_dob));
		assertEquals("ID", row(trace, 2, R.id.tv_state));
		activity.onBackPressed();
		await(() -> content() instanceof SplashIDShieldListFragment);

		// Rows: products, header, body, the email, SSN and card watched, footer.
		ListView findings = listOf(open(R.id.ll_cyber_agent, () -> content() instanceof CyberAgentFragment
				&& listOf(content()).getAdapter() != null));
		assertEquals(7, findings.getAdapter().getCount());
		assertTrue(row(findings, 0, R.id.tv_header).contains("Jane Roe"));
		assertEquals("jane@roe.example", row(findings, 3, R.id.tv_data_value));
		assertEquals("***-**-6789", row(findings, 4, R.id.tv_data_value));
		assertEquals("**** 1111", row(findings, 5, R.id.tv_data_value));
	}

	@Test
	public void wrongAnswersGetANewQuestionSetThenARefusal() throws Exception {
		enrol("Jane", "83702");
		await(() -> content() instanceof IDVerificationFragment);
		answer(false, "5 Oak Court", "1985");
		await(() -> firstQuestion().equals("Which of these cities have you lived in?"));
		List<String> cities = new ArrayList<String>();
		for (RadioButton choice : choices(activity.findViewById(R.id.ll_root_layout)))
			cities.add(choice.getText().toString());
		assertTrue(cities.toString(), cities.contains("Boise") && cities.contains("83702"));

		answer(false, "Boise", "83702");
		await(() -> firstQuestion().startsWith("What are the last four digits"));
		answer(false, "6789", "ID");
		await(() -> "Your identity could not be verified.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(content() instanceof IDVerificationFragment);
		assertFalse(SplashIDSharedPreferences.getShieldSubscribed(context));
	}

	@Test
	public void anEmptyRequiredFieldIsRefused() throws Exception {
		enrol("Jane", "");
		await(() -> true);
		assertEquals(context.getString(R.string.shield_msg_zip_dob), ShadowToast.getTextOfLatestToast());
		assertTrue(content() instanceof EnrollShieldFragment);

		enrol("", "83702");
		await(() -> "Please fill in all the fields.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(content() instanceof EnrollShieldFragment);
	}
}
