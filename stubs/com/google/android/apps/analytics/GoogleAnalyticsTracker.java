/*
 * Stand-in for the analytics service's tracker: a plain stand-in that sends nothing and only logs
 * each call under the tag "GoogleAnalyticsTracker".
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Calls only log; the real tracker stores hits and sends them to the analytics service.
 */
public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "startNewSession " + accountId);
	}

	public void trackPageView(String page) {
		Log.i(TAG, "trackPageView " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "trackEvent " + category + " " + action + " " + label + " " + value);
	}

	public void stopSession() {
		Log.i(TAG, "stopSession");
	}
}
