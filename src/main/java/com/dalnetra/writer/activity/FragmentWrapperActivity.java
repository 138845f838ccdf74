/*
 * Hosts one fragment in the activity's content view and gives subclasses access to it through
 * getFragment.
 */
package com.dalnetra.writer.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * An activity that shows one fragment as its whole content. The fragment is made by
 * createFragment() on the first start only; after re-creation the fragment manager's copy is used.
 */
public abstract class FragmentWrapperActivity extends SherlockFragmentActivity {
	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager manager = getSupportFragmentManager();
		// After re-creation the fragment manager has already re-added the old fragment, so looking
		// it up first keeps a second copy from being added on top.
		mFragment = manager.findFragmentById(android.R.id.content);
		if (mFragment == null) {
			mFragment = createFragment();
			manager.beginTransaction().add(android.R.id.content, mFragment).commit();
		}
	}

	protected abstract Fragment createFragment();

	public Fragment getFragment() {
		return mFragment;
	}
}
