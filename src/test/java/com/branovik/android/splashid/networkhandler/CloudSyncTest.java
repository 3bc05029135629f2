/*
 * Runs the app's cloud sync against a local CloudServer between installs of one account, where
 * each install is the same test activity with its database and preferences wiped. setUp starts the
 * server, signs the account up through WebServiceManager and logs in, which also sets the shared
 * record cryptor. Each test adds a record with an attachment file, queues it and syncs, then plays
 * another install and checks what arrives there. tearDown closes the database before stopping the
 * server.
 */
package com.branovik.android.splashid.networkhandler;

import static com.branovik.android.splashid.screens.AppTestSupport.EMAIL;
import static com.branovik.android.splashid.screens.AppTestSupport.PASSWORD;
import static com.branovik.android.splashid.screens.AppTestSupport.closeDatabase;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDWorldObject;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.screens.AppTestSupport;
import com.branovik.android.splashid.screens.AppTestSupport.Reply;
import com.branovik.android.splashid.screens.HomeScreenActivity;
import com.branovik.android.splashid.screens.UserPasswordActivity;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Cloud sync between installs of one account, through the replacement service. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	/**
	 * The attachment file's bytes, compared again after they come back through the cloud.
	 */
	private static final byte[] ATTACHMENT = { 1, 2, 3, 42 };

	private CloudServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		// A plain Activity gives a context with its own database path and private file directory.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Closes any connection an earlier test left open, so the handlers open this test's
		// database.
		closeDatabase(activity);
		SplashIDSharedPreferences.setUserName(activity, EMAIL);
		Reply reply = new Reply();
		new WebServiceManager().saveUser(EMAIL, PASSWORD, "", false, reply, activity, "", "", "");
		// saveUser answers through the callback, and await runs the main looper until the reply
		// arrives.
		reply.await();
		logIn();
	}

	@After
	public void tearDown() throws Exception {
		closeDatabase(activity);
		AppTestSupport.stopServer(server);
	}

	/** What the password screen does once the password is right. */
	private void logIn() {
		// login returns null when the password is refused, so setup stops here on failure.
		assertNotNull(new WebServiceManager().login(PASSWORD, activity));
		// Records are then read and written under a cryptor keyed by the same password.
		SplashIDWorldObject.cryptorRecords = SplashBlowfishCryptor.createRecordDecryptor(PASSWORD);
	}

	private File databaseFile() {
		return activity.getDatabasePath("splashid");
	}

	/** The app installed anew on another device: no data, no settings; the user logs in. */
	private void freshInstall() throws Exception {
		// The connection must close before the file is deleted, and clearing the preferences also
		// drops the user name, so the user name is set again before logging in.
		closeDatabase(activity);
		activity.deleteDatabase("splashid");
		SplashIDSharedPreferences.clearAll(activity);
		SplashIDSharedPreferences.setUserName(activity, EMAIL);
		logIn();
	}

	private SplashIDDatabaseHandler db() {
		return new SplashIDDatabaseHandler(activity);
	}

	private long addRecordWithAttachment() throws Exception {
		SplashIDRecord record = new SplashIDRecord("0000000000000000", "0000000000000000",
				"My Bank", "jdoe", "s3cret", "bank.example", "", "", "a note");
		record.attachmentName = "card.png";
		record.attachmentKey = "key";
		// The attachment is written as a private file named by the record's duid, the same name
		// the fresh install reads it back under.
		db().getRecordsDBHandler().addNewRecord(record, false, false, activity);
		FileOutputStream out = activity.openFileOutput(String.valueOf(record.duid), Activity.MODE_PRIVATE);
		out.write(ATTACHMENT);
		out.close();
		return record.duid;
	}

	@Test
	public void recordsMadeOnOneInstallComeBackToAFreshInstall() throws Exception {
		long duid = addRecordWithAttachment();
		// Puts the records into the sync queue before the sync runs.
		db().addRecordsToSyncTable();
		AppTestSupport.sync(activity);

		freshInstall();
		// The fresh install starts without the record, so finding it after the sync shows it came
		// from the cloud.
		assertNull(db().getRecordsDBHandler().getDataRecord(duid));
		AppTestSupport.sync(activity);

		SplashIDRecord record = db().getRecordsDBHandler().getDataRecord(duid);
		assertNotNull(record);
		assertEquals("My Bank", record.getValues()[0]);
		assertEquals("s3cret", record.getValues()[2]);
		assertEquals("a note", record.getNotes());
		InputStream in = activity.openFileInput(String.valueOf(duid));
		// The file's bytes must match, so the sync restored the attachment as well as the fields.
		assertArrayEquals(ATTACHMENT, in.readAllBytes());
		in.close();
	}

	@Test
	public void aPasswordChangeReachesTheCloud() throws Exception {
		long duid = addRecordWithAttachment();
		db().addRecordsToSyncTable();
		AppTestSupport.sync(activity);
		// The user changes the password in the account settings; the server takes it.
		SplashIDSharedPreferences.setSyncMethod(activity, 1);
		HomeScreenActivity.STR_PWD = PASSWORD;
		// change_pwd set to true opens UserPasswordActivity for a password change, using its new
		// and confirm fields.
		UserPasswordActivity change = Robolectric.buildActivity(UserPasswordActivity.class,
				new Intent().putExtra("change_pwd", true)).setup().get();
		((EditText) change.findViewById(R.id.et_new_password)).setText("New-Horse-2");
		((EditText) change.findViewById(R.id.et_confirm_password)).setText("New-Horse-2");
		change.findViewById(R.id.btn_sign_in).performClick();
		// The screen finishes once the change is done; waitFor keeps the looper running while the
		// request is in flight.
		AppTestSupport.waitFor(change::isFinishing);
		AppTestSupport.sync(activity);

		// Another install signs in with the new password and reads the record.
		closeDatabase(activity);
		activity.deleteDatabase("splashid");
		SplashIDSharedPreferences.clearAll(activity);
		SplashIDSharedPreferences.setUserName(activity, EMAIL);
		// The new password must log in, and the cryptor is keyed with it before syncing.
		assertNotNull(new WebServiceManager().login("New-Horse-2", activity));
		SplashIDWorldObject.cryptorRecords = SplashBlowfishCryptor.createRecordDecryptor("New-Horse-2");
		AppTestSupport.sync(activity);
		// The title reads back under the new password's cryptor.
		assertEquals("My Bank", db().getRecordsDBHandler().getDataRecord(duid).getValues()[0]);
	}

	@Test
	public void aDeletionOnOneInstallReachesAnotherThatHasTheRecord() throws Exception {
		long duid = addRecordWithAttachment();
		db().addRecordsToSyncTable();
		AppTestSupport.sync(activity);
		closeDatabase(activity);
		File firstInstall = File.createTempFile("install", ".db");
		firstInstall.deleteOnExit();
		// A snapshot of the first install's database, taken while the connection is closed, still
		// holding the record.
		Files.copy(databaseFile().toPath(), firstInstall.toPath(), StandardCopyOption.REPLACE_EXISTING);

		freshInstall();
		AppTestSupport.sync(activity);
		assertNotNull(db().getRecordsDBHandler().getDataRecord(duid));
		// As the record list deletes: the cloud first, then the device.
		new WebServiceManager().deleteRecords(new long[] { duid }, activity);
		db().getRecordsDBHandler().deleteRecordswithUIDs(new long[] { duid });
		// Lets the background work started by both calls finish before the database is closed.
		AppTestSupport.finishAsyncTasks();

		closeDatabase(activity);
		// The first install's database comes back; it still holds the record before the sync, and
		// the sync removes it.
		Files.copy(firstInstall.toPath(), databaseFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		logIn();
		assertNotNull(db().getRecordsDBHandler().getDataRecord(duid));
		AppTestSupport.sync(activity);
		assertNull(db().getRecordsDBHandler().getDataRecord(duid));
	}
}
