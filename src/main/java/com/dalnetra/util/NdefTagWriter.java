/*
 * Turns each kind of tag content into an NdefMessage holding a single record, and writeToTag
 * writes any such message to a scanned tag. Phone and email content is built as URI text and goes
 * through ndefMessageForUri, so all of them share one URI record format. Error texts come from the
 * app's resources through WriterApp.
 */
package com.dalnetra.util;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.text.TextUtils;

import com.dalnetra.writer.R;
import com.dalnetra.writer.WriterApp;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Builds the NDEF messages of each tag type and writes them to tags.
 */
public class NdefTagWriter {
	/**
	 * Record payloads and the vCard's MIME type are all encoded as UTF-8.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static NdefMessage ndefMessageForUri(String uri) {
		return new NdefMessage(NdefRecord.createUri(uri));
	}

	/**
	 * A well-known text record of UTF-8 text with its language code, e.g. "en".
	 */
	public static NdefMessage ndefMessageForText(String text, String lang) {
		return new NdefMessage(NdefRecord.createTextRecord(lang, text));
	}

	public static NdefMessage ndefMessageForVcard(String vcard) {
		// A MIME record with an empty id and the whole vCard as its payload.
		return new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				"text/x-vCard".getBytes(UTF_8), new byte[0], vcard.getBytes(UTF_8)));
	}

	/**
	 * A tel: URI for the "call" action, and an sms: URI with the message as its body for "sms".
	 */
	public static NdefMessage ndefMessageForPhone(String number, String action, String message) {
		String uri;
		if ("sms".equals(action)) {
			// Example: number 5551234 with message "see you" gives sms:5551234?body=see%20you; an
			// empty message leaves no query.
			uri = "sms:" + number + (TextUtils.isEmpty(message) ? "" : "?body=" + Uri.encode(message));
		} else {
			// Any action other than "sms", null included, gives a call URI.
			uri = "tel:" + number;
		}
		return ndefMessageForUri(uri);
	}

	/**
	 * A mailto: URI; subject and body become encoded query parameters when they are not empty.
	 */
	public static NdefMessage ndefMessageForEmail(String to, String subject, String body) {
		StringBuilder uri = new StringBuilder("mailto:").append(to);
		String separator = "?";
		if (!TextUtils.isEmpty(subject)) {
			uri.append(separator).append("subject=").append(Uri.encode(subject));
			// Once a subject has opened the query, the body must follow with &, e.g.
			// mailto:TO?subject=Hi&body=Yo.
			separator = "&";
		}
		if (!TextUtils.isEmpty(body)) {
			uri.append(separator).append("body=").append(Uri.encode(body));
		}
		return ndefMessageForUri(uri.toString());
	}

	/**
	 * Writes the message through Ndef, or formats a blank tag with it through NdefFormatable, and
	 * makes the tag read-only when asked. Throws an IOException when the tag is read-only, too
	 * small for the message or not NDEF.
	 */
	public static void writeToTag(Tag tag, NdefMessage message, boolean readOnly)
			throws IOException, FormatException {
		Ndef ndef = Ndef.get(tag);
		if (ndef != null) {
			ndef.connect();
			try {
				if (!ndef.isWritable()) {
					throw new IOException(getString(R.string.error_tag_read_only));
				}
				// The serialized message size is checked against the tag's capacity before
				// writing, e.g. a 60-byte message on a tag offering 48 bytes throws with both
				// numbers.
				int size = message.toByteArray().length;
				if (ndef.getMaxSize() < size) {
					throw new IOException(getString(R.string.error_tag_too_small_format, size, ndef.getMaxSize()));
				}
				ndef.writeNdefMessage(message);
				// makeReadOnly runs only after a successful write, so a failure here still leaves
				// the new message on the tag.
				if (readOnly && !ndef.makeReadOnly()) {
					throw new IOException(getString(R.string.error_make_read_only));
				}
			} finally {
				ndef.close();
			}
		} else {
			// A tag that is not yet NDEF but can be formatted receives the message as part of
			// formatting.
			NdefFormatable formatable = NdefFormatable.get(tag);
			if (formatable == null) {
				throw new IOException(getString(R.string.error_tag_not_ndef));
			}
			formatable.connect();
			try {
				if (readOnly) {
					formatable.formatReadOnly(message);
				} else {
					formatable.format(message);
				}
			} finally {
				formatable.close();
			}
		}
	}

	private static String getString(int resId, Object... formatArgs) {
		// The arguments fill the resource's format placeholders.
		return WriterApp.getInstance().getString(resId, formatArgs);
	}
}
