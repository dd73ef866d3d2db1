package com.ralvetia.fitapp.diet.food;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the food catalogue so that the caller can pick a food.
 * <p>
 * The hosted FitAppFoodListFragment returns "idFoodSelected" and "foodPositions".
 */
public class FitAppFoodSelectionActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start. After a recreate the fragment manager restores the list itself,
		// and adding it again would stack a second list on top.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FitAppFoodListFragment()).commit();
		}
	}

	/**
	 * @return the meal and dish positions that the caller sent in "foodPosition"
	 */
	public int[] getItemSelected() {
		// null when the caller sent no "foodPosition".
		return getIntent().getIntArrayExtra("foodPosition");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment's results come back here, so they must be passed on explicitly.
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment starts the editor through this activity, so a food added there reaches
		// the list from here
		getSupportFragmentManager().findFragmentById(android.R.id.content)
				.onActivityResult(requestCode, resultCode, data);
	}
}
