/*
 * Shows twelve body measurements in a list, with a current value and a target value on each row,
 * and lets the user edit one column at a time and save it as a new database row. onCreate builds
 * or restores the shared measures list. onCreateView reads the units preference and wires the
 * buttons. onActivityCreated attaches the adapter and starts SearchLastMeasuresTask to fill both
 * columns from the newest stored rows, and onResume relabels the rows with units. The mode field
 * decides which column is editable and which one the save button checks and stores through
 * processDataToContent and InsertMeasuresTask.
 */
package com.ralvetia.fitapp.measures;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.view.EnterValueDialog;
import com.ralvetia.fitapp.util.view.EnterValueDialog.OnValueSetListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragmento que muestra la pantalla de medidas corporales
 */
public class FitAppMeasuresFragment extends Fragment {

	/**
	 * Row indexes into measures; their order must match MEASURE_NAMES and the argument order of
	 * processDataToContent, since each is used as a position in both.
	 */
	private static final int ALTURA = 0;
	private static final int PESO = 1;
	private static final int GRASA_CORP = 2;
	private static final int PECHO = 3;
	private static final int BRAZOS = 4;
	private static final int HOMBROS = 5;
	private static final int CINTURA = 6;
	private static final int CADERA = 7;
	private static final int ANTEBRAZO = 8;
	private static final int CUELLO = 9;
	private static final int MUSLO = 10;
	private static final int GEMELO = 11;

	/**
	 * String resources for the row labels, one per index constant, so its length must equal
	 * MEASURES_SIZE.
	 */
	private static final int[] MEASURE_NAMES = { R.string.height,
			R.string.weight, R.string.body_fat, R.string.chest, R.string.arms,
			R.string.shoulders, R.string.waist, R.string.hip, R.string.forearm,
			R.string.neck, R.string.thigh, R.string.calf };

	/**
	 * Number of rows created in onCreate; the loops in onCreate and onResume both rely on it
	 * matching MEASURE_NAMES.
	 */
	private static final int MEASURES_SIZE = 12;
	/**
	 * Values of mode: MODE_INPUT edits and saves current values (valueReal), MODE_TARGET edits and
	 * saves goals (valueTarget).
	 */
	private static final int MODE_INPUT = 0;
	private static final int MODE_TARGET = 1;

	/**
	 * Shared by the adapter, the click listeners and both AsyncTasks; SearchLastMeasuresTask
	 * writes into it from a background thread.
	 */
	private List<BodyMeasure> measures;
	private MeasuresAdapter adapter;

	private ListView list;
	private Button newTarget;
	private int mode;

