/*
 * Records one performed exercise, either from a routine (intent extra "routineId" holding routine
 * id and exercise id) or as a sporadic exercise (extra "exerciseId") with a chosen date. A cursor
 * loader reads every row of "ejercicios", and onLoadFinished builds exercisePerforming from the
 * matching row. In routine mode GetExerciseOnRoutineTask then reads the programmed sets or time
 * from "ejerciciosRutina" and sets up the wheels or the chronometer; in sporadic mode initLayout
 * does this directly. The prev/next listeners copy wheel values into the real set before moving,
 * and chronometer callbacks turn the displayed time into milliseconds. Save is allowed only while
 * the chronometer is stopped; it runs SaveExercisesOnRoutineTask, which updates the routine row or
 * inserts a sporadic row and then finishes the activity.
 */
package com.ralvetia.fitapp.routine.exercises;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.routine.ExerciseOnRoutine;
import com.ralvetia.fitapp.model.routine.ExerciseSet;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.chronometer.Chronometer;
import com.ralvetia.fitapp.util.chronometer.ChronometerView;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;
import com.ralvetia.fitapp.util.view.SimpleWheelAdapter;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

/**
 * Receives the cursor for the exercise list through the loader callbacks and chronometer
 * start/stop/reset events through the chronometer listener, and keeps the state shared by the
 * listeners, tasks and date picker in its fields.
 */
public class FitAppExercisePerformActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ChronometerView.OnChronoStateChangedListener {

	/**
	 * The mode is picked in onCreate from whichever intent extra is present; if neither is
	 * present, mode keeps its default 0, which is MODE_ROUTINE.
	 */
	private static final int MODE_ROUTINE = 0;
	private static final int MODE_SPORADIC = 1;

	/**
	 * Limits handed to each wheel adapter; wheel item i stands for value i + 1 throughout this
	 * class, so reps run from 1 upward and weight from 1 in the unit chosen in preferences.
	 */
	private static final int REPS_LIMIT = 100;
	private final static int WEIGHT_LIMIT_KG = 1000;
	private final static int WEIGHT_LIMIT_LBS = 2200;

	private int mode; // Puede ser MODE_ROUTINE (ejercicio de rutina) o
						// MODE_SPORADIC (ejercicio esporadico)
	private ExerciseOnRoutine exercisePerforming;
	/**
	 * Both ids go into the where clauses of the routine query and update, and [1] selects the
	 * exercise row in onLoadFinished.
	 */
	private int[] idRoutineIn = null; // [0] : IdRutina // [1] : IdEjercicio
	private int idExerciseIn; // ejercicio para cuando se trata de un ejercicio
								// esporadico
	private boolean chronoStarted = false;

	private WheelView wheelReps = null;
	private WheelView wheelWeight = null;
	private Button nextSet = null;
	private Button prevSet = null;
	/**
	 * Zero-based index into both getSetsReal() and getSetsProg(); the text shown to the user is
	 * currentSet + 1.
	 */
	private int currentSet;
	private TextView exerciseTitle;
	private TextView exerciseDesc;
	/**
	 * Parsed from the units preference string and compared with Utils.UNITS_KG_CM to choose wheel
	 * limits, the programmed weight column and which saved weight column is stored as entered.
	 */
	private int unitsMode;
	/**
	 * Public because DatePickerFragment takes this same object in onAttach; onDateSet changes it
	 * in place, so the chosen date reaches the sporadic insert without a callback.
	 */
	public Calendar calendar; // fecha para cuando se trata de un ejercicio
								// esporadico

