/*
 * Builds the about screen in code as one padded TextView showing the app name and the version name
 * read from the package manager.
 */
package com.dalnetra.writer.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalnetra.writer.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// The package asked for is the app's own, so this exception is unexpected and is
			// rethrown unchecked.
			throw new RuntimeException(ex);
		}
		TextView text = new TextView(this);
		// 16 dp in pixels; at density 2.0 that is 32.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setText(getString(R.string.about_format, getString(R.string.app_name), version));
		setContentView(text);
	}
}
