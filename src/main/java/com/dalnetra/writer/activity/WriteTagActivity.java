/*
 * Writes to an NFC tag. Callers start it for a result with a tag URI, the NFC foreground dispatch
 * delivers discovered tags to onNewIntent, and each tag is handed to the WriteTagFragment from
 * createFragment.
 */
package com.dalnetra.writer.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.WriteTagFragment;

public class WriteTagActivity extends BaseNFCActivity {
	public static final int REQUEST_WRITE_TAG = 1;
	
	public static void startForTag(Activity activity, Uri tagUri) {
		Intent i = new Intent(activity, WriteTagActivity.class);
		i.setData(tagUri);
		// The result comes back to the caller's onActivityResult with request code
		// REQUEST_WRITE_TAG (1).
		activity.startActivityForResult(i, REQUEST_WRITE_TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("write_tag");
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    	// The cast holds because createFragment always returns a WriteTagFragment.
    	WriteTagFragment fragment = (WriteTagFragment) getFragment();
    	fragment.onTag(tag);
    }

	@Override
	protected Fragment createFragment() {
		// getExtras() returns null when the intent has no extras, as with startForTag, which sets
		// only the data URI.
		return WriteTagFragment.create(getIntent().getExtras());
	}
}
