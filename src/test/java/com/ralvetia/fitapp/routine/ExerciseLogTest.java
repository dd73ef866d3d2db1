package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.calendar.CalendarView;

/** Job 15: the exercise log of a calendar day. */
public class ExerciseLogTest extends RoutineTestBase {

	@Test
	public void dayListsWhatWasDoneAndShares() throws Exception {
		// Today: the planned bench press done as 10 x 20 kg and 8 x 20 kg, and a 2:30 run
		long now = System.currentTimeMillis();
		ContentValues v = new ContentValues();
		v.put("nombre", "Monday");
		v.put("fecha", now);
		v.put("esPlantilla", 0);
		long routine = db.insert("rutinas", null, v);
		v = new ContentValues();
		v.put("idRutina", routine);
		v.put("idEjercicio", exerciseId("Bench press"));
		v.put("numSetsProg", 2);
		v.put("repeticionesProg", "8x8");
		v.put("pesoProgKg", "15x15");
		v.put("pesoProgLbs", "33x33");
		v.put("repeticionesReal", "10x8");
		v.put("pesoRealKg", "20x20");
		v.put("pesoRealLbs", "44x44");
		db.insert("ejerciciosRutina", null, v);
		v = new ContentValues();
		v.put("idEjercicio", exerciseId("Running"));
		v.put("fecha", now);
		v.put("tiempo", 150000L);
		db.insert("ejerciciosEsporadicos", null, v);

		CalendarView calendar = page(2, CalendarView.class);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		ListView log = clickDay(calendar, today);
		assertEquals(2, log.getAdapter().getCount());
		View bench = log.getAdapter().getView(0, null, log);
		View run = log.getAdapter().getView(1, null, log);
		assertEquals("Bench press", ((TextView) bench.findViewById(R.id.routineLogName)).getText().toString());
		String amounts = ((TextView) bench.findViewById(R.id.routineAmounts)).getText().toString();
		assertTrue(amounts, amounts.contains(ctx.getString(R.string.maximum_weight) + ": 20")
				&& amounts.contains(ctx.getString(R.string.total_reps) + ": 18"));
		assertEquals("Running", ((TextView) run.findViewById(R.id.routineLogName)).getText().toString());
		assertTrue(((TextView) run.findViewById(R.id.routineAmounts)).getText().toString()
				.startsWith(ctx.getString(R.string.total_time) + ": 2"));
		settle();
		screenshot(home, "routine_log");

		bench.findViewById(R.id.routineShare).performClick();
		Intent tweet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		String url = tweet.getData().toString();
		assertTrue(url, url.startsWith("https://twitter.com/intent/tweet?text=") && url.contains("Bench press")
				&& url.endsWith("&via=4Fitting"));

		// A day with nothing done
		log = clickDay(calendar, today == 1 ? 2 : 1);
		assertEquals(0, log.getAdapter().getCount());
		assertEquals(ctx.getString(R.string.no_records), ShadowToast.getTextOfLatestToast());
	}
}
