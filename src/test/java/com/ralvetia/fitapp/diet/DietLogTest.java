/*
 * Checks what reaches the diet log through the running home screen. The first test eats one food
 * on its own through the eating screen, sets a date, and reads the stored row back from the
 * database. It then finds that food in the calendar day's log and shares it. The second test seeds
 * a dated menu, one meal with two dishes and a loose food straight into the database, and checks
 * how the log rows render them. The log field is set by each clickDay call and is read by logRow
 * and by the wait lambdas.
 */
package com.ralvetia.fitapp.diet;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.TestUtil;
import com.ralvetia.fitapp.diet.food.FitAppFoodEatingActivity;
import com.ralvetia.fitapp.diet.food.FitAppFoodListFragment;
import com.ralvetia.fitapp.util.calendar.CalendarView;

import kankan.wheel.widget.WheelView;

/** Eating a food on its own, and the diet log of a calendar day. */
public class DietLogTest extends DietTestBase {

	/**
	 * Holds the log list of the last day tapped through clickDay; the lambdas read this field, so
	 * each reassignment changes what they check.
	 */
	private ListView log;

	/**
	 * Builds a new row view from the adapter with nothing to recycle, so the text is what the
	 * adapter gives for that position even when the row is not laid out.
	 */
	private String logRow(int position, int id) {
		return text(log.getAdapter().getView(position, null, log), id);
	}

	@Test
	public void foodEatenOnItsOwnGoesToTheLogOfItsDate() throws Exception {
		Calendar day = Calendar.getInstance();
		// Uses day 1 of this month, or day 2 when today is the 1st, so the chosen date is always a
		// day other than today.
		day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);

		FitAppFoodListFragment foods = page(1);
		final ListView rows = foods.getListView();
		// The 8 bundled foods must be listed before a row is tapped; row 5 is Rice.
		waitFor(() -> rows.getAdapter().getCount() == 8);
		clickRow(rows, 5); // Rice
		FitAppFoodEatingActivity eating = TestUtil.next(home, FitAppFoodEatingActivity.class);
		assertEquals("Rice", text(eating, R.id.menu_eating_textTitle));
		// A food eaten on its own has no meal to step through, so the meal buttons are gone.
		assertEquals(View.GONE, eating.findViewById(R.id.food_eating_buttonsMeal).getVisibility());
		((WheelView) eating.findViewById(R.id.fragment_exerciser_pickerWeight)).setCurrentItem(149);
		// Wheel items start at 1 g, so index 149 set above stands for 150 g, which the cantidadKg
		// check below confirms.
		eating.findViewById(R.id.menu_eating_buttonDate).performClick();
		settle();
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();
		screenshot(eating, "diet_food_eating");
		eating.findViewById(R.id.buttonClose).performClick();
		assertFinished(eating);
		assertEquals(eating.getString(R.string.food_done_eating), ShadowToast.getTextOfLatestToast());
		assertEquals("150", query("SELECT cantidadKg FROM alimentosEsporadicos WHERE idAlimento = ?", foodId("Rice")));

		// Page 2 holds the calendar; clickDay returns the list that shows the tapped day's log.
		log = clickDay(page(2), day.get(Calendar.DAY_OF_MONTH));
		waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 1);
		assertTrue(logRow(0, R.id.dietDescription).contains("Rice, 150grs"));
		assertTrue(logRow(0, R.id.dietAmounts).startsWith("Calories: 195\nProteins: 4\n"));
		// Sharing starts an activity whose data URI carries the message in its text query
		// parameter.
		log.getAdapter().getView(0, null, log).findViewById(R.id.dietShare).performClick();
		assertEquals("Today I ate 195 Calories",
				shadowOf(app).getNextStartedActivity().getData().getQueryParameter("text"));
	}

	@Test
	public void logListsEatenMealsAndFoodsOfTheDayOrSaysNoRecords() throws Exception {
		Calendar today = Calendar.getInstance();
		long menu = insert("menus", "nombre", "Plan", "fecha", today.getTimeInMillis(), "esPlantilla", 0);
		long meal = insert("comidas", "idMenu", menu, "hora", 32400);
		// Each row is food id, planned grams and eaten grams; Rice has 0 g eaten.
		int[][] dishes = { { foodId("Oatmeal"), 100, 50 }, { foodId("Rice"), 200, 0 } };
		for (int[] d : dishes) {
			insert("alimentosEnComida", "idComida", meal, "idAlimento", d[0], "cantidadProgKg", d[1], "cantidadRealKg", d[2]);
		}
		insert("alimentosEsporadicos", "idAlimento", foodId("Banana"), "fecha", today.getTimeInMillis(), "cantidadKg", 120);

		// Two rows are expected: the meal, listing only its eaten dish, and the loose Banana.
		log = clickDay(page(2), today.get(Calendar.DAY_OF_MONTH));
		waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 2);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(today.getTime()),
				logRow(0, R.id.dietLogDate));
		// Only the eaten dish of the meal (Rice was not eaten)
		assertEquals("   Oatmeal, 50grs", logRow(0, R.id.dietDescription));
		assertEquals("Calories: 194\nProteins: 6\nCarbohydrates: 34\nFat: 3\nQuantity: 50\n", logRow(0, R.id.dietAmounts));
		assertEquals("   Banana, 120grs", logRow(1, R.id.dietDescription));
		assertEquals("Calories: 106\nProteins: 1\nCarbohydrates: 27\nFat: 0\nQuantity: 120\n", logRow(1, R.id.dietAmounts));
		settle();
		screenshot(home, "diet_log");

		// Uses the same rule as the first test, so this day differs from today and holds no
		// records.
		int empty = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
		log = clickDay(page(2), empty);
		waitFor(() -> home.getString(R.string.no_records).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> log.getAdapter().getCount() == 0);

		// Tap today again and swipe to the food page before its records arrive
		tapDay(page(2), today.get(Calendar.DAY_OF_MONTH));
		// The page switches without waiting for the records. This checks that they still reach the
		// log list kept from the last clickDay.
		pager.setCurrentItem(1, false);
		waitFor(() -> log.getAdapter().getCount() == 2);
	}
}
