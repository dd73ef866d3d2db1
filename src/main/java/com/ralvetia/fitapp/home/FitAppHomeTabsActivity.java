package com.ralvetia.fitapp.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.diet.FitAppMenuPager;
import com.ralvetia.fitapp.measures.BodyFatCalculatorView;
import com.ralvetia.fitapp.measures.FitAppMeasurePager;
import com.ralvetia.fitapp.routine.FitAppRoutinePager;
import com.ralvetia.fitapp.settings.FitAppSettingsActivity;
import com.ralvetia.fitapp.stats.FitAppStatsPager;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.calendar.CalendarView;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.file.CSVReader;
import com.ralvetia.fitapp.util.filechooser.FileChooserActivity;
import com.ralvetia.fitapp.util.view.FileNameDialog;
import com.ralvetia.fitapp.util.view.FitAppFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public class FitAppHomeTabsActivity extends FragmentActivity implements
		BodyFatCalculatorView.OnBmcSavedListener, CalendarView.OnDayClickedListener {

	// Tags constants
	private static final String[] FRAGMENT_TAGS = { "Routine", "Measure",
			"Menu", "Stats" };
	// Drawables for the tabs
	private static final int TAB_DRAWABLES[] = { R.drawable.ic_tab_workout,
			R.drawable.ic_tab_body, R.drawable.ic_tab_food,
			R.drawable.ic_tab_stats };
	// Type of exercises constant
	private static final int EXERCISE_TYPES[] = { R.string.ex_type_reps_weight,
			R.string.ex_type_reps, R.string.ex_type_cardio };
	// Array of muscle groups
	private static final int MUSCLES_GROUP[] = { R.string.none,
			R.string.shoulder_group, R.string.back_group,
			R.string.chest_group, R.string.triceps_group,
			R.string.forearm_group, R.string.biceps_group,
			R.string.abdominal_group, R.string.buttocks_group,
			R.string.upper_leg_group, R.string.lower_leg_group };
	// Array of Tab names
	private static final int TAB_NAMES[] = { R.string.tab_workout,
			R.string.tab_measures, R.string.tab_diet, R.string.tab_stats };
	// Options for settings menu
	private static final int OPTION_NAMES[] = { R.string.load_backup,
			R.string.save_backup, R.string.import_csv, R.string.export_csv,
			R.string.preferences,

	};

	// Actual TAB that is being shown
	private int lastTabPos;

	// Array of messages for UI elements: tabs and menus
	private String[] tabNames = new String[TAB_NAMES.length];
	private String[] optionNames = new String[OPTION_NAMES.length];
	// Actual background for the tab that is being pressed
	public int calendarBackground;
	// Array of workout types
	private String[] exTypes = new String[EXERCISE_TYPES.length];
	// Array of muscle groups names
	private String[] musclesGroup = new String[MUSCLES_GROUP.length];
	public int statsExerciseId = -1;
	// The popup window to show lists of options
	private PopupWindow popupWindow;
	// List of selected options in import/export CSV dialog
	private boolean[] checked;
	// The actual layout id of the FrameLayout that contains the current
	// fragment in the center of the app
	private int mContainerId;
	// Manager of the fragments
	private FragmentManager mFragmentManager;
	// List of possible tabs, its tag name and the background when it's
	// selected
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	private InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		// Init tabs elements
		mFragmentManager = getSupportFragmentManager();
		mContainerId = R.id.frame_content;

		// The list order here must match TAB_NAMES, TAB_DRAWABLES and FRAGMENT_TAGS, since all of
		// them are indexed by lastTabPos.
		mTabs.add(new TabInfo(FRAGMENT_TAGS[0], FitAppRoutinePager.class,
				R.color.dark_blue_solid));
		mTabs.add(new TabInfo(FRAGMENT_TAGS[1], FitAppMeasurePager.class,
				R.color.dark_red_solid));
		mTabs.add(new TabInfo(FRAGMENT_TAGS[2], FitAppMenuPager.class,
				R.color.dark_green_solid));
		mTabs.add(new TabInfo(FRAGMENT_TAGS[3], FitAppStatsPager.class,
				R.color.yellow_solid));

		// Start on the first tab
		lastTabPos = 0;

		// Restore state
		if (savedInstanceState != null) {
			calendarBackground = savedInstanceState.getInt("backgroundResource");
			statsExerciseId = savedInstanceState.getInt("exerciseId");
			// The restored position drives the selector text, icon and which tab handlers address
			// below, so it must be read before those lines run.
			lastTabPos = savedInstanceState.getInt("lastTabPosition");
		}

		// Obtain the string array for the tab names
		for (int i = 0; i < TAB_NAMES.length; i++) {
			tabNames[i] = getString(TAB_NAMES[i]);
		}
		// Obtain the string array for the settings options
		for (int i = 0; i < OPTION_NAMES.length; i++) {
			optionNames[i] = getString(OPTION_NAMES[i]);
		}
		// Obtain the string array for the muscle names
		for (int i = 0; i < MUSCLES_GROUP.length; i++) {
			musclesGroup[i] = getString(MUSCLES_GROUP[i]);
		}

		// Obtain the string array for the workout type names
		for (int i = 0; i < EXERCISE_TYPES.length; i++) {
			exTypes[i] = getString(EXERCISE_TYPES[i]);
		}

		// Add the function of the image selection to the TextView
		final Button tabSelector = (Button) findViewById(R.id.homeSelector);
		tabSelector.setText(tabNames[lastTabPos]);
		tabSelector.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(TAB_DRAWABLES[lastTabPos]), null, null, null);

		tabSelector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTabSelectorPopup(v, tabNames,
						new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long rowId) {
								// Dismiss the popup
								popupWindow.dismiss();
								// Picking the tab already shown only closes the popup, so its
								// fragment keeps its state.
								if (position != lastTabPos) {
									// Update the lastPos
									lastTabPos = position;
									// Update the selector itself
									tabSelector.setText(tabNames[lastTabPos]);
									tabSelector.setCompoundDrawablesWithIntrinsicBounds(
											getResources().getDrawable(
													TAB_DRAWABLES[lastTabPos]),
											null, null, null);
									tabSelector.invalidate();
									// Display the new tab
									replaceCurrentFragment();
								}
							}
						}, v.getMeasuredWidth());
			}
		});

		// Add the functionality of showing the settings menu when the image is
		// selected
		ImageView optionSelector = (ImageView) findViewById(R.id.homePrefsBtn);
		optionSelector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionBarPopup(v, optionNames, optionListener);
			}
		});

		// On recreation the FragmentManager restores the existing fragment itself; adding it again
		// here would stack a second copy in the container.
		if (savedInstanceState == null)
			addCurrentFragment();

		// Look up the AdView as a resource and load a request.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Create the interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Create ad request.
		adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);
	}

	public void displayInterstitial() {
		// If Ads are loaded, show Interstitial else show nothing.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	private void addCurrentFragment() {
		TabInfo newTab = mTabs.get(lastTabPos);
		// calendarBackground follows the current tab so fragments can read it; it is saved in
		// onSaveInstanceState.
		calendarBackground = newTab.bgRes;
		Fragment fragment = Fragment.instantiate(this, newTab.clss.getName());
		mFragmentManager.beginTransaction()
				.add(mContainerId, fragment, newTab.tag).commit();
	}

	private void replaceCurrentFragment() {
		TabInfo newTab = mTabs.get(lastTabPos);
		// replace removes the previous tab's fragment, so only one tab fragment lives in the
		// container at a time.
		calendarBackground = newTab.bgRes;
		Fragment fragment = Fragment.instantiate(this, newTab.clss.getName());
		mFragmentManager.beginTransaction()
				.replace(mContainerId, fragment, newTab.tag).commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onPause() {
		// The shared database helper is closed only when the activity is really ending, not on a
		// temporary pause.
		if (isFinishing()) {
			SQLiteDatabaseHelper.getInstance(this).close();
		}
		super.onPause();
	}

	/**
	 * Funcion que guarda el estado de la actividad
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in onCreate, or the tab, background and selected
		// exercise reset after rotation.
		savedInstanceState.putInt("backgroundResource", calendarBackground);
		savedInstanceState.putInt("exerciseId", statsExerciseId);
		savedInstanceState.putInt("lastTabPosition", lastTabPos);
	}

	/**
	 * Muestra un popup en una posicion de la pantalla con las opciones
	 * correspondientes y define que hacer cuando se seleccione alguna de ellas,
	 * similar a un spinner
	 * 
	 * @param v
	 */
	private void showActionBarPopup(View v, String[] data,
			OnItemClickListener clickListener) {
		// Initialize a new instance of LayoutInflater service
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Inflate the custom layout/view
		View customView = inflater.inflate(R.layout.actionbar_popup, null);

		ListView list = (ListView) customView.findViewById(R.id.listPopup);

		list.setAdapter(new ArrayAdapter<String>(this,
				R.layout.actionbar_text, data));
		list.setOnItemClickListener(clickListener);

		// Measure the view to obtain its width
		customView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		// Initialize a new instance of popup window
		popupWindow = new PopupWindow(customView, customView.getMeasuredWidth(),
				LayoutParams.WRAP_CONTENT, true);

		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.grey_rect));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(v);
	}

	/**
	 * Muestra un popup en una posicion de la pantalla con las opciones
	 * correspondientes y define que hacer cuando se seleccione alguna de ellas,
	 * similar a un spinner
	 * 
	 * @param v
	 */
	private void showTabSelectorPopup(View v, String[] data,
			OnItemClickListener clickListener, int width) {
		// Initialize a new instance of LayoutInflater service
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Inflate the custom layout/view
		View customView = inflater.inflate(R.layout.popup_dropdown, null);

		ListView list = (ListView) customView.findViewById(R.id.listPopup);

		list.setAdapter(new TabAdapter(this, data));
		list.setOnItemClickListener(clickListener);

		// Measure the view to obtain its width
		customView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		// Initialize a new instance of popup window
		popupWindow = new PopupWindow(customView, customView.getMeasuredWidth(),
				LayoutParams.WRAP_CONTENT, true);

		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.grey_rect));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(v);
	}

	static class TabAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;

		public TabAdapter(Context context, String[] data) {
			super(context, R.layout.actionbar_text, data);
			inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tabView = (TextView) inflater.inflate(
					R.layout.actionbar_text, null);
			tabView.setText(getItem(position));
			tabView.setPadding(0, 0, 6, 0);
			tabView.setCompoundDrawablesWithIntrinsicBounds(tabView
					.getContext().getResources()
					.getDrawable(TAB_DRAWABLES[position]), null, null, null);
			return tabView;
		}

	}

	/**
	 * Define las acciones a realizar cuando se selecciona una de las acciones
	 * por el popup que aparece sobre la ActionBar
	 */
	private OnItemClickListener optionListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {
			// Dismiss the popup
			popupWindow.dismiss();
			// Positions follow the order of OPTION_NAMES: load backup, save backup, import CSV,
			// export CSV, preferences.
			switch (position) {
			case 0:
				// Start the FileChooserActivity to import the backup db
				startActivityForResult(new Intent(FitAppHomeTabsActivity.this,
						FileChooserActivity.class), Utils.BACKUP_PICK_REQUEST);
				break;
			case 1:
				FileNameDialog nameDialog = new FileNameDialog(
						FitAppHomeTabsActivity.this, FileNameDialog.DIALOG_TYPE_BACKUP);
				nameDialog.show();
				break;
			case 2:
				// AlertDialog to choose which content to import
				createFilterDialog(
						getString(R.string.select_import_data),
						true);
				break;
			case 3:
				// Export is offered only when external storage can be written; otherwise the tap
				// does nothing.
				if (Utils.isExternalStorageWritable()) {
					// Alert Dialog to choose which content to export
					createFilterDialog(
							getString(R.string.select_export_data),
							false);
				}
				break;
			case 4:
				Intent i = new Intent(FitAppHomeTabsActivity.this,
						FitAppSettingsActivity.class);
				startActivity(i);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Esta funcion es llamada al retomar la ejecucion de la actividad, es
	 * decir, cuando viene otra actividad y se cierra la misma
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dependiendo la actividad, el resultado es diferente
		if (requestCode == Utils.BACKUP_PICK_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// Si la actividad devolvio la ejecucion correctamente, obtener
				// la ruta del archivo seleccionado
				String path = data.getStringExtra("path");
				try {
					// Importar el archivo a la base de datos
					SQLiteDatabaseHelper.getInstance(this).importDatabase(path);
					Toast.makeText(this, R.string.backup_loaded,
							Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					// Si surge algun error, mostrar error
					Log.e(getClass().getSimpleName(), "Error de importacion",
							e);
					Toast.makeText(this, R.string.error_load_backup,
							Toast.LENGTH_SHORT).show();
				}
				// After loading a backup, the visible tab must reload its data: a missing or
				// detached fragment is rebuilt, otherwise it is told about the result directly.
				TabInfo tab = mTabs.get(lastTabPos);
				Fragment fragment = mFragmentManager
						.findFragmentByTag(tab.tag);
				if (fragment == null || fragment.isDetached())
					replaceCurrentFragment();
				else
					fragment.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == Utils.EX_CSV_PICK_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				String path = data.getStringExtra("path");
				// Initialize special task for importing the files in background
				ImportExercisesFromCSVTask importFromCSV = new ImportExercisesFromCSVTask(
						checked[1]);
				importFromCSV.execute(path);
			}
		} else if (requestCode == Utils.FOOD_CSV_PICK_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				String path = data.getStringExtra("path");
				// Initialize special task for importing the files in background
				ImportFoodFromCSVTask importFromCSV = new ImportFoodFromCSVTask();
				importFromCSV.execute(path);
			}
		} else if (requestCode == Utils.PICK_EXERCISE_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// Obtain the exercise selected from the exerciseSelector in
				// StatsPager if not loss the Exercise Image
				statsExerciseId = data.getIntExtra("exerciseSelected", -1);
				TabInfo tab = mTabs.get(lastTabPos);
				Fragment fragment = mFragmentManager
						.findFragmentByTag(tab.tag);
				if (fragment == null || fragment.isDetached())
					replaceCurrentFragment();
				else
					fragment.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			// Results for requests not handled above are forwarded to the fragment of the current
			// tab.
			TabInfo tab = mTabs.get(lastTabPos);
			Fragment fragment = mFragmentManager.findFragmentByTag(tab.tag);
			if (fragment == null || fragment.isDetached())
				replaceCurrentFragment();
			else
				fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Interface callback cuando se selecciona un dia desde el calendario &
	 * fecha
	 */
	@Override
	public void onDayClicked(int newYear, int newMonth, int newDay) {
		TabInfo tab = mTabs.get(lastTabPos);
		Fragment fragment = mFragmentManager.findFragmentByTag(tab.tag);
		if (fragment == null || fragment.isDetached())
			replaceCurrentFragment();
		else
			((FitAppFragment) fragment).onDayClicked(newYear, newMonth, newDay);
	}

	/**
	 * Interface callback for Saving Body measure change
	 */
	@Override
	public void onBmcSaved() {
		TabInfo tab = mTabs.get(lastTabPos);
		Fragment fragment = mFragmentManager.findFragmentByTag(tab.tag);
		// Only the measure pager can handle this callback; on any other tab the current fragment
		// is simply rebuilt.
		if (fragment == null || fragment.isDetached()
				|| !(fragment instanceof FitAppMeasurePager))
			replaceCurrentFragment();
		else
			((FitAppMeasurePager) fragment).onBmcSaved();
	}

	/**
	 * Funcion que crea un Alert Dialog para seleccionar que ejercicios
	 * exportar, tanto ejercicios como alimentos / ambos
	 */

	public void createFilterDialog(final String title, final boolean isImport) {

		// Initially no items checked
		checked = new boolean[2];

		// Start creating the AlertDialog
		AlertDialog.Builder filterDialog = new AlertDialog.Builder(FitAppHomeTabsActivity.this);

		filterDialog.setTitle(title)
				.setMultiChoiceItems(
						new String[] { getString(R.string.export_ex),
								getString(R.string.export_food) },
						checked, new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// The array passed to setMultiChoiceItems holds the initial state;
								// this listener copies each toggle back into it so the OK button
								// reads the current choice.
								if (isChecked)
									checked[which] = true;
								else
									checked[which] = false;

							}

						})
				.setIcon(R.drawable.ic_launcher)

				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// At least one option must be selected
								if (!checked[0] && !checked[1]) {
									Toast.makeText(FitAppHomeTabsActivity.this,
											R.string.select_one,
											Toast.LENGTH_SHORT).show();
								} else {
									dialog.dismiss();
									if (isImport) {
										Intent intent = new Intent(FitAppHomeTabsActivity.this,
												FileChooserActivity.class);
										// Exercises take priority: with both boxes ticked,
										// EX_CSV_PICK_REQUEST starts the exercise import, which
										// then chains FOOD_CSV_PICK_REQUEST for food.
										if (checked[0])
											startActivityForResult(intent, Utils.EX_CSV_PICK_REQUEST);
										else
											startActivityForResult(intent, Utils.FOOD_CSV_PICK_REQUEST);
									} else {
										int type;
										if (checked[0] && checked[1])
											type = FileNameDialog.DIALOG_TYPE_EX_FOOD_CSV;
										else if (checked[0])
											type = FileNameDialog.DIALOG_TYPE_EX_CSV;
										else
											type = FileNameDialog.DIALOG_TYPE_FOOD_CSV;
										FileNameDialog nameDialog = new FileNameDialog(
												FitAppHomeTabsActivity.this, type);
										nameDialog.show();
									}

								}
							}
						})

				.setNegativeButton(R.string.dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// Create the AlertDialog object and show it
		filterDialog.create().show();
	}

	public class ImportExercisesFromCSVTask extends
			AsyncTask<String, Void, Boolean> {

		/**
		 * The progress dialog is bound to this activity and shown until onPostExecute dismisses
		 * it.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				FitAppHomeTabsActivity.this);

		private boolean importFoodAfter;

		public ImportExercisesFromCSVTask(boolean importFoodAfter) {
			this.importFoodAfter = importFoodAfter;
		}

		// can use UI thread here
		protected void onPreExecute() {
			this.dialog.setMessage(getString(R.string.importing));
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		protected Boolean doInBackground(final String... filepaths) {
			File file = new File(filepaths[0]);
			try {
				CSVReader reader = new CSVReader(new InputStreamReader(
						new FileInputStream(file), Charset.forName("UTF-8")));

				SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
						FitAppHomeTabsActivity.this).getWritableDatabase();

				String[] line;
				// Load the first line and do nothing with it
				reader.readNext();

				ContentValues exercise = new ContentValues();
				ContentValues musclesEx = new ContentValues();
				Cursor c = null;

				db.beginTransaction();

				try {
					while ((line = reader.readNext()) != null) {
						// Awful way to ensure that the exercise does not
						// exists
						c = db
								.query("ejercicios",
										new String[] { "nombre" },
										"LOWER(nombre) = ? AND eliminado = 0",
										new String[] { line[0].toLowerCase(Locale
												.getDefault()) }, null, null,
										null, null);
						// Rows whose name already exists among non-deleted exercises are skipped
						// without error, ignoring case, so importing the same file twice adds
						// nothing the second time.
						if (c.getCount() == 0) {

							// Add the exercise data
							exercise.clear();

							exercise.put("nombre", line[0]);
							exercise.put("descripcion", line[1]);
							// The muscle group id is the position of the matching name in
							// MUSCLES_GROUP, so the CSV must use the localized names shown in the
							// app; any unmatched name makes the whole import return false and
							// nothing is committed, because setTransactionSuccessful is never
							// reached.
							int id = lookForIdMuscle(line[2]);
							if (id == -1)
								return false;
							exercise.put("idGrupoMuscular", id);
							// Exercise type ids start at 1, unlike muscle ids: the second entry of
							// EXERCISE_TYPES is stored as 2.
							id = lookForIdType(line[3]);
							if (id == -1)
								return false;
							exercise.put("idTipoEjercicio", id);
							String createdByUserText = line[4].toLowerCase(Locale.getDefault());
							String si = getString(R.string.yes).toLowerCase(
									Locale.getDefault());
							// Only the localized word for yes, in any case, marks the exercise as
							// user-created; any other text stores 0.
							if (createdByUserText.equals(si))
								id = 1;
							else
								id = 0;

							exercise.put("creadoPorUsuario", id);
							exercise.put("eliminado", 0);

							// Insert the exercise without the muscles, they
							// will be added later
							long idEj = db.insert("ejercicios", null, exercise);
							if (idEj == -1)
								return false;

							// Add other muscles worked by this exercise
							switch (line.length) {
							case 5:
								break;
							default:
								for (int i = 5; i < line.length; i++) {
									musclesEx.clear();
									int idMuscle = lookForIdMuscle(line[i]);
									if (idMuscle == -1)
										return false;

									musclesEx.put("idMusculo", idMuscle);
									musclesEx.put("idEjercicio", idEj);

									db.insert("musculosEnEjercicio", null,
											musclesEx);
								}
								break;
							}

						}
						c.close();
					}

					// Only reached when every row was read and inserted; any early return or
					// exception leaves the transaction unmarked, so endTransaction in the finally
					// block rolls back every row from this file.
					db.setTransactionSuccessful();
					return true;
				} catch (Exception e) {
					Log.d(getClass().getSimpleName(),
							"Error importando CSV");
					return false;
				} finally {
					db.endTransaction();
					// Closing the reader and the row's cursor here runs after every outcome of
					// the inner block, including early returns.
					reader.close();
					if (c != null)
						c.close();
				}
			} catch (SQLException e) {
				Log.e("MainActivity", e.getMessage(), e);
				return false;
			} catch (IOException io) {
				Log.e("MainActivity", io.getMessage(), io);
				return false;
			}
		}

		// can use UI thread here
		protected void onPostExecute(final Boolean success) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			if (success) {
				Toast.makeText(FitAppHomeTabsActivity.this,
						R.string.import_done, Toast.LENGTH_SHORT).show();
				TabInfo tab = mTabs.get(lastTabPos);
				Fragment fragment = mFragmentManager
						.findFragmentByTag(tab.tag);
				if (fragment == null || fragment.isDetached())
					replaceCurrentFragment();
				else
					fragment.onActivityResult(Utils.EX_CSV_PICK_REQUEST, Activity.RESULT_OK,
							null);
				if (importFoodAfter) {
					// Start the FileChooserActivity to import the food CSV
					Intent intent = new Intent(FitAppHomeTabsActivity.this,
							FileChooserActivity.class);
					startActivityForResult(intent, Utils.FOOD_CSV_PICK_REQUEST);
				}
			} else {
				Toast.makeText(FitAppHomeTabsActivity.this,
						R.string.error_import, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Returns the id of the exercise type with the given name, or -1 if
		 * none matches
		 */
		private int lookForIdType(String name) {
			// Comparison ignores case in the default locale on both sides.
			for (int i = 0; i < exTypes.length; i++) {
				String n = exTypes[i].toLowerCase(Locale.getDefault());
				if (name.toLowerCase(Locale.getDefault()).equals(n))
					return i + 1;
			}
			return -1;
		}

		/**
		 * Returns the id of the muscle group with the given name, or -1 if
		 * none matches
		 */
		private int lookForIdMuscle(String name) {
			// Index 0 is the "none" group, so a CSV naming it gets muscle id 0.
			for (int i = 0; i < musclesGroup.length; i++) {
				String n = musclesGroup[i].toLowerCase(Locale.getDefault());
				if (name.toLowerCase(Locale.getDefault()).equals(n))
					return i;
			}
			return -1;
		}
	}

	public class ImportFoodFromCSVTask extends
			AsyncTask<String, Void, Boolean> {

		private final ProgressDialog dialog = new ProgressDialog(
				FitAppHomeTabsActivity.this);

		// can use UI thread here
		protected void onPreExecute() {
			this.dialog.setMessage(getString(R.string.importing));
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		protected Boolean doInBackground(final String... filepaths) {
			File file = new File(filepaths[0]);
			try {
				CSVReader reader = new CSVReader(new InputStreamReader(
						new FileInputStream(file), Charset.forName("UTF-8")));

				SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
						FitAppHomeTabsActivity.this).getWritableDatabase();

				String[] line;
				// Load the first line and do nothing with it
				reader.readNext();

				ContentValues food = new ContentValues();
				Cursor c = null;

				db.beginTransaction();

				try {
					while ((line = reader.readNext()) != null) {
						// Awful way to ensure that the food does not
						// exists
						/*
						 * 0 nombre 1 proteinasKg 2 proteinasLbs 3
						 * carbohidratosKg 4 carbohidratosLbs 5 grasasKg 6
						 * grasasLbs 7 caloriasKg 8 caloriasLbs 9 descripcion
						 */
						c = db
								.query("alimentos",
										new String[] { "nombre" },
										"LOWER(nombre) = ? AND eliminado = 0",
										new String[] { line[0].toLowerCase(Locale
												.getDefault()) }, null, null,
										null, null);
						// Same duplicate rule as for exercises: existing non-deleted food names
						// are skipped, ignoring case.
						if (c.getCount() == 0) {

							// Add the food data
							food.clear();

							food.put("nombre", line[0]);
							// A blank or non-numeric value throws NumberFormatException, which the
							// generic catch turns into a failed import and a rollback.
							food.put("proteinasKg", Integer.valueOf(line[1]));
							food.put("proteinasLbs", Float.valueOf(line[2]));
							food.put("carbohidratosKg", Integer.valueOf(line[3]));
							food.put("carbohidratosLbs", Float.valueOf(line[4]));
							food.put("grasasKg", Integer.valueOf(line[5]));
							food.put("grasasLbs", Float.valueOf(line[6]));
							food.put("caloriasKg", Integer.valueOf(line[7]));
							food.put("caloriasLbs", Float.valueOf(line[8]));
							food.put("descripcion", line[9]);

							int createdByUser = 0;
							String createdByUserText = line[10].toLowerCase(Locale
									.getDefault());
							String si = getString(R.string.yes).toLowerCase(
									Locale.getDefault());
							if (createdByUserText.equals(si))
								createdByUser = 1;

							food.put("creadoPorUsuario", createdByUser);
							food.put("eliminado", 0);

							// Insert the food
							db.insert("alimentos", null, food);
						}
						c.close();
					}

					db.setTransactionSuccessful();
					return true;
				} catch (Exception e) {
					Log.d(getClass().getSimpleName(),
							"Error importando CSV");
					return false;
				} finally {
					db.endTransaction();
					reader.close();
					if (c != null)
						c.close();
				}
			} catch (SQLException e) {
				Log.e("MainActivity", e.getMessage(), e);
				return false;
			} catch (IOException io) {
				Log.e("MainActivity", io.getMessage(), io);
				return false;
			}
		}

		// can use UI thread here
		protected void onPostExecute(final Boolean success) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			if (success) {
				Toast.makeText(FitAppHomeTabsActivity.this,
						R.string.import_done, Toast.LENGTH_SHORT).show();
				TabInfo tab = mTabs.get(lastTabPos);
				Fragment fragment = mFragmentManager
						.findFragmentByTag(tab.tag);
				if (fragment == null || fragment.isDetached())
					replaceCurrentFragment();
				else
					fragment.onActivityResult(Utils.FOOD_CSV_PICK_REQUEST, Activity.RESULT_OK,
							null);
			} else {
				Toast.makeText(FitAppHomeTabsActivity.this,
						R.string.error_import, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Class to save the information for the new Fragment
	 */

	final static class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private int bgRes;

		TabInfo(String _tag, Class<?> _class, int _bgRes) {
			tag = _tag;
			clss = _class;
			bgRes = _bgRes;
		}
	}

}