	private View.OnClickListener prevSetListener = new View.OnClickListener() {

		// Stores the wheel values into the real set being left before stepping back, so returning
		// to it later shows what was entered; e.g. leaving set 3 of 4 stores set index 2, then
		// shows "2/4".
		@Override
		public void onClick(View v) {
			if (currentSet > 0) { // Guardar la configuración para las series
									// anteriores
				exercisePerforming.getSetsReal()[currentSet]
						.setReps(wheelReps.getCurrentItem() + 1);
				// Weight is stored only for the reps-and-weight type; for the reps-only type the
				// weight wheel is hidden and never read.
				if (exercisePerforming.getType() == ExerciseOnRoutine.TYPE_REPS_WEIGHT) { // Repeticiones y peso
					exercisePerforming.getSetsReal()[currentSet]
							.setWeight(wheelWeight.getCurrentItem() + 1);
				}
				currentSet--;
				// The localized label is concatenated with " %d/%d" before formatting, so
				// currentSet 1 with 4 programmed sets gives the label followed by "2/4".
				exerciseDesc.setText(String.format(getString(R.string.showing_set)
						+ " %d/%d", currentSet + 1,
						exercisePerforming.getSetsProg().length));

				showCurrentSet();
			}
			// Moving back always leaves at least one set ahead, so next is shown again; previous
			// is hidden once the first set is reached.
			nextSet.setVisibility(View.VISIBLE);
			if (currentSet == 0) {
				prevSet.setVisibility(View.INVISIBLE);
			}
		}
	};

