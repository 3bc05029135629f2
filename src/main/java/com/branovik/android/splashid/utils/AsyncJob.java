package com.branovik.android.splashid.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on a background thread. The runnable reports its end through notifyComplete,
 * which hands the result to the listener on the main thread.
 */
public class AsyncJob {

	private final AsyncListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public AsyncJob(AsyncListener listener) {
		this.listener = listener;
	}

	public void execute(Runnable operation) {
		new Thread(operation, "AsyncJob").start();
	}

	public void notifyComplete(final boolean finished) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(finished);
			}
		});
	}
}
