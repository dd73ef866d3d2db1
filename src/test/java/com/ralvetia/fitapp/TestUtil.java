package com.ralvetia.fitapp;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

/** Helpers shared by the tests: waiting for the app's background work, screens, screenshots. */
public final class TestUtil {

	private TestUtil() {
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void waitFor(Callable<Boolean> condition) {
		// 20 seconds is the default deadline for the app's background work.
		waitFor(condition, 20000);
	}

	public static void waitFor(Callable<Boolean> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (true) {
				// The clock moves on with real time, so delayed posts run too
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				if (condition.call()) {
					return;
				}
				// Checked after the condition, so a condition met on the last round still passes.
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for the app");
				}
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			// Timeouts stay AssertionError, so the launcher can catch them. Other exceptions from
			// the condition are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets background loaders and tasks that are under way deliver their results. */
	public static void settle() {
		// This waits for no condition: 30 rounds of idle plus a 10 ms sleep, about 300 ms, for
		// work that has already started.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle runs whatever the final sleep let background threads post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drops the app's database singleton: it outlives Robolectric's reset between tests, and would
	 * keep the previous test's database open.
	 */
	public static void resetDatabase() throws Exception {
		// The name must match the field in SQLiteDatabaseHelper; renaming it there breaks every
		// test.
		Field instance = SQLiteDatabaseHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		SQLiteDatabaseHelper helper = (SQLiteDatabaseHelper) instance.get(null);
		if (helper != null) {
			helper.close();
		}
		// Cleared so the next test does not get the old helper.
		instance.set(null, null);
	}

	/** Starts the activity that {@code from} asked for, as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails instead of building when another screen, or none, was started.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Writes a PNG of the activity's window to target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws IOException {
		return screenshot(activity.getWindow().getDecorView(), name);
	}

	/** Writes a PNG of the dialog's window to target/screens/NAME.png. */
	public static File screenshot(Dialog dialog, String name) throws IOException {
		return screenshot(dialog.getWindow().getDecorView(), name);
	}

	private static File screenshot(View root, String name) throws IOException {
		// The view must already be laid out, since a width or height of 0 makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory of the test run.
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