	/**
	 * Row of the edit dialog that is open, read again when the dialog returns a value.
	 */
	private int selectedMeasure = 0;
	/**
	 * Units preference loaded in onCreateView; it picks the label suffixes, which stored columns
	 * are read and which values are converted on save.
	 */
	private int unitsMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored bundle carries the mode and every typed value, so the rows are not rebuilt.
		if (savedInstanceState != null) {
			// Cargo los datos de mis medidas o del/los target/s
			mode = savedInstanceState.getInt("mode");
			measures = savedInstanceState.getParcelableArrayList("medidas");

		} else {
			// Modo en el que esta la pantalla, MODE_INPUT inicialmente
			mode = MODE_INPUT;

			// Creo las medidas vacias para luego llenarlas
			measures = new ArrayList<BodyMeasure>(MEASURES_SIZE);

			// unitsMode is only read from preferences in onCreateView, which runs later, so these
			// suffixes are provisional; onResume rewrites every label once the preference is
			// known.
			String unitWeight;
			if (unitsMode == Utils.UNITS_KG_CM) {
				unitWeight = " (Kg)";
			} else {
				unitWeight = " (Lbs)";
			}

			String unitLength;
			if (unitsMode == Utils.UNITS_KG_CM) {
				unitLength = " (cm)";
			} else {
				unitLength = " (in)";
			}

			// Creo las mediciones solo con el nombre para luego llenarlas
			for (int i = 0; i < MEASURES_SIZE; i++) {

				String name;
				// Weight gets the weight unit, body fat a percent sign, and every other row a
				// length unit.
				if (i == PESO) {
					name = getString(MEASURE_NAMES[i]) + unitWeight;

				} else if (i == GRASA_CORP) {
					name = getString(MEASURE_NAMES[i]) + " (%)";

				} else {
					name = getString(MEASURE_NAMES[i]) + unitLength;
				}
				// New rows start at 0 in both columns, which the save listener treats as not yet
				// entered.
				measures.add(new BodyMeasure(name));
			}

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cargo el bmc del usuario
		FitAppUser user = FitAppUser.loadUser(getActivity()
				.getApplicationContext());
		// -1 is the "no value" result of getBmc, so the row keeps its current value in that case;
		// if a stored input row exists, SearchLastMeasuresTask later replaces this with column 6.
		if (user.getBmc() != -1) {
			measures.get(GRASA_CORP).valueReal = user.getBmc();

		}

		adapter = new MeasuresAdapter(getActivity());
		// list was found in onCreateView, which runs before this callback.
		list.setAdapter(adapter);

		// Asynctask para cargar las ultimas medidas del usuario y del/los target/s. A restored
		// state already holds them, with the values typed since.
		if (savedInstanceState == null)
			new SearchLastMeasuresTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Obtengo las unidades que elige el usuario
		String unitWeight;
		// Same suffix choice as onCreate, now with unitsMode set by onCreateView, so a units
		// change made in the preferences screen appears when the fragment resumes.
		if (unitsMode == Utils.UNITS_KG_CM) {
			unitWeight = " (Kg)";
		} else {
			unitWeight = " (Lbs)";
		}

		String unitLength;
		if (unitsMode == Utils.UNITS_KG_CM) {
			unitLength = " (cm)";
		} else {
			unitLength = " (in)";
		}
		// Actualizo los nombres de las mediciones con sus unidades
		for (int i = 0; i < MEASURES_SIZE; i++) {

			String name;
			if (i == PESO) {
				name = getString(MEASURE_NAMES[i]) + unitWeight;

			} else if (i == GRASA_CORP) {
				name = getString(MEASURE_NAMES[i]) + " (%)";

			} else {
				name = getString(MEASURE_NAMES[i]) + unitLength;
			}
			// Only the label changes; stored numbers are not converted, so values already loaded
			// stay in the unit they were read in.
			measures.get(i).nombre = name;
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.measures_list, container, false);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(view.getContext());
		// The preference is stored as a string and parsed here; a missing key gives "0", and a
		// non-numeric string would throw NumberFormatException.
		unitsMode = Integer.valueOf(sharedPref.getString(
				getString(R.string.preference_units_key), "0"));

		list = (ListView) view.findViewById(R.id.measure_list_view);

		newTarget = (Button) view.findViewById(R.id.newTargetBtn);
		newTarget.setOnClickListener(newTargetListener);
		// The label follows mode, which may have been restored in onCreate, and names the other
		// mode the button switches to.
		if (mode == MODE_INPUT) {
			newTarget.setText(R.string.add_target);
		} else {
			newTarget.setText(R.string.add_input);
		}

		Button save = (Button) view.findViewById(R.id.saveMeasuresBtn);
		save.setOnClickListener(saveMeasuresListener);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the list keeps values typed but not yet saved across recreation, which is why
		// onActivityCreated skips the database reload when a bundle exists.
		super.onSaveInstanceState(outState);
		// Guardo el indicador del modo actual
		outState.putInt("mode", mode);
		// Guardo los datos introducos hata el momento
		outState.putParcelableArrayList("medidas",
				(ArrayList<? extends Parcelable>) measures);

	}

