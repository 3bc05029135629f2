/*
 * Drives record sharing end to end between two accounts registered on a CloudServer that each test
 * starts and stops. Each test signs one account in, adds records, sends them from the Share screen
 * or straight through WebServiceManager, then signs the other account in on the same device and
 * opens the received batch to import or discard it. signIn must run before a screen is built,
 * since it sets the user name, logs in, licenses the session and clears local records. The helpers
 * press widgets directly and call idle() so that posted work has run before the next assertion.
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
import static com.branovik.android.splashid.screens.AppTestSupport.signUp;
import static com.branovik.android.splashid.screens.AppTestSupport.startServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stopServer;
import static com.branovik.android.splashid.screens.AppTestSupport.storedRecords;
import static com.branovik.android.splashid.screens.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Send and receive records: two accounts of the cloud service stand-in exchange records
 * through the Share screen and the received records' screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRecordsTest {

	/**
	 * Both accounts use one password, and KEY is the sharing key that the receiver must type to
	 * import.
	 */
	static final String A = "alice@mail.example", B = "bob@mail.example", PASSWORD = "secret-1";
	static final String KEY = "Sesame-42";
	Context context;
	CloudServer cloud;

	@Before
	public void setUp() throws Exception {
		context = session();
		cloud = startServer();
		// Loads sample data once per test; sharedRecords later looks for a category named Shared
		// among the stored categories.
		new SplashIDDatabaseHandler(context).populateSamples(false, context);
		// Both accounts are registered before either signs in, so each can name the other as a
		// recipient.
		signUp(context, A, PASSWORD);
		signUp(context, B, PASSWORD);
	}

	@After
	public void tearDown() {
		stopServer(cloud);
	}

	/** Logs email in on this device (the session the shared-records pages need), unlocked, records cleared. */
	void signIn(String email) {
		SplashIDSharedPreferences.setUserName(context, email);
		// A null login result fails the test here, not later on a screen that needs the session.
		assertNotNull(new WebServiceManager().login(PASSWORD, context));
		licensed(context);
		// Both accounts use the same device database, so clearing it leaves only what the test
		// adds or imports for the signed-in account.
		new SplashIDDatabaseHandler(context).getRecordsDBHandler().deleteAllRecords();
	}

	HomeScreenActivity start() {
		HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		idle();
		return activity;
	}

	/** The Share screen once it has listed the records shared with this account. */
	static ShareListFragment shareScreen(HomeScreenActivity activity) throws InterruptedException {
		ShareListFragment share = (ShareListFragment) content(activity);
		// Either condition marks a finished load: a non-empty received list, or the empty-list
		// view shown.
		waitFor(() -> !share.receivedRecords.isEmpty() || share.noReceivedView.getVisibility() == View.VISIBLE);
		return share;
	}

	/**
	 * Needs dialogView to be showing already, which clicking action_done after a selection brings
	 * about.
	 */
	static void send(ShareListFragment share, String email, String key, String confirmKey) {
		((EditText) share.dialogView.findViewById(R.id.et_email_address)).setText(email);
		((EditText) share.dialogView.findViewById(R.id.et_key)).setText(key);
		((EditText) share.dialogView.findViewById(R.id.et_confirm_key)).setText(confirmKey);
		share.dialogView.findViewById(R.id.btn_done).performClick();
		idle();
	}

	/** Opens the first received batch from the Share screen. */
	static ReceivedRecDetailsFragment openReceived(HomeScreenActivity activity, ShareListFragment share) {
		ListView list = share.receivedListView;
		// Builds the view of row 0 and clicks it, so at least one received batch must be listed.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		return (ReceivedRecDetailsFragment) content(activity);
	}

	/**
	 * Does not wait; callers wait for the toast that the import attempt shows.
	 */
	static void importWith(ReceivedRecDetailsFragment details, String key) {
		details.importNowButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_pwd)).setText(key);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * If no category is named Shared, shared stays null, no getCategoryID() equals null, and the
	 * result is empty.
	 */
	List<SplashIDRecord> sharedRecords() {
		String shared = null;
		for (SplashIDCategory category : new SplashIDDatabaseHandler(context).getCategoryDBHandler().getCategories())
			if ("Shared".equals(category.getName()))
				shared = category.getUid();
		List<SplashIDRecord> records = new ArrayList<SplashIDRecord>();
		for (SplashIDRecord record : storedRecords())
			if (record.getCategoryID().equals(shared))
				records.add(record);
		return records;
	}

	@Test
	public void twoRecordsSentWithAKeyAreImportedIntoSharedWithThatKeyOnly() throws Exception {
		// A picks two of its records on the Share screen and sends them.
		signIn(A);
		// Bank goes into the category with that uid and Gym into UNFILED; Kept is never selected,
		// so it must not reach B.
		long bank = add(record("0000000000000001", "Bank", "pin-1234"));
		long gym = add(record(UNFILED, "Gym", "4321"));
		add(record(UNFILED, "Kept", "x"));
		HomeScreenActivity home = start();
		openSetting(home, SettingsListFragment.SETTINGS.SHARE);
		ShareListFragment share = shareScreen(home);
		// Sets the selection to the records whose duid is bank or gym, without tapping rows.
		share.recordsAdapter.mSelectedRecords = new ArrayList<SplashIDRecord>();
		for (SplashIDRecord record : share.recordsAdapter.mActualRecords)
			if (record.getDuid() == bank || record.getDuid() == gym)
				share.recordsAdapter.mSelectedRecords.add(record);
		// The done item opens the send dialog that send fills in.
		shadowOf(home).clickMenuItem(R.id.action_done);

		// An upper-cased copy of A's own address is still refused, so the self-share check ignores
		// case.
		send(share, A.toUpperCase(), KEY, KEY);
		assertEquals(context.getString(R.string.you_cannot_share_records_with_yourself), ShadowToast.getTextOfLatestToast());
		// A two-character key is refused with the minimum-length toast, and the dialog stays open
		// for the next attempt.
		send(share, B, "ab", "ab");
		assertEquals("Password must be atleast 3 characters long", ShadowToast.getTextOfLatestToast());
		send(share, B, KEY, KEY);
		// Sending finishes asynchronously, so the test waits for the success toast.
		waitFor(() -> "Record(s) sent successfully".equals(ShadowToast.getTextOfLatestToast()));

		// B's login learns of them; the prompt, as a cloud-sync account meets it at the end of its
		// sync, leads to the list.
		signIn(B);
		assertTrue(SplashIDSharedPreferences.getSharedRecFlag(context));
		// Clears the flag before the home screen starts, then sets sync method 1 and the flag
		// again and calls onPostExecute(0), so the prompt appears as it does at the end of a cloud
		// sync.
		SplashIDSharedPreferences.setRecSharedFlag(context, 0);
		HomeScreenActivity bobHome = start();
		SplashIDSharedPreferences.setSyncMethod(context, 1);
		SplashIDSharedPreferences.setRecSharedFlag(context, 1);
		new CloudSyncTask(bobHome).onPostExecute(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		share = shareScreen(bobHome);
		assertEquals(1, share.receivedRecords.size());
		User.ReceivedRecInfo received = share.receivedRecords.get(0);
		assertEquals(A, received.getmEmailAddress());
		// One batch from A holding two records, since Kept was left out.
		assertEquals(2, received.getmNumOfRec());
		ReceivedRecDetailsFragment details = openReceived(bobHome, share);
		assertEquals(Set.of("Bank", "Gym"), new HashSet<String>(details.receivedRecInfo.getmRecTitles()));

		// A key one character off is refused, and nothing lands in Shared.
		importWith(details, "Sesame-41");
		waitFor(() -> "Incorrect password. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, sharedRecords().size());

		importWith(details, KEY);
		waitFor(() -> "2 Shared record(s) received successfully".equals(ShadowToast.getTextOfLatestToast()));
		Set<String> imported = new HashSet<String>();
		for (SplashIDRecord record : sharedRecords())
			imported.add(record.getValues()[0] + "/" + record.getValues()[2]);
		assertEquals(Set.of("Bank/pin-1234", "Gym/4321"), imported);
		// Imported, they are deleted from the server: the list is empty again, and no dialog is left.
		waitFor(() -> content(bobHome) instanceof ShareListFragment);
		// No dialog may still be showing once the import has returned to the list.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
		share = shareScreen(bobHome);
		assertEquals(0, share.receivedRecords.size());
	}

	@Test
	public void discardedRecordsLeaveTheServerAndAreNotImported() throws Exception {
		signIn(A);
		long gym = add(record(UNFILED, "Gym", "4321"));
		// Sends one record without the Share screen: the request is built by
		// ShareListFragment.buildSendRequest, and the test requires status 1.
		ArrayList<SplashIDRecord> records = new SplashIDDatabaseHandler(context).getRecordsDBHandler()
				.getRecordsForSVID(new long[] {gym}, context);
		assertEquals(1, new WebServiceManager().sendRecords(
				ShareListFragment.buildSendRequest(B, KEY, records, context), KEY, context).getStatus());

		signIn(B);
		HomeScreenActivity home = start();
		openSetting(home, SettingsListFragment.SETTINGS.SHARE);
		ReceivedRecDetailsFragment details = openReceived(home, shareScreen(home));
		details.discardButton.performClick();
		// Discarding asks for confirmation first.
		confirm();
		waitFor(() -> ShadowToast.showedToast("Record(s) have been deleted"));
		assertEquals(0, sharedRecords().size());
		// After the discard, the server's summary for B lists no batches.
		assertEquals(0, new WebServiceManager().receiveRecordSummary(context).getmReceivedRecInfo().size());
	}
}
