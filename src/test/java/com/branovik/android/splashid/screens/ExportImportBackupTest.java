/*
 * Runs export and import end to end as a user would: records go out as vID, SVID zip or CSV
 * through the manage screen's export list to the device's file browser or to Dropbox, are deleted,
 * then come back through the import screens. Results are compared through storedRecords, a
 * title-keyed map of each record's type, category, values and notes, so a round trip must restore
 * every one. The helpers chain the user's steps: openManage, manageEntry, exportSelected, browse,
 * done and setFilePassword for export, then openImport, importWith and finishImport for import.
 * Cloud backups are made, set as master, downloaded under a file password and restored through a
 * local cloud server. Asynchronous work is awaited with waitFor, and each test calls start() only
 * after its preferences or servers are set.
 */
package com.branovik.android.splashid.screens;

import static com.branovik.android.splashid.screens.AppTestSupport.content;
import static com.branovik.android.splashid.screens.AppTestSupport.idle;
import static com.branovik.android.splashid.screens.AppTestSupport.licensed;
import static com.branovik.android.splashid.screens.AppTestSupport.session;
import static com.branovik.android.splashid.screens.AppTestSupport.startServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stopServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stored;
import static com.branovik.android.splashid.screens.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDWorldObject;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.stubdropbox.DropboxServer;
import com.branovik.android.splashid.utils.FileUtils;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.vIDGenerator;
import com.dropbox.core.android.AuthActivity;
import com.splashidandroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import au.com.bytecode.opencsv.CSVReader;

