/*
 * Supplies a new FoursquareTagFragment from createFragment and records a "foursquare_tag" page
 * view on every resume.
 */
package com.dalnetra.writer.activity;

import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.FoursquareTagFragment;

public class FoursquareTagActivity extends BaseTagActivity {

	@Override
	protected Fragment createFragment() {
		return new FoursquareTagFragment();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("foursquare_tag");
	}
}
