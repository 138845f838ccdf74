/*
 * Application singleton that stores itself in a static field when created, starts an analytics
 * tracking session shared by the activities, and reads the manager API key from default shared
 * preferences.
 */
package com.dalnetra.writer;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class WriterApp extends Application {
	private GoogleAnalyticsTracker mTracker;
	private static WriterApp sInstance;
	
	public static final String BASE_URI = "https://manage.writer.example/";
	public static final String PREF_MANAGER_API_KEY = "com.dalnetra.writer.pref_manager_api_key";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance() returns null until this line has run.
		sInstance = this;
		
		mTracker = GoogleAnalyticsTracker.getInstance();
		// Opens the analytics session that the activities' trackPageView calls report to.
		mTracker.startNewSession("UA-00000000-0", 20, this);
	}
	
	public static WriterApp getInstance() {
		return sInstance;
	}

	public String getManagerApiKey() {
		// Returns null when no key has been saved under PREF_MANAGER_API_KEY.
		return PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_MANAGER_API_KEY, null);
	}

	public GoogleAnalyticsTracker getTracker() {
		return mTracker;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		mTracker.stopSession();
	}
}
