/*
 * Receives ACTION_SEND shares and forwards them. Plain text goes to the URL or text tag screen,
 * and a vCard stream goes to the contact tag screen. The gateway finishes at once, with RESULT_OK
 * when it forwarded and RESULT_CANCELED for any other action or type.
 */
package com.dalnetra.writer.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

public class ShareGatewayActivity extends Activity {
	private static final String TAG = "ShareGatewayActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		if (action != null && action.equals(Intent.ACTION_SEND) && type != null) {
			if (type.equals("text/plain")) {
				String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (URLUtil.isHttpUrl(text) || URLUtil.isHttpsUrl(text)) {
					Intent i = new Intent(this, URLTagActivity.class);
					i.putExtra(URLTagActivity.EXTRA_URL, text);
					startActivity(i);
				} else {
					Intent i = new Intent(this, TextTagActivity.class);
					i.putExtra(TextTagActivity.EXTRA_TEXT, text);
					startActivity(i);
				}
				setResult(RESULT_OK);
				finish();
			} else if (type.equals("text/x-vcard") && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
				Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				Intent i = new Intent(this, ContactTagActivity.class);
				i.putExtra(ContactTagActivity.EXTRA_CONTACT_URI, stream.toString());
				startActivity(i);
				setResult(RESULT_OK);
				finish();
				
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
		
	}
}
