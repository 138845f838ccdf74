/*
 * Static helpers used by all the tests. waitUntil and idle step the main looper so that work
 * finished on real threads reaches the screens. tagRow reads a saved tag through the content
 * resolver, and the text overloads read a TextView's text.
 */
package com.dalnetra.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalnetra.writer.activity.WriteTagActivity;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Helpers of the tests: waiting for the app's background work, reading screens and saved tags.
 */
public class TestSupport {
	/**
	 * Loaders and async tasks run on real threads: runs the main looper until the condition holds.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of draining the main looper and sleeping 10 ms, which is about five
		// seconds. The condition is checked before each round, so an early success ends the loop.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			idle();
			Thread.sleep(10);
		}
		// One last check after the loop, so a condition that becomes true during the final round
		// still passes.
		assertTrue("timed out", condition.call());
	}

	public static void idle() {
		// Runs every task queued on the main looper that is due, including results that background
		// threads have posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The tag row at a TagsProvider item URI, positioned on its row.
	 */
	public static Cursor tagRow(Uri uri) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(uri, null, null, null, null);
		// The cursor is left on its first row so columns can be read directly, and the caller
		// keeps it.
		assertTrue("no tag at " + uri, cursor.moveToFirst());
		return cursor;
	}

	/**
	 * The tag URI of the WriteTagActivity that the activity started last, as its editors start it.
	 */
	public static Uri writerUri(Activity activity) {
		// Takes the next recorded start-for-result intent and checks that it targets
		// WriteTagActivity with REQUEST_WRITE_TAG.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WriteTagActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(WriteTagActivity.REQUEST_WRITE_TAG, started.requestCode);
		return started.intent.getData();
	}

	public static String text(Activity activity, int id) {
		// Searches the whole decor view, so views outside the activity's fragment are found too.
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
