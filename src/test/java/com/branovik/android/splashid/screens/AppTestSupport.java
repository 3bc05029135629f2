package com.branovik.android.splashid.screens;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.branovik.android.splashid.datahandler.SplashIDDatabase;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.stubplaystore.PlayStoreBillingService;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.splashidandroid.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: the replacement cloud service started for a test, the main looper run while
 * the app's replies arrive, and an unlocked session on the home screen.
 */
public class AppTestSupport {

	public static final String EMAIL = "jane@example.com";
	public static final String PASSWORD = "Correct-Horse-1";
	static final String UNFILED = "0000000000000000";

	public static CloudServer startServer() throws Exception {
		CloudServer server = new CloudServer(0);
		server.start();
		System.setProperty("splashid.server", server.getUrl());
		return server;
	}

	public static void stopServer(CloudServer server) {
		server.stop();
		System.clearProperty("splashid.server");
	}

	/** The Play Store's billing service (stand-in) on the device, as a phone with the store has it. */
	public static void installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo store = new ResolveInfo();
		store.serviceInfo = new ServiceInfo();
		store.serviceInfo.packageName = PlayStoreBillingService.PACKAGE;
		store.serviceInfo.name = PlayStoreBillingService.class.getName();
		Intent bind = new Intent(PlayStoreBillingService.ACTION).setPackage(PlayStoreBillingService.PACKAGE);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, store);
		ComponentName service = new ComponentName(PlayStoreBillingService.PACKAGE, store.serviceInfo.name);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(service), service,
				new PlayStoreBillingService());
	}

	/** Runs the main looper 200 ms on. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Runs the main looper while tasks finish on their threads, until done holds. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the AsyncTasks queued so far, and those their onPostExecute start, run to the end. */
	public static void finishAsyncTasks() throws InterruptedException {
		for (int round = 0; round < 4; round++) {
			CountDownLatch drained = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
			while (!drained.await(10, TimeUnit.MILLISECONDS)) {
				ShadowLooper.idleMainLooper();
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** A cloud sync as the app runs it, with the work its answer starts. */
	public static void sync(Activity activity) throws InterruptedException {
		CloudSyncTask task = new CloudSyncTask(activity);
		task.execute(activity);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		finishAsyncTasks();
	}

	private static void setStatic(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Closes the database; the next handler opens it anew. */
	public static void closeDatabase(Context context) throws Exception {
		new SplashIDDatabaseHandler(context).closeCursor();
		setStatic(SplashIDDatabase.class, "sInstance");
	}

	/** The database connections that the handlers keep in static fields, gone as in a new process. */
	public static void forgetDatabase() throws Exception {
		for (String name : new String[] {"mSplashIDDatabase", "mSqlReadableInstance", "mSqlWritableInstance"})
			setStatic(SplashIDDatabaseHandler.class, name);
		setStatic(SplashIDDatabase.class, "sInstance");
	}

	/**
	 * An unlocked session on a new database connection (the handlers keep theirs in static fields), set
	 * here in the test only. No run reaches the cloud service or the web-login sheet: both point at a
	 * closed port, the service until startServer.
	 */
	static Context session() throws Exception {
		// Work that an earlier test left running in the background ends before this one starts.
		for (int i = 0; i < 500 && SplashIDConstants.IS_SYNCING; i++) Thread.sleep(20);
		finishAsyncTasks();
		System.setProperty("splashid.server", "http://127.0.0.1:9/");
		System.setProperty("splashid.spreadsheet", "http://127.0.0.1:9/sheet");
		installPlayStore();
		forgetDatabase();
		HomeScreenActivity.STR_PWD = "secret";
		HomeScreenActivity.SELECTED_OPTION = 0;
		HomeScreenActivity.isTwoPaneLayout = false;
		RecordDetailsFragment.hasUnsavedChanges = false;
		return RuntimeEnvironment.getApplication();
	}

	/** Past the licence checks, set here in the test only: a licensed account without sync. */
	static void licensed(Context context) {
		SplashIDSharedPreferences.setUserType(context, 1);
		SplashIDSharedPreferences.setCloudSubscribed(context, "1");
		SplashIDSharedPreferences.setOptOutValidated(context, "1");
		SplashIDSharedPreferences.setSyncMethod(context, 3);
		SplashIDSharedPreferences.setReadoutTime(context, 0);
	}

	/** The home screen, started on the sample categories and types, and on the sample records if asked. */
	static ActivityController<HomeScreenActivity> start(boolean sampleRecords) {
		Context context = RuntimeEnvironment.getApplication();
		new SplashIDDatabaseHandler(context).populateSamples(sampleRecords, context);
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		idle();
		return home;
	}

	static Fragment content(HomeScreenActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static void type(HomeScreenActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens a row of the settings list, as tapping it does. */
	static Fragment openSetting(HomeScreenActivity activity, int row) {
		activity.findViewById(R.id.ll_settings).performClick();
		idle();
		((SettingsListFragment) content(activity)).openItem(row);
		idle();
		return content(activity);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static ArrayList<SplashIDRecord> storedRecords() {
		return new SplashIDDatabaseHandler(RuntimeEnvironment.getApplication()).getRecordsDBHandler()
				.getAllRecords("All Types", "", "All Categories", "");
	}

	static SplashIDRecord stored(String title) {
		for (SplashIDRecord record : storedRecords()) {
			if (title.equals(record.getValues()[0]))
				return record;
		}
		return null;
	}

	static List<String> shownTitles(RecordListFragment list) {
		List<String> titles = new ArrayList<String>();
		for (SplashIDRecord record : list.displayRecords) {
			if (!record.isHeader())
				titles.add(record.getValues()[0]);
		}
		return titles;
	}

	static SplashIDRecord record(String typeId, String title, String password) {
		return new SplashIDRecord(UNFILED, typeId, title, "me", password, "", "", "", "");
	}

	static long add(SplashIDRecord record) {
		Context context = RuntimeEnvironment.getApplication();
		new SplashIDDatabaseHandler(context).getRecordsDBHandler().addNewRecord(record, false, true, context);
		return record.getDuid();
	}

	/** Makes an account on the cloud service through the app's own call, and returns the server's answer. */
	static User signUp(Context context, String email, String password) {
		Reply reply = new Reply();
		new WebServiceManager().saveUser(email, password, "", false, reply, context, "", "", "");
		waitFor(() -> reply.done);
		return reply.user();
	}

	/** The reply to one WebServiceManager call; each must arrive on the main thread. */
	public static class Reply implements WebServiceCallback {
		volatile boolean done;
		boolean onMainThread;
		public int status;
		Object result;
		public SplashIDException exception;

		private void arrived(int status) {
			this.status = status;
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			done = true;
		}

		@Override
		public void onSuccess(Operation operation, int status, String message) {
			arrived(status);
		}

		@Override
		public void onSuccess(Operation operation, int status, String message, Object result) {
			this.result = result;
			arrived(status);
		}

		@Override
		public void onSuccess(Operation operation, int status, String message, ArrayList<?> list) {
			this.result = list;
			arrived(status);
		}

		@Override
		public void onFailure(Operation operation, SplashIDException exception) {
			this.exception = exception;
			arrived(0);
		}

		@Override
		public void onFailure(Operation operation, int status, String message) {
			arrived(status);
		}

		public Reply await() {
			waitFor(() -> done);
			assertTrue("reply on the main thread", onMainThread);
			return this;
		}

		public User user() {
			return (User) result;
		}
	}
}
