/*
 * Exercises the measures table of the Measures tab. Values are typed into adapter rows, saved with
 * the home save button, and the medidas table is queried directly. One test rebuilds home with
 * unsaved input, then again while a backup file is being chosen. Others check a stored row's unit
 * conversions, refusal of partial targets, and imperial input. save resets the toast shadow and
 * waits for the new toast, so each save is checked by its own message.
 */
package com.ralvetia.fitapp.measures;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.home.FitAppHomeTabsActivity;

/** Measures and targets entered in the table of the Measures tab. */
public class MeasuresTableTest extends MeasuresTestBase {

	/**
	 * One value per table row, in row order. Target cells get 5 less, so row 0 takes 180 as input
	 * and 175 as a target.
	 */
	private static final int[] VALUES = { 180, 80, 15, 100, 35, 120, 85, 95, 28, 40, 55, 38 };

	private ListView list() {
		return (ListView) page(FitAppMeasuresFragment.class).getView().findViewById(R.id.measure_list_view);
	}

	/** The row the table's adapter gives for that measure. */
	private View row(int pos) {
		ListView list = list();
		return list.getAdapter().getView(pos, null, list);
	}

	/**
	 * Each call asks the adapter again, so values come from the adapter's current data.
	 */
	private String cell(int pos, int id) {
		return text(row(pos), id);
	}

	private void fill(int cellId, int count) {
		// Fills the first count rows of one column.
		for (int i = 0; i < count; i++) enterValue(row(i).findViewById(cellId), VALUES[i] - (cellId == R.id.measureTarget ? 5 : 0));
	}

	private void save(int toast) {
		// Without the reset, a toast from an earlier step would end the wait at once.
		ShadowToast.reset();
		home.findViewById(R.id.saveMeasuresBtn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void typedValuesAndAChosenBackupOutliveHomeBeingRebuilt() throws Exception {
		// A saved height three days old, which the table shows before anything is typed.
		insert("medidas", "fecha", System.currentTimeMillis() - 3 * DAY, "alturaCm", 170f, "esTarget", 0);
		startHome();
		openTab(1);
		waitFor(() -> "170".equals(cell(0, R.id.measureInput)));
		enterValue(row(0).findViewById(R.id.measureInput), 180);
		// Home is rebuilt while an unsaved 180 sits in row 0.
		rebuildHome().resume().visible();
		settle();
		// The value typed is kept, not the one saved before
		assertEquals("180", cell(0, R.id.measureInput));

		// Load backup: home is rebuilt before it gets the file chosen
		File backup = new File(app.getFilesDir(), "backup.db");
		// The live database file is copied to act as the backup to load.
		Files.copy(app.getDatabasePath("com.ralvetia.fitapp.DATABASE.db").toPath(), backup.toPath());
		home.findViewById(R.id.homePrefsBtn).performClick();
		// The first preferences item starts a chooser, whose intent is taken next.
		pickInPopup(0);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		// Rebuilt before the result arrives, so the new activity must handle it.
		ActivityController<FitAppHomeTabsActivity> controller = rebuildHome();
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("path", backup.getPath()));
		controller.resume().visible();
		settle();
		assertEquals(app.getString(R.string.backup_loaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void measuresAreSavedAndShownNextTime() throws Exception {
		startHome();
		openTab(1);
		// Twelve rows, one per entry of VALUES.
		waitFor(() -> list().getAdapter().getCount() == 12);
		assertEquals("Height (cm)", cell(0, R.id.measureText));
		fill(R.id.measureInput, 12);
		assertEquals("85", cell(6, R.id.measureInput));
		settle();
		screenshot(home, "measures_table");
		save(R.string.measures_saved);

		// Exactly one row is saved. alturaIn is derived as 180 / 2.54 = 70.866, and pesoLbs as 80
		// × 2.20462 = 176.37.
		Cursor c = db().rawQuery("SELECT alturaCm, alturaIn, pesoLbs, grasaCorporal, gemeloCm, esTarget FROM medidas", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(180, c.getInt(0));
		assertEquals(70.866, c.getDouble(1), 0.01);
		assertEquals(176.37, c.getDouble(2), 0.01);
		assertEquals(15, c.getInt(3));
		assertEquals(38, c.getInt(4));
		assertEquals(0, c.getInt(5));
		c.close();

		startHome();
		openTab(1);
		waitFor(() -> "180".equals(cell(0, R.id.measureInput)));
		assertEquals("38", cell(11, R.id.measureInput));
		// No target was saved, so the target cell reads 0.
		assertEquals("0", cell(11, R.id.measureTarget));
	}

	@Test
	public void targetsAreSavedAndTheButtonOffersTargetsAgain() {
		startHome();
		openTab(1);
		Button newTarget = (Button) home.findViewById(R.id.newTargetBtn);
		assertEquals(app.getString(R.string.add_target), newTarget.getText().toString());
		// The button switches the table to target mode, and its label flips to offer input again.
		newTarget.performClick();
		assertEquals(app.getString(R.string.add_input), newTarget.getText().toString());
		// In target mode only the Target column takes values
		fill(R.id.measureTarget, 11);
		assertEquals("0", cell(0, R.id.measureInput));
		assertEquals("175", cell(0, R.id.measureTarget));
		save(R.string.enter_right_values);
		assertEquals(0, db().rawQuery("SELECT * FROM medidas", null).getCount());

		// All 12 targets are given now. Weight is stored as 80 - 5 = 75, flagged esTarget 1.
		fill(R.id.measureTarget, 12);
		save(R.string.measures_saved);
		Cursor c = db().rawQuery("SELECT pesoKg, esTarget FROM medidas", null);
		c.moveToFirst();
		assertEquals(75, c.getInt(0));
		assertEquals(1, c.getInt(1));
		c.close();
		// Back in input mode, so the button offers a new target again
		assertEquals(app.getString(R.string.add_target), newTarget.getText().toString());
		// Input cells take clicks again once the table is back in input mode.
		assertTrue(row(0).findViewById(R.id.measureInput).hasOnClickListeners());
	}

	@Test
	public void imperialValuesAreStoredInBothUnits() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.preference_units_key), "1").commit();
		startHome();
		openTab(1);
		assertEquals("Weight (Lbs)", cell(1, R.id.measureText));
		// Inches and pounds (the length wheel stops at 120 in)
		for (int i = 0; i < 12; i++) enterValue(row(i).findViewById(R.id.measureInput), i == 1 ? 176 : 70);
		save(R.string.measures_saved);
		Cursor c = db().rawQuery("SELECT alturaCm, alturaIn, pesoKg, pesoLbs FROM medidas", null);
		c.moveToFirst();
		// Both units are stored: 70 in × 2.54 = 177.8 cm, and 176 lbs / 2.20462 = 79.83 kg.
		assertEquals(177.8, c.getDouble(0), 0.01);
		assertEquals(70, c.getInt(1));
		assertEquals(79.83, c.getDouble(2), 0.01);
		assertEquals(176, c.getInt(3));
		c.close();
	}
}
