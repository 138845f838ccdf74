/*
 * Builds the launch intent from a system property, then gets the environment ready before the
 * activity starts: one local server for both service addresses, in-memory browser and contacts
 * providers, and NFC marked present and on. It then lets the main looper run queued work for about
 * a second, walks the view tree printing text, and draws the decor view into a PNG.
 */
package com.dalnetra.writer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.MemoryContentProvider;
import standin.StandInServer;

/**
 * The app's start under Robolectric, its host here (outside the default test run): starts the
 * stand-in server and points the app at it, launches the
 * activity named by the property "activity" (by default the launcher's), prints the texts its
 * screen shows and writes a screenshot to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The empty default gives a launcher intent for MainActivity; any other value is a simple
		// class name under the activity package, e.g. URLTagActivity gives
		// com.dalnetra.writer.activity.URLTagActivity.
		String name = System.getProperty("activity", "");
		Intent intent = name.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent();
		intent.setClassName("com.dalnetra.writer", "com.dalnetra.writer.activity."
				+ (name.isEmpty() ? "MainActivity" : name));
		// The manager service and the shop.
		StandInServer server = new StandInServer(StandInServer.DATA_FILE);
		// Both addresses point at the same server, and both are set before any activity is built.
		System.setProperty("com.dalnetra.writer.base_uri", server.getBaseUri());
		System.setProperty("com.dalnetra.writer.shop_uri", server.getBaseUri());
		// The browser's and the contacts' providers are other programs of the phone.
		Robolectric.setupContentProvider(MemoryContentProvider.class, "browser");
		Robolectric.setupContentProvider(MemoryContentProvider.class, "com.android.contacts");
		// A phone with NFC turned on.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		// The class is loaded by the intent's name, so a misspelled property fails here with
		// ClassNotFoundException, and a class that is not an Activity fails with
		// ClassCastException.
		Class<? extends Activity> activityClass =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through creation to resumed; visible attaches its window so
		// views get laid out, which the bitmap size below needs.
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(activityClass, intent).setup().visible();
		// Each pass runs what is queued on the main looper, and the sleep gives other threads time
		// to post results for the next pass: 100 passes of 10 ms is about one second.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		View root = controller.get().getWindow().getDecorView();
		printTexts(root);

		// A root that never got laid out has zero width or height, and createBitmap throws
		// IllegalArgumentException on it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target/
		// does not exist.
		File file = new File("target/" + activityClass.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE cuts off its whole subtree, so texts in hidden parts are not
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Depth-first, with parents before children in child order; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
