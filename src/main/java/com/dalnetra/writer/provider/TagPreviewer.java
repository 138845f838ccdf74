/*
 * Turns a tag's stored JSON into an ordered list of label/value rows for display, with one branch
 * per tag type. Labels are localized strings looked up through the application instance. Fields
 * absent from the JSON are left out rather than shown empty, and the list order is the order of
 * the addItem calls.
 */
package com.dalnetra.writer.provider;

import android.net.Uri;

import com.dalnetra.writer.R;
import com.dalnetra.writer.WriterApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TagPreviewer {
	/**
	 * Throws JSONException when jsonTag does not parse, and IllegalArgumentException for a type
	 * key it does not know.
	 */
	public static List<Map<String, String>> previewTag(String tagType, String jsonTag) throws JSONException {
		JSONObject tag = new JSONObject(jsonTag);
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();

		if (tagType.equals(TagsProvider.TAG_TYPE_WEB)) {
			addItem(items, R.string.url, tag, TagsProvider.DATA_WEB_URL);
		} else if (tagType.equals(TagsProvider.TAG_TYPE_FOURSQUARE)) {
			// Foursquare tags store only the venue id, so the shown URL is rebuilt the same way
			// createNdefMessage does; for example, an id of abc is appended as a path segment to
			// FOURSQUARE_URI. A missing id throws JSONException here rather than being skipped.
			String url = Uri.withAppendedPath(TagsProvider.FOURSQUARE_URI,
					tag.getString(TagsProvider.DATA_FOURSQUARE_ID)).toString();
			addItem(items, R.string.url, url);
		} else if (tagType.equals(TagsProvider.TAG_TYPE_MANAGER)) {
			addItem(items, R.string.url, tag, TagsProvider.DATA_MANAGER_URL);
		} else if (tagType.equals(TagsProvider.TAG_TYPE_VCARD)) {
			addItem(items, R.string.vcard, tag, TagsProvider.DATA_VCARD);
		} else if (tagType.equals(TagsProvider.TAG_TYPE_TEXT)) {
			addItem(items, R.string.text, tag, TagsProvider.DATA_TEXT);
			addItem(items, R.string.language, tag, TagsProvider.DATA_TEXT_LANG);
		} else if (tagType.equals(TagsProvider.TAG_TYPE_PHONE)) {
			addItem(items, R.string.phone, tag, TagsProvider.DATA_PHONE_NUM);
			addItem(items, R.string.action, tag, TagsProvider.DATA_PHONE_ACTION);
			addItem(items, R.string.message, tag, TagsProvider.DATA_PHONE_MESSAGE);
		} else if (tagType.equals(TagsProvider.TAG_TYPE_EMAIL)) {
			addItem(items, R.string.email_address, tag, TagsProvider.DATA_EMAIL_ADDRESS);
			addItem(items, R.string.subject, tag, TagsProvider.DATA_EMAIL_SUBJECT);
			addItem(items, R.string.body, tag, TagsProvider.DATA_EMAIL_BODY);
		} else {
			throw new IllegalArgumentException("Unknown type");
		}

		return items;
	}

	/**
	 * Adds a row only when the key exists, so optional fields such as the phone message simply
	 * drop out of the list.
	 */
	private static void addItem(List<Map<String, String>> items, int labelId, JSONObject source, String key)
			throws JSONException {
		if (source.has(key)) {
			addItem(items, labelId, source.getString(key));
		}
	}

	/**
	 * Each row is a fresh map under the keys label and value, which the fragment's adapter binds
	 * to its views.
	 */
	private static void addItem(List<Map<String, String>> items, int labelId, String value) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("label", WriterApp.getInstance().getString(labelId));
		item.put("value", value);
		items.add(item);
	}
}
