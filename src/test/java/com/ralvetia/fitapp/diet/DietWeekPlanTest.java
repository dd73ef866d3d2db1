/*
 * Tests the week plan on page 0 of the Diet tab. Each day of the week, Monday first, is a group of
 * an expandable list, and a day's planned meals are its children. The assign helper drives the
 * edit icon, the replace confirmation and the template dialog. The tests then check dated menu
 * rows (esPlantilla = 0) and the colour of icons, read from the centre pixel of their bitmaps.
 * JUnit runs the base class's @Before first, so openPlan finds the Diet tab already open.
 */
package com.ralvetia.fitapp.diet;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.TestUtil;
import com.ralvetia.fitapp.diet.food.FitAppFoodEatingActivity;
import com.ralvetia.fitapp.diet.menu.FitAppMenuListFragment;

import kankan.wheel.widget.WheelView;

/** The diet week plan: a week day given a template menu or cleared, and a planned meal eaten. */
public class DietWeekPlanTest extends DietTestBase {

	// Centre colours of the placeholder icons
	private static final int COMPLETE = 0xFF33AA33, PROGRESS = 0xFFFFBB33, INCOMPLETE = 0xFFCC3333;
	/**
	 * SET is the edit icon of a day without a menu and EDIT the icon of a day with one; icons of
	 * colour FOOD are left out by states.
	 */
	private static final int SET = 0xFF669900, EDIT = 0xFF446600, FOOD = 0xFF669900;
	/**
	 * openPlan reads this again whenever the pager is rebuilt.
	 */
	private ExpandableListView days;

	@Before
	public void openPlan() {
		FitAppMenuListFragment plan = page(0);
		days = (ExpandableListView) plan.getView().findViewById(R.id.expandableListView);
	}

	/**
	 * The group and child views are built straight from the adapter with nothing to recycle, so
	 * they show the current data even for rows that are not laid out.
	 */
	private View group(int day) {
		return days.getExpandableListAdapter().getGroupView(day, false, null, days);
	}

	private View child(int day, int meal) {
		return days.getExpandableListAdapter().getChildView(day, meal, false, null, days);
	}

	/** Taps the day's edit icon, confirms when the day has a menu, and picks a template (or "none"). */
	private void assign(int day, int option, boolean hasMenu) {
		group(day).findViewById(R.id.item_rutine_buttonEdit).performClick();
		settle();
		Dialog confirm = latestDialog();
		// The confirmation, with its OK button, must show exactly when the day already has a menu;
		// otherwise the template list comes up directly.
		assertEquals(hasMenu, confirm != null && confirm.isShowing() && confirm.findViewById(R.id.buttonOk) != null);
		if (hasMenu) {
			confirm.findViewById(R.id.buttonOk).performClick();
			settle();
		}
		// In the tests, option 0 is the example menu and option 1 is none.
		pickInDialog(option);
	}

	private String datedMenus() {
		// Dated copies are the non-template menus. SQLite's group_concat gives null when no row
		// matches, which the waits below test for.
		return query("SELECT group_concat(_id) FROM menus WHERE esPlantilla = 0");
	}

