/*
 * Checks the calendar page's per-day log. Today gets a planned routine exercise with real sets and
 * a standalone timed run, both inserted straight into the database. The test opens today's cell
 * and checks both rows, the share intent and an empty day's toast. It then checks that today's
 * records still reach the list when the user swipes to another pager page before they load.
 */
package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.calendar.CalendarView;

/** The exercise log of a calendar day. */
public class ExerciseLogTest extends RoutineTestBase {

	@Test
	public void dayListsWhatWasDoneAndShares() throws Exception {
		// Today: the planned bench press, renamed "Clean & press", done as 10 x 20 kg and 8 x 20 kg, and a 2:30 run
		db().execSQL("UPDATE ejercicios SET nombre = 'Clean & press' WHERE nombre = 'Bench press'");
		// One timestamp serves both inserts, so the routine and the run land on the same calendar
		// cell.
		long now = System.currentTimeMillis();
		long routine = insert("rutinas", "nombre", "Monday", "fecha", now, "esPlantilla", 0);
		// The "x"-joined strings hold one value per set. The log must read the real ones: reps
		// 10+8 = 18 and maximum 20 kg, where the planned 8x8 and 15x15 would give 16 and 15.
		insert("ejerciciosRutina", "idRutina", routine, "idEjercicio", exerciseId("Clean & press"), "numSetsProg", 2,
				"repeticionesProg", "8x8", "pesoProgKg", "15x15", "pesoProgLbs", "33x33", "repeticionesReal", "10x8",
				"pesoRealKg", "20x20", "pesoRealLbs", "44x44");
		// A time of 150000 ms is 2:30; only its leading "2" is asserted.
		insert("ejerciciosEsporadicos", "idEjercicio", exerciseId("Running"), "fecha", now, "tiempo", 150000L);

		CalendarView calendar = page(2, CalendarView.class);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		ListView log = clickDay(calendar, today);
		// The routine exercise is expected first and the standalone run second.
		assertEquals(2, log.getAdapter().getCount());
		// A null convertView makes the adapter bind a fresh row view for each position.
		View bench = log.getAdapter().getView(0, null, log);
		View run = log.getAdapter().getView(1, null, log);
		assertEquals("Clean & press", text(bench, R.id.routineLogName));
		String amounts = text(bench, R.id.routineAmounts);
		assertTrue(amounts, amounts.contains(app.getString(R.string.maximum_weight) + ": 20")
				&& amounts.contains(app.getString(R.string.total_reps) + ": 18"));
		assertEquals("Running", text(run, R.id.routineLogName));
		assertTrue(text(run, R.id.routineAmounts).startsWith(app.getString(R.string.total_time) + ": 2"));
		settle();
		screenshot(home, "routine_log");

		bench.findViewById(R.id.routineShare).performClick();
		Intent tweet = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// The shared text uses the maximum real weight, 20, not the planned 15.
		assertEquals("Today I did 20Kg of Clean & press", tweet.getData().getQueryParameter("text"));
		assertEquals("4Fitting", tweet.getData().getQueryParameter("via"));

		// A day with nothing done
		log = clickDay(calendar, today == 1 ? 2 : 1);
		// The other day is 1, or 2 when today is the 1st, so it never falls on today and holds no
		// records.
		assertEquals(0, log.getAdapter().getCount());
		assertEquals(app.getString(R.string.no_records), ShadowToast.getTextOfLatestToast());

		// Tap today again and swipe to the routines page before its records arrive
		ListView list = log;
		tapDay(calendar, today);
		page(1, Fragment.class);
		// `list` is an effectively final copy of the reassigned `log`, so the lambda can use it.
		// Polling it after page(1) shows the load still completes off-screen.
		waitFor(() -> list.getAdapter().getCount() == 2);
	}
}
