/*
 * Hosts MainFragment as its whole screen and records a "main" page view with the app's tracker on
 * every resume.
 */
package com.dalnetra.writer.activity;

import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.MainFragment;

public class MainActivity extends FragmentWrapperActivity {
	@Override
	protected Fragment createFragment() {
		return new MainFragment();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("main");
	}
}
