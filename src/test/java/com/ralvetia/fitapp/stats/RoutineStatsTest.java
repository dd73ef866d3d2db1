/*
 * Seeds exercises, done routines and one-off exercises through insert, then opens the Stats tab on
 * its workout page and checks the percent shown by outline. The first test follows one path: the
 * default exercise, the category dialog, the picker activity's answer delivered back to home, then
 * the log opened from the chart page. The second test checks that a one-off exercise dated like a
 * routine adds to that routine's day.
 */
package com.ralvetia.fitapp.stats;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.measures.MeasuresTestBase;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseSelectionActivity;
import com.ralvetia.fitapp.stats.log.FitAppRoutineLogActivity;

/** The workout chart of the Stats tab, the exercise picked for it and its log screen. */
public class RoutineStatsTest extends MeasuresTestBase {

	/**
	 * Looked up on every call, so a waitFor condition that calls it reads the fragment's view as
	 * it stands at each poll.
	 */
	private View workoutPage() {
		return page(FitAppRoutineStatsFragment.class).getView();
	}

	@Test
	public void workoutChartOfThePickedExerciseAndItsLog() throws Exception {
		long now = System.currentTimeMillis();
		// Row ids from insert become the foreign keys of the rows below, cast to int for the
		// idEjercicio and idRutina columns.
		long bench = insert("ejercicios", "nombre", "Bench press", "idTipoEjercicio", 1);
		long plank = insert("ejercicios", "nombre", "Plank", "idTipoEjercicio", 3);
		// Done routines, as the week plan's perform screen writes them, and an exercise done on its own
		long r1 = insert("rutinas", "nombre", "Day", "fecha", now - 5 * DAY, "esPlantilla", 0);
		long r2 = insert("rutinas", "nombre", "Day", "fecha", now - 3 * DAY, "esPlantilla", 0);
		// Bench on r1 is 10 reps and 8 reps at 50 kg, so 500 + 400 = 900 kg lifted.
		insert("ejerciciosRutina", "idRutina", (int) r1, "idEjercicio", (int) bench, "numSetsProg", 2, "repeticionesProg", "10x10",
				"pesoProgKg", "50x50", "pesoProgLbs", "110x110", "tiempoProg", 0, "repeticionesReal", "10x8",
				"pesoRealKg", "50x50", "pesoRealLbs", "110x110", "tiempoReal", 0);
		// Plank rows carry no sets, only times in milliseconds: here 60000 is both planned and
		// done.
		insert("ejerciciosRutina", "idRutina", (int) r1, "idEjercicio", (int) plank, "numSetsProg", 0, "tiempoProg", 60000, "tiempoReal", 60000);
		// Bench on r2 is two sets of 10 at 60 kg, 1200 kg.
		insert("ejerciciosRutina", "idRutina", (int) r2, "idEjercicio", (int) bench, "numSetsProg", 2, "repeticionesProg", "10x10",
				"pesoProgKg", "60x60", "pesoProgLbs", "132x132", "tiempoProg", 0, "repeticionesReal", "10x10",
				"pesoRealKg", "60x60", "pesoRealLbs", "132x132", "tiempoReal", 0);
		insert("ejerciciosRutina", "idRutina", (int) r2, "idEjercicio", (int) plank, "numSetsProg", 0, "tiempoProg", 60000, "tiempoReal", 90000);
		// One set of 10 at 75 kg, 750 kg, dated a day ago, after both routines.
		insert("ejerciciosEsporadicos", "idEjercicio", (int) bench, "fecha", now - DAY, "numSets", 1, "repeticiones", "10",
				"pesoKg", "75", "pesoLbs", "165", "tiempo", 0);

		startHome();
		openTab(3);
		showPage(1);
		// The first exercise is shown at once: 900, 1200 and 750 kg lifted in all
		waitFor(() -> "-16.67%".equals(outline(workoutPage())));
		// The outline is the change from the first point to the last: (750 − 900) / 900 = −16.67%,
		// and the 1200 in between has no part in it.
		View page = workoutPage();
		assertEquals("Bench press", text(page, R.id.fragment_chart_exercise));
		Button category = (Button) page.findViewById(R.id.fragment_chart_category);
		click(category);
		pickInDialog(2);
		// The second category is refused with the pro-only toast, so the dialog is opened again
		// for the first.
		assertEquals(app.getString(R.string.only_available_pro), ShadowToast.getTextOfLatestToast());
		click(category);
		pickInDialog(1);
		// Reps: 18, 20, 10
		assertEquals("-44.44%", outline(page));
		// (10 − 18) / 18 = −44.44%, from 10 + 8 reps down to the single set of 10.
		assertEquals(app.getString(R.string.category_reps), category.getText().toString());
		screenshot(home, "stats_workout");

		page.findViewById(R.id.fragment_chart_exercise).performClick();
		// Robolectric records the start instead of launching the picker; the same intent is handed
		// back below as the picker's answer.
		IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(FitAppExerciseSelectionActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(5, asked.requestCode);
		// The picker answers as FitAppExerciseListFragment does
		shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putExtra("exerciseSelected", (int) plank).putExtra("viewSelected", -1));
		// Home keeps the exerciseSelected extra as the exercise the Stats chart shows.
		assertEquals((int) plank, home.statsExerciseId);
		// 60 then 90 seconds
		waitFor(() -> "+50%".equals(outline(workoutPage())) && "Plank".equals(text(workoutPage(), R.id.fragment_chart_exercise)));
		// The category follows the new exercise, since only time is recorded for the plank: (90 −
		// 60) / 60 = +50%.
		assertEquals(app.getString(R.string.category_time), text(workoutPage(), R.id.fragment_chart_category));

		workoutPage().findViewById(R.id.fragment_chart_log).performClick();
		FitAppRoutineLogActivity log = next(home, FitAppRoutineLogActivity.class);
		ListView rows = log.getListView();
		// The exercise done on its own is another exercise's, so two days remain
		assertEquals(2, rows.getAdapter().getCount());
		// Row 1 is the second day: 90000 ms reads as 1 min 30 secs, and the variation is written
		// 50.0 % here, not +50% as on the chart.
		assertEquals(app.getString(R.string.total_time) + ": 1 min 30 secs\n" + app.getString(R.string.variation) + ": 50.0 %",
				text(rows.getChildAt(1), R.id.routineAmounts));
		screenshot(log, "stats_workout_log");
	}