	/**
	 * Toggles between editing current values and goals; notifyDataSetChanged makes getView move
	 * the click listener and highlight to the other column.
	 */
	private OnClickListener newTargetListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (mode == MODE_INPUT) {
				mode = MODE_TARGET;
				newTarget.setText(R.string.add_input);
				adapter.notifyDataSetChanged();
			} else {
				mode = MODE_INPUT;
				newTarget.setText(R.string.add_target);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private OnClickListener saveMeasuresListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			// Si todas las medidas tienen un valor distinto de cero, procedemos
			// a guardar las medidas en la BD
			if (mode == MODE_INPUT) {
				// Every one of the twelve rows must be non-zero in the active column; one zero
				// shows a toast and stores nothing.
				for (BodyMeasure measure : measures) {
					if (measure.valueReal == 0) {
						Toast.makeText(getActivity(),
								R.string.enter_right_values, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Arguments go in index order from ALTURA to GEMELO, matching the parameters of
				// processDataToContent.
				processDataToContent(false, measures.get(ALTURA).valueReal,
						measures.get(PESO).valueReal,
						measures.get(GRASA_CORP).valueReal,
						measures.get(PECHO).valueReal,
						measures.get(BRAZOS).valueReal,
						measures.get(HOMBROS).valueReal,
						measures.get(CINTURA).valueReal,
						measures.get(CADERA).valueReal,
						measures.get(ANTEBRAZO).valueReal,
						measures.get(CUELLO).valueReal,
						measures.get(MUSLO).valueReal,
						measures.get(GEMELO).valueReal);
			} else {
				for(BodyMeasure measure : measures) {
					if (measure.valueTarget == 0) {
						Toast.makeText(getActivity(),
								R.string.enter_right_values, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// The write itself runs on InsertMeasuresTask, so its success toast appears after
				// this method returns.
				processDataToContent(true, measures.get(ALTURA).valueTarget,
						measures.get(PESO).valueTarget,
						measures.get(GRASA_CORP).valueTarget,
						measures.get(PECHO).valueTarget,
						measures.get(BRAZOS).valueTarget,
						measures.get(HOMBROS).valueTarget,
						measures.get(CINTURA).valueTarget,
						measures.get(CADERA).valueTarget,
						measures.get(ANTEBRAZO).valueTarget,
						measures.get(CUELLO).valueTarget,
						measures.get(MUSLO).valueTarget,
						measures.get(GEMELO).valueTarget);
				// After saving targets the screen always returns to input mode.
				mode = MODE_INPUT;
				newTarget.setText(R.string.add_target);
				adapter.notifyDataSetChanged();
			}

		}
	};

	/**
	 * Renders each BodyMeasure as a row with name, current value and target value, reading mode on
	 * every bind to decide which column is editable.
	 */
	private class MeasuresAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		public MeasuresAdapter(Context cont) {
			this.context = cont;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return measures.size();
		}

		@Override
		public Object getItem(int pos) {
			return measures.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View reciclado, ViewGroup padre) {
			ViewHolder holder;
			// Standard holder pattern: views are looked up once when inflated and kept in the row
			// tag for recycled rows.
			if (reciclado == null) {
				reciclado = inflater.inflate(R.layout.measures_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) reciclado
						.findViewById(R.id.measureText);
				holder.real = (TextView) reciclado
						.findViewById(R.id.measureInput);
				holder.target = (TextView) reciclado
						.findViewById(R.id.measureTarget);
				reciclado.setTag(holder);
			} else {
				holder = (ViewHolder) reciclado.getTag();
			}

			BodyMeasure measure = measures.get(pos);
			holder.name.setText(measure.nombre);
			holder.real.setText(Integer.toString(measure.valueReal));
			// The shared showEnterMeasureListener reads this tag to learn which row was tapped.
			holder.real.setTag(pos); //Almaveno la posicion en el tag y con ello saber en que lista clique
			holder.target.setText(Integer.toString(measure.valueTarget));
			holder.target.setTag(pos); //Almaveno la posicion en el tag y con ello saber en que lista clique
			// Both branches reset the listener, clickability and background of both cells because
			// recycled views keep settings from an earlier bind and mode can change between binds.
			if (mode == MODE_INPUT) {
				holder.real.setOnClickListener(showEnterMeasureListener);
				holder.real
						.setBackgroundResource(R.drawable.edittext_red_selector);
				holder.target.setOnClickListener(null);
				holder.target.setClickable(false);
				holder.target.setBackgroundResource(R.color.bgnd_transparent);
			} else {
				holder.target.setOnClickListener(showEnterMeasureListener);
				holder.target
						.setBackgroundResource(R.drawable.edittext_red_selector);
				holder.real.setOnClickListener(null);
				holder.real.setClickable(false);
				holder.real.setBackgroundResource(R.color.bgnd_transparent);
			}

			return reciclado;
		}

	}

	/**
	 * One listener serves every editable cell; the row comes from the view tag set in getView, and
	 * mode picks which field is shown and written.
	 */
	public OnClickListener showEnterMeasureListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			selectedMeasure = (int) view.getTag();

			// Obtengo el tipo de medicion para el dialog
			int type;
			// Weight and body fat get their own dialog types; all other rows are lengths.
			switch (selectedMeasure) {
			case PESO:
				type = EnterValueDialog.DIALOG_TYPE_WEIGHT;
				break;
			case GRASA_CORP:
				type = EnterValueDialog.DIALOG_TYPE_PERCENT;
				break;
			default:
				type = EnterValueDialog.DIALOG_TYPE_MEASURE;
				break;
			}
			
			// Creo el dialog de ingresar medida e inicializo su valor numerico
			int value;
			if (mode == MODE_INPUT) {
				value = measures.get(selectedMeasure).valueReal;

			} else {
				value = measures.get(selectedMeasure).valueTarget;

			}
			// A 0 value means unset, so the dialog opens at 1 instead; a value of 72 opens at 72.
			EnterValueDialog dialog = new EnterValueDialog(getActivity(), type,
					((value == 0) ? 1 : value));

			dialog.setOnValueSetListener(new OnValueSetListener() {
				@Override
				public void onValueSet(int value) {
					// The result goes to the row in selectedMeasure and the column chosen by mode
					// when the value is set.
					if (mode == MODE_INPUT) {
						measures.get(selectedMeasure).valueReal = value;
					} else {
						measures.get(selectedMeasure).valueTarget = value;
					}
					adapter.notifyDataSetChanged();
				}
			});
			dialog.show();
		}
	};

	/**
	 * Loads the newest stored input row and the newest stored target row into the two columns of
	 * measures, choosing the cm/kg or in/lbs columns by unitsMode.
	 */
	private class SearchLastMeasuresTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
					getActivity()).getReadableDatabase();

			// Positions matter: 0 is the id, 1 fecha, 2 to 5 height and weight in metric then
			// imperial pairs, 6 body fat, and from 7 each measure as a cm/in pair, so metric
			// readings use 7, 9 through 23 and imperial use 8, 10 through 24.
			String[] projection = { BaseColumns._ID, "fecha",
					"alturaCm", "alturaIn",
					"pesoKg", "pesoLbs",
					"grasaCorporal", "pechoCm",
					"pechoIn", "brazosCm",
					"brazosIn", "hombrosCm",
					"hombrosIn", "cinturaCm",
					"cinturaIn", "caderaCm",
					"caderaIn", "antebrazoCm",
					"antebrazoIn",
					"cuelloCm", "cuelloIn",
					"musloCm", "musloIn",
					"gemeloCm", "gemeloIn" };

			String selection;
			String sort;
			Cursor c;

			// Obtengo las ultimas medidas del usuario
			selection = "esTarget = 0";
			// Newest first, so moveToFirst below lands on the latest row.
			sort = "fecha DESC";

			c = db.query("medidas", projection, selection, null,
					null, null, sort);

			// With no stored rows the values from onCreate or onActivityCreated stay unchanged.
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (unitsMode == Utils.UNITS_KG_CM) {
					// getInt drops fractions of converted values, so 180 cm saved in metric comes
					// back in imperial as 70.87 in read as 70.
					measures.get(ALTURA).valueReal = c.getInt(2);
					measures.get(PESO).valueReal = c.getInt(4);
					measures.get(GRASA_CORP).valueReal = c.getInt(6);
					measures.get(PECHO).valueReal = c.getInt(7);
					measures.get(BRAZOS).valueReal = c.getInt(9);
					measures.get(HOMBROS).valueReal = c.getInt(11);
					measures.get(CINTURA).valueReal = c.getInt(13);
					measures.get(CADERA).valueReal = c.getInt(15);
					measures.get(ANTEBRAZO).valueReal = c.getInt(17);
					measures.get(CUELLO).valueReal = c.getInt(19);
					measures.get(MUSLO).valueReal = c.getInt(21);
					measures.get(GEMELO).valueReal = c.getInt(23);
				} else {
					measures.get(ALTURA).valueReal = c.getInt(3);
					measures.get(PESO).valueReal = c.getInt(5);
					// Body fat has a single column and is read from position 6 in both unit modes.
					measures.get(GRASA_CORP).valueReal = c.getInt(6);
					measures.get(PECHO).valueReal = c.getInt(8);
					measures.get(BRAZOS).valueReal = c.getInt(10);
					measures.get(HOMBROS).valueReal = c.getInt(12);
					measures.get(CINTURA).valueReal = c.getInt(14);
					measures.get(CADERA).valueReal = c.getInt(16);
					measures.get(ANTEBRAZO).valueReal = c.getInt(18);
					measures.get(CUELLO).valueReal = c.getInt(20);
					measures.get(MUSLO).valueReal = c.getInt(22);
					measures.get(GEMELO).valueReal = c.getInt(24);
				}

			}
			c.close();

