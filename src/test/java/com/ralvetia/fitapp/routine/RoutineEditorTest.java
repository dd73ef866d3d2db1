/*
 * Builds routine templates in the editor that opens from the add button on pager page 0, and
 * checks the rows saved in rutinas with esPlantilla = 1 and in ejerciciosRutina. openEditor stores
 * the activity in `editor`, which row() and pickExercise read, so it must run first in each test.
 * pickExercise taps a row's exercise name to open the selection screen, picks a catalogue row and
 * returns that result to the editor. The tests cover save validation, an exercise created inside
 * the picker, copying and pasting sets, and loading and deleting templates through the editor's
 * preferences popup.
 */
package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseEditorActivity;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseSelectionActivity;
import com.ralvetia.fitapp.routine.routines.FitAppRoutineEditorActivity;
import com.ralvetia.fitapp.routine.routines.FitAppRoutineListFragment;

/** Routine templates built from exercises picked in the selection screen. */
public class RoutineEditorTest extends RoutineTestBase {

	/**
	 * Holds the editor from the last openEditor call; it is null until then.
	 */
	private FitAppRoutineEditorActivity editor;

	private FitAppRoutineEditorActivity openEditor() {
		click(page(0, FitAppRoutineListFragment.class).getView().findViewById(R.id.addRoutineBtn));
		editor = next(home, FitAppRoutineEditorActivity.class);
		return editor;
	}

	/** A freshly bound view of editor row {@code i}, as the list shows it. */
	private View row(int i) {
		ListView list = (ListView) editor.findViewById(R.id.routineEditList);
		// Each call binds a new row view from the adapter's current data, so values set through
		// earlier views are read back from the adapter.
		return list.getAdapter().getView(i, null, list);
	}

	private ListView catalogue(Activity selection) {
		final ListView list = (ListView) selection.findViewById(android.R.id.list);
		// The selection screen loads its catalogue later, so both a set adapter and at least one
		// row are awaited.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Taps the exercise of editor row {@code i} and picks catalogue row {@code pos} in the selection screen. */
	private void pickExercise(int i, int pos) {
		click(row(i).findViewById(R.id.routineExName));
		FitAppExerciseSelectionActivity selection = next(editor, FitAppExerciseSelectionActivity.class);
		clickRow(catalogue(selection), pos);
		// Delivers the selection screen's result to the editor, which fills row i with the picked
		// exercise.
		returnResult(editor, selection);
	}

	@Test
	public void savesATemplateOfPickedExercises() throws Exception {
		openEditor();
		// Neither a name nor an exercise yet
		click(editor, R.id.routineSave);
		// Saving with neither a name nor an exercise is refused with the all_field_required toast.
		assertEquals(app.getString(R.string.all_field_required), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.routineNameEdit)).setText("Leg day");

		// Row 1: an exercise created from inside the picker, timed
		click(row(0).findViewById(R.id.routineExName));
		FitAppExerciseSelectionActivity selection = next(editor, FitAppExerciseSelectionActivity.class);
		final ListView picker = catalogue(selection);
		// The add button opens the exercise editor on top of the selection screen, and its result
		// goes back to selection.
		click(selection.findViewById(R.id.exerciseAdd));
		FitAppExerciseEditorActivity exEditor = next(selection, FitAppExerciseEditorActivity.class);
		((EditText) exEditor.findViewById(R.id.ex_name_edit)).setText("Plank");
		click(exEditor, R.id.ex_type_spin);
		pickInPopup(2);
		click(exEditor, R.id.save_exercise_btn);
		returnResult(selection, exEditor);
		// The catalogue grows from the 8 bundled exercises to 9, and the new one is the last row,
		// at position 8.
		waitFor(() -> picker.getAdapter().getCount() == 9);
		clickRow(picker, 8);
		returnResult(editor, selection);
		assertEquals("Plank", text(row(0), R.id.routineExName));
		// The entered 1:30 is saved as tiempoProg 90000 ms.
		enterTime(row(0).findViewById(R.id.routineExEdit), 1, 30);

		// Row 2: squat, three sets of 10 x 60 kg
		click(editor, R.id.routineAdd);
		pickExercise(1, 1);
		assertEquals("Squat", text(row(1), R.id.routineExName));
		click(row(1).findViewById(R.id.routineExEdit));
		// Editing sets before a set count is entered only shows the sets_first toast.
		assertEquals(app.getString(R.string.sets_first), ShadowToast.getTextOfLatestToast());
		enterValue(row(1).findViewById(R.id.routineExSets), 3);
		click(row(1).findViewById(R.id.routineExEdit));
		// In the sets dialog, items 9 and 59 are 10 reps and 60 kg. Copying set 1 and then moving
		// right and pasting twice fills sets 2 and 3, so they are stored as "10x10x10" and
		// "60x60x60".
		Dialog sets = latestDialog();
		((WheelView) sets.findViewById(R.id.fragment_exerciser_pickerReps)).setCurrentItem(9);
		((WheelView) sets.findViewById(R.id.fragment_exerciser_pickerWeight)).setCurrentItem(59);
		click(sets.findViewById(R.id.copySetImg));
		for (int i = 0; i < 2; i++) {
			click(sets.findViewById(R.id.setRight));
			click(sets.findViewById(R.id.pasteSetImg));
		}
		click(sets.findViewById(R.id.buttonOk));
		// The preview becomes visible once the row's sets are filled.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.routineExPreview).getVisibility());
		screenshot(editor, "routine_editor");

		click(editor, R.id.routineSave);
		// The editor's result goes back to home, where the routine_saved toast is shown.
		returnResult(home, editor);
		assertEquals(app.getString(R.string.routine_saved), ShadowToast.getTextOfLatestToast());
		// count reads the new template's _id here.
		int id = count("SELECT _id FROM rutinas WHERE nombre = 'Leg day' AND esPlantilla = 1");
		assertEquals(90000, count("SELECT tiempoProg FROM ejerciciosRutina WHERE idRutina = " + id
				+ " AND idEjercicio = " + exerciseId("Plank")));
		Cursor c = db().rawQuery("SELECT numSetsProg, repeticionesProg, pesoProgKg FROM ejerciciosRutina"
				+ " WHERE idRutina = " + id + " AND idEjercicio = " + exerciseId("Squat"), null);
		c.moveToFirst();
		assertEquals("3 10x10x10 60x60x60", c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
		c.close();
	}

	@Test
	public void loadsATemplateDeletesAnotherAndSavesANewOne() throws Exception {
		// Second template, with one Squat row, so that deleting it has rows to remove.
		long other = insert("rutinas", "nombre", "Upper body B", "fecha", 0L, "esPlantilla", 1);
		insert("ejerciciosRutina", "idRutina", other, "idEjercicio", exerciseId("Squat"), "numSetsProg", 1);
		openEditor();
		click(editor, R.id.editorPrefsBtn);
		pickInPopup(0);
		// Preferences popup item 0 loads a template; the dialog then lists the templates.
		pickInDialog(0); // the example routine
		waitFor(() -> "Bench press".equals(text(row(0), R.id.routineExName)));
		assertEquals(app.getString(R.string.example_routine_name),
				text(editor, R.id.routineNameEdit));
		assertEquals("2", text(row(0), R.id.routineExSets));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.routineExPreview).getVisibility());

