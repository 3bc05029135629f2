package com.branovik.android.splashid.utils;

/**
 * Hears from an AsyncJob. Both calls arrive on the main thread, so they may touch views and show
 * dialogs.
 */
public interface AsyncListener {

	void onProgressUpdate(long progress);

	/**
	 * @param finished what the job's runnable passed to AsyncJob.notifyComplete
	 */
	void onComplete(boolean finished);
}
