/*
 * Content provider over the tags table, plus static helpers that callers use to save tags and turn
 * them into NDEF messages. Each insertOrUpdate*Tag method packs its fields into a JSON object
 * under the DATA_* keys, picks a display name, and hands off to insertOrUpdate. That method
 * inserts a new row when the id is -1 and updates the existing row otherwise. insert stamps both
 * timestamps on new rows, updateTimestamp refreshes WRITTEN_AT after a write, and
 * createNdefMessage reads a cursor row back to build the NDEF payload for its type.
 */
package com.dalnetra.writer.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.text.TextUtils;

import com.dalnetra.manager.ManagerTag;
import com.dalnetra.util.NdefTagWriter;
import com.dalnetra.writer.R;
import com.dalnetra.writer.WriterApp;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to a database of tags. Each tag has an
 * ID, a type, a name, a data, and creation timestamp.
 */
public class TagsProvider extends BetterContentProvider {
	private static final String AUTHORITY = "com.dalnetra.writer.tagprovider";
	/**
	 * Base Uri for all tags; a single tag is this Uri with its row id appended.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tags");

	public static final String TAG_TYPE_WEB = "web";
	public static final String TAG_TYPE_FOURSQUARE = "foursquare";
	public static final String TAG_TYPE_MANAGER = "manager";
	public static final String TAG_TYPE_VCARD = "vcard";
	public static final String TAG_TYPE_PHONE = "phone";
	public static final String TAG_TYPE_TEXT = "text";
	public static final String TAG_TYPE_EMAIL = "email";

	/**
	 * JSON keys stored in the DATA column, read back by createNdefMessage and TagPreviewer.
	 */
	public static final String DATA_WEB_URL = "url";
	public static final String DATA_WEB_DESCRIPTION = "description";
	public static final String DATA_FOURSQUARE_ID = "venue_id";
	public static final String DATA_FOURSQUARE_NAME = "venue_name";
	public static final String DATA_MANAGER_URL = "manager_url";
	public static final String DATA_MANAGER_NUM = "manager_number";
	public static final String DATA_VCARD = "vcard";
	public static final String DATA_PHONE_NUM = "number";
	public static final String DATA_PHONE_ACTION = "action";
	public static final String DATA_PHONE_MESSAGE = "message";
	public static final String DATA_TEXT = "text";
	public static final String DATA_TEXT_LANG = "lang";
	public static final String DATA_EMAIL_ADDRESS = "address";
	public static final String DATA_EMAIL_SUBJECT = "subject";
	public static final String DATA_EMAIL_BODY = "body";

	/**
	 * The two values stored under DATA_PHONE_ACTION.
	 */
	public static final String PHONE_ACTION_CALL = "call";
	public static final String PHONE_ACTION_SMS = "sms";

	/**
	 * Foursquare venue links are formed by appending the venue id to this base as a path segment.
	 */
	public static final Uri FOURSQUARE_URI = Uri.parse("http://m.foursquare.com/venue/");

	/**
	 * Returns the localized name for a type key, or null for any key not listed.
	 */
	public static String getTypeName(String type) {
		Context context = WriterApp.getInstance();
		return type.equals(TAG_TYPE_WEB) ? context.getString(R.string.tag_type_web) :
				type.equals(TAG_TYPE_FOURSQUARE) ? context.getString(R.string.tag_type_foursquare) :
				type.equals(TAG_TYPE_MANAGER) ? context.getString(R.string.tag_type_manager) :
				type.equals(TAG_TYPE_VCARD) ? context.getString(R.string.tag_type_vcard) :
				type.equals(TAG_TYPE_TEXT) ? context.getString(R.string.tag_type_text) :
				type.equals(TAG_TYPE_PHONE) ? context.getString(R.string.tag_type_phone) :
				type.equals(TAG_TYPE_EMAIL) ? context.getString(R.string.tag_type_email) : null;
	}

	/**
	 * Returns the drawable resource for a type key, or -1 when the key is unknown.
	 */
	public static int getTypeIcon(String type) {
		return type.equals(TAG_TYPE_WEB) ? R.drawable.ic_home_url :
				type.equals(TAG_TYPE_FOURSQUARE) ? R.drawable.ic_home_foursquare :
						type.equals(TAG_TYPE_MANAGER) ? R.drawable.ic_home_manager :
								type.equals(TAG_TYPE_VCARD) ? R.drawable.ic_home_vcard :
										type.equals(TAG_TYPE_TEXT) ? R.drawable.ic_home_text :
												type.equals(TAG_TYPE_PHONE) ? R.drawable.ic_home_phone :
														type.equals(TAG_TYPE_EMAIL) ? R.drawable.ic_home_email : -1;
	}

