/*
 * Takes the menu template editor through a whole cycle. It builds a template with two meals, each
 * with a time, a food picked in the selection screen and grams, and tries to save after each
 * missing field to see the refusal. It then loads the template in a new editor, deletes the
 * example menu from there and saves a second template. Helpers find meals and dishes as laid-out
 * children of the editor's list, open the selection screen from a dish and hand its result back to
 * the editor. Saved data is checked with SQL over menus, comidas and alimentosEnComida.
 */
package com.ralvetia.fitapp.diet;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.TestUtil;
import com.ralvetia.fitapp.diet.food.FitAppFoodEditorActivity;
import com.ralvetia.fitapp.diet.food.FitAppFoodListFragment;
import com.ralvetia.fitapp.diet.food.FitAppFoodSelectionActivity;
import com.ralvetia.fitapp.diet.menu.FitAppMenuEditorActivity;


/** The menu template editor, with foods picked in the food selection screen. */
public class DietMenuEditorTest extends DietTestBase {

	/**
	 * Set by openEditor and read by every helper below; a second openEditor replaces it with the
	 * new editor.
	 */
	private FitAppMenuEditorActivity editor;

	private FitAppMenuEditorActivity openEditor() {
		page(0).getView().findViewById(R.id.addMenuBtn).performClick();
		editor = TestUtil.next(home, FitAppMenuEditorActivity.class);
		return editor;
	}

	/**
	 * Waits until the meal list has laid out more than i rows, then returns the child at i, so
	 * edits made through it reach the live editor.
	 */
	private View meal(final int i) {
		final ListView meals = (ListView) editor.findViewById(R.id.menuEditList);
		waitFor(() -> meals.getChildCount() > i);
		return meals.getChildAt(i);
	}

	/**
	 * The dishes of a meal are the children of its mealFood layout, in order.
	 */
	private View dish(int meal, int dish) {
		return ((LinearLayout) meal(meal).findViewById(R.id.mealFood)).getChildAt(dish);
	}

	private void setTime(int meal, int hours, int minutes) {
		enterTime(meal(meal).findViewById(R.id.mealHour), hours, minutes);
	}

	/** Taps the dish's food button and picks the row in the selection screen. */
	private FitAppFoodSelectionActivity openSelection(int meal, int dish) {
		dish(meal, dish).findViewById(R.id.foodInMenuSpinner).performClick();
		FitAppFoodSelectionActivity selection = TestUtil.next(editor, FitAppFoodSelectionActivity.class);
		return selection;
	}

