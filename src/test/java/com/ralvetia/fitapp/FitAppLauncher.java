package com.ralvetia.fitapp;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ralvetia.fitapp.home.FitAppSplashActivity;

/**
 * Starts the app as Android's launcher would, under Robolectric: the splash, then each screen
 * the app opens by itself. A PNG of each screen goes to target/screens/.
 * Run: mvn test -Dtest=FitAppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FitAppLauncher {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(FitAppSplashActivity.class, launch).setup().get();
		// Follows the screens each one starts. The loop ends when a screen starts nothing within 5
		// seconds; that ends the walk, not the test.
		for (int i = 1; screen != null; i++) {
			final Activity current = screen;
			screenshot(current, i + "_" + current.getClass().getSimpleName());
			System.out.println("screen " + i + ": " + current.getClass().getName());
			// The first start imports the bundled data in the background before moving on
			final Intent[] next = new Intent[1];
			try {
				waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null, 5000);
			} catch (AssertionError e) {
				break;
			}
			// The next screen's class is read from the started intent's component, so it must be
			// an Activity class of the app.
			Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup runs create, start and resume, as a real start does.
			screen = Robolectric.buildActivity(type, next[0]).setup().get();
		}
	}
}