	/** The edit icon of the day's row as shown in the list. */
	private int editIcon(int day) {
		settle();
		// Subtracting the first visible position from the flat position gives the index among
		// laid-out children, so the day's row must be on screen.
		View row = days.getChildAt(days.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(day))
				- days.getFirstVisiblePosition());
		return centre(((ImageView) row.findViewById(R.id.item_rutine_buttonEdit)).getDrawable());
	}

	private static int centre(android.graphics.drawable.Drawable d) {
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// Only works for icons drawn as BitmapDrawables.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Colours of the state icons of a planned meal's dishes, in order. */
	private List<Integer> states(int day, int meal) {
		Spanned text = (Spanned) ((TextView) child(day, meal).findViewById(R.id.item_exercise_textDescription)).getText();
		List<Integer> colours = new ArrayList<Integer>();
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			int c = centre(span.getDrawable());
			// Dish state icons sit among food icons in the spanned text; dropping the food icons
			// leaves one colour per dish, in text order.
			if (c != FOOD)
				colours.add(c);
		}
		return colours;
	}

	@Test
	public void dayGetsTemplateIsReplacedAfterConfirmationAndClearedWithNone() throws Exception {
		assertEquals(SET, editIcon(0));

		assign(0, 0, false); // Monday gets the example menu
		// The example template has 3 dishes, so 3 copied dish rows mean the copy is done.
		waitFor(() -> datedMenus() != null && query("SELECT count(*) FROM alimentosEnComida d JOIN comidas c"
				+ " ON c._id = d.idComida JOIN menus m ON m._id = c.idMenu WHERE m.esPlantilla = 0").equals("3"));
		String first = datedMenus();
		Calendar monday = Calendar.getInstance();
		monday.setTimeInMillis(Long.parseLong(query("SELECT fecha FROM menus WHERE _id = ?", first)));
		// Day 0 of the plan is a Monday.
		assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
		// The plan's week runs from Monday to Sunday, whatever the locale's first day
		Calendar now = Calendar.getInstance();
		now.setFirstDayOfWeek(Calendar.MONDAY);
		monday.setFirstDayOfWeek(Calendar.MONDAY);
		assertEquals(now.get(Calendar.WEEK_OF_YEAR), monday.get(Calendar.WEEK_OF_YEAR));
		assertEquals("Example menu", text(group(0), R.id.item_rutine_textName));
		assertEquals(EDIT, editIcon(0));
		// The example menu has two meals, at 09:00 and 14:00, and the day opens expanded.
		assertEquals(2, days.getExpandableListAdapter().getChildrenCount(0));
		assertTrue(days.isGroupExpanded(0));
		assertEquals("at 09:00h", text(child(0, 0), R.id.item_exercise_textName));
		assertEquals("      Oatmeal, 100grs", text(child(0, 0), R.id.item_exercise_textDescription));
		assertEquals("at 14:00h", text(child(0, 1), R.id.item_exercise_textName));
		settle();
		screenshot(home, "diet_week_plan");

		assign(0, 0, true); // again, after the confirmation: the day's menu is replaced
		// Waits until the first copy is replaced: 2 template meals plus 2 copied, and 3 template
		// dishes plus 3 copied.
		waitFor(() -> datedMenus() != null && !datedMenus().equals(first)
				&& "4".equals(query("SELECT count(*) FROM comidas")) // 2 of the template, 2 of the day
				&& "6".equals(query("SELECT count(*) FROM alimentosEnComida")));
		assertNotEquals(first, datedMenus());

		assign(0, 1, true); // "none"
		waitFor(() -> datedMenus() == null);
		waitFor(() -> text(group(0), R.id.item_rutine_textName).isEmpty());
		// Only the 3 template dishes remain once the day is cleared.
		assertEquals("3", query("SELECT count(*) FROM alimentosEnComida")); // only the template's
		assertEquals(SET, editIcon(0));
		assertEquals(0, days.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void eatingAPlannedMealUpdatesItsStateIcons() throws Exception {
		assign(0, 0, false);
		waitFor(() -> "6".equals(query("SELECT count(*) FROM alimentosEnComida")));
		// Lunch, meal 1, has two dishes and neither is eaten yet.
		assertEquals(Arrays.asList(INCOMPLETE, INCOMPLETE), states(0, 1));

		View lunch = child(0, 1);
		// Clicking the lunch child starts the eating screen, which is built below from the started
		// intent.
		days.performItemClick(lunch, days.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 1);
		// The device turns while the meal's dishes still load (the open transaction holds the load)
		db().beginTransaction();
		// setup() followed by recreate() rebuilds the screen while the open transaction keeps the
		// load waiting. endTransaction without setTransactionSuccessful rolls back, and nothing is
		// written inside it.
		FitAppFoodEatingActivity eating = Robolectric.buildActivity(FitAppFoodEatingActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().recreate().get();
		db().endTransaction();
		waitFor(() -> "Rice".equals(text(eating, R.id.menu_eating_textTitle)));
		assertEquals("Food 1/2", text(eating, R.id.menu_eating_textDescription));
		// Within a planned meal the date is hidden, and so is Back on the first dish.
		assertEquals(View.INVISIBLE, eating.findViewById(R.id.food_eating_buttonBack).getVisibility());
		assertEquals(View.INVISIBLE, eating.findViewById(R.id.menu_eating_buttonDate).getVisibility());
		WheelView grams = (WheelView) eating.findViewById(R.id.fragment_exerciser_pickerWeight);
		grams.setCurrentItem(49); // all of the 50 g planned
		eating.findViewById(R.id.food_eating_buttonNext).performClick();
		assertEquals("Chicken breast", text(eating, R.id.menu_eating_textTitle));
		assertEquals("Food 2/2", text(eating, R.id.menu_eating_textDescription));
		grams.setCurrentItem(39); // 40 of 100 g
		settle();
		screenshot(eating, "diet_meal_eating");
		eating.findViewById(R.id.buttonClose).performClick();
		assertFinished(eating);
		// 50400 s from midnight is 14:00, the lunch. Its cantidadRealKg values are 50 and 40, in
		// dish order.
		assertEquals("50,40", query("SELECT group_concat(d.cantidadRealKg) FROM alimentosEnComida d JOIN comidas c"
				+ " ON c._id = d.idComida JOIN menus m ON m._id = c.idMenu WHERE m.esPlantilla = 0 AND c.hora = 50400"));

		returnResult(home, eating);
		// The fully eaten first dish turns COMPLETE and the partly eaten second one PROGRESS.
		waitFor(() -> states(0, 1).equals(Arrays.asList(COMPLETE, PROGRESS)));
		// Breakfast was not touched, so its one dish stays INCOMPLETE.
		assertEquals(Arrays.asList(INCOMPLETE), states(0, 0));
	}

	@Test
	public void mealWithoutDishesHasNothingToSave() {
		// Today's menu holds a meal without dish rows, as a loaded backup may
		long menu = insert("menus", "nombre", "Fast", "fecha", System.currentTimeMillis(), "esPlantilla", 0);
		// The meal gets no alimentosEnComida rows.
		insert("comidas", "idMenu", menu, "hora", 32400);
		openTab(0);
		openTab(2); // the Diet tab reads the week again
		// Leaving and reopening the tab makes a new pager, so this waits for a ViewPager other
		// than the old one.
		waitFor(() -> home.findViewById(R.id.viewPager) != pager && home.findViewById(R.id.viewPager) != null);
		pager = (ViewPager) home.findViewById(R.id.viewPager);
		openPlan();
		// Calendar.DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Monday gives (2+5)%7 = 0 and
		// Sunday gives (1+5)%7 = 6.
		final int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday is 0
		waitFor(() -> days.getExpandableListAdapter().getChildrenCount(today) == 1);
		// Expands today's group, then taps its only meal.
		days.performItemClick(group(today), days.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(today)), today);
		days.performItemClick(child(today, 0), days.getFlatListPosition(ExpandableListView.getPackedPositionForChild(today, 0)), 0);
		FitAppFoodEatingActivity eating = TestUtil.next(home, FitAppFoodEatingActivity.class);
		eating.findViewById(R.id.buttonClose).performClick();
		settle();
		// With no dishes there is nothing to save, so the eating screen stays open.
		assertFalse(eating.isFinishing());
	}
}
