package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.settle;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.ralvetia.fitapp.FitAppTestCase;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.routine.exercises.FitAppExercisePerformActivity;

/**
 * Starts the app as a user would: the splash imports the bundled exercises and the example
 * routine, then home opens on the Workout tab (tab 0) with its pager.
 */
public abstract class RoutineTestBase extends FitAppTestCase {

	@Before
	public void openWorkoutTab() {
		startApp();
	}

	/** Shows page {@code i} of the Workout pager and returns its fragment. */
	protected <T extends Fragment> T page(int i, Class<T> type) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		// No smooth scroll, so the page is current at once; settle() lets its fragment be created.
		pager.setCurrentItem(i, false);
		settle();
		return type.cast(((FitAppRoutinePager.RoutinePagerAdapter) pager.getAdapter())
				.getRegisteredFragment(i));
	}

	/** Starts the perform screen that home asked for; its controller lets a test turn the screen. */
	protected ActivityController<FitAppExercisePerformActivity> startPerform() {
		// Takes home's next started intent, so it must follow the tap that asked for the screen,
		// once per screen.
		ActivityController<FitAppExercisePerformActivity> screen = Robolectric.buildActivity(
				FitAppExercisePerformActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		settle();
		return screen;
	}

	protected static int exerciseId(String name) {
		// The id of the exercise named `name`; the bundled names are the ones to pass.
		return count("SELECT _id FROM ejercicios WHERE nombre = ?", name);
	}
}
