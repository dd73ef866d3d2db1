/*
 * Opens the exercise editor from the catalogue's add button, then checks what saving or deleting
 * writes to ejercicios and musculosEnEjercicio. Each test hands the editor's result back to home
 * with returnResult. The list field, set by openEditor, is then polled to see the catalogue
 * reflect the change. The tests also cover refusing an empty name, and loading an existing
 * exercise as a base, which replaces the picked muscles with its own.
 */
package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseEditorActivity;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseListFragment;

/** The exercise editor, opened from the catalogue's add button. */
public class ExerciseEditorTest extends RoutineTestBase {

	/**
	 * Set by openEditor and read by listed and the count waits.
	 */
	private ListView list;

	private FitAppExerciseEditorActivity openEditor() {
		View v = page(1, FitAppExerciseListFragment.class).getView();
		list = (ListView) v.findViewById(android.R.id.list);
		// Waits for the eight bundled exercises, so later counts such as 7 after a delete have a
		// known start.
		waitFor(() -> list.getAdapter().getCount() == 8);
		click(v.findViewById(R.id.exerciseAdd));
		return next(home, FitAppExerciseEditorActivity.class);
	}

	/**
	 * Matches on cursor column 1, the exercise name.
	 */
	private boolean listed(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Cursor) list.getAdapter().getItem(i)).getString(1))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void createsAnExerciseWithExtraMuscles() throws Exception {
		FitAppExerciseEditorActivity editor = openEditor();
		// An empty name is refused
		click(editor, R.id.save_exercise_btn);
		assertEquals(app.getString(R.string.all_field_required), ShadowToast.getTextOfLatestToast());
		// After the refusal the editor stays open.
		assertFalse(editor.isFinishing());

		((EditText) editor.findViewById(R.id.ex_name_edit)).setText("Lunge");
		((EditText) editor.findViewById(R.id.ex_desc_edit)).setText("Step forward");
		click(editor, R.id.ex_group_spin);
		// Group popup position 9 is saved as idGrupoMuscular 9. Type position 1 is saved as
		// idTipoEjercicio 2, as the query below checks.
		pickInPopup(9);
		click(editor, R.id.ex_type_spin);
		pickInPopup(1);
		// Entering 2 in the muscle picker adds two muscle rows, each with its own popup.
		enterValue(editor.findViewById(R.id.ex_muscle_pick), 2);
		LinearLayout muscles = (LinearLayout) editor.findViewById(R.id.musclesLayout);
		assertEquals(2, muscles.getChildCount());
		click(muscles.getChildAt(0));
		pickInPopup(8);
		click(muscles.getChildAt(1));
		pickInPopup(10);
		assertEquals(app.getString(R.string.lower_leg_group),
				((TextView) muscles.getChildAt(1)).getText().toString());
		screenshot(editor, "routine_exercise_editor");

		click(editor, R.id.save_exercise_btn);
		// Passes the editor's result back to home so the catalogue reloads.
		returnResult(home, editor);
		assertEquals(app.getString(R.string.exercise_saved), ShadowToast.getTextOfLatestToast());
		int id = exerciseId("Lunge");
		assertEquals(1, count("SELECT COUNT(*) FROM ejercicios WHERE _id = " + id
				+ " AND idGrupoMuscular = 9 AND idTipoEjercicio = 2 AND creadoPorUsuario = 1"));
		assertEquals(2, count("SELECT COUNT(*) FROM musculosEnEjercicio WHERE idEjercicio = " + id
				+ " AND idMusculo IN (8, 10)"));
		waitFor(() -> listed("Lunge"));
	}

	@Test
	public void loadsOneAsBaseAndDeletesAnother() throws Exception {
		FitAppExerciseEditorActivity editor = openEditor();
		click(editor, R.id.editorPrefsBtn);
		// The first preferences item loads an exercise as a base, and dialog row 1 is Squat.
		pickInPopup(0);
		pickInDialog(1); // Squat
		assertEquals("Squat", text(editor, R.id.ex_name_edit));
		assertEquals(app.getString(R.string.upper_leg_group), text(editor, R.id.ex_group_spin));
		final LinearLayout muscles = (LinearLayout) editor.findViewById(R.id.musclesLayout);
		waitFor(() -> muscles.getChildCount() == 2);
		assertEquals("2", text(editor, R.id.ex_muscle_pick));

		click(editor, R.id.editorPrefsBtn);
		// The second preferences item deletes, and dialog row 2 is Deadlift.
		pickInPopup(1);
		pickInDialog(2); // Deadlift
		waitFor(() -> app.getString(R.string.exercise_del_ok).equals(ShadowToast.getTextOfLatestToast()));
		// Deletion only sets eliminado. The row stays, yet the list drops from 8 to 7.
		assertEquals(1, count("SELECT eliminado FROM ejercicios WHERE nombre = 'Deadlift'"));

		click(editor, R.id.editorBack);
		returnResult(home, editor);
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertFalse(listed("Deadlift"));
	}

	@Test
	public void loadingAnExerciseWithoutMusclesDropsThePickedOnes() throws Exception {
		FitAppExerciseEditorActivity editor = openEditor();
		// Two muscles are picked before loading, so the load must clear them.
		enterValue(editor.findViewById(R.id.ex_muscle_pick), 2);
		click(editor, R.id.editorPrefsBtn);
		pickInPopup(0);
		pickInDialog(6); // Crunches, no extra muscles
		assertEquals("Crunches", text(editor, R.id.ex_name_edit));
		waitFor(() -> ((LinearLayout) editor.findViewById(R.id.musclesLayout)).getChildCount() == 0);
		assertEquals("0", text(editor, R.id.ex_muscle_pick));

		((EditText) editor.findViewById(R.id.ex_name_edit)).setText("Sit-ups");
		click(editor, R.id.save_exercise_btn);
		returnResult(home, editor);
		// The loaded copy is saved under a new name with no muscle rows.
		assertEquals(0, count("SELECT COUNT(*) FROM musculosEnEjercicio WHERE idEjercicio = " + exerciseId("Sit-ups")));
	}
}