	private View.OnClickListener nextSetListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Mirror of the previous-set listener: the wheel values go into the real set being
			// left, then the index moves forward and the wheels are refreshed by showCurrentSet.
			if (currentSet < exercisePerforming.getSetsProg().length) { // Guardar
																		// la
																		// configuración
																		// para
																		// las
																		// series
																		// anteriores
				exercisePerforming.getSetsReal()[currentSet]
						.setReps(wheelReps.getCurrentItem() + 1);
				if (exercisePerforming.getType() == ExerciseOnRoutine.TYPE_REPS_WEIGHT) { // Repeticiones y peso
					exercisePerforming.getSetsReal()[currentSet]
							.setWeight(wheelWeight.getCurrentItem() + 1);
				}
				currentSet++;
				exerciseDesc.setText(String.format(getString(R.string.showing_set)
						+ " %d/%d", currentSet + 1,
						exercisePerforming.getSetsProg().length));

				showCurrentSet();
			}
			prevSet.setVisibility(View.VISIBLE);
			// Hides next on the last programmed set; with 3 sets, reaching currentSet 2 hides it.
			if (currentSet == exercisePerforming.getSetsProg().length - 1) {
				nextSet.setVisibility(View.INVISIBLE);
			}
		}
	};

	private View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!chronoStarted) {
				// Types below TYPE_TIME (reps-and-weight, reps-only) store the wheels into the set
				// on screen; earlier sets already hold what the prev/next listeners stored when
				// leaving them.
				if (exercisePerforming.getType() < ExerciseOnRoutine.TYPE_TIME) { // No es solo tiempo
					exercisePerforming.getSetsReal()[currentSet]
							.setReps(wheelReps.getCurrentItem() + 1);
					if (exercisePerforming.getType() == ExerciseOnRoutine.TYPE_REPS_WEIGHT) {
						exercisePerforming.getSetsReal()[currentSet]
								.setWeight(wheelWeight.getCurrentItem() + 1);
					}
				}
				// The write runs off the UI thread; onPostExecute shows the confirmation and
				// finishes the activity.
				new SaveExercisesOnRoutineTask().execute();
			} else {
				Toast.makeText(FitAppExercisePerformActivity.this,
						R.string.stop_chrono, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Created before super.onCreate, which attaches a restored DatePickerFragment that takes
		// this calendar in onAttach.
		this.calendar = Calendar.getInstance();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_exerciser);

		// The preference is stored as a string, so it is parsed here; "0" is used when the key has
		// never been set.
		this.unitsMode = Integer.valueOf(PreferenceManager
				.getDefaultSharedPreferences(this).getString(
						getString(R.string.preference_units_key), "0"));

		ImageButton date = (ImageButton) findViewById(R.id.fragment_exerciser_buttonDate);
		Button save = (Button) findViewById(R.id.buttonClose);
		save.setOnClickListener(this.saveListener);

		// The sporadic extra is checked first, so when both extras are present the exercise id
		// wins and the date button is wired; in routine mode the date button is hidden.
		if (getIntent().getIntExtra("exerciseId", -1) != -1) {
			this.mode = FitAppExercisePerformActivity.MODE_SPORADIC;
			this.idExerciseIn = getIntent().getIntExtra(
					"exerciseId", -1);
			// Para esporádicos, añadir OnClickListener al botón de fecha
			date.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Abrir el fragmento para elegir la fecha
					DialogFragment newFragment = new DatePickerFragment();
					// The "datePicker" tag lets the fragment manager re-show the dialog after
					// recreation, where onAttach picks up the calendar again.
					newFragment.show(getSupportFragmentManager(), "datePicker");
				}
			});
		} else if (getIntent().getIntArrayExtra("routineId") != null) {
			this.mode = FitAppExercisePerformActivity.MODE_ROUTINE;
			this.idRoutineIn = getIntent().getIntArrayExtra(
					"routineId");
			date.setVisibility(View.INVISIBLE);
		}

		this.exerciseTitle = (TextView) findViewById(R.id.fragment_exerciser_textTitle);
		this.exerciseDesc = (TextView) findViewById(R.id.fragment_exerciser_textDescription);
		this.prevSet = (Button) findViewById(R.id.fragment_exerciser_buttonBack);
		this.nextSet = (Button) findViewById(R.id.fragment_exerciser_buttonNext);

		// On recreation the exercise comes back from the bundle, so the loader is not started
		// again and the database is not read a second time; an exercise not loaded yet is read
		// by the loader as on a first start.
		if (savedInstanceState != null
				&& savedInstanceState.getParcelable("ejercicioEnAccion") != null) {
			// Restaurar el estado guardado al recrear la actividad
			this.calendar.setTimeInMillis(savedInstanceState.getLong(
					"fechaElegida"));
			this.currentSet = savedInstanceState.getInt("setActual");
			this.exercisePerforming = savedInstanceState
					.getParcelable("ejercicioEnAccion");
			this.exerciseTitle.setText(this.exercisePerforming.getName());
			this.exerciseDesc.setText(this.exercisePerforming
					.getDescription());
			// Only a routine time exercise has a programmed time to give the chronometer; sporadic
			// exercises never configure it in this code.
			if (this.exercisePerforming.getType() == ExerciseOnRoutine.TYPE_TIME
					&& this.mode == FitAppExercisePerformActivity.MODE_ROUTINE) {
				ChronometerView chron = (ChronometerView) getSupportFragmentManager()
						.findFragmentById(
								R.id.fragment_exerciser_chronometer);
				chron.configureChrono(this.exercisePerforming.getTimeProg());
			}

			// Previous is hidden on the first set and next on the last, so a single set hides
			// both.
			if (this.currentSet == 0) {
				prevSet.setVisibility(View.INVISIBLE);
			}
			// setsProg is only filled by GetExerciseOnRoutineTask, so a sporadic exercise restored
			// here has no programmed sets and the check is skipped.
			if (this.exercisePerforming.getSetsProg() != null
					&& this.currentSet == this.exercisePerforming.getSetsProg().length - 1) {
				nextSet.setVisibility(View.INVISIBLE);
			}

			this.initLayout();
			// initLayout hides the set buttons; a routine exercise with sets shows them again,
			// wired as in GetExerciseOnRoutineTask.
			if (this.mode == FitAppExercisePerformActivity.MODE_ROUTINE
					&& this.exercisePerforming.getType() < ExerciseOnRoutine.TYPE_TIME) {
				findViewById(R.id.fragment_exerciser_buttonsSet).setVisibility(View.VISIBLE);
				this.prevSet.setOnClickListener(this.prevSetListener);
				this.nextSet.setOnClickListener(this.nextSetListener);
			}
		} else {
			// First start: the loader reads the exercise list and onLoadFinished continues the
			// setup.
			this.currentSet = 0;
			getSupportLoaderManager().initLoader(
					Utils.EXERCISES_LOADER, null, this);
		}
	}

	/**
	 * Guardar la fecha elegida, el set en el que estamos actualmente y el
	 * ejercicio en curso
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("fechaElegida", this.calendar.getTimeInMillis());
		outState.putInt("setActual", this.currentSet);
		// The exercise is null if the loader had not finished; onCreate then starts the loader
		// again instead of restoring.
		outState.putParcelable("ejercicioEnAccion", this.exercisePerforming);
	}

	@Override
	public void onStart() {

		super.onStart();
		// Analytics session start and stop are paired with onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {

		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * After moving between sets, the wheels show the values entered for the current set, or its
	 * programmed values while none were entered (reps still 0).
	 */
	private void showCurrentSet() {
		ExerciseSet shown = exercisePerforming.getSetsReal()[currentSet].getReps() != 0
				? exercisePerforming.getSetsReal()[currentSet]
				: exercisePerforming.getSetsProg()[currentSet];
		// Wheel index is value minus one; e.g. a programmed set of 10 reps with none entered puts
		// the wheel at item 9.
		wheelReps.setCurrentItem(shown.getReps() - 1);

		if (exercisePerforming.getType() == ExerciseOnRoutine.TYPE_REPS_WEIGHT) {
			wheelWeight.setCurrentItem(shown.getWeight() - 1);
		}
	}

	/**
	 * @param targetReps
	 *            Número de repeticiones objetivo
	 */
	private void setRepsWheel(int targetReps) {

		// The view is looked up again on every call, and the field it sets is what the listeners
		// later read.
		this.wheelReps = (WheelView) findViewById(R.id.fragment_exerciser_pickerReps);
		this.wheelReps.setVisibleItems(3);
		this.wheelReps.setViewAdapter(new SimpleWheelAdapter(
				FitAppExercisePerformActivity.REPS_LIMIT, this));
		// Target 1 maps to item 0, which is why initLayout raises a 0 target to 1 before calling
		// this.
		this.wheelReps.setCurrentItem(targetReps - 1);
		this.wheelReps.requestLayout();
	}

	/**
	 * @param targetWeight
	 *            Peso objetivo
	 */
	private void setWeightWheel(int targetWeight) {

		this.wheelWeight = (WheelView) findViewById(R.id.fragment_exerciser_pickerWeight);
		this.wheelWeight.setVisibleItems(3);
		// Weights are entered in the preferred unit; conversion to the other unit happens only
		// when saving.
		if (this.unitsMode == Utils.UNITS_KG_CM) {
			// KG
			this.wheelWeight.setViewAdapter(new SimpleWheelAdapter(
					FitAppExercisePerformActivity.WEIGHT_LIMIT_KG, this));
		} else {
			// LBS
			this.wheelWeight.setViewAdapter(new SimpleWheelAdapter(
					FitAppExercisePerformActivity.WEIGHT_LIMIT_LBS, this));
		}
		this.wheelWeight.setCurrentItem(targetWeight - 1);
		this.wheelWeight.requestLayout();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// Columns come back in the order _id, nombre, descripcion, idTipoEjercicio, matching
		// indices 0 to 3 read in onLoadFinished; the id and bundle arguments are not used.
		return new SQLiteCursorLoader(
				this,
				"ejercicios",
				new String[] { "_id",
						"nombre",
						"descripcion",
						"idTipoEjercicio" },
				null, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {

		// Chooses which exercise id to look for from the mode set in onCreate.
		int idExercise;
		if (this.mode == FitAppExercisePerformActivity.MODE_SPORADIC) {
			idExercise = this.idExerciseIn;
		} else {
			idExercise = this.idRoutineIn[1];
		}

		cursor.moveToFirst();
		// Linear scan over all exercises; if no row has the id, exercisePerforming stays null and
		// no layout is set up.
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor.getInt(0) == idExercise) {

				this.exercisePerforming = new ExerciseOnRoutine(cursor.getString(1));

				this.exercisePerforming.setIdEx(cursor.getInt(0));
				this.exercisePerforming.setType(cursor.getInt(3));
				this.exercisePerforming.setDescription(cursor.getString(2));
				this.exerciseTitle.setText(this.exercisePerforming.getName());
				this.exerciseDesc
						.setText(this.exercisePerforming.getDescription());

				// In routine mode the layout waits for the programmed sets, which
				// GetExerciseOnRoutineTask reads before showing the wheels.
				if (this.mode == FitAppExercisePerformActivity.MODE_ROUTINE) {
					new GetExerciseOnRoutineTask().execute();
				} else {
					if (this.exercisePerforming.getType() < ExerciseOnRoutine.TYPE_TIME) {
						// A sporadic reps exercise always records exactly one real set, so the
						// saved numSets is 1; a time exercise needs no sets.
						this.exercisePerforming.initSetsReal(1);
						this.initLayout();
					} else {
						this.initLayout();
					}
				}

				break;
			}
			cursor.moveToNext();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	/**
	 * Set navigation is hidden here; the routine path shows it again when sets exist. The wheels
	 * start at the real values of the current set, so after recreation they show what was entered.
	 */
	private void initLayout() {
		findViewById(R.id.fragment_exerciser_buttonsSet).setVisibility(
				View.GONE);

		// Mostrar los widgets necesarios para el tipo de ejercicio
		switch (this.exercisePerforming.getType()) {
			case ExerciseOnRoutine.TYPE_REPS_WEIGHT: // Repeticiones y Peso
				int weight = this.exercisePerforming.getSetsReal()[this.currentSet]
						.getWeight(); // ultima vez
				int reps = this.exercisePerforming.getSetsReal()[this.currentSet]
						.getReps(); // ultima vez
				// A fresh set has 0 reps and weight; both are raised to 1 so the wheel lands on
				// item 0 instead of -1.
				if (reps == 0) {
					reps = 1; // primera vez con valor minimo 1
				}
				setRepsWheel(reps);
				if (weight == 0) {
					weight = 1; // primera vez con valor minimo 1
				}
				setWeightWheel(weight);
				break;

			case ExerciseOnRoutine.TYPE_ONLY_REPS: // Solo repeticiones
				reps = this.exercisePerforming.getSetsReal()[this.currentSet]
						.getReps(); // ultima vez
				findViewById(R.id.fragment_exerciser_weight_container)
						.setVisibility(// Primero ocultamos el widget peso
								View.GONE);
				if (reps == 0) {
					reps = 1; // primera vez con valor minimo 1
				}
				setRepsWheel(reps);
				break;

			// Only the chronometer stays visible for time exercises.
			case ExerciseOnRoutine.TYPE_TIME: // Solo tiempo
				// Por defecto el chrono aparece visible. Se oculta:
				findViewById(R.id.fragment_exerciser_weight_reps_container)
						.setVisibility(View.GONE);
				break;
		}

	}

	/**
	 * Result is -1 unless the database call returns a value: update returns the number of rows
	 * changed and insert returns the new row id or -1.
	 */
	private class SaveExercisesOnRoutineTask extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			SQLiteDatabaseHelper mDbHelper = SQLiteDatabaseHelper
					.getInstance(FitAppExercisePerformActivity.this.getApplicationContext());
			SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
			ContentValues args = new ContentValues();
			int result = -1;

			// setTransactionSuccessful is reached only if no exception was thrown, so
			// endTransaction in finally commits a completed write or rolls it back; an exception
			// before the write leaves result at -1.
			mDb.beginTransaction();
			try {
				if (FitAppExercisePerformActivity.this.mode == FitAppExercisePerformActivity.MODE_ROUTINE) {
					// Hemos entrado a este activity desde una rutina

					switch (FitAppExercisePerformActivity.this.exercisePerforming.getType()) {
						case ExerciseOnRoutine.TYPE_REPS_WEIGHT: // Repeticiones y peso
							args.put("repeticionesReal",
									FitAppExercisePerformActivity.this.exercisePerforming
											.repsRealToString());
							// Both weight columns are always written: the one in the preferred
							// unit gets the entered values, the other gets them converted by
							// ExerciseOnRoutine.
							if (FitAppExercisePerformActivity.this.unitsMode == Utils.UNITS_KG_CM) {
								args.put("pesoRealKg",
										FitAppExercisePerformActivity.this.exercisePerforming
												.weightRealToString());
								args.put("pesoRealLbs",
										FitAppExercisePerformActivity.this.exercisePerforming
												.weightRealToLbsString());
							} else {
								args.put("pesoRealKg",
										FitAppExercisePerformActivity.this.exercisePerforming
												.weightRealToKgString());
								args.put("pesoRealLbs",
										FitAppExercisePerformActivity.this.exercisePerforming
												.weightRealToString());
							}
							break;
						case ExerciseOnRoutine.TYPE_ONLY_REPS: // Solo repeticiones
							args.put("repeticionesReal",
									FitAppExercisePerformActivity.this.exercisePerforming
											.repsRealToString());
							break;
						case ExerciseOnRoutine.TYPE_TIME: // Solo tiempo
							args.put("tiempoReal",
									FitAppExercisePerformActivity.this.exercisePerforming
											.getTimeReal());
							break;
					}

					// The where clause is built by concatenating the two integer ids, so it
					// matches the single routine and exercise pair.
					result = mDb.update(
							"ejerciciosRutina",
							args,
							"idRutina" + " = "
									+ FitAppExercisePerformActivity.this.idRoutineIn[0]
									+ " and "
									+ "idEjercicio" + " = "
									+ FitAppExercisePerformActivity.this.idRoutineIn[1],
							null);
				} else { // Hemos entrado a este activity desde ejercicios
							// esporádicos

					switch (FitAppExercisePerformActivity.this.exercisePerforming.getType()) {
						case ExerciseOnRoutine.TYPE_REPS_WEIGHT: // Repeticiones y peso
							args.put("numSets",
									FitAppExercisePerformActivity.this.exercisePerforming
											.getSetsReal().length);
							args.put("repeticiones",
									FitAppExercisePerformActivity.this.exercisePerforming
											.repsRealToString());
							if (FitAppExercisePerformActivity.this.unitsMode == Utils.UNITS_KG_CM) {
								args.put("pesoKg",
										FitAppExercisePerformActivity.this.exercisePerforming
												.weightRealToString());
								args.put("pesoLbs",
										FitAppExercisePerformActivity.this.exercisePerforming
												.weightRealToLbsString());
							} else {
								args.put("pesoKg",
										FitAppExercisePerformActivity.this.exercisePerforming
												.weightRealToKgString());
								args.put("pesoLbs",
										FitAppExercisePerformActivity.this.exercisePerforming
												.weightRealToString());
							}

							break;
						case ExerciseOnRoutine.TYPE_ONLY_REPS: // Solo repeticiones
							args.put("numSets",
									FitAppExercisePerformActivity.this.exercisePerforming
											.getSetsReal().length);
							args.put("repeticiones",
									FitAppExercisePerformActivity.this.exercisePerforming
											.repsRealToString());
							break;
						case ExerciseOnRoutine.TYPE_TIME: // Solo tiempo
							args.put("tiempo",
									FitAppExercisePerformActivity.this.exercisePerforming
											.getTimeReal());
							break;
					}

					// The sporadic row carries the exercise id and the date in milliseconds from
					// the calendar, which the date picker may have changed.
					args.put("idEjercicio",
							FitAppExercisePerformActivity.this.exercisePerforming
									.getIdEx());
					args.put("fecha",
							FitAppExercisePerformActivity.this.calendar
									.getTimeInMillis());

					result = (int) mDb
							.insert("ejerciciosEsporadicos",
									null, args);
				}

				mDb.setTransactionSuccessful();
			} catch (Exception e) {

				Log.d(getClass().getSimpleName(),
						"Error guardando el ejercicio realizado");

			} finally {
				mDb.endTransaction();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On failure nothing is shown and the activity stays open, so the user can try again.
			if (result != -1) {
				Toast.makeText(FitAppExercisePerformActivity.this,
						R.string.exercise_done, Toast.LENGTH_SHORT).show();
				// Tells the caller the exercise was saved before closing.
				FitAppExercisePerformActivity.this.setResult(Activity.RESULT_OK);
				FitAppExercisePerformActivity.this.finish();
			}
		}
	}

	/**
	 * Reads the programmed values for the routine exercise off the UI thread and hands the open
	 * cursor to onPostExecute, which closes it.
	 */
	private class GetExerciseOnRoutineTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {

			SQLiteDatabaseHelper mDbHelper = SQLiteDatabaseHelper
					.getInstance(FitAppExercisePerformActivity.this.getApplicationContext());
			SQLiteDatabase db = mDbHelper.getReadableDatabase();

			// Indices used below: 0 set count, 1 reps string, 2 weight in kg, 3 weight in lbs, 4
			// programmed time.
			String[] projection = {
					"numSetsProg",
					"repeticionesProg",
					"pesoProgKg",
					"pesoProgLbs",
					"tiempoProg" };

			Cursor c = db
					.query("ejerciciosRutina",
							projection,
							"idRutina"
									+ " = "
									+ FitAppExercisePerformActivity.this.idRoutineIn[0]
									+ " and "
									+ "idEjercicio"
									+ " = "
									+ FitAppExercisePerformActivity.this.idRoutineIn[1],
							null, null, null, null);
			// Positions on the first row; if several rows matched, only the first is used.
			c.moveToFirst();

			return c;
		}

		@Override
		protected void onPostExecute(Cursor result) {

			// With no matching row nothing is configured and the cursor is just closed.
			if (result.getCount() > 0) {

				switch (FitAppExercisePerformActivity.this.exercisePerforming.getType()) {
					case ExerciseOnRoutine.TYPE_REPS_WEIGHT: // Repeticiones y peso
						// prevSet como OnClickListener y lo ponemos invisible
						FitAppExercisePerformActivity.this.prevSet
								.setOnClickListener(FitAppExercisePerformActivity.this.prevSetListener);
						FitAppExercisePerformActivity.this.nextSet
								.setOnClickListener(FitAppExercisePerformActivity.this.nextSetListener);
						FitAppExercisePerformActivity.this.prevSet
								.setVisibility(View.INVISIBLE);

						// Programmed and real sets are created with the same count, so the
						// prev/next listeners can index both arrays with one currentSet.
						int numSets = result.getInt(0);
						FitAppExercisePerformActivity.this.exercisePerforming
								.initSetsProg(numSets); // Inicializar series
														// progreso
						FitAppExercisePerformActivity.this.exercisePerforming
								.initSetsReal(numSets); // Inicializar series
														// real

						// Interpretar las series a realizar
						String[] set = new String[2];
						set[0] = result.getString(1);
						// The weight string comes from the column in the preferred unit, 2 for kg
						// and 3 for lbs.
						set[1] = (FitAppExercisePerformActivity.this.unitsMode == Utils.UNITS_KG_CM ? result
								.getString(2) : result.getString(3));
						FitAppExercisePerformActivity.this.exercisePerforming
								.setsProgFromString(set);

						// The wheels start at the first programmed set, matching currentSet 0.
						setRepsWheel(FitAppExercisePerformActivity.this.exercisePerforming
								.getSetsProg()[0].getReps());
						setWeightWheel(FitAppExercisePerformActivity.this.exercisePerforming
								.getSetsProg()[0].getWeight());
						// The "1/N" label appears only with more than one set; with a single set
						// next is hidden as well, so both set buttons are hidden.
						if (numSets > 1) {
							FitAppExercisePerformActivity.this.exerciseDesc
									.setText(String.format(
											getString(R.string.showing_set)
													+ " %d/%d", 1, numSets));
						} else {
							FitAppExercisePerformActivity.this.nextSet
									.setVisibility(View.INVISIBLE);
						}
						break;

					case ExerciseOnRoutine.TYPE_ONLY_REPS: // Solo repeticiones
						// prevSet como OnClickListener
						FitAppExercisePerformActivity.this.prevSet
								.setOnClickListener(FitAppExercisePerformActivity.this.prevSetListener);
						FitAppExercisePerformActivity.this.nextSet
								.setOnClickListener(FitAppExercisePerformActivity.this.nextSetListener);
						FitAppExercisePerformActivity.this.prevSet
								.setVisibility(View.INVISIBLE);

						findViewById(R.id.fragment_exerciser_weight_container)
								.setVisibility(View.GONE);

						numSets = result.getInt(0);
						FitAppExercisePerformActivity.this.exercisePerforming
								.initSetsProg(numSets); // Inicializar series
														// progreso
						FitAppExercisePerformActivity.this.exercisePerforming
								.initSetsReal(numSets); // Inicializar series
														// real

						// Interpretar las series a realizar
						set = new String[1];
						set[0] = result.getString(1);
						FitAppExercisePerformActivity.this.exercisePerforming
								.setsProgFromString(set);

						setRepsWheel(FitAppExercisePerformActivity.this.exercisePerforming
								.getSetsProg()[0].getReps());
						if (numSets > 1) {
							FitAppExercisePerformActivity.this.exerciseDesc
									.setText(String.format(
											getString(R.string.showing_set)
													+ " %d/%d", 1, numSets));
						} else {
							FitAppExercisePerformActivity.this.nextSet
									.setVisibility(View.INVISIBLE);
						}
						break;

					case ExerciseOnRoutine.TYPE_TIME: // Solo tiempo
						// Esconder botones de rebobinar (sig. serie) (ant.
						// serie) tan solo para chrono
						findViewById(R.id.fragment_exerciser_buttonsSet)
								.setVisibility(View.GONE);
						findViewById(
								R.id.fragment_exerciser_weight_reps_container)
								.setVisibility(View.GONE);

						// Configurar el chrono
						FitAppExercisePerformActivity.this.exercisePerforming
								.setTimeProg(result.getLong(4));
						// The programmed time is also kept in exercisePerforming because
						// onChronoStopped compares it with the stopped time in milliseconds.
						ChronometerView chron = (ChronometerView) getSupportFragmentManager()
								.findFragmentById(
										R.id.fragment_exerciser_chronometer);
						chron.configureChrono(result.getLong(4));
						break;
				}
			}
			result.close();
		}
	}

	@Override
	public void onChronoStarted() {
		// Blocks saving until the chronometer is stopped.
		this.chronoStarted = true;
	}

	@Override
	public void onChronoStopped() {

		this.chronoStarted = false;
		// Only time exercises turn the chronometer into a result; reps exercises just clear the
		// flag.
		if (this.exercisePerforming.getType() == ExerciseOnRoutine.TYPE_TIME) {
			ChronometerView chron = (ChronometerView) this
					.getSupportFragmentManager().findFragmentById(
							R.id.fragment_exerciser_chronometer);
			Chronometer chrono = chron.getChrono();
			long stoppedMilliseconds = 0;
			// The display is read as "mm:ss.cc" or "hh:mm:ss.cc" and the part after the dot counts
			// as hundredths; any other shape leaves 0.
			String chronoTime = chrono.getText().toString();
			String[] millis = chronoTime.split("\\.");
			String[] noMillis = millis[0].split(":");
			if (noMillis.length == 2) {
				// e.g. "01:30.50" gives 1*60000 + 30*1000 + 50*10 = 90500 ms.
				stoppedMilliseconds = Integer.parseInt(noMillis[0]) * 60
						* 1000 + Integer.parseInt(noMillis[1]) * 1000
						+ Integer.parseInt(millis[1]) * 10;
			} else if (noMillis.length == 3) {
				// e.g. "1:02:03.04" gives 3600000 + 120000 + 3000 + 40 = 3723040 ms.
				stoppedMilliseconds = Integer.parseInt(noMillis[0]) * 60 * 60
						* 1000 + Integer.parseInt(noMillis[1]) * 60 * 1000
						+ Integer.parseInt(noMillis[2]) * 1000
						+ Integer.parseInt(millis[1]) * 10;
			}
			// Guardar el tiempo entrenado
			if (this.mode == FitAppExercisePerformActivity.MODE_ROUTINE
					&& chrono.getMode() == Chronometer.MODE_COUNT_DOWN) { // Ejercicio
												// de
												// rutina
												// y
												// cuenta
												// atrás
				long time;
				// In a count-down the display shows time left: 0 means the full programmed time
				// was done, a value below the programmed time means programmed minus remaining,
				// e.g. 60000 programmed and 15000 shown records 45000.
				if (stoppedMilliseconds >= this.exercisePerforming.getTimeProg()) {
					time = stoppedMilliseconds;
				} else {
					if (stoppedMilliseconds == 0) {
						time = this.exercisePerforming.getTimeProg();
					} else {
						time = this.exercisePerforming.getTimeProg()
								- stoppedMilliseconds;
					}
				}
				this.exercisePerforming.setTimeReal(time);
			} else { // Ejercicio suelto O ejercicio cronometrando
				// Counting up, or a sporadic exercise, shows elapsed time, which is stored as is.
				this.exercisePerforming.setTimeReal(stoppedMilliseconds);
			}
		}
	}

	@Override
	public void onChronoReset() {

	}

	/**
	 * Static so the fragment manager can recreate it; it edits the activity's calendar object
	 * directly instead of returning a date.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		private Calendar calendar;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Usar la fecha elegida en la actividad como fecha por defecto
			final int year = this.calendar.get(Calendar.YEAR);
			final int month = this.calendar.get(Calendar.MONTH);
			final int day = this.calendar.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			// Only the date fields change; the time of day already in the calendar is kept and
			// ends up in the saved "fecha".
			this.calendar.set(year, month, day);
		}

		@Override
		public void onAttach(Activity activity) {

			super.onAttach(activity);
			try {
				// Only this activity provides a calendar; any other host leaves the field unset.
				this.calendar = ((FitAppExercisePerformActivity) activity).calendar;
			} catch (ClassCastException e) {
				/*
				 * La actividad no es FitAppExercisePerformActivity
				 */
			}
		}

	}
}
