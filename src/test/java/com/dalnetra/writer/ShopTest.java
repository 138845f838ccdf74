/*
 * Checks the shop's catalogue, the checkout link and its failures against a StandInServer, whose
 * base URI is published in com.dalnetra.writer.shop_uri. The catalogue loads in the background,
 * and catalogue() waits for its four rows before a test reads them. The property is read for each
 * request, so a test can move it between loading and buying to fail only the checkout.
 */
package com.dalnetra.writer;

import static com.dalnetra.writer.TestSupport.text;
import static com.dalnetra.writer.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetra.util.BetterJsonReader;
import com.dalnetra.writer.activity.ShopActivity;
import com.dalnetra.writer.fragment.ShopFragment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The shop's catalogue and buying, against the stand-in shop server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private StandInServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new StandInServer(StandInServer.DATA_FILE);
		System.setProperty("com.dalnetra.writer.shop_uri", mServer.getBaseUri());
	}

	@After
	public void tearDown() {
		mServer.stop();
		System.clearProperty("com.dalnetra.writer.shop_uri");
	}

	@Test
	public void catalogueListsTheKits() throws Exception {
		ShopActivity activity = Robolectric.setupActivity(ShopActivity.class);
		ListView list = catalogue(activity);
		View kit = list.getAdapter().getView(1, null, list);
		assertEquals("Starter kit", text(kit, R.id.name));
		assertEquals("$19.99", text(kit, R.id.price));
		assertEquals("Ten stickers", text(kit, R.id.description));
		assertEquals(48, ((ImageView) kit.findViewById(R.id.thumb)).getDrawable().getIntrinsicWidth());
		assertEquals("$49.50", text(list.getAdapter().getView(2, null, list), R.id.price));

		list.getAdapter().getView(3, null, list).findViewById(R.id.button).performClick();
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://nfctags.shop.example", more.getDataString());
	}

	@Test
	public void buyOpensTheCheckoutAndClosesTheShop() throws Exception {
		ShopActivity activity = Robolectric.setupActivity(ShopActivity.class);
		ListView list = catalogue(activity);
		list.getAdapter().getView(2, null, list).findViewById(R.id.buy_button).performClick();
		waitUntil(activity::isFinishing);
		Intent checkout = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, checkout.getAction());
		// Buying row 2, shown as $49.50, opens the checkout for one of item pro with the total in
		// cents: 4950.
		assertEquals(mServer.getBaseUri() + "checkout/pay?order=pro:1&total=4950", checkout.getDataString());
	}

	@Test
	public void unavailableShop() throws Exception {
		// A catalogue answer other than 200, then no server at all.
		for (String base : new String[] { mServer.getBaseUri() + "closed/", "http://127.0.0.1:1/" }) {
			System.setProperty("com.dalnetra.writer.shop_uri", base);
			ShopActivity activity = Robolectric.setupActivity(ShopActivity.class);
			ListView list = ((ShopFragment) activity.getFragment()).getListView();
			waitUntil(() -> list.getEmptyView() != null && activity.getString(R.string.shop_unavailable)
					.equals(((TextView) list.getEmptyView()).getText().toString()));
		}

		// A checkout that fails leaves the shop open with a notice.
		System.setProperty("com.dalnetra.writer.shop_uri", mServer.getBaseUri());
		ShopActivity activity = Robolectric.setupActivity(ShopActivity.class);
		ListView list = catalogue(activity);
		// The catalogue is already loaded, so only the checkout request goes to the closed path.
		System.setProperty("com.dalnetra.writer.shop_uri", mServer.getBaseUri() + "closed/");
		list.getAdapter().getView(1, null, list).findViewById(R.id.buy_button).performClick();
		// The progress dialog gives way to an alert with shop_unavailable, and the shop stays
		// open.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(activity.getString(R.string.shop_unavailable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.isFinishing());
	}

	/**
	 * BetterJsonReader passes each object of the top-level array to the callback. Each one must
	 * print the same as org.json does, including nested arrays and objects, nulls, doubles and an
	 * empty object.
	 */
	@Test
	public void streamingReaderParsesLikeJsonArray() throws Exception {
		String json = "[{\"id\":\"a\",\"price\":1999,\"ratio\":0.5,\"tags\":[1,\"two\",null,{\"deep\":true}],"
				+ "\"size\":{\"w\":3,\"h\":[4]},\"none\":null}, {\"id\":\"b\"}]";
		assertTrue(BetterJsonReader.isSupported());
		List<String> streamed = new ArrayList<String>();
		BetterJsonReader.readJSONObjectArray(new StringReader(json), object -> streamed.add(object.toString()));
		JSONArray whole = new JSONArray(json);
		assertEquals(whole.length(), streamed.size());
		for (int i = 0; i < whole.length(); i++) {
			assertEquals(whole.getJSONObject(i).toString(), streamed.get(i));
		}
	}

	private static ListView catalogue(ShopActivity activity) throws Exception {
		ListView list = ((ShopFragment) activity.getFragment()).getListView();
		// The catalogue from the data file fills four rows.
		waitUntil(() -> list.getCount() == 4);
		return list;
	}
}
