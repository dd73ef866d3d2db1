/*
 * Runs the home screen's options popup end to end. Each test picks a popup row by its label,
 * answers the dialog that follows, and then checks toasts, files in the app folder on external
 * storage, or database rows. Loading and importing go through the file chooser, whose result is
 * handed back to home by hand. Saving and exporting take file names from a dialog. setUp marks the
 * storage mounted and creates the 4Fitting folder before home starts.
 */
package com.ralvetia.fitapp.home;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.FitAppTestCase;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.diet.FitAppMenuPager;
import com.ralvetia.fitapp.diet.food.FitAppFoodEditorActivity;
import com.ralvetia.fitapp.routine.FitAppRoutinePager;
import com.ralvetia.fitapp.settings.FitAppSettingsActivity;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.filechooser.FileChooserActivity;

import kankan.wheel.widget.WheelView;

/** The options popup of the home screen (backups, CSV import and export, preferences). */
public class HomeOptionsTest extends FitAppTestCase {

	/**
	 * Header of the exercise CSV, used by the files the import tests write and by the export
	 * check.
	 */
	private static final String EX_HEADER = "\"nombre\",\"descripcion\",\"idGrupoMuscular\",\"idTipoEjercicio\",\"creadoPorUsuario\"";
	/**
	 * Header of the food CSV: each nutrient has a Kg column and a Lbs column.
	 */
	private static final String FOOD_HEADER = "\"nombre\",\"proteinasKg\",\"proteinasLbs\",\"carbohidratosKg\","
			+ "\"carbohidratosLbs\",\"grasasKg\",\"grasasLbs\",\"caloriasKg\",\"caloriasLbs\",\"descripcion\",\"creadoPorUsuario\"";

	/** Tofu (8, 2, 4, 76 per 100 g) as exported: decimal *Lbs values, user-made. */
	private static final String TOFU_ROW = "\"Tofu\",\"8\",\"0\\.28\\d*\",\"2\",\"0\\.07\\d*\",\"4\","
			+ "\"0\\.14\\d*\",\"76\",\"2\\.68\\d*\",\"mine\",\"Yes\"";

	/**
	 * Every backup and CSV file of these tests lives here; writeFile and readFile resolve names
	 * against it.
	 */
	private final File dir = new File(Environment.getExternalStorageDirectory(), "4Fitting");

	@Before
	public void setUp() {
		// A device with its storage mounted (Robolectric's default is "removed")
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Made before home starts so writeFile can place files there.
		dir.mkdirs();
		startHome();
	}

	/**
	 * Adds a user-made exercise in group 3, type 1, linked to muscle 4. The export test shows
	 * these come out as Chest, Reps and weight, and Triceps.
	 */
	private void addExercise(String name) {
		long id = insert("ejercicios", "nombre", name, "descripcion", "d", "idGrupoMuscular", 3,
				"idTipoEjercicio", 1, "creadoPorUsuario", 1, "eliminado", 0);
		insert("musculosEnEjercicio", "idMusculo", 4, "idEjercicio", id);
	}

	/** Opens the Diet tab's food list, taps Add, fills the real food editor and saves. */
	private void makeFoodInEditor(String name, int prot, int carb, int fat, int cal) {
		openTab(2); // tab "Menu"
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		// The Diet tab's pager fills in after the tab switch, so the adapter is awaited before
		// page 1, the food list, is shown.
		waitFor(() -> pager.getAdapter() instanceof FitAppMenuPager.MenuPagerAdapter);
		pager.setCurrentItem(1, false);
		settle();
		click(((FitAppMenuPager.MenuPagerAdapter) pager.getAdapter()).getRegisteredFragment(1).getView()
				.findViewById(R.id.foodAdd));
		FitAppFoodEditorActivity editor = next(home, FitAppFoodEditorActivity.class);
		((EditText) editor.findViewById(R.id.food_name_edit)).setText(name);
		((EditText) editor.findViewById(R.id.food_desc_edit)).setText("mine");
		enterValue(editor.findViewById(R.id.food_prot_edit), prot);
		enterValue(editor.findViewById(R.id.food_carb_edit), carb);
		enterValue(editor.findViewById(R.id.food_fat_edit), fat);
		enterValue(editor.findViewById(R.id.food_calor_edit), cal);
		editor.findViewById(R.id.save_food_btn).performClick();
		// Hands the food editor's result back to home.
		returnResult(home, editor);
	}

