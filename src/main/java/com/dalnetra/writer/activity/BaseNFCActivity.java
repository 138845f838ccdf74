/*
 * While resumed, routes NFC tag discovery to this activity through foreground dispatch. If the
 * device has no NFC adapter, it shows a notice; if NFC is switched off, it offers the wireless
 * settings or cancels the activity. Dispatch is switched off again in onPause.
 */
package com.dalnetra.writer.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.dalnetra.writer.R;

/**
 * Base Activity implementation for NFC.  Handles flows like enabling NFC and wireless settings
 * when NFC is disabled.
 */
public abstract class BaseNFCActivity extends FragmentWrapperActivity {
	@Override
	public void onResume() {
		super.onResume();
		
		// Detect a tag
		Intent intent = new Intent(this, getClass());
		// SINGLE_TOP delivers a tag intent to the running instance's onNewIntent instead of
		// starting a new copy of the activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		// A null adapter means the device has no NFC; the dialog only informs the user, and the
		// activity stays open.
		if (adapter == null) {
			(new AlertDialog.Builder(this))
				.setMessage(R.string.error_no_nfc)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		} else if (!adapter.isEnabled()) {
			// The positive button opens wireless settings; on return, onResume runs again and
			// rechecks whether NFC is on. The cancel button finishes with RESULT_CANCELED.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == AlertDialog.BUTTON_POSITIVE) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			};
			(new AlertDialog.Builder(this))
				.setTitle(R.string.nfc_off)
				.setMessage(R.string.nfc_off_info)
				.setPositiveButton(R.string.wireless_settings, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.show();
		} else {
			// Null intent filters and tech lists send every discovered tag to this activity while
			// it is in the foreground.
			adapter.enableForegroundDispatch(this, pi, null, null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		// Foreground dispatch has to be disabled before the activity leaves the foreground.
		if (adapter != null) adapter.disableForegroundDispatch(this);
	}
}
