package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseEditorActivity;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseSelectionActivity;
import com.ralvetia.fitapp.routine.routines.FitAppRoutineEditorActivity;
import com.ralvetia.fitapp.routine.routines.FitAppRoutineListFragment;

/** Job 12: routine templates built from exercises picked in the selection screen. */
public class RoutineEditorTest extends RoutineTestBase {

	private FitAppRoutineEditorActivity editor;
	private int editorRequest;

	private FitAppRoutineEditorActivity openEditor() {
		click(page(0, FitAppRoutineListFragment.class).getView().findViewById(R.id.addRoutineBtn));
		editor = follow(home, FitAppRoutineEditorActivity.class);
		editorRequest = request;
		return editor;
	}

	/** A freshly bound view of editor row {@code i}, as the list shows it. */
	private View row(int i) {
		ListView list = (ListView) editor.findViewById(R.id.routineEditList);
		return list.getAdapter().getView(i, null, list);
	}

	private ListView catalogue(Activity selection) {
		final ListView list = (ListView) selection.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private void pickRow(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	@Test
	public void savesATemplateOfPickedExercises() throws Exception {
		openEditor();
		// Neither a name nor an exercise yet
		click(editor, R.id.routineSave);
		assertEquals(ctx.getString(R.string.all_field_required), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.routineNameEdit)).setText("Leg day");

		// Row 1: an exercise created from inside the picker, timed
		click(row(0).findViewById(R.id.routineExName));
		FitAppExerciseSelectionActivity selection = follow(editor, FitAppExerciseSelectionActivity.class);
		final ListView picker = catalogue(selection);
		click(selection.findViewById(R.id.exerciseAdd));
		FitAppExerciseEditorActivity exEditor = follow(selection, FitAppExerciseEditorActivity.class);
		((EditText) exEditor.findViewById(R.id.ex_name_edit)).setText("Plank");
		click(exEditor, R.id.ex_type_spin);
		pickInPopup(2);
		click(exEditor, R.id.save_exercise_btn);
		giveResult(selection, exEditor, request);
		waitFor(() -> picker.getAdapter().getCount() == 9);
		pickRow(picker, 8);
		giveResult(editor, selection, 5);
		assertEquals("Plank", ((Button) row(0).findViewById(R.id.routineExName)).getText().toString());
		click(row(0).findViewById(R.id.routineExEdit));
		Dialog time = latestDialog();
		((WheelView) time.findViewById(R.id.value_enter_wheel)).setCurrentItem(1);
		((WheelView) time.findViewById(R.id.second_value_enter_wheel)).setCurrentItem(30);
		click(time.findViewById(R.id.buttonOk));

		// Row 2: squat, three sets of 10 x 60 kg
		click(editor, R.id.routineAdd);
		click(row(1).findViewById(R.id.routineExName));
		selection = follow(editor, FitAppExerciseSelectionActivity.class);
		pickRow(catalogue(selection), 1);
		giveResult(editor, selection, 5);
		assertEquals("Squat", ((Button) row(1).findViewById(R.id.routineExName)).getText().toString());
		click(row(1).findViewById(R.id.routineExEdit));
		assertEquals(ctx.getString(R.string.sets_first), ShadowToast.getTextOfLatestToast());
		click(row(1).findViewById(R.id.routineExSets));
		Dialog number = latestDialog();
		((WheelView) number.findViewById(R.id.value_enter_wheel)).setCurrentItem(2);
		click(number.findViewById(R.id.buttonOk));
		click(row(1).findViewById(R.id.routineExEdit));
		Dialog sets = latestDialog();
		((WheelView) sets.findViewById(R.id.fragment_exerciser_pickerReps)).setCurrentItem(9);
		((WheelView) sets.findViewById(R.id.fragment_exerciser_pickerWeight)).setCurrentItem(59);
		click(sets.findViewById(R.id.copySetImg));
		for (int i = 0; i < 2; i++) {
			click(sets.findViewById(R.id.setRight));
			click(sets.findViewById(R.id.pasteSetImg));
		}
		click(sets.findViewById(R.id.buttonOk));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.routineExPreview).getVisibility());
		screenshot(editor, "routine_editor");

		click(editor, R.id.routineSave);
		giveResult(home, editor, editorRequest);
		assertEquals(ctx.getString(R.string.routine_saved), ShadowToast.getTextOfLatestToast());
		int id = count("SELECT _id FROM rutinas WHERE nombre = 'Leg day' AND esPlantilla = 1");
		assertEquals(90000, count("SELECT tiempoProg FROM ejerciciosRutina WHERE idRutina = " + id
				+ " AND idEjercicio = " + exerciseId("Plank")));
		Cursor c = db.rawQuery("SELECT numSetsProg, repeticionesProg, pesoProgKg FROM ejerciciosRutina"
				+ " WHERE idRutina = " + id + " AND idEjercicio = " + exerciseId("Squat"), null);
		c.moveToFirst();
		assertEquals("3 10x10x10 60x60x60", c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
		c.close();
	}

	@Test
	public void loadsAndDeletesATemplate() throws Exception {
		openEditor();
		click(editor, R.id.editorPrefsBtn);
		pickInPopup(0);
		pickInDialog(0); // the example routine
		waitFor(() -> "Bench press".equals(((Button) row(0).findViewById(R.id.routineExName))
				.getText().toString()));
		assertEquals(ctx.getString(R.string.example_routine_name),
				((EditText) editor.findViewById(R.id.routineNameEdit)).getText().toString());
		assertEquals("2", ((Button) row(0).findViewById(R.id.routineExSets)).getText().toString());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.routineExPreview).getVisibility());

		click(editor, R.id.editorPrefsBtn);
		pickInPopup(1);
		pickInDialog(0);
		waitFor(() -> ctx.getString(R.string.routine_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) editor.findViewById(R.id.routineNameEdit)).getText().toString());
		assertEquals(0, count("SELECT COUNT(*) FROM rutinas"));
		assertEquals(0, count("SELECT COUNT(*) FROM ejerciciosRutina"));
		assertEquals("", ((TextView) row(0).findViewById(R.id.routineExName)).getText().toString());
	}
}
