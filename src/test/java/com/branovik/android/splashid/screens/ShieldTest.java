/*
 * Drives the identity-protection flow: enrolment, verification questions and the four reports,
 * against a CloudServer that each test starts and stops. setUp registers and signs in one account,
 * licenses the session, loads samples, builds HomeScreenActivity and taps the drawer entry, so
 * each test begins on EnrollShieldFragment. Each step clicks a widget, then await runs the main
 * looper until the expected fragment or data appears, because the server's answers arrive
 * asynchronously. answer picks radio buttons by matching their text against enrolled details, so
 * one helper gives either right or wrong answers.
 */
package com.branovik.android.splashid.screens;

import static com.branovik.android.splashid.screens.AppTestSupport.content;
import static com.branovik.android.splashid.screens.AppTestSupport.licensed;
import static com.branovik.android.splashid.screens.AppTestSupport.session;
import static com.branovik.android.splashid.screens.AppTestSupport.signUp;
import static com.branovik.android.splashid.screens.AppTestSupport.startServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stopServer;
import static com.branovik.android.splashid.screens.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Identity protection: from the drawer a signed-in user enrols, answers the questions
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
		context = session();
		cloud = startServer();
		// Empties the static PRODUCTIDS list before the activity starts, so entries from an
		// earlier test in the same process do not carry over.
		SplashIDConstants.PRODUCTIDS.clear();
		// A signed-in, unlocked session of an account the stand-in holds.
		signUp(context, USER, "secret");
		SplashIDSharedPreferences.setUserName(context, USER);
		licensed(context);
		new SplashIDDatabaseHandler(context).populateSamples(false, context);
		activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// Even with a condition that always holds, await idles the looper at least four times.
		await(() -> true);
		activity.findViewById(R.id.ll_splashid_shield).performClick();
		await(() -> content(activity) instanceof EnrollShieldFragment);
	}

	@After
	public void tearDown() {
		stopServer(cloud);
	}

	static String read(HttpURLConnection connection) throws Exception {
		// Reads the whole response body as UTF-8; the stream is closed on return or on failure.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper, where the service's answers arrive, until done holds. */
	static void await(BooleanSupplier done) throws Exception {
		// Allows up to 500 passes of 20 ms, about 10 seconds. The condition is ignored while i is
		// 0 to 2, so a condition that already holds still gets four idles before returning.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean() && i > 2)
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Zip and first name are parameters so the refusal test can leave each empty. The other values
	 * reappear in the reports: 04121985 as 04/12/1985, the SSN as ***-**-6789 and the card as ****
	 * 1111.
	 */
	void enrol(String firstName, String zip) {
		type(activity, R.id.et_first_name, firstName);
		type(activity, R.id.et_last_name, "Roe");
		type(activity, R.id.et_address, "5 Oak Court");
		type(activity, R.id.et_city, "Boise");
		type(activity, R.id.et_state, "ID");
		type(activity, R.id.et_zip_code, zip);
		type(activity, R.id.et_email_address, "jane@roe.example");
		type(activity, R.id.et_dob, "04121985");
		type(activity, R.id.et_ssn, "123456789");
		type(activity, R.id.et_credit_card_number, "4111111111111111");
		activity.findViewById(R.id.btn_enroll).performClick();
	}

	/**
	 * Collects radio buttons depth first, in layout order.
	 */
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
		// Each child of the root layout is one question. For each, the first choice whose
		// membership in enrolled equals right is checked, then break, so at most one choice is
		// checked per question.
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
		// Assumes the content is IDVerificationFragment; otherwise the cast throws.
		return ((Question) ((IDVerificationFragment) content(activity)).questions.get(0)).getQuestion();
	}

	/** Opens a row of the services list and hands back the report's fragment once it has loaded. */
	Fragment open(int row, BooleanSupplier loaded) throws Exception {
		activity.findViewById(row).performClick();
		await(loaded);
		return content(activity);
	}

	String shownPage(Fragment report) throws Exception {
		WebView webView = report.getView().findViewById(R.id.wv_score_tracker_url);
		// Fetches the URL the WebView last loaded and returns its body, so the report is checked
		// without rendering it.
		return read((HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection());
	}

	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString().trim();
	}

	ListView listOf(Fragment report) {
		// Both the SSN trace and the cyber agent report show their rows in this list id.
		return report.getView().findViewById(R.id.lv_ssn_trace);
	}

	@Test
	public void enrolAnswerAndOpenEachReportOfWhatWasEnrolled() throws Exception {
		enrol("Jane", "83702");
		await(() -> content(activity) instanceof IDVerificationFragment);
		assertEquals("Which of these addresses have you lived at?", firstQuestion());
		answer(true, "5 Oak Court", "1985");
		await(() -> content(activity) instanceof SplashIDShieldListFragment);
		assertTrue(SplashIDSharedPreferences.getShieldSubscribed(context));

		// The report counts as loaded only once its WebView has a loaded URL.
		Fragment score = open(R.id.ll_score_tracker, () -> content(activity) instanceof ScoreTrackerFragment
				&& shadowOf((WebView) content(activity).getView().findViewById(R.id.wv_score_tracker_url)).getLastLoadedUrl() != null);
		String page = shownPage(score);
		assertTrue(page, page.contains("Jane Roe") && page.contains("5 Oak Court, Boise, ID 83702"));
		activity.onBackPressed();
		await(() -> content(activity) instanceof SplashIDShieldListFragment);

		Fragment report = open(R.id.ll_monitoring_report, () -> content(activity) instanceof MonitoringReportFragment
				&& shadowOf((WebView) content(activity).getView().findViewById(R.id.wv_score_tracker_url)).getLastLoadedUrl() != null);
		page = shownPage(report);
		assertTrue(page, page.contains("Jane Roe") && page.contains("***-**-6789") && page.contains("04/12/1985"));
		activity.onBackPressed();
		await(() -> content(activity) instanceof SplashIDShieldListFragment);

		// Rows: header, body, the enrolled person, footer.
		ListView trace = listOf(open(R.id.ll_ssn_trace, () -> content(activity) instanceof SSNTrackingFragment
				&& listOf(content(activity)).getAdapter() != null));
		// Four rows put the enrolled person at index 2.
		assertEquals(4, trace.getAdapter().getCount());
		assertEquals("Jane", row(trace, 2, R.id.tv_first_name));
		assertEquals("5 Oak Court", row(trace, 2, R.id.tv_address));
		assertEquals("04/12/1985", row(trace, 2, R.id.tv_dob));
		assertEquals("ID", row(trace, 2, R.id.tv_state));
		activity.onBackPressed();
		await(() -> content(activity) instanceof SplashIDShieldListFragment);

		// Rows: products, header, body, the email, SSN and card watched, footer.
		ListView findings = listOf(open(R.id.ll_cyber_agent, () -> content(activity) instanceof CyberAgentFragment
				&& listOf(content(activity)).getAdapter() != null));
		// Seven rows put the email at 3, the SSN at 4 and the card at 5.
		assertEquals(7, findings.getAdapter().getCount());
		assertTrue(row(findings, 0, R.id.tv_header).contains("Jane Roe"));
		assertEquals("jane@roe.example", row(findings, 3, R.id.tv_data_value));
		assertEquals("***-**-6789", row(findings, 4, R.id.tv_data_value));
		assertEquals("**** 1111", row(findings, 5, R.id.tv_data_value));
	}

	@Test
	public void wrongAnswersGetANewQuestionSetThenARefusal() throws Exception {
		enrol("Jane", "83702");
		await(() -> content(activity) instanceof IDVerificationFragment);
		// Wrong answers to the first set bring a second set about cities.
		answer(false, "5 Oak Court", "1985");
		await(() -> firstQuestion().equals("Which of these cities have you lived in?"));
		List<String> cities = new ArrayList<String>();
		for (RadioButton choice : choices(activity.findViewById(R.id.ll_root_layout)))
			cities.add(choice.getText().toString());
		// The city choices include both Boise and the zip 83702.
		assertTrue(cities.toString(), cities.contains("Boise") && cities.contains("83702"));

		answer(false, "Boise", "83702");
		await(() -> firstQuestion().startsWith("What are the last four digits"));
		// A third wrong set ends in a refusal: the screen stays on verification and no
		// subscription is recorded.
		answer(false, "6789", "ID");
		await(() -> "Your identity could not be verified.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(content(activity) instanceof IDVerificationFragment);
		assertFalse(SplashIDSharedPreferences.getShieldSubscribed(context));
	}

	@Test
	public void anEmptyRequiredFieldIsRefused() throws Exception {
		// An empty zip is refused with the zip and date-of-birth message; await(() -> true) only
		// lets the toast post.
		enrol("Jane", "");
		await(() -> true);
		assertEquals(context.getString(R.string.shield_msg_zip_dob), ShadowToast.getTextOfLatestToast());
		assertTrue(content(activity) instanceof EnrollShieldFragment);

		enrol("", "83702");
		await(() -> "Please fill in all the fields.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(content(activity) instanceof EnrollShieldFragment);
	}
}