	private void writeFile(String name, String... lines) throws Exception {
		Files.write(new File(dir, name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	private List<String> readFile(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
	}

	/** Taps the options button and the popup row that reads the given string. */
	private void option(int label) {
		home.findViewById(R.id.homePrefsBtn).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listPopup);
		// Rows are matched by their shown text, not by position; a missing label fails the test.
		for (int i = 0; i < list.getCount(); i++) {
			if (app.getString(label).equals(list.getItemAtPosition(i))) {
				pickInPopup(i);
				assertFalse(popup.isShowing());
				return;
			}
		}
		throw new AssertionError("no option " + app.getString(label));
	}

	/** Types a name in the FileNameDialog that is showing (second name too for type 3) and taps OK. */
	private void fileNames(String... names) {
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.filenameEdit)).setText(names[0]);
		// Only the two-name dialog, shown when both CSV types are exported, has a second field.
		if (names.length > 1) {
			((EditText) dialog.findViewById(R.id.filenameEdit_bis)).setText(names[1]);
		}
		dialog.findViewById(R.id.buttonOk).performClick();
	}

	/** Ticks the given rows of the import/export choice dialog and taps OK. */
	private void tick(int... rows) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the checkbox items; with no rows given, OK is tapped with nothing ticked.
		for (int row : rows) {
			shadowOf(dialog).clickOnItem(row);
		}
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** Home asked the file chooser for this request: the file is picked there and handed back. */
	private void choose(int request, String fileName) {
		// Consumes home's next intent started for a result. The tests expect request 8 for loading
		// a backup, 9 for the exercise CSV and 10 for the food CSV.
		assertEquals(request, shadowOf(home).getNextStartedActivityForResult().requestCode);
		FileChooserActivity chooser = next(home, FileChooserActivity.class);
		ListView list = chooser.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (fileName.equals(list.getItemAtPosition(i))) {
				// Tapping the matching file must finish the chooser before its result goes back to
				// home.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				assertTrue(chooser.isFinishing());
				returnResult(home, chooser);
				return;
			}
		}
		throw new AssertionError(fileName + " not listed");
	}

	/** Waits for the n-th toast from now on and returns its text. */
	private String toasts(int before, int n) {
		// before is the toast count taken before the action, so earlier toasts do not count. For
		// example, exporting both files waits for before + 2.
		waitFor(() -> ShadowToast.shownToastCount() >= before + n);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void saveBackupWritesTheDatabaseToTheAppFolder() throws Exception {
		addExercise("Cable fly");
		option(R.string.save_backup);
		// The typed name gets the .db suffix, so mine becomes mine.db.
		fileNames("mine");

		assertEquals(app.getString(R.string.backup_saved), ShadowToast.getTextOfLatestToast());
		// The backup file is opened on its own, read-only, so its contents are checked apart from
		// the app.
		SQLiteDatabase backup = SQLiteDatabase.openDatabase(new File(dir, "mine.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = backup.rawQuery("SELECT COUNT(*) FROM ejercicios WHERE nombre = 'Cable fly'", null)) {
			c.moveToFirst();
			assertEquals(1, c.getInt(0));
		}
		backup.close();
	}

	@Test
	public void loadBackupReplacesTheDatabaseAndTheTabShowsIt() throws Exception {
		// The workout tab on its exercise catalogue page, empty yet
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		pager.setCurrentItem(1, false);
		settle();
		final ListView list = ((ListFragment) ((FitAppRoutinePager.RoutinePagerAdapter) pager.getAdapter())
				.getRegisteredFragment(1)).getListView();
		// The catalogue's first load is awaited so that a later count change can only come from
		// loading the backup.
		waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null);
		addExercise("Cable fly");
		// old.db holds Cable fly. The live table is then emptied and Later row added, so only a
		// real replacement leaves Cable fly alone.
		SQLiteDatabaseHelper.getInstance(app).exportDatabase(new File(dir, "old.db"));
		db().delete("ejercicios", null, null);
		addExercise("Later row");

		option(R.string.load_backup);
		choose(8, "old.db");

		assertEquals(app.getString(R.string.backup_loaded), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("SELECT COUNT(*) FROM ejercicios WHERE nombre = 'Later row'"));
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Column 1 of the row's cursor holds the name.
		assertEquals("Cable fly", ((Cursor) list.getAdapter().getItem(0)).getString(1));
	}

	@Test
	public void importOfBothChainsTheTwoChoosersAndAddsTheRows() throws Exception {
		// Group and type are given by name, and the columns beyond the header list muscles.
		// Shoulders and Triceps must become muscle ids 1 and 4.
		writeFile("ex.csv", EX_HEADER, "\"Cable fly\",\"Arms wide\",\"chest\",\"Reps and weight\",\"Yes\",\"Shoulders\",\"Triceps\"");
		writeFile("fd.csv", FOOD_HEADER, "\"Lentils\",\"9\",\"0\",\"20\",\"1\",\"0\",\"0\",\"116\",\"4\",\"Boiled\",\"Yes\"");
		int before = ShadowToast.shownToastCount();
		option(R.string.import_csv);
		// With both boxes ticked, the exercise chooser comes first and the food chooser starts
		// only after that import.
		tick(0, 1);
		choose(9, "ex.csv");
		assertEquals(app.getString(R.string.import_done), toasts(before, 1));
		choose(10, "fd.csv");
		assertEquals(app.getString(R.string.import_done), toasts(before, 2));

		assertEquals(1, count("SELECT COUNT(*) FROM ejercicios WHERE nombre = 'Cable fly' AND idGrupoMuscular = 3"
				+ " AND idTipoEjercicio = 1 AND creadoPorUsuario = 1"));
		assertEquals(2, count("SELECT COUNT(*) FROM musculosEnEjercicio m JOIN ejercicios e ON e._id = m.idEjercicio"
				+ " WHERE e.nombre = 'Cable fly' AND m.idMusculo IN (1, 4)"));
		assertEquals(1, count("SELECT COUNT(*) FROM alimentos WHERE nombre = 'Lentils' AND proteinasKg = 9"
				+ " AND caloriasLbs = 4 AND creadoPorUsuario = 1"));
	}

	@Test
	public void importRefusesAWholeExerciseFileWithAnUnknownMuscleGroup() throws Exception {
		// The first row alone is valid, but the unknown Neck group in the second row must stop the
		// whole file, so no exercise is kept.
		writeFile("ex.csv", EX_HEADER, "\"Cable fly\",\"d\",\"Chest\",\"Time\",\"No\"",
				"\"Neck roll\",\"d\",\"Neck\",\"Time\",\"No\"");
		int before = ShadowToast.shownToastCount();
		option(R.string.import_csv);
		tick(0, 1);
		choose(9, "ex.csv");

		assertEquals(app.getString(R.string.error_import), toasts(before, 1));
		assertEquals(0, count("SELECT COUNT(*) FROM ejercicios"));
		// The food import chained after the exercises is not offered after a failure
		assertNull(shadowOf(home).getNextStartedActivityForResult());
	}

	@Test
	public void importRefusesAWholeFoodFileWithANonNumber() throws Exception {
		// The same holds for foods: "some" sits in the protein column of the second row.
		writeFile("fd.csv", FOOD_HEADER, "\"Lentils\",\"9\",\"0\",\"20\",\"1\",\"0\",\"0\",\"116\",\"4\",\"Boiled\",\"Yes\"",
				"\"Beans\",\"some\",\"0\",\"20\",\"1\",\"0\",\"0\",\"116\",\"4\",\"Boiled\",\"Yes\"");
		int before = ShadowToast.shownToastCount();
		option(R.string.import_csv);
		tick(1);
		choose(10, "fd.csv");

		assertEquals(app.getString(R.string.error_import), toasts(before, 1));
		assertEquals(0, count("SELECT COUNT(*) FROM alimentos"));
	}

	@Test
	public void importWithNoBoxTickedAsksToSelectOne() {
		option(R.string.import_csv);
		tick();
		assertEquals(app.getString(R.string.select_one), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivityForResult());
	}

	@Test
	public void exportOfBothWritesTheTwoFilesInTheImportFormat() throws Exception {
		addExercise("Cable fly");
		// A user-made food with float *Lbs values (per-100 g value times 0.03527396)
		insert("alimentos", "nombre", "Tofu", "proteinasKg", 8, "carbohidratosKg", 2, "grasasKg", 4,
				"caloriasKg", 76, "proteinasLbs", 8 * 0.03527396F, "carbohidratosLbs", 2 * 0.03527396F,
				"grasasLbs", 4 * 0.03527396F, "caloriasLbs", 76 * 0.03527396F, "descripcion", "mine",
				"creadoPorUsuario", 1, "eliminado", 0);
		// 8*0.03527396 = 0.2821..., 2*... = 0.0705..., 4*... = 0.1410... and 76*... = 2.6808...,
		// so TOFU_ROW matches these by prefix with a regex.
		int before = ShadowToast.shownToastCount();
		option(R.string.export_csv);
		tick(0, 1);
		fileNames("ex", "fd");
		// Two done toasts, one for each file.
		assertEquals(app.getString(R.string.export_done), toasts(before, 2));

		// Group 3 exports as Chest, type 1 as Reps and weight, and muscle 4 as Triceps.
		assertEquals(Arrays.asList(EX_HEADER, "\"Cable fly\",\"d\",\"Chest\",\"Reps and weight\",\"Yes\",\"Triceps\""),
				readFile("ex.csv"));
		List<String> food = readFile("fd.csv");
		assertEquals(2, food.size());
		assertEquals(FOOD_HEADER, food.get(0));
		assertTrue(food.get(1), food.get(1).matches(TOFU_ROW));
	}

	@Test
	public void foodsMadeInTheEditorExportAndImportBack() throws Exception {
		makeFoodInEditor("Tofu", 8, 2, 4, 76);
		makeFoodInEditor("Seitan", 25, 14, 2, 370);
		int exported = ShadowToast.shownToastCount();
		option(R.string.export_csv);
		tick(1);
		fileNames("food");
		assertEquals(app.getString(R.string.export_done), toasts(exported, 1));
		List<String> food = readFile("food.csv");
		// Header plus the two foods, with Tofu first.
		assertEquals(3, food.size());
		assertTrue(food.get(1), food.get(1).matches(TOFU_ROW));
		// Deleted in the editor: the rows are only flagged
		db().execSQL("UPDATE alimentos SET eliminado = 1");

		int before = ShadowToast.shownToastCount();
		option(R.string.import_csv);
		tick(1);
		choose(10, "food.csv");
		assertEquals(app.getString(R.string.import_done), toasts(before, 1));

		assertEquals(2, count("SELECT COUNT(*) FROM alimentos WHERE eliminado = 0 AND creadoPorUsuario = 1"));
		// 370 * 0.03527396 = 13.0514, checked within 0.001.
		assertEquals(1, count("SELECT COUNT(*) FROM alimentos WHERE eliminado = 0 AND nombre = 'Seitan'"
				+ " AND caloriasKg = 370 AND ABS(caloriasLbs - 13.0514) < 0.001 AND descripcion = 'mine'"));
	}

	/** Picks an entry of a ListPreference as a user would: its row, then the dialog's list. */
	private void setPreference(PreferenceActivity settings, int key, int entry) {
		ListPreference pref = (ListPreference) settings.findPreference(app.getString(key));
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The row is found by identity with the preference object, and the click opens its
			// entry dialog.
			if (list.getItemAtPosition(i) == pref) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		// Once on screen, a tap on an entry stores it and closes the dialog (with a post to its window)
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> dialog.getWindow().getDecorView().isAttachedToWindow());
		shadowOf(dialog).clickOnItem(entry);
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void preferencesStoreUnitsAndChronoAlertAndRegistrationFollowsTheUnits() {
		option(R.string.preferences);
		FitAppSettingsActivity settings = next(home, FitAppSettingsActivity.class);
		setPreference(settings, R.string.preference_units_key, 1);
		setPreference(settings, R.string.preference_chrono_key, 2);
		// ListPreference stores entry values as strings, so entry 1 of units reads "1".
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(app.getString(R.string.preference_units_key), null));
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(app.getString(R.string.preference_chrono_key), null));

		// Registration (no user yet) labels the height in inches
		app.getSharedPreferences("com.ralvetia.fitapp.savedata", 0).edit().clear().commit();
		FitAppUserRegistrationActivity registration = Robolectric
				.buildActivity(FitAppUserRegistrationActivity.class).setup().get();
		// Units value "1" labels the height in inches.
		assertEquals(app.getString(R.string.height) + " (in)", text(registration, R.id.heightLabel));

		// and its height wheel runs up to 120 in (300 with cm)
		registration.findViewById(R.id.heightEdit).performClick();
		// The wheel holds one item per value, 120 with inches.
		assertEquals(120, ((WheelView) latestDialog().findViewById(R.id.value_enter_wheel))
				.getViewAdapter().getItemsCount());
	}
}
