package com.dalnetra.writer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Helpers of the tests: waiting for the app's background work, and reading a saved tag.
 */
public class TestSupport {
	/**
	 * Loaders and async tasks run on real threads: runs the main looper until the condition holds.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	/**
	 * The tag row at a TagsProvider item URI, positioned on its row.
	 */
	public static Cursor tagRow(Uri uri) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(uri, null, null, null, null);
		assertTrue("no tag at " + uri, cursor.moveToFirst());
		return cursor;
	}
}
