/*
 * Sends GET or POST requests with Apache HttpClient and hands back the parsed JSON body. get and
 * post only build the request and share execute, which checks the status before parsing.
 */
package com.dalnetra.manager;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * JSON over HTTP. Answers are parsed into a JSONObject or JSONArray; an answer whose status is not
 * 2xx throws a ServerError instead.
 */
public class JSONClient {
	/**
	 * Carries the status line, so a caller can tell a 401 from a 404 by its code.
	 */
	public static class ServerError extends IOException {
		private final StatusLine mStatusLine;

		public ServerError(StatusLine statusLine) {
			super(statusLine.toString());
			mStatusLine = statusLine;
		}

		public StatusLine getStatusLine() {
			return mStatusLine;
		}
	}

	public static Object get(String uri) throws IOException, JSONException {
		return execute(new HttpGet(uri));
	}

	/**
	 * Posts the parameters as a UTF-8 form.
	 */
	public static Object post(String uri, List<NameValuePair> params) throws IOException, JSONException {
		HttpPost post = new HttpPost(uri);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	private static Object execute(HttpUriRequest request) throws IOException, JSONException {
		HttpResponse response = new DefaultHttpClient().execute(request);
		StatusLine status = response.getStatusLine();
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		// Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 401 / 100 is
		// 4 and throws.
		if (status.getStatusCode() / 100 != 2) {
			throw new ServerError(status);
		}
		// nextValue gives a JSONObject or JSONArray for an object or array body, so callers cast
		// to the shape they expect.
		return new JSONTokener(body).nextValue();
	}
}
