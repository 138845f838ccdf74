/*
 * Drives the tag manager screens, the venue tag picker and ManagerClient under Robolectric,
 * against a StandInServer loaded from its data file. Each test starts a new server and publishes
 * its base URI in the system property com.dalnetra.writer.base_uri, which the app's requests use.
 * The property is cleared again after each test, so no later test reaches a stopped server.
 * Loading runs on real threads, so every check on loaded content waits through
 * TestSupport.waitUntil instead of checking once.
 */
package com.dalnetra.writer;

import static com.dalnetra.writer.TestSupport.idle;
import static com.dalnetra.writer.TestSupport.tagRow;
import static com.dalnetra.writer.TestSupport.text;
import static com.dalnetra.writer.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetra.manager.FoursquareVenue;
import com.dalnetra.manager.ManagerClient;
import com.dalnetra.manager.ManagerTag;
import com.dalnetra.util.ErrorUtils;
import com.dalnetra.writer.activity.FoursquareTagActivity;
import com.dalnetra.writer.activity.ManagerActivity;
import com.dalnetra.writer.activity.ManagerTagActivity;
import com.dalnetra.writer.fragment.ManagerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/**
 * The tag manager and venue tags, against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	/**
	 * Application context, used for string resources and the location system service.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();
	private StandInServer mServer;

	@Before
	public void setUp() throws Exception {
		// A new server per test keeps logins and data from leaking between tests.
		mServer = new StandInServer(StandInServer.DATA_FILE);
		System.setProperty("com.dalnetra.writer.base_uri", mServer.getBaseUri());
	}

	@After
	public void tearDown() {
		// The server is stopped before the property is cleared, so both are always undone
		// together, even when a test fails.
		mServer.stop();
		System.clearProperty("com.dalnetra.writer.base_uri");
	}

	/**
	 * One full session: a wrong password, a good login, opening and writing a tag, passing the
	 * results back up the screens, logging out and logging in again.
	 */
	@Test
	public void loginListWriteAndLogout() throws Exception {
		ManagerActivity activity = Robolectric.setupActivity(ManagerActivity.class);
		ManagerFragment fragment = (ManagerFragment) activity.getFragment();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.list_content).getVisibility());
		// Before any login the options menu keeps "Log out" hidden.
		assertFalse(logoutShown(activity));
		login(activity, "ada@tags.example", "nope");
		// A ProgressDialog is the latest dialog while the login request runs, so waiting until the
		// latest dialog is something else means the error alert has replaced it.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		// The server's status line is shown as the alert's message.
		assertEquals("401 Unauthorized", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		login(activity, "ada@tags.example", "analytical");
		ListView list = fragment.getListView();
		// The server lists three rows for ada's account, and a good login stores the key k-ada-7f3
		// in WriterApp.
		waitUntil(() -> list.getCount() == 3);
		assertEquals("k-ada-7f3", WriterApp.getInstance().getManagerApiKey());
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		assertTrue(logoutShown(activity));
		// The row is built straight from the adapter with no recycled view, so its texts can be
		// read without laying out the list.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Front door", text(row, android.R.id.text1));
		assertEquals("Web address: http://home.example/", text(row, android.R.id.text2));

		// The click only records a start-for-result intent, so the tag screen is built by hand
		// from that intent.
		list.performItemClick(row, 1, 0);
		IntentForResult showTag = shadowOf(activity).getNextStartedActivityForResult();
		ManagerTagActivity tagActivity = Robolectric.buildActivity(ManagerTagActivity.class, showTag.intent).setup().get();
		assertEquals("Tag 101", tagActivity.getSupportActionBar().getTitle());
		ListView properties = ((ListFragment) tagActivity.getFragment()).getListView();
		// Six property rows load, and positions 1 to 4 are checked in order: the tag URL, its
		// name, its type and its data.
		waitUntil(() -> properties.getCount() == 6);
		String[] values = { "http://t.example/101", "Front door", "Web address", "http://home.example/" };
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], text(properties.getAdapter().getView(i + 1, null, properties), android.R.id.text1));
		}
		tagActivity.findViewById(R.id.write_button).performClick();
		IntentForResult write = shadowOf(tagActivity).getNextStartedActivityForResult();
		// The write intent carries a TagsProvider row URI. The saved row is a manager tag whose
		// JSON data holds manager_url, with each slash escaped as "\/".
		Cursor tag = tagRow(write.intent.getData());
		assertEquals("manager", tag.getString(tag.getColumnIndex("type")));
		assertEquals("Front door", tag.getString(tag.getColumnIndex("name")));
		assertTrue(tag.getString(tag.getColumnIndex("data")).contains("\"manager_url\":\"http:\\/\\/t.example\\/101\""));
		// RESULT_OK from the writer finishes the tag screen, and passing that screen's result code
		// up finishes ManagerActivity as well.
		shadowOf(tagActivity).receiveResult(write.intent, Activity.RESULT_OK, null);
		assertTrue(tagActivity.isFinishing());
		shadowOf(activity).receiveResult(showTag.intent, shadowOf(tagActivity).getResultCode(), null);
		assertTrue(activity.isFinishing());

		shadowOf(activity).clickMenuItem(R.id.logout);
		// Logging out removes the stored key and shows the login form again.
		assertNull(WriterApp.getInstance().getManagerApiKey());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
		assertFalse(logoutShown(activity));
		// Logging in again on the same screen lists the tags under one heading.
		login(activity, "ada@tags.example", "analytical");
		// The adapter is set again on the same list, which now has exactly one header.
		waitUntil(() -> fragment.getListAdapter() != null);
		assertEquals(1, list.getHeaderViewsCount());
		assertTrue(logoutShown(activity));
	}

	/**
	 * A password of one space is refused like an empty email, so both fields get error_blank and
	 * nothing is sent. bob's account then loads with no tags, and the list's empty view shows
	 * no_tags.
	 */
	@Test
	public void blankLoginAndAccountWithoutTags() throws Exception {
		ManagerActivity activity = Robolectric.setupActivity(ManagerActivity.class);
		login(activity, "", " ");
		for (int id : new int[] { R.id.email, R.id.password }) {
			assertEquals(mContext.getString(R.string.error_blank), ((TextView) activity.findViewById(id)).getError());
		}
		login(activity, "bob@tags.example", "builder");
		waitUntil(() -> mContext.getString(R.string.no_tags).equals(emptyText(activity)));
	}

	/**
	 * With both providers off the venue screen asks to turn location on, and declining finishes
	 * it. With GPS on, a fix from here() loads the venue list, a search narrows it, a pick saves a
	 * foursquare tag, and a search against a closed port reports the failure.
	 */
	@Test
	public void venueTagFromNearbyVenues() throws Exception {
		LocationManager locations = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity off = Robolectric.setupActivity(FoursquareTagActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.location_off), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The activity finishes after the dialog's negative button is clicked.
		waitUntil(off::isFinishing);

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		FoursquareTagActivity activity = Robolectric.setupActivity(FoursquareTagActivity.class);
		// The simulated fix reaches the location listener that the activity registered, which
		// starts the venue load.
		shadowOf(locations).simulateLocation(here());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The list has five rows, and position 2 holds the nearest venue with its distance in
		// metres and its address.
		waitUntil(() -> list.getCount() == 5);
		View nearest = list.getAdapter().getView(2, null, list);
		assertEquals("Corner Cafe", text(nearest, android.R.id.text1));
		assertEquals("68 metres 1 High St", text(nearest, android.R.id.text2));

		EditText search = (EditText) activity.findViewById(R.id.search);
		search.setText("cafe");
		// The search is started from the keyboard's search action, not from a button.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> list.getCount() == 3);
		// The click passes no view, so the item click handler works from the position alone.
		list.performItemClick(null, 2, 0);
		Cursor tag = tagRow(shadowOf(activity).getNextStartedActivityForResult().intent.getData());
		assertEquals("foursquare", tag.getString(tag.getColumnIndex("type")));
		assertEquals("{\"venue_id\":\"v-cafe\",\"venue_name\":\"Corner Cafe\"}", tag.getString(tag.getColumnIndex("data")));

		// An unreachable service.
		System.setProperty("com.dalnetra.writer.base_uri", "http://127.0.0.1:1/");
		// Port 1 on the loopback address refuses connections. The next search uses the new base
		// URI, because the property is read for each request.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TextView loading = (TextView) activity.findViewById(R.id.loading_text);
		// The loading text keeps the prefix "Venues could not be loaded: " followed by the error,
		// and the spinner is hidden.
		waitUntil(() -> loading.getText().toString().startsWith("Venues could not be loaded: "));
		assertEquals(View.GONE, activity.findViewById(R.id.loading_progress).getVisibility());
	}

	/**
	 * Calls ManagerClient directly: an unknown email and an unknown key both give 401, and ada's
	 * tag 101 read with bob's key gives 404. A tag without a name is shown as "Tag " plus its id,
	 * and a sticker adds no data to its type. A search with a null query returns three venues
	 * sorted by rising distance. The query "BOOK" matches one venue, so matching ignores case.
	 */
	@Test
	public void serviceRulesAndDisplayTexts() throws Exception {
		assertEquals("401 Unauthorized", error(() -> ManagerClient.getKey("nobody@tags.example", "analytical")));
		assertEquals("401 Unauthorized", error(() -> ManagerClient.getTagList("k-unknown")));
		assertEquals("404 Not Found", error(() -> ManagerClient.getTag("k-bob-19c", "101")));

		ManagerTag unnamed = ManagerClient.getTag("k-ada-7f3", "102");
		assertEquals("Tag 102", unnamed.getDisplayName());
		assertEquals("sticker", unnamed.getDisplayType());
		assertEquals("sticker", unnamed.getDisplayTypeAndData());

		FoursquareVenue[] venues = ManagerClient.foursquareVenueSearch(here(), null);
		assertEquals(3, venues.length);
		assertEquals("v-cafe v-books v-park", venues[0].getId() + " " + venues[1].getId() + " " + venues[2].getId());
		assertTrue(venues[0].getDistance() < venues[1].getDistance() && venues[1].getDistance() < venues[2].getDistance());
		assertEquals(1, ManagerClient.foursquareVenueSearch(here(), "BOOK").length);
	}

	/**
	 * Like Runnable but may throw checked exceptions, so lambdas can call the ManagerClient
	 * methods that throw.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Returns the ErrorUtils message of the thrown exception, or null when the call succeeds, so
	 * an expected error that never comes fails the equality check.
	 */
	private static String error(Call call) {
		try {
			call.run();
		} catch (Exception ex) {
			return ErrorUtils.getMessage(ex);
		}
		return null;
	}

	/**
	 * The fix is central London, and the same fix serves both the simulated location and the
	 * direct searches, so their distances agree.
	 */
	private static Location here() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(51.5074);
		location.setLongitude(-0.1278);
		return location;
	}

	/**
	 * The click reads whatever the fields hold, so fields are always set first.
	 */
	private static void login(Activity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
	}

	/**
	 * Whether the options menu that the activity's window shows offers "Log out".
	 */
	private static boolean logoutShown(ManagerActivity activity) {
		// Idling first lets any pending menu invalidation run, so the checked menu is the current
		// one.
		idle();
		// The window's panel state for the options panel holds the Menu that was inflated and
		// prepared for it. It is reached by reflection.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.<Menu>getField(panel, "menu").findItem(R.id.logout).isVisible();
	}

	/**
	 * Returns null until the fragment has set an empty view, which keeps a waiting string
	 * comparison false until then.
	 */
	private static String emptyText(Activity activity) {
		View empty = ((ManagerFragment) ((ManagerActivity) activity).getFragment()).getListView().getEmptyView();
		return empty == null ? null : ((TextView) empty).getText().toString();
	}
}
