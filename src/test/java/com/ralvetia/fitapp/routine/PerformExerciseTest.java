/*
 * Drives the standalone perform screen opened from a row of the exercise catalogue on pager page
 * 1. It sets wheels, a date or the chronometer, saves, and checks what lands in
 * ejerciciosEsporadicos or on the clock. perform() waits for the 8 bundled catalogue rows, clicks
 * one and starts the activity that home asked for. It keeps that activity's controller in `screen`
 * so a test can rebuild the activity as on rotation. waitSeconds advances Robolectric's main
 * looper clock, so chronometer ticks run without real waiting.
 */
package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Calendar;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseListFragment;
import com.ralvetia.fitapp.routine.exercises.FitAppExercisePerformActivity;
import com.ralvetia.fitapp.util.calendar.CalendarView;
import com.ralvetia.fitapp.util.chronometer.ChronometerView;

/** An exercise performed on its own from a catalogue row. */
public class PerformExerciseTest extends RoutineTestBase {

	/**
	 * Set by each perform() call; after recreate(), screen.get() returns the rebuilt activity
	 * rather than the old one.
	 */
	private ActivityController<FitAppExercisePerformActivity> screen;

	private FitAppExercisePerformActivity perform(int row, final String name) {
		View v = page(1, FitAppExerciseListFragment.class).getView();
		final ListView list = (ListView) v.findViewById(android.R.id.list);
		// Eight rows are the bundled catalogue; the tests use row 0 for Bench press and row 7 for
		// Running.
		waitFor(() -> list.getAdapter().getCount() == 8);
		clickRow(list, row);
		screen = startPerform();
		final FitAppExercisePerformActivity perform = screen.get();
		// The title fills in after the activity starts, so the test polls until it shows the
		// expected exercise name.
		waitFor(() -> name.equals(text(perform, R.id.fragment_exerciser_textTitle)));
		return perform;
	}

