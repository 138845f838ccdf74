/*
 * Supplies a new URLTagFragment from createFragment and records a "url_tag" page view on every
 * resume.
 */
package com.dalnetra.writer.activity;

import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.URLTagFragment;

public class URLTagActivity extends BaseTagActivity {
	public static final String EXTRA_URL = "com.dalnetra.writer.extra_url";

	@Override
	protected Fragment createFragment() {
		return new URLTagFragment();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("url_tag");
	}
}
