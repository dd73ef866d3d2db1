/*
 * Tests the week plan on Workout page 0, an expandable list with one group per weekday and Monday
 * as group 0. openWeek runs after the base class's @Before has started the app and points `week`,
 * `adapter` and `today` at that list. giveExampleRoutine gives today the example template through
 * the group's edit button and waits for the list and the database to follow. tapPlannedExercise
 * expands today and taps its first exercise. The tests check clearing a day, performing planned
 * sets, the done icon, restoring an older backup and stepping sets after a rotation.
 */
package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.routine.ExerciseOnRoutine;
import com.ralvetia.fitapp.routine.exercises.FitAppExercisePerformActivity;
import com.ralvetia.fitapp.routine.routines.FitAppRoutineListFragment;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.filechooser.FileChooserActivity;

/** The week plan of the Workout tab. */
public class WeekPlanTest extends RoutineTestBase {

	/**
	 * Reassigned before each test, so each test works on that run's home screen.
	 */
	private ExpandableListView week;
	private ExpandableListAdapter adapter;
	/** Today's group: Monday is 0. */
	private int today;

	@Before
	public void openWeek() {
		week = (ExpandableListView) page(0, FitAppRoutineListFragment.class).getView()
				.findViewById(R.id.expandableListView);
		adapter = week.getExpandableListAdapter();
		int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so dow − 2 maps Monday (2) to 0 and
		// Saturday (7) to 5, and Sunday is mapped to 6.
		today = dow == Calendar.SUNDAY ? 6 : dow - 2;
	}

	private View day() {
		// Binds a fresh group view with today's current expansion state.
		return adapter.getGroupView(today, week.isGroupExpanded(today), null, week);
	}

	private void giveExampleRoutine() {
		click(day().findViewById(R.id.item_rutine_buttonEdit));
		pickInDialog(0);
		// The wait ends only when both the adapter and the table have caught up: one planned
		// exercise today and two ejerciciosRutina rows.
		waitFor(() -> adapter.getChildrenCount(today) == 1
				&& count("SELECT COUNT(*) FROM ejerciciosRutina") == 2);
	}

	/** Expands today and taps its first exercise, which asks home for the perform screen. */
	private void tapPlannedExercise() {
		if (!week.isGroupExpanded(today)) {
			// A group click toggles expansion, so it is sent only while collapsed.
			week.performItemClick(day(), today, today);
		}
		// performItemClick needs the child's flat list position, derived from the packed group and
		// child position.
		int flat = week.getFlatListPosition(ExpandableListView.getPackedPositionForChild(today, 0));
		week.performItemClick(adapter.getChildView(today, 0, true, null, week), flat, 0);
	}

	@Test
	public void dayGetsATemplateAndIsCleared() throws Exception {
		giveExampleRoutine();
		assertEquals(app.getString(R.string.example_routine_name), text(day(), R.id.item_rutine_textName));
		assertEquals(1, count("SELECT COUNT(*) FROM rutinas WHERE esPlantilla = 0"));
		screenshot(home, "routine_week_plan");

		// A day with a routine asks first, then "none" clears it
		click(day().findViewById(R.id.item_rutine_buttonEdit));
		// A day that already has a routine asks for confirmation before the template list opens.
		click(latestDialog().findViewById(R.id.buttonOk));
		pickInDialog(1); // templates: the example routine, then "none"
		waitFor(() -> adapter.getChildrenCount(today) == 0);
		// Clearing the day deletes its non-template routine.
		assertEquals(0, count("SELECT COUNT(*) FROM rutinas WHERE esPlantilla = 0"));
		assertEquals("", text(day(), R.id.item_rutine_textName));
	}

