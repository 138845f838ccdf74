/*
 * Supplies a new ShopFragment from createFragment and records a "shop" page view each time it
 * resumes.
 */
package com.dalnetra.writer.activity;

import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.ShopFragment;

public class ShopActivity extends FragmentWrapperActivity {
	@Override
	protected Fragment createFragment() {
		return new ShopFragment();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("shop");
	}
}