	/**
	 * The selection screen returns foodPositions, which must equal the meal and dish indexes it
	 * was opened for. For example, opening it from the second dish of the second meal gives {1,
	 * 1}. returnResult then delivers the choice to the editor.
	 */
	private void pick(FitAppFoodSelectionActivity selection, int row, int[] positions) {
		final ListView list = ((FitAppFoodListFragment) selection.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getListView();
		waitFor(() -> list.getAdapter().getCount() > row);
		clickRow(list, row);
		assertFinished(selection);
		assertArrayEquals(positions, shadowOf(selection).getResultIntent().getIntArrayExtra("foodPositions"));
		returnResult(editor, selection);
	}

	private void setGrams(int meal, int dish, int grams) {
		enterValue(dish(meal, dish).findViewById(R.id.foodInMenuEdit), grams);
	}

	private void saveExpectingRefusal() {
		editor.findViewById(R.id.menuSave).performClick();
		assertEquals(editor.getString(R.string.all_field_required), ShadowToast.getTextOfLatestToast());
		// Clears the toast record so the next check reads a new toast, not this refusal.
		ShadowToast.reset();
	}

	@Test
	public void buildsSavesLoadsAndDeletesTemplate() throws Exception {
		openEditor();
		((EditText) editor.findViewById(R.id.menuNameEdit)).setText("Cutting day");
		saveExpectingRefusal(); // no time, no food
		setTime(0, 8, 30);
		assertEquals("08:30h", text(meal(0), R.id.mealHour));

		// A food made inside the selection screen shows in its list and is picked from there
		FitAppFoodSelectionActivity selection = openSelection(0, 0);
		final ListView rows = ((FitAppFoodListFragment) selection.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getListView();
		// The 8 bundled foods are listed before Tuna is added.
		waitFor(() -> rows.getAdapter().getCount() == 8);
		selection.findViewById(R.id.foodAdd).performClick();
		FitAppFoodEditorActivity food = TestUtil.next(selection, FitAppFoodEditorActivity.class);
		((EditText) food.findViewById(R.id.food_name_edit)).setText("Tuna");
		for (int id : new int[] { R.id.food_prot_edit, R.id.food_carb_edit, R.id.food_fat_edit }) {
			// Tuna gets 25 for protein and 1 each for carbohydrate and fat.
			enterValue(food.findViewById(id), id == R.id.food_prot_edit ? 25 : 1);
		}
		food.findViewById(R.id.food_calor_btn).performClick();
		food.findViewById(R.id.save_food_btn).performClick();
		assertFinished(food);
		returnResult(selection, food);
		// The list grows to 9 once the food editor's result reaches the selection screen.
		waitFor(() -> rows.getAdapter().getCount() == 9);
		screenshot(selection, "diet_food_selection");
		pick(selection, 7, new int[] { 0, 0 }); // Tuna, in name order
		waitFor(() -> "Tuna".equals(text(dish(0, 0), R.id.foodInMenuSpinner)));
		saveExpectingRefusal(); // no grams
		setGrams(0, 0, 150);

		// Adds a second meal, which must have a time and a food before the save passes.
		editor.findViewById(R.id.menuAdd).performClick();
		settle();
		setTime(1, 13, 0);
		saveExpectingRefusal(); // second meal without food
		// Adds a second dish row to meal 1, leaving dish 0 empty.
		meal(1).findViewById(R.id.mealAdd).performClick();
		settle();
		pick(openSelection(1, 1), 5, new int[] { 1, 1 }); // Rice into the second dish
		waitFor(() -> "Rice".equals(text(dish(1, 1), R.id.foodInMenuSpinner)));
		dish(1, 0).findViewById(R.id.foodInMenuDelete).performClick(); // drop the empty dish
		settle();
		// With the empty first dish dropped, Rice has moved up to dish 0 of meal 1.
		setGrams(1, 0, 200);
		screenshot(editor, "diet_menu_editor");

		editor.findViewById(R.id.menuSave).performClick();
		assertFinished(editor);
		assertEquals(editor.getString(R.string.menu_save_ok), ShadowToast.getTextOfLatestToast());
		String id = query("SELECT _id FROM menus WHERE nombre = 'Cutting day' AND esPlantilla = 1");
		// Time is stored in seconds from midnight: 08:30 gives 8*3600 + 30*60 = 30600, and 13:00
		// gives 46800. Each pair joins time, food name and planned grams.
		assertEquals("30600:Tuna:150,46800:Rice:200", query("SELECT group_concat(c.hora||':'||a.nombre||':'||d.cantidadProgKg)"
				+ " FROM comidas c JOIN alimentosEnComida d ON d.idComida = c._id JOIN alimentos a ON a._id = d.idAlimento"
				+ " WHERE c.idMenu = ? ORDER BY c._id", id));
		// Hands the finished editor's result back to home before the next editor opens.
		returnResult(home, editor);

		// Load it in a new editor, delete the example menu, then save a new menu
		String example = query("SELECT _id FROM menus WHERE nombre = ?", editor.getString(R.string.example_menu_name));
		openEditor();
		editor.findViewById(R.id.editorPrefsBtn).performClick();
		// Popup row 0 lists the saved templates, and dialog row 1 is the one just saved.
		pickInPopup(0);
		assertEquals(2, alertCount()); // the example menu and this one
		pickInDialog(1);
		// Both meals of the saved template are loaded.
		waitFor(() -> ((ListView) editor.findViewById(R.id.menuEditList)).getAdapter().getCount() == 2);
		assertEquals("Cutting day", text(editor, R.id.menuNameEdit));
		assertEquals("08:30h", text(meal(0), R.id.mealHour));
		assertEquals("Tuna", text(dish(0, 0), R.id.foodInMenuSpinner));
		assertEquals("150", text(dish(0, 0), R.id.foodInMenuEdit));
		assertEquals("Rice", text(dish(1, 0), R.id.foodInMenuSpinner));

		editor.findViewById(R.id.editorPrefsBtn).performClick();
		// Popup row 1 followed by dialog row 0 deletes the example menu while this editor stays
		// open.
		pickInPopup(1);
		pickInDialog(0);
		waitFor(() -> editor.getString(R.string.menu_del_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(query("SELECT _id FROM menus WHERE _id = ?", example));
		// The deleted menu's meals are gone as well.
		assertNull(query("SELECT _id FROM comidas WHERE idMenu = ?", example));
		assertEquals("", text(editor, R.id.menuNameEdit));

		((EditText) editor.findViewById(R.id.menuNameEdit)).setText("Rest day");
		setTime(0, 9, 0);
		pick(openSelection(0, 0), 5, new int[] { 0, 0 });
		setGrams(0, 0, 100);
		// The template is saved under a new name.
		editor.findViewById(R.id.menuSave).performClick();
		assertFinished(editor);
		// The loaded Cutting day template keeps its name and both meals; Rest day is added as a
		// new template.
		assertEquals("Cutting day", query("SELECT nombre FROM menus WHERE _id = ?", id));
		assertEquals("2", query("SELECT COUNT(*) FROM comidas WHERE idMenu = ?", id));
		// 09:00 is stored as 9*3600 = 32400.
		assertEquals("32400:Rice:100", query("SELECT group_concat(c.hora||':'||a.nombre||':'||d.cantidadProgKg)"
				+ " FROM menus m JOIN comidas c ON c.idMenu = m._id JOIN alimentosEnComida d ON d.idComida = c._id"
				+ " JOIN alimentos a ON a._id = d.idAlimento WHERE m.nombre = 'Rest day' AND m.esPlantilla = 1"));
	}
}