	@Test
	public void exerciseDoneOnTheDayOfTheLastRoutineJoinsIt() {
		long now = System.currentTimeMillis();
		long bench = insert("ejercicios", "nombre", "Bench press", "idTipoEjercicio", 1);
		long r1 = insert("rutinas", "nombre", "Day", "fecha", now - 3 * DAY, "esPlantilla", 0);
		long r2 = insert("rutinas", "nombre", "Day", "fecha", now - 2 * DAY, "esPlantilla", 0);
		// On r1, 10 × 50 = 500 kg; on r2 below, 10 × 60 = 600 kg.
		insert("ejerciciosRutina", "idRutina", (int) r1, "idEjercicio", (int) bench, "numSetsProg", 1, "repeticionesProg", "10",
				"pesoProgKg", "50", "pesoProgLbs", "110", "tiempoProg", 0, "repeticionesReal", "10",
				"pesoRealKg", "50", "pesoRealLbs", "110", "tiempoReal", 0);
		insert("ejerciciosRutina", "idRutina", (int) r2, "idEjercicio", (int) bench, "numSetsProg", 1, "repeticionesProg", "10",
				"pesoProgKg", "60", "pesoProgLbs", "132", "tiempoProg", 0, "repeticionesReal", "10",
				"pesoRealKg", "60", "pesoRealLbs", "132", "tiempoReal", 0);
		// This set shares its date with r2, so its volume is added to that day's point instead of
		// making a third one.
		insert("ejerciciosEsporadicos", "idEjercicio", (int) bench, "fecha", now - 2 * DAY, "numSets", 1, "repeticiones", "10",
				"pesoKg", "60", "pesoLbs", "132", "tiempo", 0);

		startHome();
		openTab(3);
		showPage(1);
		// Only the chart's presence is awaited; r2's day then totals 600 + 600 = 1200, and (1200 −
		// 500) / 500 = +140%.
		waitFor(() -> chart(workoutPage()) != null);
		// 500 kg lifted, then 600 + 600 on one day
		assertEquals("+140%", outline(workoutPage()));
	}
}
