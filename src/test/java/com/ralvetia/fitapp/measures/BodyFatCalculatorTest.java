/*
 * Drives the body-fat calculator page of the Measures tab under Robolectric. Each test opens it
 * through openCalculator, types measures, presses calculate and reads the result label, the latest
 * toast and the save button. The men's test follows the result through the indicator animation,
 * the stored user and the measures table. The women's test covers refused empty input and the
 * extra hip field. The last test commits the units preference before home starts, so the page is
 * built reading inches.
 */
package com.ralvetia.fitapp.measures;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.FitAppUser;

/** The body-fat calculator of the Measures tab. */
public class BodyFatCalculatorTest extends MeasuresTestBase {

	/**
	 * Set only by openCalculator, so each test calls that first.
	 */
	private View calc;

	private void openCalculator() {
		startHome();
		openTab(1);
		showPage(1);
		// Read after the page is shown, so the tests reach the live view of that page.
		calc = page(BodyFatCalculatorView.class).getView();
	}

	@Test
	public void manBodyFatIsCalculatedAndSavedToTheTable() throws Exception {
		openCalculator();
		// With no sex chosen yet, the hip field is GONE. The men's formula doesn't take it.
		assertEquals(View.GONE, calc.findViewById(R.id.hipCm).getVisibility());
		enterValue(calc.findViewById(R.id.waistCm), 90);
		enterValue(calc.findViewById(R.id.neckCm), 40);
		enterValue(calc.findViewById(R.id.heightCm), 180);
		calc.findViewById(R.id.calcButton).performClick();
		// US Navy formula: 495 / (1.0324 - 0.19077 log10(50) + 0.15456 log10(180)) - 450 = 18.4
		assertEquals("18% \n" + app.getString(R.string.overweight), text(calc, R.id.calcLabel));
		// Lets the indicator animation start, so getAnimation and getStartTime have values to
		// read.
		settle();
		// The indicator moves to the middle of the fifth of the six categories
		Animation move = calc.findViewById(R.id.indicatorCategory).getAnimation();
		Transformation end = new Transformation();
		// Sampled one second after the animation starts, which the test takes as its end position.
		move.getTransformation(move.getStartTime() + 1000, end);
		float[] m = new float[9];
		end.getMatrix().getValues(m);
		// The label width is split into six equal categories, and the fifth one's middle lies 4.5
		// segments in. For example, a 600 px label gives 100 px segments and an expected X of 450,
		// with 2 px of slack.
		float segment = (calc.findViewById(R.id.calcLabel).getWidth()) / 6f;
		assertEquals(4.5f * segment, m[Matrix.MTRANS_X], 2f);
		assertEquals(View.VISIBLE, calc.findViewById(R.id.saveFatButton).getVisibility());
		screenshot(home, "measures_calculator");

		calc.findViewById(R.id.saveFatButton).performClick();
		assertEquals(app.getString(R.string.bmc_saved), ShadowToast.getTextOfLatestToast());
		// The saved value is the whole percent shown on the label, 18, not 18.4.
		assertEquals(18, FitAppUser.loadUser(app).getBmc());
		ListView table = (ListView) page(FitAppMeasuresFragment.class).getView().findViewById(R.id.measure_list_view);
		// Position 2 of the table's adapter is the body-fat row, asked for with no view to
		// recycle.
		View fatRow = table.getAdapter().getView(2, null, table);
		assertEquals("18", text(fatRow, R.id.measureInput));
	}

	@Test
	public void womanUsesTheHipAndMissingValuesAreRefused() {
		openCalculator();
		// Nothing typed yet, so the calculation is refused. The save button is left INVISIBLE
		// rather than GONE.
		calc.findViewById(R.id.calcButton).performClick();
		assertEquals(app.getString(R.string.enter_right_values), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, calc.findViewById(R.id.saveFatButton).getVisibility());

		calc.findViewById(R.id.radioWoman).performClick();
		assertEquals(View.VISIBLE, calc.findViewById(R.id.hipCm).getVisibility());
		assertEquals(View.VISIBLE, calc.findViewById(R.id.hipLabel).getVisibility());
		enterValue(calc.findViewById(R.id.waistCm), 75);
		enterValue(calc.findViewById(R.id.neckCm), 33);
		enterValue(calc.findViewById(R.id.heightCm), 165);
		enterValue(calc.findViewById(R.id.hipCm), 100);
		calc.findViewById(R.id.calcButton).performClick();
		// 495 / (1.29579 - 0.35004 log10(142) + 0.221 log10(165)) - 450 = 29.4
		assertEquals("29% \n" + app.getString(R.string.overweight), text(calc, R.id.calcLabel));
		// isShown also requires every parent to be visible, not just the button.
		assertTrue(calc.findViewById(R.id.saveFatButton).isShown());
	}

	@Test
	public void inchesAreTakenAsTheLabelsSay() {
		// Committed before home starts, so the calculator is built with these units. Storing "1"
		// here makes the labels end in "(in)".
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.preference_units_key), "1").commit();
		openCalculator();
		assertEquals(app.getString(R.string.waist) + " (in)", text(calc, R.id.waistLabel));
		// The fields keep their Cm ids but take inches here.
		enterValue(calc.findViewById(R.id.waistCm), 36);
		enterValue(calc.findViewById(R.id.neckCm), 15);
		enterValue(calc.findViewById(R.id.heightCm), 70);
		calc.findViewById(R.id.calcButton).performClick();
		// 91.44, 38.1 and 177.8 cm: 495 / (1.0324 - 0.19077 log10(53.34) + 0.15456 log10(177.8)) - 450 = 21.1
		assertEquals("21% \n" + app.getString(R.string.overweight), text(calc, R.id.calcLabel));
	}
}
