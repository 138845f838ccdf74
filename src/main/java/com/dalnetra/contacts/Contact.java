/*
 * Reads one contact from the Android contacts provider and turns it into vCard 3.0 text.
 * loadFromUri first finds the contact row by lookup key or id to get its id and display name. It
 * then walks every data row of that contact through readItem, which keeps only the known kinds and
 * builds each one's display label, value and vCard lines. The items stay inside the contact, so
 * flipping their exported flag changes what getExportedItems and toVCard return afterwards.
 */
package com.dalnetra.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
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
import android.text.TextUtils;

import com.dalnetra.writer.R;
import com.humaorie.dollar.Dollar;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact read from the contacts provider: its display name and its name, phone, email, postal
 * address, organisation and website rows, which make a vCard 3.0.
 */
public class Contact {
	/**
	 * Taken from the contact row, not from a name data row.
	 */
	private final String mDisplayName;
	/**
	 * Kept in the order the provider returned the data rows; getItems hands this array out as is,
	 * so items toggled through it shape later exports.
	 */
	private final ContactItem[] mItems;

	private Contact(String displayName, ContactItem[] items) {
		mDisplayName = displayName;
		mItems = items;
	}

	/**
	 * Takes a contact's URI, as the contact picker answers it, or a shared vCard's stream URI
	 * (contacts/as_vcard/LOOKUP_KEY).
	 */
	public static Contact loadFromUri(Context context, Uri uri) throws FileNotFoundException {
		ContentResolver resolver = context.getContentResolver();
		// Both URIs end in what names the contact: its lookup key or its id.
		String column = uri.getPathSegments().contains("as_vcard") ? Contacts.LOOKUP_KEY : Contacts._ID;
		// A missing last segment or an unknown key leaves the cursor empty, which ends in the
		// FileNotFoundException below.
		Cursor contact = resolver.query(Contacts.CONTENT_URI, null, column + " = ?",
				new String[] { uri.getLastPathSegment() }, null);
		String id;
		String displayName;
		try {
			if (contact == null || !contact.moveToFirst()) {
				throw new FileNotFoundException("No contact at " + uri);
			}
			// This id, not the URI's last segment, drives the data query, since for a vCard URI
			// that segment is a lookup key.
			id = get(contact, Contacts._ID);
			displayName = get(contact, Contacts.DISPLAY_NAME);
		} finally {
			if (contact != null) {
				// Closed even when no row was found, since the exception leaves through the
				// finally.
				contact.close();
			}
		}

		List<ContactItem> items = new ArrayList<ContactItem>();
		// Every data row of the contact, of any mimetype; readItem sorts them out.
		Cursor data = resolver.query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ?", new String[] { id }, null);
		try {
			while (data.moveToNext()) {
				ContactItem item = readItem(context.getResources(), data);
				// Rows of any other mimetype come back null and are dropped.
				if (item != null) {
					items.add(item);
				}
			}
		} finally {
			data.close();
		}
		return new Contact(displayName, items.toArray(new ContactItem[items.size()]));
	}

	public ContactItem[] getItems() {
		return mItems;
	}

