/*
 * Inserts tags through TagsProvider's static helpers on the test application context, then drives
 * the main list. Checks cover which screen each fixed row opens, opening the writer for a saved
 * tag, and deleting through the context menu. It also checks the menu entries and the provider's
 * URIs, types, ordering by written_at and upgrade of an old database. List positions count seven
 * fixed rows before the saved tags.
 */
package com.dalnetra.writer;

import static com.dalnetra.writer.TestSupport.idle;
import static com.dalnetra.writer.TestSupport.tagRow;
import static com.dalnetra.writer.TestSupport.text;
import static com.dalnetra.writer.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalnetra.writer.activity.AboutActivity;
import com.dalnetra.writer.activity.MainActivity;
import com.dalnetra.writer.fragment.MainFragment;
import com.dalnetra.writer.provider.TagsDBHelper;
import com.dalnetra.writer.provider.TagsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home screen, the tags provider, and the about and privacy entries.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void homeListOpensEachScreen() throws Exception {
		// An id of -1 inserts a new tag; written_at is then set so the email tag is the newer one.
		Uri older = TagsProvider.insertOrUpdateTextTag(mContext, -1, "Hello", "en");
		Uri newer = TagsProvider.insertOrUpdateEmailTag(mContext, -1, "me@mail.example", "", "");
		setWrittenAt(older, 1L);
		setWrittenAt(newer, 2L);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = ((MainFragment) activity.getFragment()).getListView();
		// Nine rows: seven fixed rows, then the two tags newest first, so the email tag is at 7
		// and the text tag at 8.
		waitUntil(() -> list.getCount() == 9);
		// Row 6 is visible while tags exist; the delete test shows it GONE once none are left.
		assertEquals(View.VISIBLE, list.getAdapter().getView(6, null, list).getVisibility());
		View first = list.getAdapter().getView(7, null, list);
		assertEquals("me@mail.example", text(first, android.R.id.text1));
		assertEquals("Email", text(first, android.R.id.text2));
		assertEquals("Hello", text(list.getAdapter().getView(8, null, list), android.R.id.text1));

		// What each of positions 0 to 5 starts: null means nothing was started, and row 3 opens a
		// dialog instead, which is checked below.
		String[] screens = { null, "URLTagActivity", "ContactTagActivity", null, null, "ShopActivity" };
		for (int position = 0; position < screens.length; position++) {
			click(list, position);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[position], started == null ? null : started.getComponent().getShortClassName()
					.replace(".activity.", ""));
		}
		String[] advanced = { "TextTagActivity", "PhoneTagActivity", "EmailTagActivity" };
		for (int which = 0; which < advanced.length; which++) {
			// Row 3's dialog lists the text, phone and email editors in that order, and each item
			// starts its editor.
			click(list, 3);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(which);
			assertEquals(".activity." + advanced[which],
					shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
		}
		// Clicking a saved tag starts the writer for a result, with that tag's URI as data.
		click(list, 7);
		Intent write = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(newer, write.getData());
	}

	@Test
	public void deleteFromTheContextMenuReloadsTheList() throws Exception {
		TagsProvider.insertOrUpdateWebTag(mContext, -1, "http://a.example/", null);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		MainFragment fragment = (MainFragment) activity.getFragment();
		ListView list = fragment.getListView();
		waitUntil(() -> list.getCount() == 8);

		ContextMenuBuilder headerMenu = new ContextMenuBuilder(activity);
		// Position 5 is a fixed row, and fixed rows get no context menu entries.
		fragment.onCreateContextMenu(headerMenu, list, new AdapterContextMenuInfo(list, 5, -1));
		assertEquals(0, headerMenu.size());

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Position 7 is the only saved tag; the item id lets the delete entry find its row.
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(list, 7, list.getItemIdAtPosition(7));
		fragment.onCreateContextMenu(menu, list, info);
		assertEquals(1, menu.size());
		// The handler reads the clicked row from getMenuInfo, so the item is made to return that
		// info.
		fragment.onContextItemSelected(new RoboMenuItem(menu.getItem(0).getItemId()) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// The list reloads after the delete and falls back to the seven fixed rows.
		waitUntil(() -> list.getCount() == 7);
		assertEquals(View.GONE, list.getAdapter().getView(6, null, list).getVisibility());
	}

	@Test
	public void menuEntries() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.erase_tag);
		assertEquals(".activity.EraseTagActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
		shadowOf(activity).clickMenuItem(R.id.about);
		Intent about = shadowOf(activity).getNextStartedActivity();
		AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("Tag Writer, version 1.0",
				((TextView) ((android.view.ViewGroup) aboutActivity.findViewById(android.R.id.content)).getChildAt(0))
						.getText().toString());

		// With nothing to open the policy, the entry does nothing.
		shadowOf(activity).clickMenuItem(R.id.privacy_policy);
		assertNull(shadowOf(activity).getNextStartedActivity());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy.html"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Once a browser resolves the policy URL, the same menu entry starts a view of it.
		shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(view, browser);
		shadowOf(activity).clickMenuItem(R.id.privacy_policy);
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void providerUrisAndTimestamps() throws Exception {
		ContentResolver resolver = mContext.getContentResolver();
		Uri first = TagsProvider.insertOrUpdateTextTag(mContext, -1, "One", "en");
		Uri second = TagsProvider.insertOrUpdateTextTag(mContext, -1, "Two", "en");
		Cursor row = tagRow(first);
		long createdAt = row.getLong(row.getColumnIndex("created_at"));
		// A new tag's written_at starts out equal to its created_at.
		assertEquals(createdAt, row.getLong(row.getColumnIndex("written_at")));
		assertEquals(TagsDBHelper.TAG_DIR_TYPE, resolver.getType(TagsProvider.CONTENT_URI));
		assertEquals(TagsDBHelper.TAG_ITEM_TYPE, resolver.getType(first));

		setWrittenAt(first, 1L);
		setWrittenAt(second, 2L);
		// Rows sort by written_at and then created_at, both descending, so written_at 2 comes
		// before 1.
		assertEquals("Two", firstName());
		Thread.sleep(2);
		// updateTimestamp moves first's written_at forward, which puts it back on top.
		TagsProvider.updateTimestamp(mContext, first);
		assertEquals("One", firstName());

		// An existing id updates that row in place and returns the same URI.
		assertEquals(first, TagsProvider.insertOrUpdateTextTag(mContext, Long.parseLong(first.getLastPathSegment()), "Uno", "es"));
		assertEquals("Uno", tagRow(first).getString(tagRow(first).getColumnIndex("name")));
		assertEquals(1, resolver.delete(second, null, null));
		assertEquals(0, resolver.query(second, null, null, null, null).getCount());
		assertEquals(1, resolver.query(TagsProvider.CONTENT_URI, null, null, null, null).getCount());
		// A path beyond a tag id matches no URI pattern and throws; inserting on an item URI
		// throws as well.
		Uri unknown = Uri.withAppendedPath(TagsProvider.CONTENT_URI, "x/y");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(first, new ContentValues()));
	}

	@Test
	public void upgradeFromVersionOneKeepsTags() {
		// Writes a version-one table with no written_at column into tags.db; the test relies on
		// this happening before the provider opens the database, so that the next query runs the
		// upgrade.
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("tags.db"), null);
		v1.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY, type TEXT NOT NULL, name TEXT NOT NULL,"
				+ " data BLOB NOT NULL, created_at LONG NOT NULL)");
		v1.execSQL("INSERT INTO tags (type, name, data, created_at) VALUES ('text', 'Old', '{}', 7)");
		v1.setVersion(1);
		v1.close();
		Cursor row = tagRow(Uri.withAppendedPath(TagsProvider.CONTENT_URI, "1"));
		assertEquals("Old", row.getString(row.getColumnIndex("name")));
		// After the upgrade, the old row keeps its name and the written_at column exists.
		assertEquals(-1 < row.getColumnIndex("written_at"), true);
	}

	private String firstName() {
		// Name of the top row in written_at, then created_at, descending order.
		Cursor cursor = mContext.getContentResolver().query(TagsProvider.CONTENT_URI, TagsDBHelper.PROJECTION,
				null, null, "written_at DESC, created_at DESC");
		cursor.moveToFirst();
		return cursor.getString(cursor.getColumnIndex("name"));
	}

	/**
	 * Changes only written_at on one row, through the provider.
	 */
	private void setWrittenAt(Uri uri, long time) {
		ContentValues values = new ContentValues();
		values.put("written_at", time);
		mContext.getContentResolver().update(uri, values, null, null);
	}

	private static void click(ListView list, int position) {
		// Passes the row's own view and id, then idles so the work the click queues can run.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}
}
