package com.ralvetia.fitapp.diet;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.diet.food.FitAppFoodListFragment;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

/** The food catalogue, its sort tabs, list modes and name search. */
public class DietFoodCatalogueTest extends DietTestBase {

	private ListView list;

	/**
	 * Builds a fresh row for the position, so rows not on screen can be read too.
	 */
	private String row(int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	private void waitForRows(final int count, final String first) {
		// Both the count and the first name are checked, since a new sort keeps 9 rows and only
		// the first name shows it has arrived.
		waitFor(() -> list.getAdapter().getCount() == count
				&& (count == 0 || row(0, R.id.foodName).equals(first)));
	}

	@Test
	public void catalogueSortsFiltersAndSearches() throws Exception {
		// One custom food on top of the 8 bundled ones makes 9 rows in all.
		insert("alimentos", "nombre", "My shake", "proteinasKg", 50, "creadoPorUsuario", 1, "eliminado", 0);

		FitAppFoodListFragment fragment = page(1);
		list = fragment.getListView();
		waitForRows(9, "Banana");
		assertEquals("Banana", row(0, R.id.foodName));
		assertEquals("Raw.", row(0, R.id.foodDescription));
		assertEquals("Calories: 89", row(0, R.id.foodCalories));
		assertEquals("Proteins: 1", row(0, R.id.foodProteins));
		assertEquals("Carbohydrates: 23", row(0, R.id.foodCarbo));
		assertEquals("Fat: 0", row(0, R.id.foodFat));
		screenshot(home, "diet_food_list");

		TabHost tabs = (TabHost) fragment.getView().findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1); // proteins, most first
		// With 50 proteins, the custom food leads the proteins tab ahead of every bundled food.
		waitForRows(9, "My shake");
		assertEquals("Chicken breast", row(1, R.id.foodName));
		tabs.setCurrentTab(2); // carbohydrates
		waitForRows(9, "Oatmeal");
		tabs.setCurrentTab(3); // fat
		waitForRows(9, "Olive oil");
		tabs.setCurrentTab(0);
		waitForRows(9, "Banana");

		fragment.getView().findViewById(R.id.filterToggle).performClick();
		fragment.getView().findViewById(R.id.foodOptions).performClick();
		pickInPopup(1); // custom
		// Only the custom food is left.
		waitForRows(1, "My shake");
		assertEquals("Custom", text(fragment.getView(), R.id.foodOptions));
		fragment.getView().findViewById(R.id.foodOptions).performClick();
		pickInPopup(2); // default
		// The default mode leaves out the custom food: 9 minus 1 gives 8.
		waitForRows(8, "Banana");
		screenshot(home, "diet_food_filter");

		fragment.getView().findViewById(R.id.foodSearch).performClick();
		((android.widget.EditText) fragment.getView().findViewById(R.id.searchEdit)).setText("ri");
		waitForRows(1, "Rice");
		screenshot(home, "diet_food_search");
	}

	@Test
	public void listModeChosenAfterASearchOutlivesARotation() {
		insert("alimentos", "nombre", "My shake", "proteinasKg", 50, "creadoPorUsuario", 1, "eliminado", 0);
		FitAppFoodListFragment fragment = page(1);
		list = fragment.getListView();
		waitForRows(9, "Banana");
		fragment.getView().findViewById(R.id.filterToggle).performClick();
		fragment.getView().findViewById(R.id.foodSearch).performClick();
		((EditText) fragment.getView().findViewById(R.id.searchEdit)).setText("ri");
		waitForRows(1, "Rice");
		fragment.getView().findViewById(R.id.foodOptions).performClick();
		pickInPopup(1); // custom
		// The mode picked after the search decides the rows: "My shake" shows even though the
		// search text is still "ri".
		waitForRows(1, "My shake");

		// The chosen mode and the search text must both survive the rebuild, and the mode still
		// decides the rows.
		rotate();
		fragment = page(1);
		list = fragment.getListView();
		assertEquals("Custom", text(fragment.getView(), R.id.foodOptions));
		assertEquals("ri", text(fragment.getView(), R.id.searchEdit));
		waitForRows(1, "My shake");
	}

	@Test
	public void backupLoadedRightAfterARotationIsTakenIn() throws Exception {
		File backup = new File(app.getCacheDir(), "mine.db");
		// The backup is taken before any custom food exists, so it holds only the 8 bundled foods.
		SQLiteDatabaseHelper.getInstance(app).exportDatabase(backup);
		// The result of the backup chooser arrives while home is being restored
		rotate(restored -> shadowOf(restored).callOnActivityResult(8, Activity.RESULT_OK,
				new Intent().putExtra("path", backup.getPath())));
		assertEquals(app.getString(R.string.backup_loaded), ShadowToast.getTextOfLatestToast());
		list = ((FitAppFoodListFragment) page(1)).getListView();
		// Loading the backup replaced the database, so the list shows 8 foods again.
		waitForRows(8, "Banana");
	}
}
