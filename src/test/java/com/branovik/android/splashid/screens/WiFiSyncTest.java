/*
 * Runs Wi-Fi sync between the app's database and a DesktopSyncPeer on this machine that works from
 * a temporary folder. setUp writes two recordstable databases: the phone holds A (stamp 100,
 * a-phone) and B, and the desktop holds A (stamp 200, a-desktop) and C. Each test starts the peer
 * in one mode and version, drives ManualSync or the discovery path into AutoDetectSync, and polls
 * the static SyncActivityBase.syncing flag until the sync ends. It then compares both databases
 * through records.
 */
package com.branovik.android.splashid.screens;

import static com.branovik.android.splashid.screens.AppTestSupport.session;
import static com.branovik.android.splashid.screens.AppTestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branovik.android.splashid.datahandler.SplashIDDatabase;
import com.branovik.android.splashid.stubdesktop.DesktopSyncPeer;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi sync with the desktop stand-in (stubs/.../DesktopSyncPeer) on this machine, through the sync
 * screens as HomeScreenActivity opens them for a signed-in Wi-Fi user (its Sync Now is a pro feature).
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSyncTest {
	private Application app;
	private File phoneDb;
	private File desktop;
	private File desktopDb;
	private DesktopSyncPeer peer;
	private SyncActivityBase screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Sets the splashid.broadcast property to the loopback address before any screen starts;
		// the discovery test later expects the desktop at 127.0.0.1.
		System.setProperty("splashid.broadcast", "127.0.0.1");
		SplashIDSharedPreferences.setUserName(app, "jane@example.com");
		app.getFilesDir(); // the start (SplashScreenActivity) makes the files folder
		// The screens receive this path as their dbpath extra.
		phoneDb = app.getDatabasePath("splashid");
		desktop = Files.createTempDirectory("desktop").toFile();
		desktopDb = new File(desktop, DesktopSyncPeer.DATABASE);
		// Both databases are opened at version 15, which gives them the same tables.
		SplashIDDatabase phone = new SplashIDDatabase(app, "splashid", null, 15);
		// B (duid 2) exists only on the phone, and C (duid 26) only on the desktop.
		put(phone.getWritableDatabase(), "A", 1, "a-phone", 100);
		put(phone.getWritableDatabase(), "B", 2, "b", 100);
		phone.close();
		SplashIDDatabase desk = new SplashIDDatabase(app, desktopDb.getPath(), null, 15);
		put(desk.getWritableDatabase(), "A", 1, "a-desktop", 200);
		put(desk.getWritableDatabase(), "C", 26, "c", 100);
		desk.close();
	}

	@After
	public void tearDown() {
		// No peer is started in the connect-failure test.
		if (peer != null) peer.stop();
	}

	@Test
	public void phoneOverridesDesktop() throws Exception {
		startPeer(DesktopSyncPeer.PHONE_OVERRIDES, "SplashID 8.4.2d");
		assertEquals(SyncActivityBase.IP_ERR_KEY_SUCCESS, manualSync());
		// In phone-override mode the phone's A and B replace the desktop's records, so C is gone
		// from both sides.
		assertEquals(asList("A 100 a-phone", "B 100 b"), records(phoneDb));
		assertEquals(records(phoneDb), records(desktopDb));
	}

	@Test
	public void desktopOverridesPhone() throws Exception {
		startPeer(DesktopSyncPeer.DESKTOP_OVERRIDES, "SplashID 8.4.2d");
		assertEquals(SyncActivityBase.IP_ERR_KEY_SUCCESS, manualSync());
		// In desktop-override mode the phone ends up with the desktop's newer A and with C, and B
		// is gone.
		assertEquals(asList("A 200 a-desktop", "C 100 c"), records(phoneDb));
		assertEquals(records(desktopDb), records(phoneDb));
		assertEquals(SyncActivityBase.IP_ERR_KEY_SUCCESS_MSG, shownMessage());
	}

	/** Newer DATESTAMP wins, records of one side only are kept, deletions go; attachments cross both ways. */
	@Test
	public void synchronizationMergesBothSides() throws Exception {
		// D is put on the desktop, and D (duid 4) is listed in the phone's deletedrecordstable, so
		// the merge must remove it from both sides.
		SQLiteDatabase desk = SQLiteDatabase.openDatabase(desktopDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		put(desk, "D", 4, "d", 100);
		desk.close();
		SQLiteDatabase phone = SQLiteDatabase.openDatabase(phoneDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		phone.execSQL("INSERT INTO deletedrecordstable VALUES (?, ?)", new Object[] { "D", 4 });
		phone.close();
		// The phone names B's attachment by duid 2, and the desktop names C's 1a.sfa, which is 26
		// in hexadecimal; the sync must write 2.sfa on the desktop and 26 on the phone.
		Files.write(new File(app.getFilesDir(), "2").toPath(), "b-file".getBytes());
		Files.createDirectories(new File(desktop, "Files").toPath());
		Files.write(new File(desktop, "Files/1a.sfa").toPath(), "c-file".getBytes());

		startPeer(DesktopSyncPeer.SYNCHRONIZATION, "SplashID 8.4.2d");
		assertEquals(SyncActivityBase.IP_ERR_KEY_SUCCESS, manualSync());

		// A takes the desktop's stamp-200 value, B and C survive, and D is gone.
		assertEquals(asList("A 200 a-desktop", "B 100 b", "C 100 c"), records(phoneDb));
		assertEquals(records(phoneDb), records(desktopDb));
		assertArrayEquals("b-file".getBytes(), Files.readAllBytes(new File(desktop, "Files/2.sfa").toPath()));
		assertArrayEquals("c-file".getBytes(), Files.readAllBytes(new File(app.getFilesDir(), "26").toPath()));
	}

	@Test
	public void tooOldDesktopIsRefused() throws Exception {
		// Version 6.1d is refused, and the phone database keeps its setUp contents.
		startPeer(DesktopSyncPeer.SYNCHRONIZATION, "SplashID 6.1d");
		assertEquals(SyncActivityBase.IP_ERR_KEY_VERSIONMISMATCH, manualSync());
		assertEquals(SyncActivityBase.IP_ERR_KEY_VERSIONMISMATCH_MSG, shownMessage());
		assertEquals(asList("A 100 a-phone", "B 100 b"), records(phoneDb));
	}

	@Test
	public void noDesktopShowsConnectFailure() throws Exception {
		// No peer was started, so the connection fails and the need-help view is shown.
		assertEquals(SyncActivityBase.IP_ERR_KEY_CONNECTFAILURE, manualSync());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.needhelp).getVisibility());
	}

	/** From Sync Now on the home screen, past the pro check (set here in the test only), by discovery. */
	@Test
	public void syncNowFindsTheDesktopByDiscoveryAndSyncs() throws Exception {
		startPeer(DesktopSyncPeer.SYNCHRONIZATION, "SplashID 8.4.2d");
		session();
		// These preference values let performSyncAction reach the Wi-Fi path; they are set only in
		// this test.
		SplashIDSharedPreferences.setUserType(app, 1);
		SplashIDSharedPreferences.setOptOutValidated(app, "1");
		SplashIDSharedPreferences.setReadoutTime(app, 0);
		SplashIDSharedPreferences.setSyncMethod(app, 2);
		SplashIDSharedPreferences.setUserPlan(app, "Yearly");
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		home.performSyncAction();
		// Confirming the sync dialog starts SyncDiscoveryActivity with the phone's database path.
		ShadowDialog.getLatestDialog().findViewById(R.id.sync_ok).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SyncDiscoveryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(phoneDb.getPath(), intent.getStringExtra("dbpath"));

		SyncDiscoveryActivity discovery = Robolectric.buildActivity(SyncDiscoveryActivity.class, intent).setup().get();
		ListView list = discovery.findViewById(android.R.id.list);
		// Waits for discovery to list a desktop; exactly one, named as the peer was named, is
		// expected.
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Desktop", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent sync = shadowOf(discovery).getNextStartedActivity();
		assertEquals("127.0.0.1", sync.getStringExtra("ipaddress"));

		screen = Robolectric.buildActivity(AutoDetectSync.class, sync).setup().get();
		assertEquals(SyncActivityBase.IP_ERR_KEY_SUCCESS, startSync());
		assertEquals(asList("A 200 a-desktop", "B 100 b", "C 100 c"), records(phoneDb));
		assertEquals(records(phoneDb), records(desktopDb));
	}

	private void startPeer(String mode, String version) throws Exception {
		peer = new DesktopSyncPeer(desktop, "Desktop", version, mode);
		peer.start();
	}

	/** Types 127.0.0.1 into ManualSync, starts the sync and returns the result code it shows. */
	private String manualSync() throws Exception {
		// Hostname and address extras are empty, so the address typed into the first child of
		// iplayout is the one used.
		Intent intent = new Intent(app, ManualSync.class).putExtra("dbpath", phoneDb.getPath())
				.putExtra("hostname", "").putExtra("ipaddress", "");
		screen = Robolectric.buildActivity(ManualSync.class, intent).setup().get();
		LinearLayout ipLayout = screen.findViewById(R.id.iplayout);
		((EditText) ipLayout.getChildAt(0)).setText("127.0.0.1");
		return startSync();
	}

	/** Taps the sync screen's Start Sync and returns the result code it shows. */
	private String startSync() throws Exception {
		screen.findViewById(R.id.startsyncbutton).performClick();
		// The flag must already be set right after the click. The loop allows up to 600 passes of
		// 50 ms, about 30 seconds, and idles the main looper so the screen's posted updates run.
		assertTrue(SyncActivityBase.syncing);
		for (int i = 0; i < 600 && SyncActivityBase.syncing; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertFalse("the sync did not end", SyncActivityBase.syncing);
		// The static syncResponse holds the result code of the sync that just ended.
		return SyncActivityBase.syncResponse;
	}

	private static String shownMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Each row gets the same category uid, and value1 is stored as bytes; insertOrThrow makes a
	 * failed insert stop setUp.
	 */
	private static void put(SQLiteDatabase db, String uid, long duid, String value, long datestamp) {
		ContentValues v = new ContentValues();
		v.put("uid", uid);
		v.put("duid", duid);
		v.put("categoryuid", "0000000000000000");
		v.put("value1", value.getBytes());
		v.put("DATESTAMP", datestamp);
		db.insertOrThrow("recordstable", null, v);
	}

	private static List<String> records(File db) {
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Rows are ordered by uid so the two sides compare in order, formatted as uid, stamp and
		// value, for example A 200 a-desktop.
		Cursor c = d.rawQuery("SELECT uid, DATESTAMP, value1 FROM recordstable ORDER BY uid", null);
		while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getLong(1) + " " + new String(c.getBlob(2)));
		c.close();
		d.close();
		return rows;
	}
}
