/*
 * Reads a JSON array of objects token by token with android.util.JsonReader and rebuilds each
 * element as an org.json JSONObject, nested objects and arrays included. readJSONObjectArray
 * drives the loop, readObject builds one object, and readValue recurses into whatever value comes
 * next. Callers should check isSupported first, since the reader class exists only from that API
 * level on.
 */
package com.dalnetra.util;

import android.os.Build;
import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Streams a top-level JSON array of objects, handing each object to a handler as soon as it is
 * read, so the whole document never sits in memory.
 */
public class BetterJsonReader {
	public interface JSONObjectArrayHandler {
		void onArrayItem(JSONObject jsonObject) throws Exception;
	}

	/**
	 * android.util.JsonReader came with API 11.
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static void readJSONObjectArray(Reader in, JSONObjectArrayHandler handler) throws Exception {
		JsonReader reader = new JsonReader(in);
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				// An exception from the handler stops the loop and passes out to the caller after
				// the finally closes the reader.
				handler.onArrayItem(readObject(reader));
			}
			reader.endArray();
		} finally {
			// Closing the JsonReader also closes the Reader passed in.
			reader.close();
		}
	}

	private static JSONObject readObject(JsonReader reader) throws IOException, JSONException {
		JSONObject object = new JSONObject();
		reader.beginObject();
		while (reader.hasNext()) {
			object.put(reader.nextName(), readValue(reader));
		}
		reader.endObject();
		return object;
	}

	private static Object readValue(JsonReader reader) throws IOException, JSONException {
		switch (reader.peek()) {
			case BEGIN_OBJECT:
				return readObject(reader);
			case BEGIN_ARRAY:
				JSONArray array = new JSONArray();
				reader.beginArray();
				while (reader.hasNext()) {
					array.put(readValue(reader));
				}
				reader.endArray();
				return array;
			case NUMBER:
				// Parsed the way JSONObject parses its own text: whole numbers as longs.
				String number = reader.nextString();
				try {
					// E.g. "42" gives Long 42, while "2.5" or "1e3" fail here and become the
					// doubles 2.5 and 1000.0.
					return Long.parseLong(number);
				} catch (NumberFormatException ex) {
					return Double.parseDouble(number);
				}
			case BOOLEAN:
				return reader.nextBoolean();
			case NULL:
				reader.nextNull();
				return JSONObject.NULL;
			default:
				return reader.nextString();
		}
	}
}
