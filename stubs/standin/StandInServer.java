/*
 * Stand-in for the tag-manager service and the shop's server, which can't be had here: one small
 * HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 and a free port. It follows the
 * paths and JSON that ManagerClient documents and the two shop paths that ShopFragment calls, and
 * computes every answer from the request and a data file (server-data.json beside it: accounts
 * with their tags, venues, kits). No payment happens: a checkout only answers the address of the
 * payment page it would lead to, and nothing is marked paid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	public static final File DATA_FILE = new File("stubs/standin/server-data.json");
	/** Venues farther than this from the searched point are not near it. */
	private static final double NEAR_METRES = 5000;
	private static final double EARTH_RADIUS_METRES = 6371000;

	private final HttpServer mServer;
	private final JSONObject mData;

	public StandInServer(File dataFile) throws IOException, JSONException {
		mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * The base that both com.dalnetra.writer.base_uri and com.dalnetra.writer.shop_uri take.
	 */
	public String getBaseUri() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		try {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			try (InputStream in = exchange.getRequestBody()) {
				params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}
			answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
		} catch (Refusal refusal) {
			status = refusal.mStatus;
			answer = "{\"error\": " + JSONObject.quote(refusal.getMessage()) + "}";
		} catch (JSONException ex) {
			status = 500;
			answer = "{}";
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Object answer(String method, String path, Map<String, String> params) throws Refusal, JSONException {
		if (method.equals("POST") && path.equals("/api/login")) {
			for (JSONObject account : list("accounts")) {
				if (account.getString("email").equals(params.get("email"))
						&& account.getString("password").equals(params.get("password"))) {
					return new JSONObject().put("key", account.getString("key"));
				}
			}
			throw new Refusal(401, "wrong email or password");
		} else if (method.equals("GET") && path.startsWith("/api/tags")) {
			JSONArray tags = account(params.get("key")).getJSONArray("tags");
			if (path.equals("/api/tags")) {
				return tags;
			}
			for (int i = 0; i < tags.length(); i++) {
				if (path.equals("/api/tags/" + tags.getJSONObject(i).getString("number"))) {
					return tags.getJSONObject(i);
				}
			}
			throw new Refusal(404, "no such tag");
		} else if (method.equals("GET") && path.equals("/api/venues")) {
			return venues(params.get("ll"), params.get("query"));
		} else if (method.equals("GET") && path.equals("/checkout/catalog.json")) {
			return mData.getJSONArray("kits");
		} else if (method.equals("POST") && path.equals("/checkout/buy.json")) {
			return checkout(params);
		}
		throw new Refusal(404, "no such path");
	}

	private JSONObject account(String key) throws Refusal, JSONException {
		for (JSONObject account : list("accounts")) {
			if (account.getString("key").equals(key)) {
				return account;
			}
		}
		throw new Refusal(401, "unknown key");
	}

	/**
	 * The venues within NEAR_METRES of "latitude,longitude", nearest first, whose name holds the
	 * query when there is one.
	 */
	private JSONArray venues(String latLng, String query) throws Refusal, JSONException {
		String[] point = latLng == null ? new String[0] : latLng.split(",");
		if (point.length != 2) {
			throw new Refusal(400, "ll must be latitude,longitude");
		}
		double lat = Math.toRadians(Double.parseDouble(point[0]));
		double lng = Math.toRadians(Double.parseDouble(point[1]));
		List<JSONObject> near = new ArrayList<JSONObject>();
		for (JSONObject venue : list("venues")) {
			double venueLat = Math.toRadians(venue.getDouble("lat"));
			double a = Math.pow(Math.sin((venueLat - lat) / 2), 2) + Math.cos(lat) * Math.cos(venueLat)
					* Math.pow(Math.sin((Math.toRadians(venue.getDouble("lng")) - lng) / 2), 2);
			double distance = 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
			String name = venue.getString("name");
			if (distance <= NEAR_METRES && (query == null
					|| name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) {
				near.add(new JSONObject().put("id", venue.getString("id")).put("name", name)
						.put("address", venue.getString("address")).put("distance", Math.round(distance)));
			}
		}
		near.sort((one, two) -> Long.compare(one.optLong("distance"), two.optLong("distance")));
		return new JSONArray(near);
	}

	/**
	 * Reads items[i][id] and items[i][quantity] and answers the payment page's address for them
	 * and their total in cents.
	 */
	private JSONObject checkout(Map<String, String> params) throws Refusal, JSONException {
		StringBuilder order = new StringBuilder();
		long total = 0;
		for (int i = 0; params.containsKey("items[" + i + "][id]"); i++) {
			String id = params.get("items[" + i + "][id]");
			JSONObject kit = null;
			for (JSONObject candidate : list("kits")) {
				kit = candidate.getString("id").equals(id) ? candidate : kit;
			}
			if (kit == null) {
				throw new Refusal(400, "no kit " + id);
			}
			int quantity = Integer.parseInt(params.get("items[" + i + "][quantity]"));
			total += kit.getLong("price") * quantity;
			order.append(order.length() == 0 ? "" : ",").append(id).append(':').append(quantity);
		}
		if (total == 0) {
			throw new Refusal(400, "nothing to buy");
		}
		return new JSONObject().put("url", getBaseUri() + "checkout/pay?order=" + order + "&total=" + total);
	}

	private List<JSONObject> list(String name) throws JSONException {
		JSONArray array = mData.getJSONArray(name);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static class Refusal extends Exception {
		private final int mStatus;

		Refusal(int status, String message) {
			super(message);
			mStatus = status;
		}
	}
}