			// Obtengo las ultimas metas del usuario
			selection = "esTarget = 1";
			sort = "fecha DESC";

			c = db.query("medidas", projection, selection, null,
					null, null, sort);

			// Same mapping as above, filling valueTarget from the newest row with esTarget = 1.
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (unitsMode == Utils.UNITS_KG_CM) {
					measures.get(ALTURA).valueTarget = c.getInt(2);
					measures.get(PESO).valueTarget = c.getInt(4);
					measures.get(GRASA_CORP).valueTarget = c.getInt(6);
					measures.get(PECHO).valueTarget = c.getInt(7);
					measures.get(BRAZOS).valueTarget = c.getInt(9);
					measures.get(HOMBROS).valueTarget = c.getInt(11);
					measures.get(CINTURA).valueTarget = c.getInt(13);
					measures.get(CADERA).valueTarget = c.getInt(15);
					measures.get(ANTEBRAZO).valueTarget = c.getInt(17);
					measures.get(CUELLO).valueTarget = c.getInt(19);
					measures.get(MUSLO).valueTarget = c.getInt(21);
					measures.get(GEMELO).valueTarget = c.getInt(23);
				} else {
					measures.get(ALTURA).valueTarget = c.getInt(3);
					measures.get(PESO).valueTarget = c.getInt(5);
					measures.get(GRASA_CORP).valueTarget = c.getInt(6);
					measures.get(PECHO).valueTarget = c.getInt(8);
					measures.get(BRAZOS).valueTarget = c.getInt(10);
					measures.get(HOMBROS).valueTarget = c.getInt(12);
					measures.get(CINTURA).valueTarget = c.getInt(14);
					measures.get(CADERA).valueTarget = c.getInt(16);
					measures.get(ANTEBRAZO).valueTarget = c.getInt(18);
					measures.get(CUELLO).valueTarget = c.getInt(20);
					measures.get(MUSLO).valueTarget = c.getInt(22);
					measures.get(GEMELO).valueTarget = c.getInt(24);
				}
			}

			c.close();
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			// Runs on the UI thread after the background writes into measures, so the list shows
			// the loaded values.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stores one ContentValues row built by processDataToContent and returns the new row id, or -1
	 * when it fails.
	 */
	private class InsertMeasuresTask extends AsyncTask<ContentValues, Void, Integer> {

		@Override
		protected Integer doInBackground(ContentValues... params) {

			ContentValues currentInsert = params[0];

			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
					getActivity()).getWritableDatabase();
			
			// Query para borrar si hay una medida del mismo tipo del dia de hoy anterior a esta nueva medida
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			// Midnight of the current day in the default locale, the lower bound of the delete
			// window.
			cal.set(Calendar.HOUR_OF_DAY, 00);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			cal.set(Calendar.MILLISECOND, 00);
			long fecha = currentInsert.getAsLong("fecha");
			long hoy = cal.getTimeInMillis();
			// Matches rows of the same kind (input or target) saved from midnight up to this
			// save's fecha, so a second save on one day replaces the first: saving at 10:00 and
			// again at 18:00 leaves only the 18:00 row.
			String whereClause = "esTarget = " + currentInsert.getAsInteger("esTarget")
					+ " and fecha >= " + hoy + " and fecha <= " + fecha;
			
			
			int insertId = -1;
			// The delete and the insert share one transaction so a failure rolls back both and the
			// earlier row survives.
			db.beginTransaction();
			try {
				db.delete("medidas", whereClause, null);
				// The long row id is narrowed to int; insert returns -1 when the row is not added.
				insertId = (int) db.insert("medidas",
						null, currentInsert);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d(getClass().getSimpleName(), "Error insertando medida");
			}finally {
				db.endTransaction();
			}
			return insertId;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// -1 means either insert reported failure or an exception left insertId unchanged.
			if (result == -1) {
				Toast.makeText(getActivity(), R.string.error_save_measures,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), R.string.measures_saved,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Actualiza el bmc del usuario en el adaptador
	 */
	public void updateBmcOnTable() {
		// Unlike onActivityCreated, this copies the value without checking for -1.
		FitAppUser user = FitAppUser.loadUser(this.getActivity()
				.getApplicationContext());
		measures.get(GRASA_CORP).valueReal = user.getBmc();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Procede a preparar los datos ingresados y a almacenarlos en la base de
	 * datos
	 */
	protected void processDataToContent(boolean isTarget, int altura, int peso,
			int grasaCorp, int pecho, int brazos, int hombros, int cintura,
			int cadera, int antebrazo, int cuello, int muslo, int gemelo) {
		// Save time in milliseconds; InsertMeasuresTask uses it as the upper bound of the same-day
		// delete window.
		long fecha = Calendar.getInstance(Locale.getDefault())
				.getTimeInMillis();

		ContentValues currentInsert = new ContentValues();

		currentInsert.put("fecha", fecha);
		currentInsert.put("grasaCorporal", grasaCorp);

		// Each measure is stored in both unit systems: the unit being used goes in as entered and
		// the other is converted, so 180 cm also stores about 70.87 in, and 150 lbs also stores
		// about 68.04 kg.
		if (unitsMode == Utils.UNITS_KG_CM) {
			currentInsert.put("alturaCm", altura);
			currentInsert.put("alturaIn", altura
					* 0.39370078F);
			currentInsert.put("pesoKg", peso);
			currentInsert.put("pesoLbs", peso
					* 2.2046225F);
			currentInsert.put("pechoCm", pecho);
			currentInsert.put("pechoIn", pecho
					* 0.39370078F);
			currentInsert.put("brazosCm", brazos);
			currentInsert.put("brazosIn", brazos
					* 0.39370078F);
			currentInsert.put("hombrosCm", hombros);
			currentInsert.put("hombrosIn", hombros
					* 0.39370078F);
			currentInsert.put("cinturaCm", cintura);
			currentInsert.put("cinturaIn", cintura
					* 0.39370078F);
			currentInsert.put("caderaCm", cadera);
			currentInsert.put("caderaIn", cadera
					* 0.39370078F);
			currentInsert.put("antebrazoCm", antebrazo);
			currentInsert.put("antebrazoIn", antebrazo
					* 0.39370078F);
			currentInsert.put("cuelloCm", cuello);
			currentInsert.put("cuelloIn", cuello
					* 0.39370078F);
			currentInsert.put("musloCm", muslo);
			currentInsert.put("musloIn", muslo
					* 0.39370078F);
			currentInsert.put("gemeloCm", gemelo);
			currentInsert.put("gemeloIn", gemelo
					* 0.39370078F);
		} else {
			currentInsert.put("alturaCm", altura
					* 2.54F);
			currentInsert.put("alturaIn", altura);
			currentInsert.put("pesoKg", peso
					* 0.45359236F);
			currentInsert.put("pesoLbs", peso);
			currentInsert.put("pechoCm", pecho
					* 2.54F);
			currentInsert.put("pechoIn", pecho);
			currentInsert.put("brazosCm", brazos
					* 2.54F);
			currentInsert.put("brazosIn", brazos);
			currentInsert.put("hombrosCm", hombros
					* 2.54F);
			currentInsert.put("hombrosIn", hombros);
			currentInsert.put("cinturaCm", cintura
					* 2.54F);
			currentInsert.put("cinturaIn", cintura);
			currentInsert.put("caderaCm", cadera
					* 2.54F);
			currentInsert.put("caderaIn", cadera);
			currentInsert.put("antebrazoCm", antebrazo
					* 2.54F);
			currentInsert.put("antebrazoIn", antebrazo);
			currentInsert.put("cuelloCm", cuello
					* 2.54F);
			currentInsert.put("cuelloIn", cuello);
			currentInsert.put("musloCm", muslo
					* 2.54F);
			currentInsert.put("musloIn", muslo);
			currentInsert.put("gemeloCm", gemelo
					* 2.54F);
			currentInsert.put("gemeloIn", gemelo);
		}

		// Stored as 1 or 0 so SearchLastMeasuresTask can select goals and inputs separately with
		// esTarget.
		if (isTarget) {
			currentInsert.put("esTarget", 1);
		} else {
			currentInsert.put("esTarget", 0);
		}

		// Procedo a insertar en la Base de Datos las nuevas mediciones
		new InsertMeasuresTask().execute(currentInsert);

	}

	/**
	 * Caches the three text views of a list row so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		TextView name;
		TextView real;
		TextView target;
	}

	/**
	 * One row of the screen: its label with unit suffix, the current value and the target, both 0
	 * until set.
	 */
	public static class BodyMeasure implements Parcelable {

		public static final Parcelable.Creator<BodyMeasure> CREATOR = new Parcelable.Creator<BodyMeasure>() {
			public BodyMeasure createFromParcel(Parcel in) {
				return new BodyMeasure(in);
			}

			public BodyMeasure[] newArray(int size) {
				return new BodyMeasure[size];
			}
		};

		String nombre;
		int valueReal = 0;
		int valueTarget = 0;

		public BodyMeasure(String name) {
			this.nombre = name;
		}

		/**
		 * Must read in the same order writeToParcel writes: name, current value, target.
		 */
		public BodyMeasure(Parcel in) {
			this.nombre = in.readString();
			this.valueReal = in.readInt();
			this.valueTarget = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(nombre);
			dest.writeInt(valueReal);
			dest.writeInt(valueTarget);
		}

	}

}
