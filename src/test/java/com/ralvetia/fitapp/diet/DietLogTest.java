package com.ralvetia.fitapp.diet;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.TestUtil;
import com.ralvetia.fitapp.diet.food.FitAppFoodEatingActivity;
import com.ralvetia.fitapp.diet.food.FitAppFoodListFragment;
import com.ralvetia.fitapp.util.calendar.CalendarView;

import kankan.wheel.widget.WheelView;

/** Job 18 (eat a food on its own) and job 22 (the diet log of a calendar day). */
public class DietLogTest extends DietTestBase {

	private ListView log;

	/** Opens the log page and taps the day of the current month. */
	private void tapDay(int day) {
		CalendarView calendar = page(2);
		GridView grid = (GridView) calendar.getView().findViewById(R.id.calendar_grid);
		log = (ListView) calendar.getView().findViewById(R.id.calendarList);
		ListAdapter days = grid.getAdapter();
		for (int i = 0; i < days.getCount(); i++) {
			View cell = days.getView(i, null, grid);
			if (String.valueOf(day).equals(((TextView) cell.findViewById(R.id.date)).getText().toString())) {
				grid.performItemClick(cell, i, days.getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no day " + day);
	}

	private String logRow(int position, int id) {
		return text(log.getAdapter().getView(position, null, log), id);
	}

	@Test
	public void foodEatenOnItsOwnGoesToTheLogOfItsDate() throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);

		FitAppFoodListFragment foods = page(1);
		final ListView rows = foods.getListView();
		waitFor(() -> rows.getAdapter().getCount() == 8);
		rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 0); // Rice
		FitAppFoodEatingActivity eating = TestUtil.next(home, FitAppFoodEatingActivity.class);
		assertEquals("Rice", text(eating, R.id.menu_eating_textTitle));
		assertEquals(View.GONE, eating.findViewById(R.id.food_eating_buttonsMeal).getVisibility());
		((WheelView) eating.findViewById(R.id.fragment_exerciser_pickerWeight)).setCurrentItem(149);
		eating.findViewById(R.id.menu_eating_buttonDate).performClick();
		settle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();
		screenshot(eating, "diet_food_eating");
		eating.findViewById(R.id.buttonClose).performClick();
		assertFinished(eating);
		assertEquals(eating.getString(R.string.food_done_eating), ShadowToast.getTextOfLatestToast());
		assertEquals("150", query("SELECT cantidadKg FROM alimentosEsporadicos WHERE idAlimento = ?", foodId("Rice")));

		tapDay(day.get(Calendar.DAY_OF_MONTH));
		waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 1);
		assertTrue(logRow(0, R.id.dietDescription).contains("Rice, 150grs"));
		assertTrue(logRow(0, R.id.dietAmounts).startsWith("Calories: 195\nProteins: 4\n"));
	}

	@Test
	public void logListsEatenMealsAndFoodsOfTheDayOrSaysNoRecords() throws Exception {
		Calendar today = Calendar.getInstance();
		SQLiteDatabase db = db();
		ContentValues v = new ContentValues();
		v.put("nombre", "Plan");
		v.put("fecha", today.getTimeInMillis());
		v.put("esPlantilla", 0);
		long menu = db.insert("menus", null, v);
		v.clear();
		v.put("idMenu", menu);
		v.put("hora", 32400);
		long meal = db.insert("comidas", null, v);
		int[][] dishes = { { foodId("Oatmeal"), 100, 50 }, { foodId("Rice"), 200, 0 } };
		for (int[] d : dishes) {
			v.clear();
			v.put("idComida", meal);
			v.put("idAlimento", d[0]);
			v.put("cantidadProgKg", d[1]);
			v.put("cantidadRealKg", d[2]);
			db.insert("alimentosEnComida", null, v);
		}
		v.clear();
		v.put("idAlimento", foodId("Banana"));
		v.put("fecha", today.getTimeInMillis());
		v.put("cantidadKg", 120);
		db.insert("alimentosEsporadicos", null, v);

		tapDay(today.get(Calendar.DAY_OF_MONTH));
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

		int empty = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
		tapDay(empty);
		waitFor(() -> home.getString(R.string.no_records).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> log.getAdapter().getCount() == 0);
	}
}
