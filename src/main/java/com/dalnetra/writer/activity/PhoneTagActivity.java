/*
 * Supplies a new PhoneTagFragment from createFragment and records a "phone_tag" page view on every
 * resume.
 */
package com.dalnetra.writer.activity;

import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.PhoneTagFragment;

public class PhoneTagActivity extends BaseTagActivity {

	@Override
	protected Fragment createFragment() {
		return new PhoneTagFragment();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("phone_tag");
	}
}
