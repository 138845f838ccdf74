/*
 * Holds one venue of ManagerClient's venue search, read once from its JSON object.
 */
package com.dalnetra.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A venue of the service's venue search (see ManagerClient).
 */
public class FoursquareVenue {
	private final String mId;
	private final String mName;
	private final String mAddress;
	private final int mDistance;

	public FoursquareVenue(JSONObject json) throws JSONException {
		mId = json.getString("id");
		mName = json.getString("name");
		// optString gives an empty string when the venue has no address; id, name and distance are
		// required, and a missing one throws JSONException.
		mAddress = json.optString("address");
		mDistance = json.getInt("distance");
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	/**
	 * In whole metres from the searched point.
	 */
	public int getDistance() {
		return mDistance;
	}
}
