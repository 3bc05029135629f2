package com.branovik.android.splashid.networkhandler;

import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;

import java.util.ArrayList;

/**
 * Receives the replies of WebServiceManager's calls, always on the main thread. Account calls
 * answer with the parsed User as the Object, lists (questions, reports) come as the ArrayList, and
 * calls that only report a status use the three-argument form.
 */
public interface WebServiceCallback {

	/** Implementers that take no status-only reply may leave this out. */
	default void onSuccess(Operation operation, int status, String message) {
	}

	void onSuccess(Operation operation, int status, String message, Object result);

	void onSuccess(Operation operation, int status, String message, ArrayList<?> list);

	/** The request failed: no network, an HTTP error or a reply that could not be read. */
	void onFailure(Operation operation, SplashIDException exception);

	/** The server answered, but refused the request with this status and message. */
	void onFailure(Operation operation, int status, String message);
}
