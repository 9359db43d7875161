/*
 * Writes events to the Android log under one tag, as "category: action", with an optional label in
 * parentheses.
 */
package com.belranix.unofficial.wallpaper;

import android.util.Log;

/**
 * Stand-in for the analytics service, which this project does not rebuild: each event is only
 * written to the log.
 */
public final class Analytics {

	private static final String TAG = "Analytics";

	public static void logEvent(String category, String action) {
		Log.i(TAG, category + ": " + action);
	}

	/**
	 * Example: ("Photo", "open", "3") logs "Photo: open (3)".
	 */
	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, category + ": " + action + " (" + label + ")");
	}
}
