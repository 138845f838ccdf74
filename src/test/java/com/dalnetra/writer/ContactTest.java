/*
 * Seeds an in-memory contacts provider with a full contact and a name-only contact before each
 * test. The contact tag screen is then driven through a picker answer or a shared vCard URI.
 * Checks cover the field rows it lists, their tick boxes, the vCard it saves, the size it shows,
 * and the cancel, empty and nothing-ticked outcomes.
 */
package com.dalnetra.writer;

import static com.dalnetra.writer.TestSupport.tagRow;
import static com.dalnetra.writer.TestSupport.text;
import static com.dalnetra.writer.TestSupport.waitUntil;
import static com.dalnetra.writer.TestSupport.writerUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalnetra.writer.activity.ContactTagActivity;
import com.dalnetra.writer.fragment.ContactTagFragment;
import com.dalnetra.writer.provider.TagsProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MemoryContentProvider;

/**
 * Contact tags from the address book or a shared vCard.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	/**
	 * Every vCard saved for the first contact starts with these CRLF-ended lines; the chosen
	 * fields follow in a fixed order.
	 */
	private static final String VCARD_HEAD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lovelace;Ada;;;\r\nFN:Ada Lovelace\r\n";
	private ContentResolver mResolver;

	@Before
	public void setUp() {
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The data rows below use contact id 1, so the first contact inserted must receive id 1
		// from this provider, and the second id 2.
		Robolectric.setupContentProvider(MemoryContentProvider.class, "com.android.contacts");
		contact("Ada Lovelace", "ada1",
				StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace", StructuredName.GIVEN_NAME, "Ada",
				StructuredName.FAMILY_NAME, "Lovelace");
		// A name row with no other data, which the screen reports as an empty contact.
		contact("Solo", "solo2", StructuredName.CONTENT_ITEM_TYPE, "Solo");
		// DATA2 holds each field's type code, which picks the label shown (Mobile, Home, Work) and
		// the vCard TYPE parameter, e.g. mobile becomes TYPE=CELL.
		data(1, Phone.CONTENT_ITEM_TYPE, "+44 20 1234", Data.DATA2, Phone.TYPE_MOBILE);
		data(1, Email.CONTENT_ITEM_TYPE, "ada@engine.example", Data.DATA2, Email.TYPE_HOME);
		data(1, StructuredPostal.CONTENT_ITEM_TYPE, "12 Square, London", Data.DATA2, StructuredPostal.TYPE_WORK);
		// The semicolon in the company name comes out backslash-escaped in the ORG line, and the
		// title becomes its own TITLE line.
		data(1, Organization.CONTENT_ITEM_TYPE, "Engines; Ltd", Data.DATA2, Organization.TYPE_WORK,
				Organization.TITLE, "Countess");
		// With no type column, this row is labelled Website.
		data(1, Website.CONTENT_ITEM_TYPE, "https://ada.example/");
	}

	@Test
	public void pickContactAndWrite() throws Exception {
		Activity activity = Robolectric.setupActivity(ContactTagActivity.class);
		// setupActivity has already started the picker; this answers it with contact 1's URI.
		answerPicker(activity, Activity.RESULT_OK, Uri.withAppendedPath(Contacts.CONTENT_URI, "1"));
		ListView list = waitForFields(activity);
		// The field rows begin at list position 2 (hence i + 2) and are ordered email, phone,
		// website, postal, organization, which is not insertion order. Each row starts ticked.
		String[][] rows = { { "ada@engine.example", "Home" }, { "+44 20 1234", "Mobile" },
				{ "https://ada.example/", "Website" }, { "12 Square, London", "Work" }, { "Engines; Ltd", "Work" } };
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i + 2, null, list);
			assertEquals(rows[i][0], text(row, android.R.id.text1));
			assertEquals(rows[i][1], text(row, android.R.id.text2));
			assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
		}
		// Kept so the test can show that unticking a field changes the displayed size.
		String fullSize = text(activity.getWindow().getDecorView(), R.id.size);

		// The email is left out.
		list.performItemClick(null, 2, 0);
		assertTrue(!fullSize.equals(text(activity.getWindow().getDecorView(), R.id.size)));
		activity.findViewById(R.id.write_button).performClick();
		Cursor tag = tagRow(writerUri(activity));
		assertEquals("vcard", tag.getString(tag.getColumnIndex("type")));
		assertEquals("Ada Lovelace", tag.getString(tag.getColumnIndex("name")));
		// There is no EMAIL line because it was unticked; the whole address fills one ADR
		// component with its comma escaped; the vCard sits under the vcard key of the row's JSON
		// data.
		assertEquals(VCARD_HEAD + "TEL;TYPE=CELL:+44 20 1234\r\n"
				+ "ADR:;;12 Square\\, London;;;;\r\nORG:Engines\\; Ltd\r\nTITLE:Countess\r\n"
				+ "URL:https://ada.example/\r\nEND:VCARD\r\n",
				new JSONObject(tag.getString(tag.getColumnIndex("data"))).getString("vcard"));
		// The shown size must equal the byte length of the NDEF message built from the saved row,
		// written as the number followed by " bytes".
		assertEquals(size(tag) + " bytes", text(activity.getWindow().getDecorView(), R.id.size));
	}

	@Test
	public void sharedVCardLoadsWithoutThePicker() throws Exception {
		// A vCard URI built from the lookup key ada1, given the way the share gateway passes it
		// on.
		Intent intent = new Intent().putExtra(ContactTagActivity.EXTRA_CONTACT_URI,
				"content://com.android.contacts/contacts/as_vcard/ada1");
		Activity activity = Robolectric.buildActivity(ContactTagActivity.class, intent).setup().get();
		// When the URI is given, the screen starts no picker and loads the contact directly.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		ListView list = waitForFields(activity);
		// Seven rows in total: the two rows before the fields plus Ada's five fields.
		assertEquals(7, list.getCount());
	}

	@Test
	public void cancelledPickerEmptyContactAndNoFields() throws Exception {
		Activity cancelled = Robolectric.setupActivity(ContactTagActivity.class);
		// A cancelled pick delivers no data intent, and the screen closes with RESULT_CANCELED.
		answerPicker(cancelled, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

		Activity solo = Robolectric.setupActivity(ContactTagActivity.class);
		answerPicker(solo, Activity.RESULT_OK, Uri.withAppendedPath(Contacts.CONTENT_URI, "2"));
		// The contact loads asynchronously, so the test waits for the finish and the toast.
		waitUntil(solo::isFinishing);
		assertEquals(solo.getString(R.string.empty_contact), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(solo).getResultCode());

		Activity none = Robolectric.setupActivity(ContactTagActivity.class);
		answerPicker(none, Activity.RESULT_OK, Uri.withAppendedPath(Contacts.CONTENT_URI, "1"));
		ListView list = waitForFields(none);
		// Positions 2 to 6 are the five field rows; one click on each unticks all of them.
		for (int position = 2; position < 7; position++) {
			list.performItemClick(null, position, 0);
		}
		none.findViewById(R.id.write_button).performClick();
		// With nothing ticked, Write shows a dialog, starts no writer and saves no row.
		assertEquals(none.getString(R.string.no_fields),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(none).getNextStartedActivityForResult());
		assertEquals(0, mResolver.query(TagsProvider.CONTENT_URI, null, null, null, null).getCount());
	}

	/**
	 * Checks that the pending start is a pick from the contacts list, then delivers the given
	 * result code; a null contact sends no data intent.
	 */
	private static void answerPicker(Activity activity, int result, Uri contact) {
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		shadowOf(activity).receiveResult(pick, result, contact == null ? null : new Intent().setData(contact));
	}

	private static ListView waitForFields(Activity activity) throws Exception {
		ListView list = ((ContactTagFragment) ((ContactTagActivity) activity).getFragment()).getListView();
		// More than two rows means the field rows have arrived after the two fixed rows.
		waitUntil(() -> list.getAdapter() != null && list.getCount() > 2);
		assertEquals("Ada Lovelace", text(activity.getWindow().getDecorView(), R.id.name));
		return list;
	}

	private static int size(Cursor tag) {
		// The byte length of the NDEF message that TagsProvider builds from the row.
		return TagsProvider.createNdefMessage(tag).toByteArray().length;
	}

	/**
	 * Inserts the contact and then its name data row under the id taken from the last segment of
	 * the returned URI.
	 */
	private void contact(String name, String lookup, Object... nameRow) {
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME, name);
		values.put(Contacts.LOOKUP_KEY, lookup);
		Uri uri = mResolver.insert(Contacts.CONTENT_URI, values);
		data(Long.parseLong(uri.getLastPathSegment()), nameRow);
	}

	/**
	 * Arguments are the mimetype, the DATA1 value, then column and value pairs. Values are stored
	 * as text, so Phone.TYPE_MOBILE goes in as its decimal string; an unpaired trailing column
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void data(long contactId, Object... mimetypeValueAndColumns) {
		ContentValues values = new ContentValues();
		values.put(Data.CONTACT_ID, contactId);
		values.put(Data.MIMETYPE, (String) mimetypeValueAndColumns[0]);
		values.put(Data.DATA1, (String) mimetypeValueAndColumns[1]);
		for (int i = 2; i < mimetypeValueAndColumns.length; i += 2) {
			values.put((String) mimetypeValueAndColumns[i], String.valueOf(mimetypeValueAndColumns[i + 1]));
		}
		mResolver.insert(Data.CONTENT_URI, values);
	}
}