/**
 * Export to vID, SVID and CSV and import back, through the manage screen, the export
 * list, the file browser, Dropbox (the replacement) and the import screens, as a user goes; and
 * cloud backups through the replacement cloud service. Export and backups are pro-only: the tests
 * set the account's plan past that check.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportBackupTest {

	/**
	 * Used both to write and to read the files; importWith first tries this text with "not-" in
	 * front and expects that to be refused.
	 */
	static final String FILE_PASSWORD = "file-pass-1";

	Context context;
	ActivityController<HomeScreenActivity> controller;
	HomeScreenActivity activity;

	@Before
	public void setUp() throws Exception {
		context = session();
		// mQuit is static, so it is reset here before each test instead of keeping the last test's
		// value.
		FileBrowserFragment.mQuit = false;
		SplashIDSharedPreferences.setUserName(context, "user@mail.example");
		licensed(context);
		// Past the pro check, in the test only.
		SplashIDSharedPreferences.setUserPlan(context, "Pro");
		// External storage reports mounted and the export folder exists before any screen writes
		// there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileUtils.getFileDirectory().mkdirs();
	}

	void start() {
		// The controller is kept so the Dropbox test can pause and resume the activity.
		controller = AppTestSupport.start(true);
		activity = controller.get();
	}

	SplashIDDatabaseHandler db() {
		// A new handler per call, so every read sees the current database.
		return new SplashIDDatabaseHandler(context);
	}

	/** Each stored record as its type, category, values (less the date) and notes, by title. */
	TreeMap<String, String> storedRecords() {
		// A sorted map: firstTitles takes titles in alphabetical order, and two records with the
		// same title would keep only the last one.
		TreeMap<String, String> records = new TreeMap<String, String>();
		for (SplashIDRecord r : AppTestSupport.storedRecords()) {
			// Index 9 is blanked on a copy, so the stored record's array is left untouched; each
			// entry reads type|category|ten values|notes.
			String[] values = r.getValues().clone();
			values[9] = "";
			records.put(r.getValues()[0], typeName(r) + "|" + categoryName(r) + "|"
					+ String.join("|", values) + "|" + r.getNotes());
		}
		return records;
	}

	String typeName(SplashIDRecord r) {
		return db().getTypesDBHandler().getType(r.getTypeID(), false).getName();
	}

	String categoryName(SplashIDRecord r) {
		SplashIDCategory category = db().getCategoryDBHandler().getCategoryById(r.getCategoryID());
		// A category id that matches no stored category reads as "Unfiled", so such records
		// compare equal by name.
		return category == null ? "Unfiled" : category.getName();
	}

	long duid(String title) {
		SplashIDRecord r = stored(title);
		// A record lost by a failed import shows up here with its title.
		if (r == null)
			throw new AssertionError("no record " + title);
		return r.getDuid();
	}

	void delete(List<String> titles) {
		// All duids are looked up before the single delete call, so a missing title fails before
		// anything is deleted.
		long[] duids = new long[titles.size()];
		for (int i = 0; i < duids.length; i++)
			duids[i] = duid(titles.get(i));
		db().getRecordsDBHandler().deleteRecordswithUIDs(duids);
	}

	/** The manage screen, as the user reaches it: the drawer's Settings, then its Manage row. */
	ManageListFragment openManage() {
		// Navigates only when the manage screen is not already showing, so calls in a row do not
		// open Settings again.
		if (!(content(activity) instanceof ManageListFragment)) {
			activity.findViewById(R.id.ll_settings).performClick();
			idle();
			ListView settings = content(activity).getView().findViewById(R.id.lv_settings);
			// MANAGE is passed as both the position and the id of the click.
			settings.performItemClick(null, SettingsListFragment.SETTINGS.MANAGE, SettingsListFragment.SETTINGS.MANAGE);
			idle();
		}
		return (ManageListFragment) content(activity);
	}

	/** The action bar's Done, as the activity hands it to the screen on show. */
	void done() {
		shadowOf(activity).clickMenuItem(R.id.action_done);
		idle();
	}

	void manageEntry(int entry) {
		openManage().getView().findViewById(entry).performClick();
		idle();
	}

	static void chooseItem(int which) {
		// Taps an entry of the latest list dialog; in these tests entry 0 leads to the device's
		// file browser and entry 1 to Dropbox.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	/** Opens the export list from the manage screen, ticks the titled records and presses Done. */
	void exportSelected(int entry, List<String> titles, int destination) {
		manageEntry(entry);
		ExportFragment export = (ExportFragment) content(activity);
		ListView list = export.recordsListView;
		ListAdapter adapter = list.getAdapter();
		// Row 0 is skipped, and so is any row whose box carries no record in its tag; the rest are
		// ticked when their title is in the list.
		for (int i = 1; i < adapter.getCount(); i++) {
			CheckBox box = adapter.getView(i, null, list).findViewById(R.id.cb_records_list);
			if (box.getTag() != null && titles.contains(((SplashIDRecord) box.getTag()).getValues()[0]))
				box.setChecked(true);
		}
		done();
		chooseItem(destination);
	}

	/** Taps the row of that name in the file browser on screen. */
	void browse(String name) {
		ListView list = content(activity).getView().findViewById(R.id.lv_filelist);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows hold FileInfo entries matched by exact name; the first match is tapped and an
			// AssertionError is thrown when none matches.
			if (name.equals(((FileBrowserFragment.FileInfo) list.getItemAtPosition(i)).name)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The app's file folder, shown as "SD card" at the file browser's top. */
	File exportTo(int entry, List<String> titles, String password) {
		// Exports into the folder the file browser lists as "SD card", then sets the file's
		// password.
		exportSelected(entry, titles, 0);
		browse("SD card");
		done();
		setFilePassword(password);
		// Exactly one export file must exist, so an earlier export left in the folder fails this
		// test.
		File[] files = FileUtils.getFileDirectory().listFiles((dir, name) -> name.startsWith("SplashID-Export-"));
		assertEquals(1, files.length);
		return files[0];
	}

	static void setFilePassword(String password) {
		// The password dialog is a plain Dialog, so it is found through ShadowDialog; both boxes
		// get the same text.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.password)).setText(password);
		((TextView) dialog.findViewById(R.id.confirmpassword)).setText(password);
		dialog.findViewById(R.id.okBtn).performClick();
		idle();
	}

	/** Answers the import screen's password dialog; true when it was taken. */
	static boolean enterFilePassword(String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.et_pwd)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A refused password leaves the dialog open with its error text shown.
		if (dialog.isShowing()) {
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_error).getVisibility());
			return false;
		}
		return true;
	}

	/** The import screen on show: presses Done and waits until it has merged and closed. */
	void finishImport() throws InterruptedException {
		Fragment importScreen = content(activity);
		assertTrue(importScreen instanceof ImportFragment || importScreen instanceof ImportSVIDFragment);
		done();
		// The import merges in the background; the manage screen coming back marks the end.
		waitFor(() -> content(activity) instanceof ManageListFragment);
	}

	/** Picks the file in the file browser from the manage screen's import entry. */
	void openImport(int entry, File file) {
		manageEntry(entry);
		chooseItem(0);
		browse("SD card");
		browse(file.getName());
	}

	void importFrom(int entry, File file, String password) throws InterruptedException {
		openImport(entry, file);
		importWith(password);
	}

	/** Waits for the import screen's password dialog; a wrong password first, then the right one. */
	void importWith(String password) throws InterruptedException {
		// The import screen reads the file before it asks, so this waits for a dialog that has the
		// password box.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_pwd) != null);
		assertFalse("a wrong file password is refused", enterFilePassword("not-" + password));
		assertTrue(enterFilePassword(password));
		finishImport();
	}

	List<String> firstTitles(int count) {
		// Copied into a new list first, so the view does not depend on the map it came from.
		return new ArrayList<String>(storedRecords().keySet()).subList(0, count);
	}

	@Test
	public void threeRecordsExportedToAProtectedVidComeBackAfterDeletion() throws Exception {
		start();
		List<String> titles = firstTitles(3);
		TreeMap<String, String> before = storedRecords();
		File vid = exportTo(R.id.ll_export, titles, FILE_PASSWORD);
		assertTrue(vid.getName().endsWith(".vid"));
		List<String> lines = Files.readAllLines(vid.toPath());
		// The first line is the format header, and the title is absent from the whole file because
		// the records are written protected.
		assertEquals("SplashID vID File -v3.0", lines.get(0));
		assertTrue(lines.get(1).startsWith("T,"));
		assertFalse(String.join("\n", lines).contains(titles.get(0)));

		delete(titles);
		assertEquals(before.size() - 3, storedRecords().size());
		importFrom(R.id.ll_import, vid, FILE_PASSWORD);
		// The import restores type, category, values and notes for all three titles.
		assertEquals(before, storedRecords());
	}

	@Test
	public void aPlainVidImportsIntoAnEmptyDatabaseWithItsTypesAndCategories() throws Exception {
		start();
		// A value that begins with a comma keeps its own column.
		SplashIDRecord first = db().getRecordsDBHandler().getDataRecord(duid(firstTitles(1).get(0)));
		first.getValues()[1] = ",member";
		db().getRecordsDBHandler().updateRecord(first, false);
		List<String> titles = firstTitles(3);
		TreeMap<String, String> exported = new TreeMap<String, String>(storedRecords());
		// Only the three exported titles are kept for the comparison after the import.
		exported.keySet().retainAll(titles);
		long[] duids = { duid(titles.get(0)), duid(titles.get(1)), duid(titles.get(2)) };
		ArrayList<SplashIDRecord> records = db().getRecordsDBHandler().getRecordsForSVID(duids, context);
		// The vID text is built directly with no password, so it starts with the header and an "F"
		// line.
		String text = new vIDGenerator(null, vIDGenerator.kVID_VER_4, context).FormatVIDForMultipleRecords(records, null);
		assertTrue(text.startsWith("SplashID vID File -v3.0\nF\n"));
		File vid = new File(FileUtils.getFileDirectory(), "plain.vid");
		Files.write(vid.toPath(), text.getBytes("UTF-8"));
		// Each exported record's type is saved by name, so its icon, mask and field labels can be
		// compared after the import.
		TreeMap<String, SplashIDType> types = new TreeMap<String, SplashIDType>();
		for (SplashIDRecord r : records)
			types.put(r.getTypeName(), db().getTypesDBHandler().getType(r.getTypeID(), false));

		// Tables are emptied, so the import must bring back the types and categories along with
		// the records.
		db().deleteTables();
		assertEquals(0, storedRecords().size());
		assertEquals(0, db().getTypesDBHandler().getTypes().size());
		openImport(R.id.ll_import, vid);
		// With no password, the import screen opens straight from the chosen file, and no password
		// dialog is answered.
		finishImport();

		assertEquals(exported, storedRecords());
		for (SplashIDType type : types.values()) {
			SplashIDType imported = db().getTypesDBHandler().getTypeByName(type.getName());
			assertNotNull(imported);
			assertEquals(type.getIdIcon(), imported.getIdIcon());
			assertEquals(type.getMask(), imported.getMask());
			assertArrayEquals(type.getFields(), imported.getFields());
		}
	}

	@Test
	public void anSvidWithAnAttachmentComesBack() throws Exception {
		start();
		SplashIDRecord sample = db().getRecordsDBHandler().getDataRecord(duid(firstTitles(1).get(0)));
		SplashIDRecord safe = new SplashIDRecord(sample.getCategoryID(), sample.getTypeID(), "Safe Box", "jdoe",
				"s3cret", "", "", "", "the key");
		safe.attachmentName = "scan.png";
		safe.attachmentKey = "att-key";
		db().getRecordsDBHandler().addNewRecord(safe, false, false, context);
		// 1500 bytes of (i * 7) truncated to a byte, for example index 37 gives 259, stored as 3.
		byte[] attachment = new byte[1500];
		for (int i = 0; i < attachment.length; i++)
			attachment[i] = (byte) (i * 7);
		// The attachment is a private file named by the record's duid.
		OutputStream out = context.openFileOutput(String.valueOf(safe.getDuid()), Context.MODE_PRIVATE);
		out.write(attachment);
		out.close();
		List<String> titles = List.of("Safe Box", firstTitles(2).get(1));
		TreeMap<String, String> before = storedRecords();

		File svid = exportTo(R.id.ll_export_svid, titles, FILE_PASSWORD);
		assertTrue(svid.getName().endsWith(".svid.zip"));
		delete(titles);
		importFrom(R.id.ll_import_svid, svid, FILE_PASSWORD);

		assertEquals(before, storedRecords());
		// The record is looked up again by title, since the import may give it a new duid; its
		// file must hold the same bytes.
		SplashIDRecord back = db().getRecordsDBHandler().getDataRecord(duid("Safe Box"));
		assertEquals("scan.png", back.getAttachmentName());
		assertEquals("att-key", back.getAttachmentKey());
		InputStream in = context.openFileInput(String.valueOf(back.getDuid()));
		assertArrayEquals(attachment, in.readAllBytes());
		in.close();
	}

	@Test
	public void csvRowsHoldTypeValuesNotesAndCategory() throws Exception {
		start();
		List<String> titles = firstTitles(2);
		TreeMap<String, SplashIDRecord> records = new TreeMap<String, SplashIDRecord>();
		// The "All Types" and "All Categories" filters with empty search text return every record,
		// which is then mapped by title.
		for (SplashIDRecord r : db().getRecordsDBHandler().getAllRecords("All Types", "", "All Categories", ""))
			records.put(r.getValues()[0], r);
		exportSelected(R.id.ll_export_csv, titles, 0);
		browse("SD card");
		done();
		File[] files = FileUtils.getFileDirectory().listFiles((dir, name) -> name.startsWith("SplashID-Export-"));
		assertEquals(1, files.length);

		// The CSV export asks for no password; each row is type name, ten values with null as "",
		// notes, then category name.
		List<String[]> rows = new CSVReader(new FileReader(files[0])).readAll();
		assertEquals(2, rows.size());
		for (String[] row : rows) {
			// Column 1 is the title, the first of the values.
			SplashIDRecord r = records.get(row[1]);
			assertNotNull(r);
			List<String> expected = new ArrayList<String>();
			expected.add(typeName(r));
			for (String value : r.getValues())
				expected.add(value == null ? "" : value);
			expected.add(r.getNotes());
			expected.add(categoryName(r));
			assertEquals(expected, List.of(row));
		}
	}

	/** Unzips zip into folder, as a desktop hands on an export's own files. */
	static void unzip(File zip, File folder) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				// Entry names are joined to the folder, so the folders inside the zip are rebuilt
				// under it.
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are made first, since a file entry can come before its folder
					// entry.
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), in.readAllBytes());
				}
			}
		}
	}

	@Test
	public void aPlainSvidFileImportsThroughTheSvidScreen() throws Exception {
		start();
		List<String> titles = firstTitles(2);
		TreeMap<String, String> before = storedRecords();
		File zip = exportTo(R.id.ll_export_svid, titles, FILE_PASSWORD);
		unzip(zip, new File(FileUtils.getFileDirectory(), "unzipped"));
		// Only the unzipped copy is left, so the import reads the bare data.svid file instead of
		// the zip.
		zip.delete();
		delete(titles);

		manageEntry(R.id.ll_import_svid);
		chooseItem(0);
		browse("SD card");
		browse("unzipped");
		browse("data.svid");
		assertTrue(content(activity) instanceof ImportSVIDFragment);
		importWith(FILE_PASSWORD);
		assertEquals(before, storedRecords());
	}

	ListView dropboxList() {
		// The content check fails fast if the Dropbox screen is not the one on show.
		assertTrue(content(activity) instanceof DropboxFragment);
		return content(activity).getView().findViewById(R.id.lv_db_browser);
	}

	@Test
	public void anExportUploadedToDropboxImportsFromThere() throws Exception {
		DropboxServer dropbox = new DropboxServer();
		// Started on port 0, and the port it actually bound is read back into the host setting the
		// Dropbox screen reads; the setting is cleared in finally.
		dropbox.start(0);
		System.setProperty(DropboxFragment.HOST_SETTING, "127.0.0.1:" + dropbox.port());
		try {
			start();
			List<String> titles = firstTitles(3);
			TreeMap<String, String> before = storedRecords();
			exportSelected(R.id.ll_export, titles, 1);
			// Not signed in yet: the screen sends the user to Dropbox's sign-in, which hands back a token.
			Intent signIn = shadowOf(activity).getNextStartedActivity();
			// Other activities may have been started first, so the queue is read until the Dropbox
			// sign-in activity turns up.
			while (signIn != null && !AuthActivity.class.getName().equals(signIn.getComponent().getClassName()))
				signIn = shadowOf(activity).getNextStartedActivity();
			assertNotNull(signIn);
			dropbox.signIn();
			// Pausing and resuming the activity acts out the return from the sign-in screen.
			controller.pause().resume();
			// The empty-folder toast shows the listing has loaded, so Done can save there.
			waitFor(() -> "No files to show".equals(ShadowToast.getTextOfLatestToast()));
			done();
			setFilePassword(FILE_PASSWORD);
			waitFor(() -> content(activity) instanceof ManageListFragment);
			assertEquals("Records exported successfully to Apps/SplashID folder in Dropbox", ShadowToast.getTextOfLatestToast());

			delete(titles);
			manageEntry(R.id.ll_import);
			chooseItem(1);
			// The listing must hold just the one export, named with the export prefix and the .vid
			// ending.
			waitFor(() -> dropboxList().getCount() == 1);
			DropboxFragment.FileEntity file = (DropboxFragment.FileEntity) dropboxList().getItemAtPosition(0);
			assertTrue(file.fileName.startsWith("SplashID-Export-") && file.fileName.endsWith(".vid"));
			dropboxList().performItemClick(null, 0, 0);
			importWith(FILE_PASSWORD);
			assertEquals(before, storedRecords());

			// With Dropbox out of reach the listing fails, and its progress dialog goes.
			System.setProperty(DropboxFragment.HOST_SETTING, "127.0.0.1:9");
			// Dialogs shown before this point are skipped, so only the new Loading progress dialog
			// counts, and the wait ends once it is dismissed.
			int shown = ShadowDialog.getShownDialogs().size();
			manageEntry(R.id.ll_import);
			chooseItem(1);
			waitFor(() -> ShadowDialog.getShownDialogs().stream().skip(shown).anyMatch(dialog -> dialog instanceof ProgressDialog
					&& "Loading...".equals(shadowOf((ProgressDialog) dialog).getMessage()) && !dialog.isShowing()));
		} finally {
			dropbox.stop();
			System.clearProperty(DropboxFragment.HOST_SETTING);
		}
	}

	void sync() throws InterruptedException {
		// One sync runs at a time (the home screen may have started its own): this one must really run.
		waitFor(() -> !SplashIDConstants.IS_SYNCING);
		CloudSyncTask task = new CloudSyncTask(activity);
		task.execute(activity);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Registers an account with the cloud service and logs in, as the first run and password screen do. */
	void signUp(String email, String password) throws InterruptedException {
		SplashIDSharedPreferences.setUserName(context, email);
		// getSave() equal to 1 marks the sign-up as accepted.
		assertEquals(1, AppTestSupport.signUp(context, email, password).getSave());
		assertNotNull(new WebServiceManager().login(password, context));
		// The record decryptor and STR_PWD are static and set from the account password, before
		// start() builds the home screen.
		SplashIDWorldObject.cryptorRecords = SplashBlowfishCryptor.createRecordDecryptor(password);
		HomeScreenActivity.STR_PWD = password;
		SplashIDSharedPreferences.setSyncMethod(context, 1);
	}

	@Test
	public void aCloudBackupIsMadeListedAndRestored() throws Exception {
		CloudServer server = startServer();
		try {
			signUp("jane@example.com", "Correct-Horse-1");
			start();
			// Every record is queued and synced, so the cloud holds the full set before the backup
			// is made.
			db().addRecordsToSyncTable();
			sync();
			TreeMap<String, String> before = storedRecords();

			SplashIDSharedPreferences.setUserPlan(context, "Pro");
			activity.findViewById(R.id.ll_backup).performClick();
			idle();
			assertTrue(content(activity) instanceof BackupFragment);
			activity.findViewById(R.id.iv_manual_bu).performClick();
			// The first backup row appears once the backup call returns, with that many records.
			waitFor(() -> activity.findViewById(R.id.ll_bu_1).getVisibility() == View.VISIBLE);
			assertEquals(before.size() + " Records", text(R.id.tv_bu_1_rec_count));

			// The new backup is made master; the master section then shows the same count.
			activity.findViewById(R.id.ll_bu_1_make_master).performClick();
			waitFor(() -> activity.findViewById(R.id.ll_master_layout).getVisibility() == View.VISIBLE);
			assertEquals(before.size() + " Records", text(R.id.tv_master_bu_rec_count));

			// Downloaded to the device under a password chosen for the file, which protects it.
			activity.findViewById(R.id.ll_download).performClick();
			AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
			((TextView) download.findViewById(R.id.et_password)).setText(FILE_PASSWORD);
			((TextView) download.findViewById(R.id.et_confirm_password)).setText(FILE_PASSWORD);
			download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> context.getString(R.string.exported_to_mass_storage_area).equals(ShadowToast.getTextOfLatestToast()));
			// The saved zip is opened, and each part is read as ISO-8859-1, which turns any byte
			// into one character, so the text search works on binary content too.
			File saved = FileUtils.getFileDirectory().listFiles((dir, name) -> name.startsWith("SplashID_Backup_"))[0];
			File opened = new File(FileUtils.getFileDirectory(), "opened");
			unzip(saved, opened);
			for (File part : opened.listFiles())
				assertFalse(new String(Files.readAllBytes(part.toPath()), "ISO-8859-1").contains("\"records\""));

			List<String> titles = firstTitles(3);
			long[] duids = { duid(titles.get(0)), duid(titles.get(1)), duid(titles.get(2)) };
			// Deleted in the cloud and on the device, then synced, so the cloud state is three
			// records short before the restore.
			new WebServiceManager().deleteRecords(duids, activity);
			db().getRecordsDBHandler().deleteRecordswithUIDs(duids);
			sync();
			assertEquals(before.size() - 3, storedRecords().size());

			// A category deleted on this device alone: the restore forgets that deletion with the rest.
			db().getCategoryDBHandler().deleteCategory(db().getCategoryDBHandler().getCategories().get(0).getUid(), context);
			activity.findViewById(R.id.ll_master_restore).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// First waits until the restore brings the count back, then until its sync flag
			// clears, before the full comparison.
			waitFor(() -> storedRecords().size() == before.size());
			waitFor(() -> !SplashIDConstants.IS_SYNCING);
			assertEquals(before, storedRecords());
			// The database file is opened read-only to check that no record of the locally deleted
			// category is left.
			SQLiteDatabase stored = SQLiteDatabase.openDatabase(context.getDatabasePath("splashid").getPath(), null, SQLiteDatabase.OPEN_READONLY);
			assertEquals(0, DatabaseUtils.queryNumEntries(stored, "deletedcatagoriestable"));
			stored.close();
		} finally {
			stopServer(server);
		}
	}

	String text(int id) {
		// Reads a TextView on the current screen as a string.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
