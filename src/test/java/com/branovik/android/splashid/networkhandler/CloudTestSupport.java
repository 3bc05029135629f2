package com.branovik.android.splashid.networkhandler;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.AsyncTask;
import android.os.Looper;

import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** The replacement cloud service started for a test, and waiting for the app's replies. */
class CloudTestSupport {

	static final String EMAIL = "jane@example.com";
	static final String PASSWORD = "Correct-Horse-1";

	static CloudServer startServer() throws Exception {
		CloudServer server = new CloudServer(0);
		server.start();
		System.setProperty("splashid.server", server.getUrl());
		return server;
	}

	static void stopServer(CloudServer server) {
		server.stop();
		System.clearProperty("splashid.server");
	}

	/** Runs the main looper until done holds. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the AsyncTasks queued so far, and those their onPostExecute start, run to the end. */
	static void finishAsyncTasks() throws InterruptedException {
		for (int round = 0; round < 4; round++) {
			CountDownLatch drained = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
			while (!drained.await(10, TimeUnit.MILLISECONDS)) {
				ShadowLooper.idleMainLooper();
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** The reply to one WebServiceManager call; each must arrive on the main thread. */
	static class Reply implements WebServiceCallback {
		volatile boolean done;
		boolean onMainThread;
		int status;
		Object result;
		SplashIDException exception;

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

		Reply await() {
			waitFor(() -> done);
			assertTrue("reply on the main thread", onMainThread);
			return this;
		}

		User user() {
			return (User) result;
		}
	}
}
