/*
 * Calls the tag-manager service's endpoints and turns their JSON into the app's objects. Each
 * method builds its URI through uri(), sends it through JSONClient, casts the answer to the object
 * or array that endpoint returns and wraps each element in ManagerTag or FoursquareVenue. Errors,
 * including a ServerError for a 401 or 404, pass to the caller unchanged.
 */
package com.dalnetra.manager;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnetra.writer.WriterApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the tag-manager service at WriterApp.BASE_URI, which the system property
 * com.dalnetra.writer.base_uri can replace. Its paths, relative to that base:
 * <ul>
 * <li>POST api/login, form fields email and password: {"key": API_KEY}; 401 for a wrong email or
 * password.</li>
 * <li>GET api/tags?key=API_KEY: the account's tags as [TAG, ...]; 401 for an unknown key.</li>
 * <li>GET api/tags/NUMBER?key=API_KEY: one TAG; 401 for an unknown key, 404 when the account has no
 * tag of that number.</li>
 * <li>GET api/venues?ll=LATITUDE,LONGITUDE[&amp;query=TEXT]: the venues near that point, nearest
 * first, narrowed to those whose name holds the query: [{"id", "name", "address", "distance"
 * (whole metres)}, ...].</li>
 * </ul>
 * A TAG is {"number", "url", "name", "type", "data"}, all strings.
 */
public class ManagerClient {
	public static String getKey(String email, String password) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		// The API key returned here is what getTagList and getTag take.
		JSONObject json = (JSONObject) JSONClient.post(uri("api/login").toString(), params);
		return json.getString("key");
	}

	public static ManagerTag[] getTagList(String key) throws Exception {
		JSONArray json = (JSONArray) JSONClient.get(
				uri("api/tags").appendQueryParameter("key", key).toString());
		// The array is sized to the answer's length, so an account with no tags gives an empty
		// array.
		ManagerTag[] tags = new ManagerTag[json.length()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = new ManagerTag(json.getJSONObject(i));
		}
		return tags;
	}

	public static ManagerTag getTag(String key, String number) throws Exception {
		// appendPath encodes the number as one path segment, giving api/tags/NUMBER?key=API_KEY.
		JSONObject json = (JSONObject) JSONClient.get(
				uri("api/tags").appendPath(number).appendQueryParameter("key", key).toString());
		return new ManagerTag(json);
	}

	public static FoursquareVenue[] foursquareVenueSearch(Location location, String query) throws Exception {
		// Coordinates are joined as "latitude,longitude" in Java's default double text, e.g.
		// 59.91,10.75.
		Uri.Builder uri = uri("api/venues")
				.appendQueryParameter("ll", location.getLatitude() + "," + location.getLongitude());
		if (!TextUtils.isEmpty(query)) {
			uri.appendQueryParameter("query", query);
		}
		JSONArray json = (JSONArray) JSONClient.get(uri.toString());
		FoursquareVenue[] venues = new FoursquareVenue[json.length()];
		for (int i = 0; i < venues.length; i++) {
			venues[i] = new FoursquareVenue(json.getJSONObject(i));
		}
		return venues;
	}

	private static Uri.Builder uri(String path) {
		// The property is read on each call; the path is appended straight to the base, so the
		// base must end in a slash.
		return Uri.parse(System.getProperty("com.dalnetra.writer.base_uri", WriterApp.BASE_URI) + path).buildUpon();
	}
}
