/*
 * Shows one managed tag: it reads the tag number from the launching intent, puts it in the action
 * bar title, and passes it on to a ManagerTagFragment. It records a "manager_tag" page view on
 * resume.
 */
package com.dalnetra.writer.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalnetra.writer.R;
import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.ManagerTagFragment;

public class ManagerTagActivity extends FragmentWrapperActivity{
	@Override
	protected Fragment createFragment() {
		// If the extra is missing, tagNumber is null and the formatted title shows "null".
		String tagNumber = getIntent().getStringExtra(ManagerTagFragment.ARGUMENT_TAG_NUMBER);
		getSupportActionBar().setTitle(getString(R.string.tag_number_format, tagNumber));
		Bundle args = new Bundle();
		args.putString(ManagerTagFragment.ARGUMENT_TAG_NUMBER, tagNumber);
		return ManagerTagFragment.create(args);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("manager_tag");
	}
}
