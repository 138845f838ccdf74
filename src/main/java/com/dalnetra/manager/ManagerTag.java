/*
 * Holds one tag as the manager service describes it and builds the texts the UI shows for it,
 * falling back to app strings and names where the service leaves a field empty.
 */
package com.dalnetra.manager;

import android.text.TextUtils;

import com.dalnetra.util.ArrayUtils;
import com.dalnetra.writer.R;
import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.provider.TagsProvider;

import org.json.JSONObject;

/**
 * A tag kept by the manager service, read from its JSON (see ManagerClient).
 */
public class ManagerTag {
	private final String mNumber;
	private final String mUrl;
	private final String mName;
	private final String mType;
	private final String mData;

	public ManagerTag(JSONObject json) {
		// optString gives an empty string for a missing key, so no field is ever null.
		mNumber = json.optString("number");
		mUrl = json.optString("url");
		mName = json.optString("name");
		mType = json.optString("type");
		mData = json.optString("data");
	}

	public String getNumber() {
		return mNumber;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getName() {
		return mName;
	}

	public String getData() {
		return mData;
	}

	/**
	 * The tag's name, or "Tag NUMBER" for a tag without one.
	 */
	public String getDisplayName() {
		// The empty check covers both an absent and an empty name, since optString turns an absent
		// one into an empty string.
		return TextUtils.isEmpty(mName)
				? WriterApp.getInstance().getString(R.string.tag_number_format, mNumber) : mName;
	}

	/**
	 * The app's own name for a type it writes too, and otherwise the service's word for it.
	 */
	public String getDisplayType() {
		String typeName = TagsProvider.getTypeName(mType);
		return typeName == null ? mType : typeName;
	}

	/**
	 * "Type: data", or the type alone when the tag has no data.
	 */
	public String getDisplayTypeAndData() {
		return TextUtils.join(": ", ArrayUtils.compact(getDisplayType(), mData));
	}
}
