/*
 * Hosts EraseTagFragment, whose message holds one TNF_EMPTY record, and forwards each tag that
 * arrives by a new intent to that fragment. A page view is tracked on every resume.
 */
package com.dalnetra.writer.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.fragment.BaseNFCFragment;

/**
 * Erases tags by writing an empty NDEF message (one empty record) to each scanned tag.
 */
public class EraseTagActivity extends BaseNFCActivity {
	@Override
	public void onResume() {
		super.onResume();
		WriterApp.getInstance().getTracker().trackPageView("erase_tag");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The scanned tag arrives in this intent as the NfcAdapter.EXTRA_TAG parcelable.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		((EraseTagFragment) getFragment()).onTag(tag);
	}

	@Override
	protected Fragment createFragment() {
		return new EraseTagFragment();
	}

	public static class EraseTagFragment extends BaseNFCFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Set in onCreate so the message is ready before any tag is handed over; the empty
			// record has no type, id or payload.
			mNdefMessage = new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
		}

		@Override
		protected void onTagWritten() {
			// The base fragment already shows the written state; nothing is saved for an erase.
		}
	}
}
