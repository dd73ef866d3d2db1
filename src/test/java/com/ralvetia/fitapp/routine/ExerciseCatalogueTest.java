/*
 * Narrows the bundled catalogue step by step. A chest body-map filter leaves 2 exercises, and the
 * type popup cuts that to 1. The custom-only mode leaves none and shows the empty view. A name
 * search then finds Squat despite the other filters. Each step polls the list count, because the
 * list changes after the click.
 */
package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseListFragment;

/** The bundled exercise catalogue and its filters. */
public class ExerciseCatalogueTest extends RoutineTestBase {

	/**
	 * Column 1 of each cursor row is the name the assertions compare.
	 */
	private List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Cursor) list.getAdapter().getItem(i)).getString(1));
		}
		return names;
	}

	@Test
	public void filtersNarrowTheBundledList() throws Exception {
		FitAppExerciseListFragment fragment = page(1, FitAppExerciseListFragment.class);
		View v = fragment.getView();
		final ListView list = (ListView) v.findViewById(android.R.id.list);
		// Eight bundled exercises before any filter.
		waitFor(() -> list.getAdapter().getCount() == 8);
		click(v.findViewById(R.id.filterToggle));
		screenshot(home, "routine_catalogue");

		// Body map: chest
		click(v.findViewById(R.id.exerciseGroupFilter));
		screenshot(latestDialog(), "routine_body_map");
		// The body map buttons live in the dialog's window, not in the fragment's view.
		View body = latestDialog().getWindow().getDecorView();
		click(body.findViewById(R.id.buttonChest));
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("[Bench press, Push-ups]", names(list).toString());
		assertEquals(app.getString(R.string.chest_group), text(v, R.id.exerciseGroupFilter));

		// Type popup: reps only
		click(v.findViewById(R.id.exerciseTypeFilter));
		pickInPopup(2);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("[Push-ups]", names(list).toString());

		// Mode popup: custom exercises only, none yet
		click(v.findViewById(R.id.exerciseOptions));
		pickInPopup(1);
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, v.findViewById(android.R.id.empty).getVisibility());

		// Search by name drops the other filters
		click(v.findViewById(R.id.exerciseSearch));
		((EditText) v.findViewById(R.id.searchEdit)).setText("squ");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("[Squat]", names(list).toString());
	}
}
