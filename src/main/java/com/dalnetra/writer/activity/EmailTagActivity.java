/*
 * Supplies a new EmailTagFragment from createFragment and records an "email_tag" page view each
 * time it resumes.
 */
package com.dalnetra.writer.activity;

import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.EmailTagFragment;

public class EmailTagActivity extends BaseTagActivity {

	@Override
	protected Fragment createFragment() {
		return new EmailTagFragment();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("email_tag");
	}
}