	@Test
	public void plannedExerciseIsPerformedAndShownDone() throws Exception {
		giveExampleRoutine();
		tapPlannedExercise();
		final FitAppExercisePerformActivity perform = next(home, FitAppExercisePerformActivity.class);
		final TextView desc = (TextView) perform.findViewById(R.id.fragment_exerciser_textDescription);
		// "1/2" means set 1 of the example's 2 planned sets is showing.
		waitFor(() -> desc.getText().toString().endsWith("1/2"));
		WheelView reps = (WheelView) perform.findViewById(R.id.fragment_exerciser_pickerReps);
		WheelView weight = (WheelView) perform.findViewById(R.id.fragment_exerciser_pickerWeight);
		// Wheel items are zero-based, so the planned 8 reps and 15 kg appear as items 7 and 14.
		assertEquals("8 15", (reps.getCurrentItem() + 1) + " " + (weight.getCurrentItem() + 1));
		reps.setCurrentItem(9);
		weight.setCurrentItem(19);
		click(perform, R.id.fragment_exerciser_buttonNext);
		// Moving to set 2 shows its planned 8 reps again. Set 2 then gets 12 reps and keeps 15 kg,
		// so "10x12 20x15" is saved.
		assertEquals("8", String.valueOf(reps.getCurrentItem() + 1));
		reps.setCurrentItem(11);
		settle();
		screenshot(perform, "routine_perform_planned");
		click(perform, R.id.buttonClose);
		returnResult(home, perform);

		Cursor c = db().rawQuery("SELECT repeticionesReal, pesoRealKg FROM ejerciciosRutina r"
				+ " JOIN rutinas t ON t._id = r.idRutina WHERE t.esPlantilla = 0", null);
		c.moveToFirst();
		assertEquals("10x12 20x15", c.getString(0) + " " + c.getString(1));
		c.close();
		waitFor(() -> ((ExerciseOnRoutine) adapter.getChild(today, 0)).isCompleted());
		ImageView icon = (ImageView) adapter.getChildView(today, 0, true, null, week)
				.findViewById(R.id.item_exercise_buttonExecute);
		// Drawables are compared through their constant state, because each getDrawable call
		// returns a new object.
		assertEquals(app.getResources().getDrawable(R.drawable.ic_action_continue_exercise)
				.getConstantState(), icon.getDrawable().getConstantState());
		screenshot(home, "routine_week_plan_done");
	}

	@Test
	public void olderBackupWithoutTheDayRoutineEmptiesTheDay() throws Exception {
		// A backup saved before the day got its routine
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "4Fitting");
		dir.mkdirs();
		// The backup is exported before the day gets a routine, so restoring it must empty today
		// again.
		SQLiteDatabaseHelper.getInstance(app).exportDatabase(new File(dir, "before.db"));
		giveExampleRoutine();

		click(home, R.id.homePrefsBtn);
		pickInPopup(0); // load backup
		FileChooserActivity chooser = next(home, FileChooserActivity.class);
		// The file chooser lists the exported backup as its first row.
		clickRow(chooser.getListView(), 0); // before.db
		returnResult(home, chooser);
		assertEquals(app.getString(R.string.backup_loaded), ShadowToast.getTextOfLatestToast());
		waitFor(() -> adapter.getChildrenCount(today) == 0);
		assertEquals("", text(day(), R.id.item_rutine_textName));
	}

	@Test
	public void setsCanBeSteppedAfterTurningTheScreen() throws Exception {
		giveExampleRoutine();
		tapPlannedExercise();
		// startPerform builds the screen from home's pending intent with a controller, which
		// recreate() needs.
		ActivityController<FitAppExercisePerformActivity> screen = startPerform();
		waitFor(() -> text(screen.get(), R.id.fragment_exerciser_textDescription).endsWith("1/2"));
		screen.recreate();
		settle();
		FitAppExercisePerformActivity perform = screen.get();
		// After the rebuild, the set buttons are still shown and Next advances to set 2 of 2.
		assertEquals(View.VISIBLE, perform.findViewById(R.id.fragment_exerciser_buttonsSet).getVisibility());
		click(perform, R.id.fragment_exerciser_buttonNext);
		assertTrue(text(perform, R.id.fragment_exerciser_textDescription).endsWith("2/2"));
	}
}
