/*
 * Supplies a new TextTagFragment from createFragment and records a "text_tag" page view on every
 * resume.
 */
package com.dalnetra.writer.activity;

import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.TextTagFragment;

public class TextTagActivity extends BaseTagActivity {
	/**
	 * ShareGatewayActivity fills this with shared plain text that is not an http(s) URL.
	 */
	public static final String EXTRA_TEXT = "com.dalnetra.writer.extra_text";

	@Override
	protected Fragment createFragment() {
		return new TextTagFragment();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("text_tag");
	}
}
