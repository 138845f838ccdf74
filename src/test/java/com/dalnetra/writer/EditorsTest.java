/*
 * Fills in each editor screen, presses Write and checks the saved tag row: its type, its name and
 * the JSON data keys each kind uses. It also checks that the displayed size matches the message
 * TagsProvider builds from that row. Further tests check how the share gateway routes or cancels
 * incoming shares, and the NDEF records that NdefTagWriter builds for each kind.
 */
package com.dalnetra.writer;

import static com.dalnetra.writer.TestSupport.idle;
import static com.dalnetra.writer.TestSupport.tagRow;
import static com.dalnetra.writer.TestSupport.text;
import static com.dalnetra.writer.TestSupport.waitUntil;
import static com.dalnetra.writer.TestSupport.writerUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.provider.Browser;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnetra.util.NdefTagWriter;
import com.dalnetra.writer.activity.ContactTagActivity;
import com.dalnetra.writer.activity.EmailTagActivity;
import com.dalnetra.writer.activity.PhoneTagActivity;
import com.dalnetra.writer.activity.ShareGatewayActivity;
import com.dalnetra.writer.activity.TextTagActivity;
import com.dalnetra.writer.activity.URLTagActivity;
import com.dalnetra.writer.provider.TagsProvider;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.MemoryContentProvider;

