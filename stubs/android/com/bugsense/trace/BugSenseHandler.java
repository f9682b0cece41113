package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash-report library, whose service is not reachable: a session logs
 * each uncaught exception under the API key, then hands it on to the handler that was there before.
 * Nothing is sent over the network.
 */
public final class BugSenseHandler {

	private static final String TAG = "BugSenseHandler";
	private static String apiKey;

	private BugSenseHandler() {
	}

	public static synchronized void initAndStartSession(Context context, String key) {
		boolean started = apiKey != null;
		apiKey = key;
		Log.i(TAG, "session started for " + context.getPackageName() + " with key " + key);
		if (started) {
			return;
		}
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				Log.e(TAG, "crash report (" + apiKey + ") in thread " + thread.getName(), e);
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}
}
