package com.ralvetia.fitapp.diet;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.TestUtil;
import com.ralvetia.fitapp.diet.food.FitAppFoodEditorActivity;
import com.ralvetia.fitapp.diet.food.FitAppFoodListFragment;

/** The food editor opened from the catalogue. */
public class DietFoodEditorTest extends DietTestBase {

	private FitAppFoodListFragment list;

	private FitAppFoodEditorActivity openEditor() {
		list = page(1);
		list.getView().findViewById(R.id.foodAdd).performClick();
		// The editor is started through home, so the start request is read from home.
		return TestUtil.next(home, FitAppFoodEditorActivity.class);
	}

	@Test
	public void createsWithCalculatedCaloriesThenLoadsAndDeletes() throws Exception {
		FitAppFoodEditorActivity editor = openEditor();
		((EditText) editor.findViewById(R.id.food_name_edit)).setText("Lentils");
		((EditText) editor.findViewById(R.id.food_desc_edit)).setText("Boiled.");
		enterValue(editor.findViewById(R.id.food_prot_edit), 9);
		enterValue(editor.findViewById(R.id.food_carb_edit), 20);
		enterValue(editor.findViewById(R.id.food_fat_edit), 1);
		editor.findViewById(R.id.food_calor_btn).performClick();
		assertEquals("125", text(editor, R.id.food_calor_edit)); // 4*9 + 4*20 + 9*1
		screenshot(editor, "diet_food_editor");

		editor.findViewById(R.id.save_food_btn).performClick();
		assertFinished(editor);
		assertEquals(editor.getString(R.string.food_save_ok), ShadowToast.getTextOfLatestToast());
		// Fields are joined with '|' so one query checks them all. creadoPorUsuario 1 and
		// eliminado 0 mark a custom food still in use.
		assertEquals("9|20|1|125|Boiled.|1|0", query("SELECT proteinasKg||'|'||carbohidratosKg||'|'||grasasKg"
				+ "||'|'||caloriasKg||'|'||descripcion||'|'||creadoPorUsuario||'|'||eliminado FROM alimentos WHERE nombre = ?", "Lentils"));
		// The list reloads only once the editor's result reaches home. 9 rows means 8 bundled
		// foods plus Lentils.
		returnResult(home, editor);
		final ListView rows = list.getListView();
		waitFor(() -> rows.getAdapter().getCount() == 9);

		// Load it back into a new editor, then delete it
		editor = openEditor();
		editor.findViewById(R.id.editorPrefsBtn).performClick();
		// Option 0 loads a saved food. The dialog lists all 9, with Lentils as row 8.
		pickInPopup(0);
		assertEquals(9, alertCount());
		pickInDialog(8);
		assertEquals("Lentils", text(editor, R.id.food_name_edit));
		assertEquals("9", text(editor, R.id.food_prot_edit));
		assertEquals("20", text(editor, R.id.food_carb_edit));
		assertEquals("1", text(editor, R.id.food_fat_edit));
		assertEquals("125", text(editor, R.id.food_calor_edit));
		assertEquals("Boiled.", text(editor, R.id.food_desc_edit));

		editor.findViewById(R.id.editorPrefsBtn).performClick();
		// Option 1 deletes; row 8 is still Lentils.
		pickInPopup(1);
		pickInDialog(8);
		final FitAppFoodEditorActivity shown = editor;
		waitFor(() -> shown.getString(R.string.food_del_ok).equals(ShadowToast.getTextOfLatestToast()));
		// Deleting only sets eliminado to 1; the row stays in the table.
		assertEquals("1", query("SELECT eliminado FROM alimentos WHERE nombre = ?", "Lentils"));
		waitFor(() -> rows.getAdapter().getCount() == 9); // the list still holds it until reloaded
		shown.findViewById(R.id.editorBack).performClick();
		returnResult(home, shown);
		// Once the result reaches home, the list reloads without the deleted food.
		waitFor(() -> rows.getAdapter().getCount() == 8);
	}

	@Test
	public void emptyNameOrZeroCaloriesIsRefusedZeroFatSaves() {
		FitAppFoodEditorActivity editor = openEditor();
		enterValue(editor.findViewById(R.id.food_prot_edit), 10);
		enterValue(editor.findViewById(R.id.food_carb_edit), 10);
		editor.findViewById(R.id.save_food_btn).performClick();
		// The name is checked first, so the save fails even with proteins and carbohydrates
		// entered.
		assertEquals(editor.getString(R.string.name_field_required), ShadowToast.getTextOfLatestToast());

		((EditText) editor.findViewById(R.id.food_name_edit)).setText("Skim yogurt");
		editor.findViewById(R.id.save_food_btn).performClick();
		// With a name but calories still 0, the save is refused.
		assertEquals(editor.getString(R.string.enter_right_values), ShadowToast.getTextOfLatestToast());
		// Gives any background save time to run, so the checks below show that nothing was saved.
		TestUtil.settle();
		assertFalse(editor.isFinishing());
		assertNull(query("SELECT _id FROM alimentos WHERE creadoPorUsuario = 1"));

		// Fat stays 0, as in many real foods
		editor.findViewById(R.id.food_calor_btn).performClick();
		editor.findViewById(R.id.save_food_btn).performClick();
		assertFinished(editor);
		assertEquals("10|10|0|80", query("SELECT proteinasKg||'|'||carbohidratosKg||'|'||grasasKg||'|'||caloriasKg"
				+ " FROM alimentos WHERE nombre = ?", "Skim yogurt"));
	}
}