/**
 * The web, text, phone and email editors and the share gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
	@Test
	public void webTagFromTypedUrlOrBookmark() throws Exception {
		// The editor reads bookmarks from the browser authority, so the provider and the bookmark
		// must exist before the activity starts.
		Robolectric.setupContentProvider(MemoryContentProvider.class, "browser");
		ContentValues bookmark = new ContentValues();
		bookmark.put(Browser.BookmarkColumns.TITLE, "News");
		bookmark.put(Browser.BookmarkColumns.URL, "https://news.example/");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Browser.BOOKMARKS_URI, bookmark);

		URLTagActivity activity = Robolectric.setupActivity(URLTagActivity.class);
		waitUntil(() -> activity.findViewById(R.id.url) != null);
		ListView list = ((ListFragment) activity.getFragment()).getListView();
		// The first bookmark row comes right after the list's header views.
		int row = list.getHeaderViewsCount();
		View bookmarkView = list.getAdapter().getView(row, null, list);
		assertEquals("News", text(bookmarkView, android.R.id.text1));
		assertEquals("https://news.example/", text(bookmarkView, android.R.id.text2));

		((EditText) activity.findViewById(R.id.url)).setText(" example.com/a ");
		activity.findViewById(R.id.write_button).performClick();
		assertTag(writerUri(activity), "web", "http://example.com/a", "url", "http://example.com/a");

		// Clicking a bookmark writes at once and names the tag "title (url)", keeping the title as
		// the description.
		list.performItemClick(bookmarkView, row, list.getItemIdAtPosition(row));
		// peek leaves the started intent queued; only its Intent is needed to send the writer's
		// result back.
		IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertTag(writerUri(activity), "web", "News (https://news.example/)", "description", "News");

		// The writer's RESULT_OK closes the editor too.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void textTagWithLiveSize() throws Exception {
		TextTagActivity activity = Robolectric.setupActivity(TextTagActivity.class);
		idle();
		EditText text = (EditText) activity.findViewById(R.id.text);
		text.setText("Hello tag");
		// Clearing the text blanks the size label instead of showing a size for an empty tag.
		text.setText("");
		assertEquals("", text(activity, R.id.tag_size));
		text.setText("Hello tag");
		activity.findViewById(R.id.write_button).performClick();
		Cursor row = assertTag(writerUri(activity), "text", "Hello tag", "text", "Hello tag");
		// The saved lang is the language code of the default locale.
		assertEquals(Locale.getDefault().getLanguage(), data(row).getString("lang"));
		assertSizeShown(activity, row);
	}

	@Test
	public void phoneTagCallsOrTexts() throws Exception {
		PhoneTagActivity activity = Robolectric.setupActivity(PhoneTagActivity.class);
		idle();
		// The message field starts hidden while the spinner is on its first entry, call.
		assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
		((EditText) activity.findViewById(R.id.phone)).setText("5551234");
		String callSize = text(activity, R.id.tag_size);
		((Spinner) activity.findViewById(R.id.action_spinner)).setSelection(1);
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
		((EditText) activity.findViewById(R.id.message)).setText("Running late");
		// The message goes into SMS tags, so typing one changes the size.
		assertTrue(!callSize.equals(text(activity, R.id.tag_size)));
		activity.findViewById(R.id.write_button).performClick();
		// SMS tags are named "SMS " plus the number; a later test shows that call tags use "Call "
		// plus the number.
		Cursor row = assertTag(writerUri(activity), "phone", "SMS 5551234", "message", "Running late");
		assertEquals("sms", data(row).getString("action"));
		assertSizeShown(activity, row);
	}

	@Test
	public void emailTagNeedsOnlyTheAddress() throws Exception {
		EmailTagActivity activity = Robolectric.setupActivity(EmailTagActivity.class);
		idle();
		((EditText) activity.findViewById(R.id.email)).setText("me@mail.example");
		((EditText) activity.findViewById(R.id.subject)).setText("Hi there");
		activity.findViewById(R.id.write_button).performClick();
		Cursor row = assertTag(writerUri(activity), "email", "me@mail.example", "subject", "Hi there");
		// A body that was never filled is saved as an empty string, not left out.
		assertEquals("", data(row).getString("body"));
		assertSizeShown(activity, row);
	}

	@Test
	public void shareGatewayOpensTheEditorFilledIn() throws Exception {
		// Shared text that is a URL opens the web editor with that URL already in the field.
		Intent url = share("text/plain").putExtra(Intent.EXTRA_TEXT, "https://shared.example/");
		Intent opened = shadowOf(Robolectric.buildActivity(ShareGatewayActivity.class, url).create().get())
				.getNextStartedActivity();
		URLTagActivity urlEditor = Robolectric.buildActivity(URLTagActivity.class, opened).setup().get();
		waitUntil(() -> urlEditor.findViewById(R.id.url) != null);
		assertEquals("https://shared.example/", text(urlEditor, R.id.url));

		Intent plain = share("text/plain").putExtra(Intent.EXTRA_TEXT, "just words");
		ShareGatewayActivity gateway = Robolectric.buildActivity(ShareGatewayActivity.class, plain).create().get();
		// The gateway sets RESULT_OK when it hands a share on; plain words go to the text editor.
		assertEquals(Activity.RESULT_OK, shadowOf(gateway).getResultCode());
		opened = shadowOf(gateway).getNextStartedActivity();
		TextTagActivity textEditor = Robolectric.buildActivity(TextTagActivity.class, opened).setup().get();
		idle();
		assertEquals("just words", text(textEditor, R.id.text));

		// For a vCard share, the stream URI is passed to the contact screen as a string extra.
		Uri stream = Uri.parse("content://com.android.contacts/contacts/as_vcard/key1");
		Intent vcard = share("text/x-vcard").putExtra(Intent.EXTRA_STREAM, stream);
		opened = shadowOf(Robolectric.buildActivity(ShareGatewayActivity.class, vcard).create().get())
				.getNextStartedActivity();
		assertEquals(ContactTagActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(stream.toString(), opened.getStringExtra(ContactTagActivity.EXTRA_CONTACT_URI));
	}

	@Test
	public void shareGatewayCancelsWhatItCannotUse() {
		// An unused type, a missing type and an action other than SEND each end cancelled, with
		// nothing started.
		for (Intent intent : new Intent[] { share("image/png"), share(null),
				new Intent(Intent.ACTION_VIEW).setType("text/plain") }) {
			ShareGatewayActivity gateway = Robolectric.buildActivity(ShareGatewayActivity.class, intent).create().get();
			assertTrue(gateway.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(gateway).getResultCode());
			assertNull(shadowOf(gateway).getNextStartedActivity());
		}
	}

	@Test
	public void blankFieldsAreRefused() throws Exception {
		URLTagActivity url = Robolectric.setupActivity(URLTagActivity.class);
		waitUntil(() -> url.findViewById(R.id.url) != null);
		// Each editor refuses Write while its required field is empty.
		assertRefused(url, R.id.url);
		assertRefused(Robolectric.setupActivity(TextTagActivity.class), R.id.text);
		assertRefused(Robolectric.setupActivity(EmailTagActivity.class), R.id.email);
		PhoneTagActivity phone = Robolectric.setupActivity(PhoneTagActivity.class);
		assertRefused(phone, R.id.phone);
		// A text message is required for SMS only.
		((EditText) phone.findViewById(R.id.phone)).setText("5551234");
		((Spinner) phone.findViewById(R.id.action_spinner)).setSelection(1);
		idle();
		// With SMS chosen and a number entered, only the blank message remains refused.
		assertRefused(phone, R.id.message);
		((Spinner) phone.findViewById(R.id.action_spinner)).setSelection(0);
		idle();
		phone.findViewById(R.id.write_button).performClick();
		// Back on call, the blank message no longer blocks; column 2 holds the name "Call " plus
		// the number.
		assertEquals("Call 5551234", tagRow(writerUri(phone)).getString(2));
	}

	@Test
	public void ndefRecordsOfEachKind() throws Exception {
		// Well-known URI record: 0x01 abbreviates "http://www.".
		NdefRecord uri = NdefTagWriter.ndefMessageForUri("http://www.site.example/").getRecords()[0];
		assertArrayEquals(NdefRecord.RTD_URI, uri.getType());
		assertEquals(1, uri.getPayload()[0]);
		assertEquals("site.example/", new String(uri.getPayload(), 1, uri.getPayload().length - 1, "UTF-8"));

		// Text record: status byte holds the language code's length, then the code, then the text.
		byte[] text = NdefTagWriter.ndefMessageForText("Hej", "sv").getRecords()[0].getPayload();
		// Bit 7 of the status byte is clear, which marks the text as UTF-8; the value 2 is the
		// length of "sv".
		assertEquals(2, text[0]);
		assertEquals("svHej", new String(text, 1, text.length - 1, "UTF-8"));

		// For a call, the message argument is dropped, giving a bare tel: URI.
		assertEquals("tel:123", uriOf(NdefTagWriter.ndefMessageForPhone("123", "call", "ignored")));
		// The SMS body is percent-encoded, with a space as %20 and & as %26.
		assertEquals("sms:123?body=See%20you%20%26%20bye",
				uriOf(NdefTagWriter.ndefMessageForPhone("123", "sms", "See you & bye")));
		// An empty or null subject or body is left out; when both are given, subject comes before
		// body, each under its own query key.
		assertEquals("mailto:a@b.example", uriOf(NdefTagWriter.ndefMessageForEmail("a@b.example", "", null)));
		assertEquals("mailto:a@b.example?body=x%3Dy",
				uriOf(NdefTagWriter.ndefMessageForEmail("a@b.example", null, "x=y")));
		assertEquals("mailto:a@b.example?subject=Hi%20all&body=Text",
				uriOf(NdefTagWriter.ndefMessageForEmail("a@b.example", "Hi all", "Text")));

		NdefRecord vcard = NdefTagWriter.ndefMessageForVcard("BEGIN:VCARD").getRecords()[0];
		// vCards go in a MIME-media record of type text/x-vCard, with the text as a UTF-8 payload.
		assertEquals(NdefRecord.TNF_MIME_MEDIA, vcard.getTnf());
		assertEquals("text/x-vCard", new String(vcard.getType(), "US-ASCII"));
		assertEquals("BEGIN:VCARD", new String(vcard.getPayload(), "UTF-8"));
	}

	/**
	 * Idles first so the screen is ready, then expects the blank-field error on that field and no
	 * writer started.
	 */
	private static void assertRefused(Activity activity, int errorFieldId) {
		idle();
		activity.findViewById(R.id.write_button).performClick();
		assertEquals(activity.getString(R.string.error_blank),
				((TextView) activity.findViewById(errorFieldId)).getError().toString());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	/**
	 * Checks type, name and one key of the row's JSON data column, and returns the cursor for
	 * further checks.
	 */
	private static Cursor assertTag(Uri uri, String type, String name, String key, String value) throws Exception {
		Cursor row = tagRow(uri);
		assertEquals(type, row.getString(row.getColumnIndex("type")));
		assertEquals(name, row.getString(row.getColumnIndex("name")));
		assertEquals(value, data(row).getString(key));
		return row;
	}

	/**
	 * The size the editor shows is that of the message the writer makes from the saved row.
	 */
	private static void assertSizeShown(Activity activity, Cursor row) {
		int size = TagsProvider.createNdefMessage(row).toByteArray().length;
		assertEquals(size + " bytes", text(activity, R.id.tag_size));
	}

	private static JSONObject data(Cursor row) throws Exception {
		return new JSONObject(row.getString(row.getColumnIndex("data")));
	}

	/**
	 * The URI form of the first record, with the abbreviated prefix expanded back into it.
	 */
	private static String uriOf(android.nfc.NdefMessage message) {
		return message.getRecords()[0].toUri().toString();
	}

	private static Intent share(String type) {
		return new Intent(Intent.ACTION_SEND).setType(type);
	}
}
