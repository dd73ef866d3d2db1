/*
 * Checks the diet chart on Stats tab 3 and its log. Each test seeds foods, daily menus and
 * standalone foods, then reads the chart outline: the percent change from the first to the last
 * day in the chosen window. menu() writes the menus → comidas → alimentosEnComida chain for
 * `food`, so `food` must be set before it is called. Calories come from the amount actually eaten:
 * 50 g of rice at 350 per 100 g gives 175.
 */
package com.ralvetia.fitapp.stats;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.measures.MeasuresTestBase;
import com.ralvetia.fitapp.stats.log.FitAppDietLogActivity;

/** The diet chart of the Stats tab and its log screen. */
public class DietStatsTest extends MeasuresTestBase {

	/**
	 * The food id that menu() puts in each meal.
	 */
	private long food;

	/** A day's menu with one meal of the food, as the diet tab's week plan and eating screen write it. */
	private void menu(long fecha, int gramsProg, int gramsReal) {
		long menu = insert("menus", "nombre", "Day", "fecha", fecha, "esPlantilla", 0);
		long meal = insert("comidas", "idMenu", (int) menu, "hora", fecha);
		// Pound amounts are the gram amounts multiplied by 0.0022046.
		insert("alimentosEnComida", "idComida", (int) meal, "idAlimento", (int) food, "cantidadProgKg", gramsProg,
				"cantidadProgLbs", gramsProg * 0.0022046f, "cantidadRealKg", gramsReal, "cantidadRealLbs", gramsReal * 0.0022046f);
	}

	@Test
	public void dietChartFollowsWindowAndCategoryAndOpensTheLog() throws Exception {
		long now = System.currentTimeMillis();
		food = insert("alimentos", "nombre", "Rice", "proteinasKg", 8, "proteinasLbs", 8, "carbohidratosKg", 78,
				"carbohidratosLbs", 78, "grasasKg", 1, "grasasLbs", 1, "caloriasKg", 350, "caloriasLbs", 350);
		long chicken = insert("alimentos", "nombre", "Chicken", "proteinasKg", 30, "proteinasLbs", 30, "carbohidratosKg", 0,
				"carbohidratosLbs", 0, "grasasKg", 5, "grasasLbs", 5, "caloriasKg", 200, "caloriasLbs", 200);
		// Planned 100 g and eaten 50 g, giving 175 calories 100 days ago, outside the 7-day
		// window.
		menu(now - 100 * DAY, 100, 50);
		menu(now - 3 * DAY, 200, 100);
		menu(now - 2 * DAY, 200, 200);
		// A food eaten on its own, the latest
		insert("alimentosEsporadicos", "idAlimento", (int) chicken, "fecha", now - DAY, "cantidadKg", 100, "cantidadLbs", 0.22f);

		startHome();
		openTab(3);
		View page = page(FitAppDietStatsFragment.class).getView();
		// Last 7 days: 350, 700 and 200 calories eaten
		waitFor(() -> "-42.86%".equals(outline(page)));
		assertNotNull(chart(page));
		// Last 180 days: from 175 calories to 200
		seek(page, 7, "+14.29%");
		assertEquals(app.getString(R.string.seek_days_7), text(page, R.id.fragment_chart_seek_progress));

		Button category = (Button) page.findViewById(R.id.fragment_chart_category);
		click(category);
		pickInDialog(1);
		// Proteins: 4 g from the 50 g of rice 100 days ago, 30 g from yesterday's chicken
		assertEquals("+650%", outline(page));
		assertEquals(app.getString(R.string.proteines), category.getText().toString());
		screenshot(home, "stats_diet");
		click(category);
		pickInDialog(4);
		// Category 4 is refused with the only_available_pro toast, and the button keeps showing
		// proteins.
		assertEquals(app.getString(R.string.only_available_pro), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.proteines), category.getText().toString());

		page.findViewById(R.id.fragment_chart_log).performClick();
		FitAppDietLogActivity log = next(home, FitAppDietLogActivity.class);
		ListView rows = log.getListView();
		// The log has four rows, three menus and one standalone food, and the first row is the
		// oldest, at 175 calories.
		assertEquals(4, rows.getAdapter().getCount());
		String amounts = text(rows.getChildAt(0), R.id.dietAmounts);
		assertEquals(app.getString(R.string.calories) + ": 175", amounts.split("\n")[0]);
		screenshot(log, "stats_diet_log");
	}

	@Test
	public void foodEatenOnTheDayOfTheLastMenuJoinsIt() {
		long now = System.currentTimeMillis();
		food = insert("alimentos", "nombre", "Rice", "proteinasKg", 8, "proteinasLbs", 8, "carbohidratosKg", 78,
				"carbohidratosLbs", 78, "grasasKg", 1, "grasasLbs", 1, "caloriasKg", 350, "caloriasLbs", 350);
		menu(now - 3 * DAY, 200, 100);
		menu(now - 2 * DAY, 200, 200);
		// 100 g of rice eaten on its own on the same day as the last menu.
		insert("alimentosEsporadicos", "idAlimento", (int) food, "fecha", now - 2 * DAY, "cantidadKg", 100, "cantidadLbs", 0.22f);

		startHome();
		openTab(3);
		View page = page(FitAppDietStatsFragment.class).getView();
		waitFor(() -> chart(page) != null);
		// 350 calories, then 700 + 350 on one day
		assertEquals("+200%", outline(page));
	}
}
