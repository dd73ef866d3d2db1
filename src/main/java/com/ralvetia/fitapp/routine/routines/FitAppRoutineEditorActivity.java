/*
 * Edits a workout routine as a list of exercise rows, lets the user pick an exercise and configure
 * sets or a time for each row, and saves the result to SQLite; it can also load or delete saved
 * template routines. The list `items` is the shared model: `RoutineEditorAdapter` draws it, and
 * the click listeners open dialogs that change it and then call `notifyDataSetChanged`. An
 * exercise pick goes out to a selection activity, is parked in
 * `lastIdSelected`/`lastViewSelected`, and is applied in `onLoadFinished` once the restarted
 * exercises loader returns names and types. Saving runs as a chain of tasks:
 * `InsertOrUpdateRoutineTask`, then `DeleteExercisesOnRoutineTask` when a routine was loaded, then
 * `InsertExercisesOnRoutineTask`, which finishes the activity. `routineLoaded` decides between
 * insert and update throughout.
 */
package com.ralvetia.fitapp.routine.routines;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.ralvetia.fitapp.model.routine.ExerciseOnRoutine;
import com.ralvetia.fitapp.model.routine.ExerciseSet;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseSelectionActivity;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;
import com.ralvetia.fitapp.util.view.ConfigureSetsDialog;
import com.ralvetia.fitapp.util.view.EnterTimeDialog;
import com.ralvetia.fitapp.util.view.EnterValueDialog;

import java.util.ArrayList;
import java.util.List;

