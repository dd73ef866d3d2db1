package com.ralvetia.fitapp.routine.exercises;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;
import com.ralvetia.fitapp.util.view.EnterValueDialog;

/**
 * Activity para dar tratamiento a la edicion, creacion, eliminacion y carga de
 * ejercicios.
 */
public class FitAppExerciseEditorActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	// Ids de los loaders
	private static final int LOADER_EXERCISES = 2;
	private static final int LOADER_EX_MUSCLE = 3;

	private static final int[] EXERCISE_TYPES = { R.string.ex_type_reps_weight,
			R.string.ex_type_reps, R.string.ex_type_cardio };

	private static final int[] MUSCLE_GROUPS = { R.string.none,
			R.string.shoulder_group, R.string.back_group,
			R.string.chest_group, R.string.triceps_group,
			R.string.forearm_group, R.string.biceps_group,
			R.string.abdominal_group, R.string.buttocks_group,
			R.string.upper_leg_group, R.string.lower_leg_group };

	private static final int[] OPTION_NAMES = { R.string.load_exercise,
			R.string.del_exercise };

	private String[] exerciseTypes = new String[EXERCISE_TYPES.length];
	private String[] muscleGroups = new String[MUSCLE_GROUPS.length];
	private String[] optionNames = new String[OPTION_NAMES.length];

	private EditText exerName, exerDesc;
	private int idMuscleGroup, idExType, idExerMuscle = 0, idMuscles[];
	private Button muscGroupSpin, exerTypeSpin;
	private LinearLayout musclesLayout;
	private TextView musclePicker;
	private SimpleCursorAdapter exAdapter;
	private PopupWindow popupWindow;
	private InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.exercise_editor);

		// Se inicia el loaderManager
		getSupportLoaderManager().initLoader(LOADER_EXERCISES, null, this);
		getSupportLoaderManager().initLoader(LOADER_EX_MUSCLE, null, this);

		int i;

		for (i = 0; i < OPTION_NAMES.length; i++)
			optionNames[i] = getString(OPTION_NAMES[i]);

		// Se extraen los nombres de los tipos de ejercicio y se crean las posibles
		// opciones
		for (i = 0; i < EXERCISE_TYPES.length; i++)
			exerciseTypes[i] = getString(EXERCISE_TYPES[i]);

		// Se extraen los nombres de los grupos musculares y se crea la lista de
		// los mismos
		for (i = 0; i < MUSCLE_GROUPS.length; i++)
			muscleGroups[i] = getString(MUSCLE_GROUPS[i]);

		String[] uiBindFrom = { "nombre" };
		int[] uiBindTo = { R.id.loadListText };

		exAdapter = new SimpleCursorAdapter(this, R.layout.load_list_text,
				null, uiBindFrom, uiBindTo,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		// Se inicializan los diversos elementos a utilizar
		exerName = (EditText) findViewById(R.id.ex_name_edit);
		exerDesc = (EditText) findViewById(R.id.ex_desc_edit);
		muscGroupSpin = (Button) findViewById(R.id.ex_group_spin);
		exerTypeSpin = (Button) findViewById(R.id.ex_type_spin);
		musclesLayout = (LinearLayout) findViewById(R.id.musclesLayout);
		musclePicker = (TextView) findViewById(R.id.ex_muscle_pick);

		if (savedInstanceState != null) {

			idMuscleGroup = savedInstanceState.getInt("grupoMusc");
			idExType = savedInstanceState.getInt("tipoEj");
			idMuscles = savedInstanceState.getIntArray("gruposMusc");

			// Se colocan los valores
			exerName.setText(savedInstanceState.getString("nombreEj"));
			exerDesc.setText(savedInstanceState.getString("descEj"));

			// Rebuilds the muscle rows from the restored array; changeNumberOfMuscles keeps the
			// values because the length matches.
			if (idMuscles != null)
				changeNumberOfMuscles(idMuscles.length);
			else
				idMuscles = null;

		} else {
			idMuscleGroup = 0;
			idExType = 0;
			idMuscles = null;
		}

		// Se inicializa el spinner de grupos musculares
		muscGroupSpin.setText(muscleGroups[idMuscleGroup]);
		muscGroupSpin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDropDownPopup(v, muscleGroups, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						idMuscleGroup = position;
						muscGroupSpin.setText(muscleGroups[idMuscleGroup]);
						popupWindow.dismiss();
					}
				});
			}
		});

		// Se inicializa el spinner de tipos de ejercicio
		exerTypeSpin.setText(exerciseTypes[idExType]);
		exerTypeSpin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDropDownPopup(v, exerciseTypes, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						idExType = position;
						exerTypeSpin.setText(exerciseTypes[idExType]);
						popupWindow.dismiss();
					}
				});
			}
		});

		if (idMuscles != null)
			musclePicker.setText(Integer.toString(idMuscles.length));
		else
			musclePicker.setText("0");

		musclePicker.setOnClickListener(changeNumberMuscles);

		// Se inicializa el boton de opciones
		ImageView prefs = (ImageView) findViewById(R.id.editorPrefsBtn);
		prefs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showActionBarPopup(v, optionNames, optionListener);
			}
		});

		// Se inicializa el boton back de esta ventana
		Button editorBackButton = (Button) findViewById(R.id.editorBack);
		editorBackButton.setText(R.string.exercise_editor);
		editorBackButton.setBackgroundResource(R.drawable.blue_selector);
		editorBackButton.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ic_tab_workout_back),
				null, null, null);
		editorBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button saveExerciseButton = (Button) findViewById(R.id.save_exercise_btn);

		saveExerciseButton.setOnClickListener(saveExercise);

		// Publicidad de Google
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
		// If the interstitial successfully loaded, then display it.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	// Listener de las opciones del actionbar
	private OnItemClickListener optionListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int option,
				long id) {

			popupWindow.dismiss();

			switch (option) {

			case 0:
				// Cargar un ejercicio como base
				showExercisesList(true);
				break;
			case 1:
				// Borrar un ejercicio (se marca como eliminado)
				showExercisesList(false);
				break;
			}
		}
	};

	public void onBackPressed() {

		// Back always reports RESULT_OK, even when nothing was saved.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	// Gestiona el listener para el cambio de numero de musculos
	private View.OnClickListener changeNumberMuscles = new View.OnClickListener() {
		public void onClick(View v) {
			// The picker text is always written from an int (setText of Integer.toString or "0"),
			// so the parse does not fail.
			int initialValue = Integer.valueOf(((TextView) v).getText()
					.toString());
			EnterValueDialog dialog = new EnterValueDialog(
					FitAppExerciseEditorActivity.this,
					EnterValueDialog.DIALOG_TYPE_NUMBER_PICKER,
					(initialValue == 0) ? 1 : initialValue);
			dialog.setOnValueSetListener(new EnterValueDialog.OnValueSetListener() {

				@Override
				public void onValueSet(int value) {
					musclePicker.setText(Integer.toString(value));
					changeNumberOfMuscles(value);
				}
			});
			dialog.show();
		}
	};

	// Gestiona el listener para guardar el ejercicio
	private View.OnClickListener saveExercise = new View.OnClickListener() {
		public void onClick(View v) {
			checkIntegrityAndSave();
		}
	};

	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Se almacenan el indice de los diferentes spinners indicativos de
		// grupo muscular y tipo de ejercicio
		outState.putInt("grupoMusc", idMuscleGroup);
		outState.putInt("tipoEj", idExType);

		// Almacenamos la informacion de los grupos musculares alterados
		outState.putIntArray("gruposMusc", idMuscles);

		// Se almacenan el nombre y la descripcion
		outState.putString("nombreEj", exerName.getText().toString());
		outState.putString("descEj", exerDesc.getText().toString());
	}

	public void onStart() {
		super.onStart();
		// Analytics
		EasyTracker.getInstance().activityStart(this);
	}

	public void onStop() {
		super.onStop();
		// Analytics
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Chequea los contenidos del formulario y guarda el ejercicio en la base de
	 * datos en caso de que todo este correcto.
	 */
	private void checkIntegrityAndSave() {
		// Se comprueban los datos introducidos
		String exerciseName = exerName.getText().toString();

		if (exerciseName.equals("")) {
			Toast.makeText(this, R.string.all_field_required, Toast.LENGTH_SHORT)
					.show();
		} else {
			// Se insertan los datos del ejercicio en su tabla
			ContentValues content = new ContentValues();

			String exerciseDescription = exerDesc.getText().toString();

			// Se introducen todos estos datos
			content.put("nombre", exerciseName);
			content.put("descripcion", exerciseDescription);
			// With group 0 ("none") the column is left out of the insert, so the table default
			// applies instead of a 0.
			if (idMuscleGroup != 0) {
				content.put("idGrupoMuscular", idMuscleGroup);
			}
			// Stored as 1-based: the first option (index 0) is saved as 1, and
			// populateDataFromContent subtracts the 1 again.
			content.put("idTipoEjercicio", idExType + 1);
			content.put("creadoPorUsuario", 1);
			content.put("eliminado", 0);

			// Se inserta el ejercicio en el sistema
			new InsertExerciseTask().execute(content);
		}
	}

	/**
	 * Muestra un popup desplegable con las opciones indicadas.
	 */
	private void showDropDownPopup(View v, String[] data,
			OnItemClickListener clickListener) {

		// Se infla la vista del popup
		LayoutInflater inflater = (LayoutInflater) v.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Se inicializan todos los elementos utilizados por el layout
		View popupView = inflater.inflate(R.layout.popup_dropdown, null);
		ListView listView = (ListView) popupView.findViewById(R.id.listPopup);

		listView.setAdapter(new ArrayAdapter<String>(v.getContext(),
				R.layout.dropdown_text, data));
		listView.setOnItemClickListener(clickListener);

		popupView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		// The width is fixed to the content measured without limits, so the popup is as wide as
		// its longest item.
		popupWindow = new PopupWindow(popupView,
				popupView.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(v.getContext().getResources()
				.getDrawable(R.drawable.popup_filter_grey));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(v);
	}

	/**
	 * Muestra el popup con las opciones del actionbar.
	 */
	private void showActionBarPopup(View v, String[] data,
			OnItemClickListener clickListener) {

		// Se infla la vista del popup
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Se inicializan todos los elementos utilizados por el layout
		View popupView = inflater.inflate(R.layout.actionbar_popup, null);
		ListView listView = (ListView) popupView.findViewById(R.id.listPopup);

		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.actionbar_text, data));
		listView.setOnItemClickListener(clickListener);

		popupView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		popupWindow = new PopupWindow(popupView,
				popupView.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.grey_rect));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(v);
	}

	/**
	 * Cambia el numero de selectores de musculos mostrados en pantalla.
	 */

	private void changeNumberOfMuscles(int newNumber) {

		int i;

		// Existing selections are kept only when the count is unchanged, as after a restore or a
		// load from the database; any other count resets every entry to 0 ("none").
		if (idMuscles == null || idMuscles.length != newNumber) {

			idMuscles = new int[newNumber];

			for (i = 0; i < newNumber; i++)
				idMuscles[i] = 0;
		}

		musclesLayout.removeAllViews();

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Se obtienen los parametros de densidad (en pixeles)
		float density = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		int rowHeight = (int) (35 * density);
		int textPadding = (int) (8 * density);
		int marginSpin = (int) (6 * density);

		// Se inicializan los LayoutParams de los elementos
		android.widget.LinearLayout.LayoutParams llParams = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, rowHeight);
		llParams.topMargin = marginSpin;

		// Se añaden los botones a la lista
		for (i = 0; i < newNumber; i++) {

			TextView muscleSpin = new TextView(this);

			muscleSpin.setBackgroundResource(R.drawable.picker_blue_selector);
			muscleSpin.setPadding(textPadding, textPadding, textPadding, textPadding);
			muscleSpin.setLayoutParams(llParams);
			muscleSpin.setSingleLine(true);
			muscleSpin.setEllipsize(TextUtils.TruncateAt.END);
			muscleSpin.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			muscleSpin.setTypeface(null, Typeface.BOLD);
			muscleSpin.setTextColor(getResources().getColor(
					R.color.text_color_semi_dark));
			// The tag holds the row index so that the shared popup listener knows which idMuscles
			// entry to update.
			muscleSpin.setTag(i);

			muscleSpin.setText(muscleGroups[idMuscles[i]]);

			muscleSpin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					showDropDownPopup(v, muscleGroups,
							new OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int which, long id) {

									TextView text = (TextView) v;
									// Read from the tag instead of capturing i, because i is a
									// single variable shared by the whole loop.
									int position = (Integer) v.getTag();

									idMuscles[position] = which;
									text.setText(muscleGroups[idMuscles[position]]);
									popupWindow.dismiss();
								}
							});
				}
			});

			musclesLayout.addView(muscleSpin);
		}

		musclesLayout.invalidate();
	}

	/**
	 * Muestra la lista de ejercicios almacenados en el dispositivo para
	 * cargar o borrar uno de ellos.
	 * 
	 * @param loadOrRemove
	 *            true si se carga el ejercicio, false si se borra directamente
	 */

	private void showExercisesList(final boolean loadOrRemove) {

		if (!exAdapter.isEmpty()) {

			new AlertDialog.Builder(this).setAdapter(exAdapter,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {

							// The dialog position matches the cursor position, and the column
							// indexes follow the LOADER_EXERCISES projection order: _id, nombre,
							// descripcion, idGrupoMuscular, idTipoEjercicio.
							Cursor c = exAdapter.getCursor();
							c.moveToPosition(item);

							ContentValues cv = new ContentValues();
							cv.put("_id", c.getInt(0));
							cv.put("nombre", c.getString(1));
							cv.put("descripcion",
									c.getString(2));
							cv.put("idGrupoMuscular",
									c.getInt(3));
							cv.put("idTipoEjercicio", c.getInt(4));

							// Se chequea el modo a ejecutar (borrar o cargar)
							if (loadOrRemove)
								populateDataFromContent(cv);
							else
								// Se borra el ejercicio en el sistema
								new DeleteExerciseTask()
										.execute(cv
												.getAsInteger("_id"));
						}
					}).create().show();

		} else {
			Toast.makeText(FitAppExerciseEditorActivity.this,
					R.string.no_ex_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rellena los datos basicos de un ejercicio dependiendo de un 'content', es
	 * decir, las caracteristicas de un ejercicio indentificado por su id.
	 * 
	 * @param content
	 *            ContentValues con los datos a cargar
	 */
	private void populateDataFromContent(ContentValues content) {

		// idExerMuscle must be set before the restart, because onCreateLoader builds the muscle
		// query from it; onLoadFinished then fills the muscle pickers only while it is non-zero.
		idExerMuscle = content.getAsInteger("_id");
		getSupportLoaderManager().restartLoader(LOADER_EX_MUSCLE,
				null, this);
			
		
		
		exerName.setText(content.getAsString("nombre"));
		exerDesc.setText(content.getAsString("descripcion"));

		// Index 0 of muscleGroups is "none" and the save path omits idGrupoMuscular when it is 0,
		// so a stored group id maps straight to the array index; the value must lie in 0..10.
		idMuscleGroup = content.getAsInteger("idGrupoMuscular");
		muscGroupSpin.setText(muscleGroups[idMuscleGroup]);

		// The stored type is 1-based while exerciseTypes is 0-based (the save path writes idExType
		// + 1), so a stored 1 selects index 0; a stored 0 or a value above 3 would index out of
		// range.
		idExType = (content.getAsInteger("idTipoEjercicio")) - 1;
		exerTypeSpin.setText(exerciseTypes[idExType]);
	}

	/**
	 * Añade e inserta en la pantalla los musculos trabajados cuando se carga un
	 * ejercicio de la lista.
	 * 
	 * @param cursor
	 *            Cursor de Callback.
	 */
	private void addAndPopulateMuscles(Cursor cursor) {
		musclesLayout.removeAllViews();
		musclesLayout.invalidate();
		int cursorCount = cursor.getCount();
		int i;
		// An exercise with no stored muscles leaves the layout empty and clears idMuscles and the
		// picker count, so no earlier selection is saved with it.
		if (cursorCount > 0) {

			idMuscles = new int[cursorCount];
			cursor.moveToFirst();
			for (i = 0; i < cursorCount; i++) {
				idMuscles[i] = cursor.getInt(0);
				cursor.moveToNext();
			}
			changeNumberOfMuscles(cursorCount);
			musclePicker.setText(Integer.toString(cursorCount));
		} else {
			idMuscles = null;
			musclePicker.setText("0");
		}
	}

	private class InsertExerciseTask extends
			AsyncTask<ContentValues, Void, Integer> {

		@Override
		protected Integer doInBackground(ContentValues... params) {

			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
					getApplicationContext()).getWritableDatabase();

			// -1 is also what insert returns on failure, so onPostExecute handles a thrown
			// exception and a rejected row the same way.
			int result = -1;

			db.beginTransaction();

			try {
				// The muscle rows are added in a second task after this one; if that task fails,
				// its exception is only logged, and the exercise stays saved without muscles.
				result = (int) db.insert("ejercicios", null,
						params[0]);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d(getClass().getSimpleName(), "Error insertando ejercicio");
			} finally {
				db.endTransaction();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (result == -1) {
				Toast.makeText(FitAppExerciseEditorActivity.this,
						R.string.error_save_exercise, Toast.LENGTH_SHORT).show();
			} else {

				// Only when there are muscles is the activity closed after they are written;
				// otherwise it finishes here.
				if (idMuscles != null && idMuscles.length != 0)
					new InsertMusclesForExTask().execute(-1);
				else {

					Toast.makeText(FitAppExerciseEditorActivity.this,
							R.string.exercise_saved, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	private class InsertMusclesForExTask extends
			AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {

			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
					getApplicationContext()).getWritableDatabase();

			// A -1 id means the exercise was just inserted, so its id is taken as the last row of
			// the non-deleted exercises query; this depends on the query returning rows in
			// insertion order and on no other insert happening in between.
			if (params[0] == -1) {
				Cursor c = db.query("ejercicios",
						new String[] { "_id" },
						"eliminado = 0", null, null, null,
						null);

				c.moveToLast();
				params[0] = c.getInt(0);
				c.close();
			}

			ContentValues content = new ContentValues();
			int i;

			db.beginTransaction();

			try {
				for (i = 0; i < idMuscles.length; i++) {
					content.clear();
					content.put("idMusculo",
							idMuscles[i]);
					content.put("idEjercicio", params[0]);

					db.insert("musculosEnEjercicio", null,
							content);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error insertando musculos",
						e);
			} finally {
				db.endTransaction();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			Toast.makeText(FitAppExerciseEditorActivity.this,
					R.string.exercise_saved, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	private class DeleteExerciseTask extends AsyncTask<Integer, Void, Integer> {

		int id;

		@Override
		protected Integer doInBackground(Integer... params) {

			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
					getApplicationContext()).getWritableDatabase();
			// 0 rows updated, whether from an exception or an unmatched id, is reported as a
			// failed delete.
			int result = 0;
			id = params[0];

			ContentValues content = new ContentValues();
			// A delete only sets the eliminado flag; the row stays and drops out of the list
			// because the loaders filter on eliminado = 0.
			content.put("eliminado", 1);

			db.beginTransaction();

			try {
				result = db.update("ejercicios", content,
						"_id = " + id, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d(getClass().getSimpleName(), "Error eliminando ejercicio");
			} finally {
				db.endTransaction();
			}

			return result;

		}

		@Override
		protected void onPostExecute(Integer result) {

			if (result == 0) {

				Toast.makeText(FitAppExerciseEditorActivity.this,
						R.string.error_del_exercise, Toast.LENGTH_SHORT)
						.show();

			} else {

				// The exercise list is reloaded so that the deleted entry leaves the adapter.
				getSupportLoaderManager().restartLoader(LOADER_EXERCISES,
						null, FitAppExerciseEditorActivity.this);

				Toast.makeText(FitAppExerciseEditorActivity.this,
						R.string.exercise_del_ok, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/***** LOADER INTERFACE *****/

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SQLiteCursorLoader loader = null;
		switch (id) {

		case LOADER_EXERCISES:
			String[] projection = { "_id", "nombre",
					"descripcion",
					"idGrupoMuscular", "idTipoEjercicio" };

			loader = new SQLiteCursorLoader(this, "ejercicios",
					projection, "eliminado = 0", null, null,
					null, null);
			break;

		case LOADER_EX_MUSCLE:
			String[] projection2 = { "idMusculo" };
			loader = new SQLiteCursorLoader(this,
					"musculosEnEjercicio", projection2,
					"idEjercicio = " + idExerMuscle, null, null,
					null, null);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOADER_EXERCISES) {
			exAdapter.swapCursor(cursor);
		} else if (loader.getId() == LOADER_EX_MUSCLE) {
			// At startup idExerMuscle is 0, so the first load of this loader is ignored and the
			// user's muscle pickers are not overwritten.
			if (idExerMuscle != 0)
				addAndPopulateMuscles(cursor);

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOADER_EXERCISES) {
			// The swap drops the adapter's reference before the loader closes the cursor; the
			// muscle loader's cursor is used only inside onLoadFinished.
			exAdapter.swapCursor(null);
		}

	}

}
