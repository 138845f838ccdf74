/*
 * Tests writing a saved web tag, erasing a tag, and the notices for NFC being off or missing.
 * StandInTag objects keep what is written to them and whether they are read-only. setUp saves one
 * web tag row, and the writer tests use its URI. The expected byte size is always worked out again
 * from TagsProvider.createNdefMessage for that row, so the checks follow the message format. Each
 * tag reaches the activity as a new intent with EXTRA_TAG, and the write finishes in the
 * background, so results are awaited.
 */
package com.dalnetra.writer;

import static com.dalnetra.writer.TestSupport.idle;
import static com.dalnetra.writer.TestSupport.tagRow;
import static com.dalnetra.writer.TestSupport.text;
import static com.dalnetra.writer.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dalnetra.writer.activity.EraseTagActivity;
import com.dalnetra.writer.activity.WriteTagActivity;
import com.dalnetra.writer.fragment.WriteTagFragment;
import com.dalnetra.writer.provider.TagPreviewer;
import com.dalnetra.writer.provider.TagsProvider;

import java.util.Map;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.StandInTag;

/**
 * Writing and erasing tags, and the NFC notices.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
	/**
	 * Set again in setUp before each test.
	 */
	private Context mContext;
	/**
	 * TagsProvider URI of the web tag row that the writer tests load.
	 */
	private Uri mTagUri;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// The host's part: the phone's sound for the written tag.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		mTagUri = TagsProvider.insertOrUpdateWebTag(mContext, -1, "http://www.site.example/", "Site");
	}

	/**
	 * Write with read-only protection confirmed: the tag gets the exact message and is locked, the
	 * row's written_at moves on, an analytics event is logged, and the screen finishes with
	 * RESULT_OK.
	 */
	@Test
	public void writeSavedTagWithProtection() throws Exception {
		NfcAdapter adapter = nfc(true);
		ContentValues old = new ContentValues();
		// written_at is set to 5 so that a later value above 5 shows the write updated it.
		old.put("written_at", 5L);
		mContext.getContentResolver().update(mTagUri, old, null, null);
		ActivityController<WriteTagActivity> controller = writer();
		WriteTagActivity activity = controller.get();
		// While resumed, the writer holds the adapter's foreground dispatch, and pausing gives it
		// up.
		assertEquals(activity, shadowOf(adapter).getEnabledActivity());
		// The label shows the type and the size of the encoded message in bytes.
		assertEquals("Web address (" + size() + " bytes)", text(activity, R.id.tag_type));
		assertEquals(R.drawable.ic_home_url,
				shadowOf(((ImageView) activity.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		// The info button opens a preview dialog whose first item map has the URL under "value".
		activity.findViewById(R.id.tag_info).performClick();
		ListAdapter preview = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals("http://www.site.example/", ((Map<?, ?>) preview.getItem(0)).get("value"));

		WriteTagFragment fragment = (WriteTagFragment) activity.getFragment();
		// Protection is off until the read_only item is chosen and its dialog confirmed.
		assertEquals(R.drawable.ic_action_lock_open, lockIcon(activity, fragment));
		shadowOf(activity).clickMenuItem(R.id.read_only);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(R.drawable.ic_action_lock_closed, lockIcon(activity, fragment));

		// Arguments as the tests use them: capacity 512 bytes, not read-only, not blank.
		StandInTag tag = new StandInTag(512, false, false);
		controller.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag.getTag()));
		waitUntil(() -> activity.findViewById(R.id.finish_button).getVisibility() == View.VISIBLE);
		// The tag holds exactly the bytes that createNdefMessage builds for the row.
		assertArrayEquals(TagsProvider.createNdefMessage(tagRow(mTagUri)).toByteArray(), tag.getMessage().toByteArray());
		assertTrue(tag.isReadOnly());
		assertTrue(text(activity, R.id.status_text).contains("Tap another tag"));
		waitUntil(() -> tagRow(mTagUri).getLong(tagRow(mTagUri).getColumnIndex("written_at")) > 5L);
		// The event label web_readonly joins the tag type and the protection.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.anyMatch(log -> log.msg.equals("trackEvent WriteTag wroteTag web_readonly 1")));

		activity.findViewById(R.id.finish_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		controller.pause();
		// The activity that gave up foreground dispatch on pause is the writer.
		assertEquals(activity, shadowOf(adapter).getDisabledActivity());
	}

	/**
	 * Declining the protection dialog keeps the lock open. A blank tag is formatted and written
	 * with the full message, and it stays writable.
	 */
	@Test
	public void protectionIsOffUnlessConfirmedAndBlankTagsAreFormatted() throws Exception {
		nfc(true);
		ActivityController<WriteTagActivity> controller = writer();
		WriteTagActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.read_only);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(R.drawable.ic_action_lock_open, lockIcon(activity, (WriteTagFragment) activity.getFragment()));

		StandInTag blank = new StandInTag(512, false, true);
		controller.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, blank.getTag()));
		waitUntil(() -> activity.findViewById(R.id.finish_button).getVisibility() == View.VISIBLE);
		assertEquals(size(), blank.getMessage().toByteArray().length);
		assertFalse(blank.isReadOnly());
	}

	/**
	 * A read-only tag and a tag one byte smaller than the message are both refused. Each shows an
	 * alert and is left unwritten, the status returns to tap_tag, and the finish button stays
	 * hidden.
	 */
	@Test
	public void readOnlyAndTooSmallTagsShowTheError() throws Exception {
		nfc(true);
		ActivityController<WriteTagActivity> controller = writer();
		WriteTagActivity activity = controller.get();
		// With the message at N bytes, the second tag holds N - 1 bytes, so the too-small message
		// is formatted with N and N - 1.
		for (StandInTag tag : new StandInTag[] { new StandInTag(512, true, false), new StandInTag(size() - 1, false, false) }) {
			// The previous latest dialog is kept so that each round waits for a new alert, not the
			// one from the round before.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			controller.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag.getTag()));
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertTrue(message, message.equals(mContext.getString(R.string.error_tag_read_only))
					|| message.equals(mContext.getString(R.string.error_tag_too_small_format, size(), size() - 1)));
			assertEquals(null, tag.getMessage());
			assertEquals(mContext.getString(R.string.tap_tag), text(activity, R.id.status_text));
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.finish_button).getVisibility());
		}
	}

	/**
	 * Erasing writes a message made of a single TNF_EMPTY record, not nothing.
	 */
	@Test
	public void eraseLeavesAnEmptyMessage() throws Exception {
		nfc(true);
		ActivityController<EraseTagActivity> controller = Robolectric.buildActivity(EraseTagActivity.class).setup();
		StandInTag tag = new StandInTag(512, false, false);
		controller.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag.getTag()));
		waitUntil(() -> tag.getMessage() != null);
		assertEquals(1, tag.getMessage().getRecords().length);
		assertEquals(NdefRecord.TNF_EMPTY, tag.getMessage().getRecords()[0].getTnf());
	}

	/**
	 * With NFC off, the positive button opens wireless settings and keeps the screen open. The
	 * negative button finishes it with RESULT_CANCELED. Without NFC hardware, error_no_nfc is
	 * shown instead.
	 */
	@Test
	public void nfcOffOrAbsent() {
		nfc(false);
		Activity activity = Robolectric.setupActivity(EraseTagActivity.class);
		AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.nfc_off), shadowOf(off).getTitle().toString());
		off.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.isFinishing());
		off.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

		// This changes state of ShadowNfcAdapter that is shared, not state held by one adapter.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		Robolectric.setupActivity(EraseTagActivity.class);
		assertEquals(mContext.getString(R.string.error_no_nfc),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * A text tag without a language and any sticker row are refused when the message is built. The
	 * previewer refuses broken JSON and stickers.
	 */
	@Test
	public void malformedRowsAreRefused() throws Exception {
		// A two-column cursor is enough, because createNdefMessage reads only type and data here.
		MatrixCursor row = new MatrixCursor(new String[] { "type", "data" });
		row.addRow(new Object[] { "text", "{\"text\":\"no language\"}" });
		row.addRow(new Object[] { "sticker", "{}" });
		row.moveToFirst();
		assertThrows(RuntimeException.class, () -> TagsProvider.createNdefMessage(row));
		row.moveToNext();
		assertThrows(IllegalArgumentException.class, () -> TagsProvider.createNdefMessage(row));
		assertThrows(JSONException.class, () -> TagPreviewer.previewTag("web", "{url"));
		assertThrows(IllegalArgumentException.class, () -> TagPreviewer.previewTag("sticker", "{}"));
		// A phone tag that calls has no message row.
		assertEquals(2, TagPreviewer.previewTag("phone",
				"{\"number\":\"1\",\"action\":\"call\"}").size());
	}

	/**
	 * The NFC feature must be declared before getDefaultAdapter is called. The enabled flag
	 * decides between the write flow and the nfc_off notice.
	 */
	private NfcAdapter nfc(boolean enabled) {
		shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mContext);
		shadowOf(adapter).setEnabled(enabled);
		return adapter;
	}

	/**
	 * The tag name label shows "name (url)" only after the row has loaded, so tests start from a
	 * loaded screen.
	 */
	private ActivityController<WriteTagActivity> writer() throws Exception {
		ActivityController<WriteTagActivity> controller =
				Robolectric.buildActivity(WriteTagActivity.class, new Intent().setData(mTagUri)).setup();
		waitUntil(() -> text(controller.get(), R.id.tag_name).equals("Site (http://www.site.example/)"));
		return controller;
	}

	/**
	 * Worked out again on each call from the saved row, so it always matches what the app writes.
	 */
	private int size() {
		return TagsProvider.createNdefMessage(tagRow(mTagUri)).toByteArray().length;
	}

	/**
	 * Runs the fragment's own create and prepare on a new menu, so the lock icon follows the
	 * fragment's current state and not whatever the activity last showed.
	 */
	private static int lockIcon(WriteTagActivity activity, WriteTagFragment fragment) {
		MenuBuilder menu = new MenuBuilder(activity);
		fragment.onCreateOptionsMenu(menu, activity.getSupportMenuInflater());
		fragment.onPrepareOptionsMenu(menu);
		return shadowOf(menu.findItem(R.id.read_only).getIcon()).getCreatedFromResId();
	}
}
