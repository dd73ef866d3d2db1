package com.ralvetia.fitapp.routine.exercises;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the exercise catalogue so that the caller can pick an exercise.
 * <p>
 * The hosted FitAppExerciseListFragment returns "exerciseSelected" and "viewSelected".
 */
public class FitAppExerciseSelectionActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start. After a recreate the restored fragment is already attached, and a
		// second add would put two lists on top of each other.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FitAppExerciseListFragment()).commit();
		}
	}

	/**
	 * @return the caller's row that the picked exercise fills, -1 when none was sent
	 */
	public int getItemSelected() {
		// -1 when the caller sent no "viewSelected".
		return getIntent().getIntExtra("viewSelected", -1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment starts the editor through this activity, so an exercise added there reaches
		// the list from here
		getSupportFragmentManager().findFragmentById(android.R.id.content)
				.onActivityResult(requestCode, resultCode, data);
	}
}
