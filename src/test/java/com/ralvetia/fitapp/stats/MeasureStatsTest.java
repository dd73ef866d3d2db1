package com.ralvetia.fitapp.stats;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.measures.MeasuresTestBase;
import com.ralvetia.fitapp.stats.log.FitAppMeasureLogActivity;

/** The measures chart of the Stats tab and its log screen. */
public class MeasureStatsTest extends MeasuresTestBase {

	private View page;

	/** A row as the measures table writes it (both unit columns). */
	private void measure(long fecha, int target, int kg, int fat, int chestCm) {
		// Height is the same in every row, so its chart always reads +0%. The lbs and inch columns
		// are derived from kg and cm; for example, 80 kg gives about 176.37 lbs.
		insert("medidas", "fecha", fecha, "esTarget", target, "alturaCm", 180f, "alturaIn", 70.87f, "pesoKg", (float) kg,
				"pesoLbs", kg * 2.2046225f, "grasaCorporal", fat, "pechoCm", (float) chestCm, "pechoIn", chestCm * 0.39370078f);
	}

	private String row(ListView rows, int pos, int id) {
		return text(rows.getChildAt(pos), id);
	}

	/** Opens the measures chart page of the Stats tab; it starts on the height, unchanged. */
	private void openChart() {
		startHome();
		openTab(3);
		showPage(2);
		page = page(FitAppMeasureStatsFragment.class).getView();
		waitFor(() -> "+0%".equals(outline(page)));
	}

	/** The values of the chart's red line: the target in force at each measure. */
	private List<Double> targetLine() throws Exception {
		// Reads the chart's private field by name, so renaming it in GraphicalView breaks this.
		// Series 1 is the target line.
		Field dataset = GraphicalView.class.getDeclaredField("dataset");
		dataset.setAccessible(true);
		XYSeries line = ((XYMultipleSeriesDataset) dataset.get(chart(page))).getSeriesAt(1);
		List<Double> values = new ArrayList<>();
		for (int i = 0; i < line.getItemCount(); i++) values.add(line.getY(i));
		return values;
	}

	private FitAppMeasureLogActivity openLog() {
		page.findViewById(R.id.fragment_chart_log).performClick();
		return next(home, FitAppMeasureLogActivity.class);
	}

	@Test
	public void measureChartOfThePickedMeasureAndItsLog() throws Exception {
		long now = System.currentTimeMillis();
		measure(now - 20 * DAY, 0, 80, 20, 100);
		measure(now - 15 * DAY, 1, 70, 15, 100);
		measure(now - 5 * DAY, 0, 78, 18, 102);
		measure(now - 3 * DAY, 1, 65, 15, 100);
		measure(now - DAY, 0, 76, 17, 104);

		openChart();
		// Last 7 days: the height did not change
		Button category = (Button) page.findViewById(R.id.fragment_chart_category);
		click(category);
		pickInDialog(1);
		// Weight over the last 7 days counts only the rows 5 and 1 days old: 76 / 78 - 1 = -2.56%.
		assertEquals("-2.56%", outline(page));
		// Last 30 days: from 80 kg to 76, with the target in red: 70 kg, and 65 kg from 3 days ago
		seek(page, 4, "-5%");
		assertNotNull(chart(page));
		// There is one point per non-target measure. The oldest was made before any target, yet it
		// still gets the first one, 70.
		assertEquals(Arrays.asList(70.0, 70.0, 65.0), targetLine());
		click(category);
		pickInDialog(2);
		assertEquals(app.getString(R.string.body_fat), category.getText().toString());
		// Body fat from 20% to 17% is -15%.
		assertEquals("-15%", outline(page));
		screenshot(home, "stats_measures");

		ListView rows = openLog().getListView();
		// The target is not listed
		assertEquals(3, rows.getAdapter().getCount());
		// Rows run oldest first.
		assertEquals(app.getString(R.string.body_fat) + ": 20%", row(rows, 0, R.id.bodyDescription));
		// The second row is set against the first: 18 / 20 - 1 = -10%.
		assertEquals(app.getString(R.string.variation) + " -10%", row(rows, 1, R.id.bodyAmounts));
		screenshot((android.app.Activity) rows.getContext(), "stats_measures_log");
	}

	@Test
	public void chestIsLoggedWithoutPercentSign() {
		long now = System.currentTimeMillis();
		measure(now - 2 * DAY, 0, 80, 20, 100);
		measure(now - DAY, 0, 80, 20, 104);
		openChart();
		click(page.findViewById(R.id.fragment_chart_category));
		pickInDialog(3);
		assertEquals("+4%", outline(page));
		ListView rows = openLog().getListView();
		// Chest shows the bare number, where body fat shows 20%.
		assertEquals(app.getString(R.string.chest) + ": 104", row(rows, 1, R.id.bodyDescription));
		assertEquals(app.getString(R.string.variation) + " +4%", row(rows, 1, R.id.bodyAmounts));
	}
}