	private static String clock(FitAppExercisePerformActivity perform) {
		// The fragment at the chronometer id is cast to ChronometerView, and its displayed text is
		// read back as "mm:ss.hh".
		return ((ChronometerView) perform.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_exerciser_chronometer)).getChrono().getText().toString();
	}

	private static void waitSeconds(int seconds) {
		// idleFor moves the paused looper's clock forward and runs every task due within that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void setsOnWheelsOnAPickedDateGoToTheLog() throws Exception {
		// Wheel items are zero-based: items 9 and 39 select 10 reps and 40 kg, which the save
		// stores as "1 10 40 88".
		FitAppExercisePerformActivity perform = perform(0, "Bench press");
		((WheelView) perform.findViewById(R.id.fragment_exerciser_pickerReps)).setCurrentItem(9);
		((WheelView) perform.findViewById(R.id.fragment_exerciser_pickerWeight)).setCurrentItem(39);
		Calendar today = Calendar.getInstance();
		// Day 1, or 2 when today is the 1st, so the picked date always differs from today but
		// stays in this month.
		int day = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
		click(perform, R.id.fragment_exerciser_buttonDate);
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), day);
		// updateDate alone only moves the picker; the positive button is what hands the date to
		// the screen.
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		screenshot(perform, "routine_perform");

		click(perform, R.id.buttonClose);
		assertFinished(perform);
		assertEquals(app.getString(R.string.exercise_done), ShadowToast.getTextOfLatestToast());
		Cursor c = db().rawQuery("SELECT idEjercicio, numSets, repeticiones, pesoKg, pesoLbs, fecha"
				+ " FROM ejerciciosEsporadicos", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(exerciseId("Bench press"), c.getInt(0));
		// A standalone exercise is stored as one set, and its 40 kg appears as 88 in pesoLbs.
		assertEquals("1 10 40 88", c.getInt(1) + " " + c.getString(2) + " " + c.getString(3) + " "
				+ c.getString(4));
		Calendar saved = Calendar.getInstance();
		saved.setTimeInMillis(c.getLong(5));
		c.close();
		// The stored fecha must fall on the picked day, not on today.
		assertEquals(day, saved.get(Calendar.DAY_OF_MONTH));

		// The log of that day lists it
		final ListView log = clickDay(page(2, CalendarView.class), day);
		// The picked day's log shows the saved exercise as its first row.
		View row = log.getAdapter().getView(0, null, log);
		assertEquals("Bench press", text(row, R.id.routineLogName));
	}

	@Test
	public void timedExerciseUsesTheChronometer() throws Exception {
		FitAppExercisePerformActivity perform = perform(7, "Running");
		// Running is timed, so the weight and reps wheels are hidden.
		assertEquals(View.GONE, perform.findViewById(R.id.fragment_exerciser_weight_reps_container)
				.getVisibility());
		click(perform, R.id.fragment_exerciser_buttonStart);
		// Saving is refused while the chronometer runs
		click(perform, R.id.buttonClose);
		// Closing while the chronometer runs only shows the stop_chrono toast, and the activity is
		// not finishing.
		assertEquals(app.getString(R.string.stop_chrono), ShadowToast.getTextOfLatestToast());
		assertFalse(perform.isFinishing());
		click(perform, R.id.fragment_exerciser_buttonStop);
		// A manually entered 2:30 is what gets saved, as 150000 ms.
		enterTime(perform.findViewById(R.id.fragment_exerciser_buttonEnterTime), 2, 30);
		screenshot(perform, "routine_perform_timed");

		click(perform, R.id.buttonClose);
		assertFinished(perform);
		// count is used here to read the single tiempo value rather than a row count.
		assertEquals(150000, count("SELECT tiempo FROM ejerciciosEsporadicos WHERE idEjercicio = "
				+ exerciseId("Running")));
	}

	@Test
	public void poundsAreSavedWithTheirKilograms() throws Exception {
		// Unit preference "1" makes the weight wheel count pounds: item 99 is 100 lb, stored along
		// with 45 in pesoKg.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.preference_units_key), "1").commit();
		FitAppExercisePerformActivity perform = perform(0, "Bench press");
		((WheelView) perform.findViewById(R.id.fragment_exerciser_pickerWeight)).setCurrentItem(99);
		click(perform, R.id.buttonClose);
		assertFinished(perform);
		Cursor c = db().rawQuery("SELECT pesoLbs, pesoKg FROM ejerciciosEsporadicos", null);
		c.moveToFirst();
		assertEquals("100 45", c.getString(0) + " " + c.getString(1));
		c.close();
	}

	@Test
	public void pickedDateSurvivesTurningTheScreenWithItsDialogOpen() throws Exception {
		perform(0, "Bench press");
		click(screen.get(), R.id.fragment_exerciser_buttonDate);
		// recreate() destroys the activity while its date dialog is open; settle lets the rebuilt
		// activity restore that dialog.
		screen.recreate();
		settle();
		Calendar today = Calendar.getInstance();
		int day = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
		// latestDialog is now the restored picker, and confirming it must still reach the rebuilt
		// activity.
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), day);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));

		click(screen.get(), R.id.buttonClose);
		assertFinished(screen.get());
		Calendar saved = Calendar.getInstance();
		// query returns the column as text, so the stored millisecond value is parsed before
		// conversion to a day.
		saved.setTimeInMillis(Long.parseLong(query("SELECT fecha FROM ejerciciosEsporadicos")));
		assertEquals(day, saved.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void chronometerStopsOnAModeChangeAndCountsDownWhileHidden() throws Exception {
		FitAppExercisePerformActivity perform = perform(7, "Running");
		// Counting up, then switched to countdown: the clock stops at zero
		click(perform, R.id.fragment_exerciser_buttonStart);
		// After counting up for 2 s, switching to countdown stops the clock at 00:00.00, and 2
		// more seconds leave it there.
		waitSeconds(2);
		click(perform, R.id.fragment_exerciser_buttonSwitchChronoCountdown);
		waitSeconds(2);
		assertEquals("00:00.00", clock(perform));

		// A 10 s countdown, switched back to counting up after 3 s: it stops, and never ends
		enterTime(perform.findViewById(R.id.fragment_exerciser_buttonEnterTime), 0, 10);
		click(perform, R.id.fragment_exerciser_buttonStart);
		waitSeconds(3);
		click(perform, R.id.fragment_exerciser_buttonSwitchChronoCountdown);
		// The wait is longer than the 10 s countdown; a reading of zero rather than an ended alarm
		// shows the switch stopped and reset it.
		waitSeconds(10);
		assertEquals("00:00.00", clock(perform));

		// A 10 s countdown, the screen off for 4 s after 3 s: 2 s are left 1 s after it is on
		click(perform, R.id.fragment_exerciser_buttonSwitchChronoCountdown);
		enterTime(perform.findViewById(R.id.fragment_exerciser_buttonEnterTime), 0, 10);
		click(perform, R.id.fragment_exerciser_buttonStart);
		waitSeconds(3);
		View window = perform.getWindow().getDecorView();
		// Dispatching GONE and then VISIBLE on the decor view stands for the screen going off and
		// on.
		window.dispatchWindowVisibilityChanged(View.GONE);
		waitSeconds(4);
		window.dispatchWindowVisibilityChanged(View.VISIBLE);
		waitSeconds(1);
		String left = clock(perform);
		// The countdown keeps counting while hidden, so 10 − 3 − 4 − 1 = 2 s remain. The pattern
		// accepts 1.9x to 2.0x for tick timing.
		assertTrue(left, left.matches("00:0(1\\.9\\d|2\\.0\\d)"));
	}
}