public class FitAppRoutineEditorActivity extends FragmentActivity  implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * The order matters: index 0 loads and index 1 deletes, matching the cases in optionListener.
	 */
	private static final int[] OPTION_NAMES = {R.string.load_routine,R.string.del_routine};
	
	/**
	 * Filled with the resolved strings in onCreate and shown by the options popup.
	 */
	private String[] optionNames = new String[OPTION_NAMES.length];
	private EditText name;
	/**
	 * Model shared by the adapter, the listeners and the background tasks; the delete listener
	 * never removes the last remaining row.
	 */
	private ArrayList<ExerciseOnRoutine> items;
	private RoutineEditorAdapter mAdapter;
	private PopupWindow popupWindow;
	/**
	 * 0 means no saved routine is loaded, so saving inserts a new one; any other value is the
	 * `_id` of the routine that saving updates.
	 */
	private int routineLoaded = 0;
	private SimpleCursorAdapter routinesAdapter;
	/**
	 * Set by editSetsListener just before opening ConfigureSetsDialog; for a type outside the two
	 * cases it keeps the value from the previous click.
	 */
	private int mode;
	/**
	 * Pending exercise pick, with -1 meaning none; paired with lastViewSelected and consumed by
	 * onLoadFinished.
	 */
	private int lastIdSelected;
	private int lastViewSelected;
	private ListView list;
	/**
	 * Compared with Utils.UNITS_KG_CM to choose which weight column is read when loading and how
	 * weights are converted when saving.
	 */
	private int unitsMode;
	
	 /** Interstitial ad. */
    private InterstitialAd interstitial;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.routine_editor);
		
		this.lastIdSelected = -1;
		this.lastViewSelected = -1;
		
		//Obtener el modo de unidades
     	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
     	// The preference is stored as a string, so it is parsed here; when the key is absent the
     	// default "0" gives 0.
     	this.unitsMode = Integer.valueOf(sp.getString(this.getString(R.string.preference_units_key), "0"));
		
		//Guardar los nombres de las opciones del menú que se carga al pulsar flecha abajo.
		for(int i = 0; i < OPTION_NAMES.length; i++){
			this.optionNames[i] = this.getString(OPTION_NAMES[i]);
		}
		
		// The routines loader feeds the load/delete dialog; the exercises loader is restarted
		// after each exercise pick to supply its name and type.
		getSupportLoaderManager().initLoader(Utils.ROUTINES_LOADER, null, this);
		getSupportLoaderManager().initLoader(Utils.EXERCISES_LOADER, null, this);
		
		//Nombre de la rutina.
		name = (EditText) findViewById(R.id.routineNameEdit);
		
		
		//Lista editora de rutina.
		if(savedInstanceState != null){
			// Restores the state after recreation; the keys must match those written in
			// onSaveInstanceState.
			items = savedInstanceState.getParcelableArrayList("ejerciciosEnRutina");
			routineLoaded = savedInstanceState.getInt("rutinaCargada");
			name.setText(savedInstanceState.getString("nombre"));
		}
		else{
			items = new ArrayList<ExerciseOnRoutine>();
			// A fresh editor starts with one blank row that is not yet displayed, so only its
			// exercise button is usable.
			items.add(new ExerciseOnRoutine(""));
		}
		mAdapter = new RoutineEditorAdapter(this);
		
		//Inicializar el adaptador de las rutinas.
		String[] uiBindFrom = { "nombre" };
		int[] uiBindTo = { R.id.loadListText };
		// Starts without a cursor; onLoadFinished swaps in the routines cursor, and the `nombre`
		// column is bound to the row text.
		routinesAdapter = new SimpleCursorAdapter(this, R.layout.load_list_text, null, uiBindFrom, uiBindTo, 
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		
		//Icono de opciones.
		ImageView prefs = (ImageView) findViewById(R.id.editorPrefsBtn);
		prefs.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The popup lists optionNames, and optionListener handles the chosen index.
				showActionBarPopup(v,optionNames,optionListener);
			}
		});
		
		list = (ListView) findViewById(R.id.routineEditList);
		list.setAdapter(mAdapter);
		
		//Icono de añadir ejercicio.
		ImageView add = (ImageView) findViewById(R.id.routineAdd);
		add.setOnClickListener(addElementListener);
		
		//Botón para salir del adminsitrador.
		Button backButton = (Button) findViewById(R.id.editorBack);
		backButton.setText(R.string.routine_editor);
		backButton.setBackgroundResource(R.drawable.blue_selector);
		backButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.ic_tab_workout_back),
				null, null, null);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//Botón de guardar.
		Button saveButton = (Button) findViewById(R.id.routineSave);
		saveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				validateDataAndSave();
			}
		});


		 /** Load the ads. */
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adRequest = 
            new AdRequest.Builder().build();
        // Loaded at creation so that displayInterstitial can show it once it is ready.
        interstitial.loadAd(adRequest);
    }

    public void displayInterstitial() {
        // If the ad has not finished loading, nothing is shown.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
	
	@Override
	public void onStart(){
		super.onStart();
		// Starts the analytics session for this activity; onStop ends it, so the two calls stay
		// paired.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled picks and other request codes are ignored, which leaves the row unchanged.
		if(requestCode == Utils.PICK_EXERCISE_REQUEST && resultCode == RESULT_OK){
			//Recoger resultado.
			int idExercise = data.getIntExtra("exerciseSelected", -1);
			int viewSelected = data.getIntExtra("viewSelected", -1);
			
			//Guardar valores para actualizar la db.
			this.lastIdSelected = idExercise;
			// The pick is not applied here, because the name and type of the exercise come from
			// the exercises cursor; onLoadFinished uses these two values.
			this.lastViewSelected = viewSelected;
			
			//Actualizar la vista del ejercicio seleccionado.
			getSupportLoaderManager().restartLoader(Utils.EXERCISES_LOADER, null, FitAppRoutineEditorActivity.this);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saved as parcelables so that onCreate can rebuild the list after a configuration change.
		outState.putParcelableArrayList("ejerciciosEnRutina", items);
		outState.putString("nombre", name.getText().toString());
		outState.putInt("rutinaCargada", routineLoaded);
	}
	
	/**
	 * When loadOrRemove is true the chosen routine is loaded, otherwise it is deleted; if the
	 * adapter has no cursor yet or no template routines, only a toast appears.
	 */
	private void showRoutinesList(final boolean loadOrRemove){
		//Mostrar diálogo con las rutinas para seleccionar una para cargarla o eliminarla dependiendo del parametro booleano.
			if(!routinesAdapter.isEmpty()){
					new AlertDialog.Builder(FitAppRoutineEditorActivity.this).setAdapter(routinesAdapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								Cursor c = routinesAdapter.getCursor();
								// The dialog index equals the cursor row, and columns 0 and 1
								// follow the loader projection `_id`, `nombre`.
								c.moveToPosition(item);
								ContentValues cv = new ContentValues();
								cv.put("_id", c.getInt(0));
								cv.put("nombre", c.getString(1));
								//Indica si se quiere cargar o eliminar.
								if(loadOrRemove){
										//Colocar el nombre y cargar la rutina.
										name.setText(cv.getAsString("nombre"));
										// The name appears at once, while the exercise rows arrive
										// later in onPostExecute of the task.
										new GetExercisesOnRoutine().execute(cv.getAsInteger("_id"));
								}
								else{
									new RemoveRoutineTask().execute(cv.getAsInteger("_id"));
								}
							}
					}).create().show();
			}
			else{
				Toast.makeText(FitAppRoutineEditorActivity.this, R.string.no_rout_found, Toast.LENGTH_SHORT).show();
			}
	}
	
	private void showActionBarPopup(View v, String[] data, AdapterView.OnItemClickListener clickListener){
	
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.actionbar_popup, null);
		ListView listView = (ListView) popupView.findViewById(R.id.listPopup);
				
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.actionbar_text, data));
		listView.setOnItemClickListener(clickListener);
		
		// Measuring with UNSPECIFIED gives the width of the widest option, which becomes the popup
		// width; the focusable popup closes on an outside touch.
		popupView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
		popupWindow = new PopupWindow(popupView, popupView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.grey_rect));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(v);
	}
	
	/**
	 * Caches the child views of a row in its tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder{
		public TextView preview;
		public TextView title;
		public View setsLayout;
		public Button exerciseSelector;
		public Button setsSelector;
		public ImageView delete;
		public ImageView edit;
	}
	
	private class RoutineEditorAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		public RoutineEditorAdapter(Context context){
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ExerciseOnRoutine getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).getIdEx();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.routine_ex_item, parent, false);
				
				holder = new ViewHolder();
				holder.exerciseSelector = (Button) convertView.findViewById(R.id.routineExName);
				holder.setsSelector = (Button) convertView.findViewById(R.id.routineExSets);
				holder.delete = (ImageView) convertView.findViewById(R.id.routineExDelete);
				holder.edit = (ImageView) convertView.findViewById(R.id.routineExEdit);
				holder.title = (TextView) convertView.findViewById(R.id.routineExTitle);
				holder.preview = (TextView) convertView.findViewById(R.id.routineExPreview);
				holder.setsLayout = convertView.findViewById(R.id.routineExSetsLayout);
                convertView.setTag(holder);
            } 
			else {
                holder = (ViewHolder) convertView.getTag();
            }
			
			final ExerciseOnRoutine exercise = items.get(position);
			
			//*************Titulo de la vista.***************//
			holder.title.setText(getString(R.string.exercise) + " " + Integer.toString(position + 1) + ":");
			
			//*************Botón para seleccionar el ejercicio.***************//
			holder.exerciseSelector.setText(exercise.getName());
			holder.exerciseSelector.setTag(Integer.valueOf(position));
			holder.exerciseSelector.setOnClickListener(exSelectorListener);
			
			//*************Botón para eliminar la vista.***************//
			holder.delete.setTag(Integer.valueOf(position));
			holder.delete.setOnClickListener(delElementListener);
			
			//*************Mostrar u ocultar opciones en función de si se ha elegido el ejercicio.***************//
			if(exercise.isDisplayed()){
				holder.edit.setVisibility(View.VISIBLE);
				holder.edit.setTag(Integer.valueOf(position));
				// Hidden by default and shown again only for the rep-based types, so a time
				// exercise shows just the edit button.
				holder.setsLayout.setVisibility(View.INVISIBLE);
				
				switch(exercise.getType()){
					case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
					case ExerciseOnRoutine.TYPE_ONLY_REPS:
						holder.setsLayout.setVisibility(View.VISIBLE);
						//***********Número de series.
						if(exercise.getSetsProg() != null)
							holder.setsSelector.setText(Integer.toString(exercise.getSetsProg().length));
						else
							holder.setsSelector.setText(Integer.toString(0));
						holder.setsSelector.setTag(Integer.valueOf(position));
						holder.setsSelector.setOnClickListener(setsNumberListener);
						//***********Configurar el modo para abrir el diálogo.
						holder.edit.setOnClickListener(editSetsListener);
					break;
					case ExerciseOnRoutine.TYPE_TIME:
						holder.edit.setOnClickListener(showInputTimeListener);
					break;
				}
				
				// The preview appears only once the sets or the time are complete; otherwise its
				// text is cleared so a recycled view shows no stale summary.
				if(exercise.isConfigured()){
					holder.preview.setVisibility(View.VISIBLE);
					holder.preview.setText(exercise.getAsSpannable(FitAppRoutineEditorActivity.this, false), TextView.BufferType.SPANNABLE);
				}
				else {
					holder.preview.setText("");
					holder.preview.setVisibility(View.INVISIBLE);
				}
				
			}
			else{
				// A row without a chosen exercise offers only the exercise button and the delete
				// button.
				holder.setsLayout.setVisibility(View.INVISIBLE);
				holder.preview.setVisibility(View.INVISIBLE);
				holder.edit.setVisibility(View.INVISIBLE);
			}
			
						
			return convertView;
		}		
	}
	
	protected void validateDataAndSave(){
		//Verificar que los parametros son correctos.
		String routineName = name.getText().toString();
		
		//Verificar que los ejercicios de la rutina tiene todos los parametros configurados.
		boolean correct = validateExercisesOnRoutine();
		
		// Saving needs a non-empty name and every row both displayed and configured; otherwise one
		// shared toast is shown.
		if(!correct || routineName.equals("")){
			Toast.makeText(FitAppRoutineEditorActivity.this, R.string.all_field_required, Toast.LENGTH_SHORT).show();
		}
		else{
			ContentValues cv = new ContentValues();
			cv.put("nombre", routineName);
			// esPlantilla 1 marks the routine as a template, which is the filter the routines
			// loader uses.
			cv.put("esPlantilla", Integer.valueOf(1));
			new InsertOrUpdateRoutineTask().execute(cv);
		}
	}
	
	private boolean validateExercisesOnRoutine(){
		boolean flag = true;
		for(ExerciseOnRoutine ex : items){
			// Stops at the first incomplete row; the flag starts as true, so a list with no rows
			// counts as valid.
			flag = flag & (ex.isDisplayed() && ex.isConfigured());
			if(!flag)
				break;
		}
		return flag;
	}
	
	//**************************Diálogos**************************//

	private AdapterView.OnItemClickListener optionListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int option, long id) {
			//Ocultar los popups.
			popupWindow.dismiss();
			// The index follows the order of OPTION_NAMES; the popup is dismissed first so the
			// dialog shows on its own.
			switch(option){ 
			case 0:
				showRoutinesList(true);
				break;
			case 1:
				showRoutinesList(false);
				break;
			}
		}		
	};
	

	private final View.OnClickListener editSetsListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			final int position = (Integer)v.getTag();
			final ExerciseOnRoutine exercise = items.get(position);
			// Sets must first be created through setsNumberListener; without them only a toast is
			// shown.
			if(exercise.getSetsProg() != null){
				switch(exercise.getType()){
				case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
					mode = ConfigureSetsDialog.MODE_REPS_WEIGHT;
				break;
				case ExerciseOnRoutine.TYPE_ONLY_REPS:
					mode = ConfigureSetsDialog.MODE_REPS_ONLY;
				break;
				}
				// The dialog receives the row position and the sets array of this exercise, and
				// reports the position back when the sets are configured.
				ConfigureSetsDialog dialog = new ConfigureSetsDialog(v.getContext(), mode, position, exercise.getSetsProg());
				dialog.setOnSetConfiguredListener(new ConfigureSetsDialog.OnSetConfiguredListener(){

					@Override
					public void onSetConfigured(int position) {
						// Marks the row complete so that validation passes and the preview appears
						// after the refresh.
						items.get(position).setConfigured(true);
						mAdapter.notifyDataSetChanged();
					}				
				});
				dialog.show();
			}
			else{
				Toast.makeText(FitAppRoutineEditorActivity.this, R.string.sets_first, Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	private final View.OnClickListener setsNumberListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			final int position = (Integer)v.getTag();
			final ExerciseOnRoutine exercise = items.get(position);
			// n is the current number of sets; the dialog starts at 1 when there are none yet.
			int n = (exercise.getSetsProg() != null)? exercise.getSetsProg().length: 0;
			
			EnterValueDialog dialog = new EnterValueDialog(FitAppRoutineEditorActivity.this, 3, (n==0)?1:n);
			dialog.setOnValueSetListener(new EnterValueDialog.OnValueSetListener(){
				@Override
				public void onValueSet(int value) {
					//Si no hay sets configurados o se ha cambiado su número actualizar. 
					if(exercise.getSetsProg() == null || exercise.getSetsProg().length != value){
						exercise.setSetsProg(new ExerciseSet[value]);
						for(int i = 0; i < exercise.getSetsProg().length; i++){
							exercise.getSetsProg()[i] = new ExerciseSet();
						}
						exercise.setConfigured(false);
					}
					mAdapter.notifyDataSetChanged();
				}
			});
			dialog.show();
		}		
	};
	
	private final View.OnClickListener exSelectorListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int viewSelected = (Integer)v.getTag();
			Intent i = new Intent(FitAppRoutineEditorActivity.this,FitAppExerciseSelectionActivity.class);
			i.putExtra("viewSelected", viewSelected);
			// The row index travels with the intent and comes back as "viewSelected" in
			// onActivityResult.
			startActivityForResult(i, Utils.PICK_EXERCISE_REQUEST);
		}
		
	};
	
	private final View.OnClickListener showInputTimeListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			final int position = (Integer)v.getTag();
			final ExerciseOnRoutine exercise = items.get(position);
			
			//Número de minutos.
			int minutes = (int)(exercise.getTimeProg()/(60*1000)); 
			
			int rest = (int)(exercise.getTimeProg() % (60*1000));
			
			//Número de segundos.
			int seconds = rest/1000;

			EnterTimeDialog dialog = new EnterTimeDialog(FitAppRoutineEditorActivity.this, EnterTimeDialog.DIALOG_TYPE_MIN_SECS, minutes, seconds);
			dialog.setOnTimeSetListener(new EnterTimeDialog.OnTimeSetListener(){
				@Override
				public void onTimeSet(int firstValue, int secondValue) {
					// Converts back to milliseconds: 1 minute and 35 seconds give (60 + 35) * 1000
					// = 95000.
					exercise.setTimeProg((firstValue*60 + secondValue) * 1000);
					//Ejercicio completado.
					exercise.setConfigured(true);
					mAdapter.notifyDataSetChanged();
				}
			});
			dialog.show();
		}
		
	};
	
	private final View.OnClickListener addElementListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {		
			items.add(new ExerciseOnRoutine(""));
			mAdapter.notifyDataSetChanged();
			//Hacer scroll hasta la última vista.
			list.smoothScrollToPosition(items.size()-1);
		}
		
	};
	
	private final View.OnClickListener delElementListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The last remaining row is never deleted, so the editor always has at least one row
			// to edit.
			if(items.size() > 1){
				//Eliminar la View.
				items.remove(((Integer)v.getTag()).intValue());
				mAdapter.notifyDataSetChanged();
			}
		}
		
	};
	
	//Private class to get the exercises on a routine.
	private class GetExercisesOnRoutine extends AsyncTask<Integer, Void, List<ExerciseOnRoutine>>{

		@Override
		protected List<ExerciseOnRoutine> doInBackground(Integer... params) {
			// Reads the rows of the routine, then fills in the name and type of each by scanning
			// the full exercises table, and builds its sets or time from the stored columns.
			int routineSelected = params[0].intValue();
			List<ExerciseOnRoutine> lista = new ArrayList<ExerciseOnRoutine>();
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getReadableDatabase();
			String[] projection = {"idEjercicio","numSetsProg",
					"repeticionesProg","pesoProgKg",
					"pesoProgLbs","tiempoProg"};
			String selection = "idRutina = " + routineSelected;
			Cursor cursor = db.query("ejerciciosRutina", projection, selection, null, null, null, null);
			cursor.moveToFirst();
			
			//Obtener todos los ejercicios para rellenar el campo nombre.
			String[] allExProjection = {"_id","nombre","idTipoEjercicio"};
			Cursor exerciseCursor = db.query("ejercicios",allExProjection, null, null, null, null, null);
			
			//Recorrer los ejercicios en la rutina.
			ExerciseOnRoutine exercise;
			// The loop runs once per routine row, advancing the cursor at the end of each pass.
			for(int i = 0; i < cursor.getCount(); i++){
				//Nuevo ejercicio en rutina.
				exercise = new ExerciseOnRoutine("");
				
				//Colocar id de ejercicio.
				exercise.setIdEx(cursor.getInt(0));				
				
				//Buscar ejercicio y configurarlo.
				this.searchForExercise(exerciseCursor, exercise);
								
				//Hacer por filas y no por columnas. Cada fila es un ejercicio.
				switch(exercise.getType()){
					case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
						int numSets = cursor.getInt(1);
						ExerciseSet[] exSet = new ExerciseSet[numSets];
						for(int j = 0; j < numSets; j++){
							exSet[j] = new ExerciseSet();
						}
						exercise.setSetsProg(exSet);
						String[] dataWeight = new String[2];
						dataWeight[0] = cursor.getString(2);
						// Column 2 holds the reps, and the weights come from column 3 (kg) or
						// column 4 (lbs) depending on the units mode, so the values appear in the
						// user's unit.
						dataWeight[1] = unitsMode == Utils.UNITS_KG_CM? cursor.getString(3): cursor.getString(4);
						exercise.setsProgFromString(dataWeight);
					break;
					case ExerciseOnRoutine.TYPE_ONLY_REPS:
						numSets = cursor.getInt(1);
						exSet = new ExerciseSet[numSets];
						for(int j = 0; j < numSets; j++){
							exSet[j] = new ExerciseSet();
						}
						exercise.setSetsProg(exSet);
						String[] dataReps = new String[1];
						dataReps[0] = cursor.getString(2);
						exercise.setsProgFromString(dataReps);
					break;
					case ExerciseOnRoutine.TYPE_TIME:
						// Column 5 holds the time in milliseconds, the same unit the time dialog
						// uses.
						exercise.setTimeProg(cursor.getLong(5));
					break;
				}
				//El ejercicio se supone que esta completo porque ha sido guardado.
				exercise.setConfigured(true);
				exercise.setDisplayed(true);
				
				//Guardar el ejercicio.
				lista.add(exercise);
				
				//Mover el cursor al siguiente ejercicio.
				cursor.moveToNext();
			}
			
			cursor.close();
			exerciseCursor.close();
			//Guardar la rutina cargada.
			routineLoaded = routineSelected;
			
			return lista;
		}

		@Override
		protected void onPostExecute(List<ExerciseOnRoutine> lista){
			// The list is replaced on the UI thread, after the background work has finished.
			items.clear();
			items.addAll(lista);
			mAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Linear scan from the first row; if the id is not found, the exercise keeps its empty
		 * name and its default type.
		 */
		protected void searchForExercise(Cursor exerciseCursor, ExerciseOnRoutine exercise){
			exerciseCursor.moveToFirst();
			//Buscar ejercicio.
			for(int j = 0; j < exerciseCursor.getCount(); j++){
				if(exerciseCursor.getInt(0) == exercise.getIdEx()){
					exercise.setName(exerciseCursor.getString(1));
					exercise.setType(exerciseCursor.getInt(2));
					break;
				}
				exerciseCursor.moveToNext();
			}
		}
	}
	
	private class InsertExercisesOnRoutineTask extends AsyncTask<Integer, Void, Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {
			
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
			//Si la rutina se acaba de guardar coger su id.
			if(params[0].intValue() == -1){
				String[] projection = {"_id"};
				Cursor c = db.query("rutinas", projection, null, null, null, null, null);
				c.moveToLast();
				params[0] = c.getInt(0);
				c.close();
			}
			
			ContentValues content = new ContentValues();
			// All rows are inserted in one transaction; if any insert throws, the error is logged
			// and nothing is committed, yet onPostExecute still reports success and finishes.
			db.beginTransaction();
			try {
				for(ExerciseOnRoutine ex : items){
					content.clear();
					//Añadir id rutina.
					content.put("idRutina", params[0]);
					//Añadir id ejercicio.
					content.put("idEjercicio", ex.getIdEx());
					//Añadir valores en función de si es reps o tiempo.
					switch(ex.getType()){
					case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
						content.put("numSetsProg", ex.getSetsProg().length);
						content.put("repeticionesProg", ex.repsProgToString());
						//Cálculo de lo pesos en función del sistema de medidas.
						if(unitsMode == Utils.UNITS_KG_CM){
							content.put("pesoProgKg", ex.weightProgToString());
							content.put("pesoProgLbs", ex.weightProgToLbsString());
						}
						else{
							content.put("pesoProgKg", ex.weightProgToKgString());
							content.put("pesoProgLbs", ex.weightProgToString());
						}
					break;
					case ExerciseOnRoutine.TYPE_ONLY_REPS:
						content.put("numSetsProg", ex.getSetsProg().length);
						content.put("repeticionesProg", ex.repsProgToString());
					break;
					case ExerciseOnRoutine.TYPE_TIME:
						content.put("tiempoProg", ex.getTimeProg());
					break;
					}
					db.insert("ejerciciosRutina", null, content);
				}

				db.setTransactionSuccessful();
			} 
			catch (Exception e) {
				Log.e(getClass().getSimpleName(),"Error insertando ejercicios en rutina",e);
			}
			finally{
				db.endTransaction();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Integer result){
			//Restaurar las opciones.
			getSupportLoaderManager().restartLoader(Utils.ROUTINES_LOADER, null, FitAppRoutineEditorActivity.this);
			//Mensaje de rutina guardada.
			Toast.makeText(FitAppRoutineEditorActivity.this, R.string.routine_saved, Toast.LENGTH_SHORT).show();
			//Finalizar la operación.
			setResult(RESULT_OK);
			// Closes the editor with RESULT_OK after a save through either the insert path or the
			// update path.
			finish();
		}
		
	}
	
	private class InsertOrUpdateRoutineTask extends AsyncTask<ContentValues, Void, Integer>{

		@Override
		protected Integer doInBackground(ContentValues... params) {
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
			// Stays -1 when an exception is thrown; update returns the number of rows affected,
			// and insert returns the new row id, or -1.
			int result = -1;
			db.beginTransaction();
			try {
				//Actualizar si hay cargada una rutina.
				if(routineLoaded != 0){
					result = db.update("rutinas", params[0], 
							"_id = " + routineLoaded, null);
				}
				else{
					//Insertar la rutina.
					result = (int) db.insert("rutinas", null, params[0]);
				}
				
				db.setTransactionSuccessful();
			} 
			catch (Exception e) {
				Log.d(getClass().getSimpleName(),"Error insertando rutina");
			}
			finally{
				db.endTransaction();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result){
			// -1 covers a failed insert and a thrown exception; an update that matched no rows
			// returns 0 and continues.
			if(result.intValue() == -1){
				Toast.makeText(FitAppRoutineEditorActivity.this, R.string.error_save_routine, Toast.LENGTH_SHORT).show();
			}
			else{
				//Actualizar la lista de rutinas.
				getSupportLoaderManager().restartLoader(Utils.ROUTINES_LOADER, null, FitAppRoutineEditorActivity.this);
				//Eliminar los ejercicios en rutina de la rutina.
				if(routineLoaded != 0)
					//Eliminar los ejercicios anteriores.
					new DeleteExercisesOnRoutineTask().execute();
				else{
					//Insertar los ejercicios en rutina con la rutina ya creada.
					new InsertExercisesOnRoutineTask().execute(Integer.valueOf(-1));
				}
			}
		}
		
	}
	
	private class DeleteExercisesOnRoutineTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
			db.beginTransaction();
			try {
				// Removes every exercise row of the loaded routine, so the re-insert writes the
				// list exactly as it is now.
				String whereClause = "idRutina = " + routineLoaded;
				result = db.delete("ejerciciosRutina", whereClause, null);
				db.setTransactionSuccessful();
			} 
			catch (Exception e) {
				Log.e(getClass().getSimpleName(),"Error eliminando ejercicios en rutina",e);
			}
			finally{
				db.endTransaction();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result){
			// Exercises are re-inserted once the old rows are gone, also when the loaded routine
			// had none; -1 (the delete failed) stops the save here and the activity stays open.
			if(result.intValue() >= 0){
				//Insertar los ejercicios actualizados.
				new InsertExercisesOnRoutineTask().execute(Integer.valueOf(routineLoaded));
			}
		}
		
	}
	
	private class RemoveRoutineTask extends AsyncTask<Integer,Void,Void>{

		@Override
		protected Void doInBackground(Integer... params) {
			int routineSelected = params[0].intValue();
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
			db.beginTransaction();
			try {
				//Eliminar la rutina.
				db.delete("rutinas", "_id = " + routineSelected, null);
				//Eliminar los ejercicios de la rutina.
				db.delete("ejerciciosRutina", "idRutina = " + routineSelected, null);
				db.setTransactionSuccessful();
			} 
			catch (Exception e) {
				Log.d(getClass().getSimpleName(),"Error eliminando rutina");
			}
			finally{
				db.endTransaction();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void args){
			//Si hay una rutina cargada borrar la pantalla.
			if(routineLoaded != 0){
				//Borrar el nombre.
				name.setText("");
				//Borrar los ejercicios.
				items.clear();
				//Añadir la vista por defecto.
				items.add(new ExerciseOnRoutine(""));
				mAdapter.notifyDataSetChanged();
				routineLoaded = 0;
			}
			Toast.makeText(FitAppRoutineEditorActivity.this, R.string.routine_deleted, Toast.LENGTH_SHORT).show();
			//Reiniciar la lista de rutinas.
			getSupportLoaderManager().restartLoader(Utils.ROUTINES_LOADER, null, FitAppRoutineEditorActivity.this);
		}
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// An unknown loader id yields null.
		SQLiteCursorLoader sqlLoader = null;
		switch(id){
			case Utils.ROUTINES_LOADER:
				String[] projection = { "_id", "nombre" };
				// Only template routines, the ones saved with esPlantilla 1, are offered for
				// loading and deletion.
				String selection = "esPlantilla = 1";
				sqlLoader = new SQLiteCursorLoader(this, "rutinas", projection, selection, null, 
						null, null, null);
			break;
			case Utils.EXERCISES_LOADER:
				String[] proj = { "_id", "nombre", "idTipoEjercicio"};
				sqlLoader = new SQLiteCursorLoader(this, "ejercicios", proj, null, null, null, null, null);
			break;
		}

		return sqlLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The routines cursor goes into the dialog adapter; swapCursor leaves closing the old
		// cursor to the loader.
		if(loader.getId() == Utils.ROUTINES_LOADER)
			routinesAdapter.swapCursor(cursor);
		else if(loader.getId() == Utils.EXERCISES_LOADER){
			// The exercises cursor is only used while a pick is pending, so the first load after
			// onCreate changes nothing.
			if(lastIdSelected != -1){
				// The row is replaced at the same index with a new object, which drops any sets or
				// time configured before; if the id is not in the cursor, the row stays blank and
				// is not displayed.
				items.remove(lastViewSelected);
				ExerciseOnRoutine exercise = new ExerciseOnRoutine("");
				cursor.moveToFirst();
				for(int i = 0; i < cursor.getCount(); i++){
					if(cursor.getInt(0) == lastIdSelected){
						exercise.setIdEx(cursor.getInt(0));
						exercise.setName(cursor.getString(1));
						exercise.setType(cursor.getInt(2));
						exercise.setDisplayed(true);
						break;
					}
					cursor.moveToNext();
				}
				items.add(lastViewSelected, exercise);
				mAdapter.notifyDataSetChanged();
				list.smoothScrollToPosition(lastViewSelected);
				// Clearing the pick stops later reloads of the same loader from replacing the row
				// again.
				lastIdSelected = -1;
				lastViewSelected = -1;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the routines cursor is kept by an adapter; the exercises cursor is read during
		// onLoadFinished and never held.
		if(loader.getId() == Utils.ROUTINES_LOADER)
			routinesAdapter.swapCursor(null);
	}

}
