/* Stand-in for BugSense's crash reporting (a service not reachable here): logs what would be reported. */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSense";

	public static void initAndStartSession(Context context, String apiKey) {
		// apiKey is ignored here; BugSense uses it to identify the app.
		Log.d(TAG, "session started for " + context.getClass().getSimpleName());
	}

	public static void sendException(Exception e) {
		Log.e(TAG, "exception", e);
	}

	public static void sendEvent(String event) {
		Log.i(TAG, event);
	}
}
