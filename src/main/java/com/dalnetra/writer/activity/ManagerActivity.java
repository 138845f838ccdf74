/*
 * Supplies a new ManagerFragment from createFragment and records a "manager" page view every time
 * it resumes.
 */
package com.dalnetra.writer.activity;

import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.ManagerFragment;

public class ManagerActivity extends FragmentWrapperActivity {
	@Override
	protected Fragment createFragment() {
		return new ManagerFragment();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("manager");
	}
}