		click(editor, R.id.editorPrefsBtn);
		pickInPopup(1);
		// Popup item 1 deletes the chosen template, here a different one from the template now
		// loaded.
		pickInDialog(1); // Upper body B
		waitFor(() -> app.getString(R.string.routine_deleted).equals(ShadowToast.getTextOfLatestToast()));
		// The delete clears the name and rows already loaded in the editor, and it removes the
		// deleted template's ejerciciosRutina rows.
		assertEquals("", text(editor, R.id.routineNameEdit));
		assertEquals("", text(row(0), R.id.routineExName));
		assertEquals(0, count("SELECT COUNT(*) FROM ejerciciosRutina WHERE idRutina = " + other));

		// A new template, not an update of the one loaded before
		((EditText) editor.findViewById(R.id.routineNameEdit)).setText("Core day");
		pickExercise(0, 7); // Running
		enterTime(row(0).findViewById(R.id.routineExEdit), 1, 30);
		click(editor, R.id.routineSave);
		returnResult(home, editor);
		assertEquals(app.getString(R.string.routine_saved), ShadowToast.getTextOfLatestToast());
		// The example routine still holds Bench press, so saving "Core day" made a new template
		// instead of overwriting the example loaded earlier.
		assertEquals(exerciseId("Bench press"), count("SELECT e.idEjercicio FROM rutinas r JOIN ejerciciosRutina e"
				+ " ON e.idRutina = r._id WHERE r.nombre = ?", app.getString(R.string.example_routine_name)));
		assertEquals(90000, count("SELECT e.tiempoProg FROM rutinas r JOIN ejerciciosRutina e ON e.idRutina = r._id"
				+ " WHERE r.nombre = 'Core day' AND r.esPlantilla = 1"));
	}

	@Test
	public void savesExercisesIntoALoadedTemplateThatHadNone() throws Exception {
		// A template with a rutinas row but no ejerciciosRutina rows.
		long empty = insert("rutinas", "nombre", "Stretching", "fecha", 0L, "esPlantilla", 1);
		openEditor();
		click(editor, R.id.editorPrefsBtn);
		pickInPopup(0);
		pickInDialog(1); // Stretching, no exercises stored
		// The loaded template fills the name but leaves the editor list empty, so routineAdd must
		// add a row before an exercise is picked.
		waitFor(() -> ((ListView) editor.findViewById(R.id.routineEditList)).getAdapter().getCount() == 0);
		assertEquals("Stretching", text(editor, R.id.routineNameEdit));

		click(editor, R.id.routineAdd);
		pickExercise(0, 7); // Running
		enterTime(row(0).findViewById(R.id.routineExEdit), 1, 30);
		click(editor, R.id.routineSave);
		returnResult(home, editor);
		assertEquals(app.getString(R.string.routine_saved), ShadowToast.getTextOfLatestToast());
		// The new row is stored under the loaded template's existing _id.
		assertEquals(90000, count("SELECT tiempoProg FROM ejerciciosRutina WHERE idRutina = " + empty
				+ " AND idEjercicio = " + exerciseId("Running")));
	}
}