	/**
	 * The items ticked for export, the name included.
	 */
	public ContactItem[] getExportedItems() {
		// Builds a new array on each call from the items' current flags, so an item unticked after
		// loading drops out.
		return Dollar.$(mItems).filter(new Dollar.Function<Boolean, ContactItem>() {
			@Override
			public Boolean call(ContactItem item) {
				return item.isExported();
			}
		}).toArray();
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * A vCard 3.0 of the exported items.
	 */
	public String toVCard() {
		// Lines end in CRLF as vCard requires; each item's text already carries its own CRLF
		// endings.
		StringBuilder vcard = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		for (ContactItem item : getExportedItems()) {
			vcard.append(item.getVCard());
		}
		return vcard.append("END:VCARD\r\n").toString();
	}

	/**
	 * Null for a kind of row that the vCard leaves out.
	 */
	private static ContactItem readItem(Resources res, Cursor data) {
		// The mimetype alone decides which branch builds the item.
		String mimetype = get(data, Data.MIMETYPE);
		String value = get(data, Data.DATA1);
		// DATA2 holds the type of every kind here but the name, where it is the given name.
		String typeText = get(data, Data.DATA2);
		// Empty or missing type text gives 0, which matches none of the phone types below and so
		// becomes VOICE.
		int type = StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) || TextUtils.isEmpty(typeText)
				? 0 : Integer.parseInt(typeText);
		String label = get(data, Data.DATA3);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// N lists family, given, middle, prefix and suffix in that order, each escaped so that
			// a comma or semicolon inside a part cannot split it; absent parts become empty.
			String name = "N:" + escape(get(data, StructuredName.FAMILY_NAME)) + ";"
					+ escape(get(data, StructuredName.GIVEN_NAME)) + ";"
					+ escape(get(data, StructuredName.MIDDLE_NAME)) + ";"
					+ escape(get(data, StructuredName.PREFIX)) + ";"
					+ escape(get(data, StructuredName.SUFFIX)) + "\r\n";
			// FN carries DATA1, the row's display name, while the label is the app's fixed name
			// string.
			return new ContactItem(mimetype, res.getString(R.string.tag_label_name), value,
					name + "FN:" + escape(value) + "\r\n");
		} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// Example: Phone.TYPE_MOBILE gives TEL;TYPE=CELL, while a custom type or any other
			// type gives TEL;TYPE=VOICE.
			String vcardType = type == Phone.TYPE_HOME ? "HOME" : type == Phone.TYPE_MOBILE ? "CELL"
					: type == Phone.TYPE_WORK ? "WORK" : "VOICE";
			// getTypeLabel turns the type, or the custom label for a custom type, into display
			// text.
			return new ContactItem(mimetype, Phone.getTypeLabel(res, type, label), value,
					"TEL;TYPE=" + vcardType + ":" + value + "\r\n");
		} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// Every address is marked INTERNET whatever its type, and the value goes in unescaped.
			return new ContactItem(mimetype, Email.getTypeLabel(res, type, label), value,
					"EMAIL;TYPE=INTERNET:" + value + "\r\n");
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// The formatted address stands in the street part when the row has no street.
			String street = get(data, StructuredPostal.STREET);
			// ADR fields run PO box, extended address (always empty here), street, city, region,
			// postcode, country; e.g. a row with no street, city "Oslo" and formatted address
			// "Oslo" gives "ADR:;;Oslo;Oslo;;;".
			return new ContactItem(mimetype, StructuredPostal.getTypeLabel(res, type, label), value,
					"ADR:" + escape(get(data, StructuredPostal.POBOX)) + ";;"
					+ escape(TextUtils.isEmpty(street) ? value : street) + ";"
					+ escape(get(data, StructuredPostal.CITY)) + ";"
					+ escape(get(data, StructuredPostal.REGION)) + ";"
					+ escape(get(data, StructuredPostal.POSTCODE)) + ";"
					+ escape(get(data, StructuredPostal.COUNTRY)) + "\r\n");
		} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// A TITLE line follows ORG only when the row has a title.
			String title = get(data, Organization.TITLE);
			return new ContactItem(mimetype, Organization.getTypeLabel(res, type, label), value,
					"ORG:" + escape(value) + "\r\n"
					+ (TextUtils.isEmpty(title) ? "" : "TITLE:" + escape(title) + "\r\n"));
		} else if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
			// Websites carry no type label, so the app's website string stands in for it; the URL
			// goes in unescaped.
			return new ContactItem(mimetype, res.getString(R.string.website), value,
					"URL:" + value + "\r\n");
		}
		return null;
	}

	/**
	 * A column's text, or null where the cursor lacks the column.
	 */
	private static String get(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// getColumnIndex gives -1 for an absent column, which becomes null here rather than an
		// exception.
		return index < 0 ? null : cursor.getString(index);
	}

	/**
	 * Escapes a vCard text value; null becomes empty.
	 */
	private static String escape(String value) {
		// Backslashes are doubled first, so the backslashes added for commas, semicolons and
		// newlines are not doubled again; e.g. "Smith, Jr." becomes "Smith\, Jr.".
		return value == null ? "" : value.replace("\\", "\\\\").replace(",", "\\,")
				.replace(";", "\\;").replace("\n", "\\n");
	}
}