	/**
	 * Inserts or updates a web tag
	 */
	public static Uri insertOrUpdateWebTag(Context context, long id, String url, String description) {
		try {
			// With description Home and url U, the name becomes Home (U). An empty or null
			// description leaves just the URL.
			String tagName = TextUtils.isEmpty(description) ? url : String.format("%s (%s)", description, url);
			JSONObject data = new JSONObject();
			data.put(DATA_WEB_URL, url);
			// A null description leaves no description key, because JSONObject.put removes the key
			// when the value is null.
			data.put(DATA_WEB_DESCRIPTION, description);
			return insertOrUpdate(context, id, TAG_TYPE_WEB, tagName, data);
		} catch (JSONException ex) {
			// Rethrown unchecked, so callers need no try block; each save helper below does the
			// same.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Inserts or updates a phone tag
	 */
	public static Uri insertOrUpdatePhoneTag(Context context, long id, String number, boolean sms, String message) {
		try {
			JSONObject data = new JSONObject();
			data.put(DATA_PHONE_NUM, number);
			data.put(DATA_PHONE_ACTION, sms ? PHONE_ACTION_SMS : PHONE_ACTION_CALL);
			// The message is kept only for SMS tags. Call tags store just the number and the
			// action.
			if (sms) {
				data.put(DATA_PHONE_MESSAGE, message);
			}
			Context appContext = WriterApp.getInstance();
			// The display name comes from a format string with the number filled in; there is one
			// string for SMS and one for calls.
			String tagName = sms ?
					appContext.getString(R.string.sms_phone_format, number) :
					appContext.getString(R.string.call_phone_format, number);
			return insertOrUpdate(context, id, TAG_TYPE_PHONE, tagName, data);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Inserts or updates a foursquare tag
	 */
	public static Uri insertOrUpdateFoursquareTag(Context context, long id, String venueName, String venueId) {
		try {
			JSONObject data = new JSONObject();
			data.put(DATA_FOURSQUARE_ID, venueId);
			data.put(DATA_FOURSQUARE_NAME, venueName);
			// The venue name also serves as the tag's display name.
			return insertOrUpdate(context, id, TAG_TYPE_FOURSQUARE, venueName, data);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Inserts or updates a manager tag
	 */
	public static Uri insertOrUpdateManagerTag(Context context, long id, ManagerTag tag) {
		try {
			JSONObject data = new JSONObject();
			// Both the number and the URL are stored, while the preview and the NDEF message read
			// only the URL.
			data.put(DATA_MANAGER_NUM, tag.getNumber());
			data.put(DATA_MANAGER_URL, tag.getUrl());
			return insertOrUpdate(context, id, TAG_TYPE_MANAGER, tag.getDisplayName(), data);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Inserts or updates a vCard tag
	 */
	public static Uri insertOrUpdateVCardTag(Context context, long id, String displayName, String vcard) {
		try {
			JSONObject data = new JSONObject();
			data.put(DATA_VCARD, vcard);
			return insertOrUpdate(context, id, TAG_TYPE_VCARD, displayName, data);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Inserts or updates a text tag
	 */
	public static Uri insertOrUpdateTextTag(Context context, long id, String text, String lang) {
		try {
			JSONObject data = new JSONObject();
			data.put(DATA_TEXT, text);
			data.put(DATA_TEXT_LANG, lang);
			// The text itself is used as the display name.
			return insertOrUpdate(context, id, TAG_TYPE_TEXT, text, data);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Inserts or updates an email tag
	 */
	public static Uri insertOrUpdateEmailTag(Context context, long id, String email, String subject, String body) {
		try {
			JSONObject data = new JSONObject();
			data.put(DATA_EMAIL_ADDRESS, email);
			data.put(DATA_EMAIL_SUBJECT, subject);
			data.put(DATA_EMAIL_BODY, body);
			// The address is used as the display name.
			return insertOrUpdate(context, id, TAG_TYPE_EMAIL, email, data);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Shared save path. A null name is saved as an empty string, since NAME is NOT NULL in the
	 * schema. An id of -1 inserts a new row and returns the Uri the resolver gives back. Any other
	 * id updates that row and returns the Uri built from it, so id 7 gives CONTENT_URI/7. An
	 * update sets only type, name and data, so CREATED_AT keeps its value.
	 */
	private static Uri insertOrUpdate(Context context, long id, String type, String name, JSONObject data) {
		ContentValues cv = new ContentValues();
		cv.put(TagsTableColumns.TYPE, type);
		cv.put(TagsTableColumns.NAME, name == null ? "" : name);
		cv.put(TagsTableColumns.DATA, data.toString());

		ContentResolver resolver = context.getContentResolver();
		Uri uri;
		if (id == -1) {
			uri = resolver.insert(CONTENT_URI, cv);
		} else {
			uri = ContentUris.withAppendedId(CONTENT_URI, id);
			resolver.update(uri, cv, null, null);
		}
		return uri;
	}

	public static void updateTimestamp(Context context, Uri uri) {
		ContentValues cv = new ContentValues();
		// WRITTEN_AT holds epoch milliseconds. The uri names a single tag; the fragment passes its
		// own tag's Uri.
		cv.put(TagsTableColumns.WRITTEN_AT, new Date().getTime());
		ContentResolver resolver = context.getContentResolver();
		resolver.update(uri, cv, null, null);
	}

	/**
	 * Instantiates the table wrapper.
	 */
	public TagsProvider() {
		// Hands the base class the helper class, both MIME types, the table name and the base Uri
		// this provider serves.
		super(TagsDBHelper.class, TagsDBHelper.TAG_DIR_TYPE, TagsDBHelper.TAG_ITEM_TYPE,
				TagsTableColumns.TABLE_NAME, CONTENT_URI);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting a new tag so we want to put a creation timestamp
		long now = new Date().getTime();
		// Both timestamps get the same instant, so a new tag counts as written at the moment it is
		// created. The caller's ContentValues are changed in place. CREATED_AT is NOT NULL, so
		// inserts rely on it being set here.
		values.put(TagsTableColumns.CREATED_AT, now);
		values.put(TagsTableColumns.WRITTEN_AT, now);
		return super.insert(uri, values);
	}

	/**
	 * Reads TYPE and DATA from the cursor's current row, so the caller must position the cursor
	 * first. Web and manager URLs go through Uri.parse and back to a string, and foursquare builds
	 * the venue link. The optional phone message and the email subject and body become null when
	 * their keys are absent. A JSONException is wrapped in an unchecked exception, and an unknown
	 * type throws IllegalArgumentException.
	 */
	public static NdefMessage createNdefMessage(Cursor cursor) {
		try {
			String type = cursor.getString(cursor.getColumnIndex(TagsTableColumns.TYPE));
			String data = cursor.getString(cursor.getColumnIndex(TagsTableColumns.DATA));

			JSONObject json = new JSONObject(data);
			NdefMessage ndef;
			if (type.equals(TAG_TYPE_WEB)) {
				ndef = NdefTagWriter.ndefMessageForUri(Uri.parse(json.getString(DATA_WEB_URL)).toString());
			} else if (type.equals(TAG_TYPE_FOURSQUARE)) {
				ndef = NdefTagWriter.ndefMessageForUri(
						Uri.withAppendedPath(FOURSQUARE_URI, json.getString(DATA_FOURSQUARE_ID)).toString());
			} else if (type.equals(TAG_TYPE_MANAGER)) {
				ndef = NdefTagWriter.ndefMessageForUri(
						Uri.parse(json.getString(DATA_MANAGER_URL)).toString());
			} else if (type.equals(TAG_TYPE_VCARD)) {
				ndef = NdefTagWriter.ndefMessageForVcard(json.getString(DATA_VCARD));
			} else if (type.equals(TAG_TYPE_TEXT)) {
				ndef = NdefTagWriter.ndefMessageForText(json.getString(DATA_TEXT), json.getString(DATA_TEXT_LANG));
			} else if (type.equals(TAG_TYPE_PHONE)) {
				ndef = NdefTagWriter.ndefMessageForPhone(json.getString(DATA_PHONE_NUM),
						json.getString(DATA_PHONE_ACTION),
						json.has(DATA_PHONE_MESSAGE) ? json.getString(DATA_PHONE_MESSAGE) : null);
			} else if (type.equals(TAG_TYPE_EMAIL)) {
				ndef = NdefTagWriter.ndefMessageForEmail(json.getString(DATA_EMAIL_ADDRESS),
						json.has(DATA_EMAIL_SUBJECT) ? json.getString(DATA_EMAIL_SUBJECT) : null,
						json.has(DATA_EMAIL_BODY) ? json.getString(DATA_EMAIL_BODY) : null);
			} else {
				throw new IllegalArgumentException("Unknown type");
			}

			return ndef;
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
}
