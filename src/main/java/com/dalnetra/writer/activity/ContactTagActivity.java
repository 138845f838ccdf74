/*
 * Shows the contact tag screen by returning a new ContactTagFragment from createFragment, and
 * records a "contact_tag" page view on every resume.
 */
package com.dalnetra.writer.activity;

import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.ContactTagFragment;

public class ContactTagActivity extends BaseTagActivity {
	/**
	 * ShareGatewayActivity fills this with the shared vCard stream URI, as a string.
	 */
	public static final String EXTRA_CONTACT_URI = "com.dalnetra.writer.contact_uri";

	@Override
	protected Fragment createFragment() {
		return new ContactTagFragment();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("contact_tag");
	}
}
