/*
 * Draws a line chart of one exercise's logged results over a chosen number of past days, and shows
 * the percentage change between the first and last plotted values. Two asynchronous paths feed it.
 * A loader resolves the exercise id held by the host activity into a name and a type, and the type
 * fixes which categories are offered. A background task, restarted whenever the seek bar moves,
 * reads non-template routines and occasional exercises inside the time window and merges them into
 * one date-ordered list with one entry per day. drawChart runs only once both the type
 * (typeSelected other than -1) and the loaded routines are present, so whichever path completes
 * last does the drawing.
 */
package com.ralvetia.fitapp.stats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.home.FitAppHomeTabsActivity;
import com.ralvetia.fitapp.model.routine.ExerciseOnRoutine;
import com.ralvetia.fitapp.model.routine.FitAppRoutine;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseSelectionActivity;
import com.ralvetia.fitapp.stats.log.FitAppRoutineLogActivity;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Acts as its own seek bar listener (time window), category button listener and exercise-list
 * loader callback; the exercise button and the log icon use separate listeners.
 */
public class FitAppRoutineStatsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,View.OnClickListener,LoaderManager.LoaderCallbacks<Cursor>{


	/*Para cada categoria de estadistica habra una posición en el array y un int identificativo*/

	private static final int[] CATEGORY_TIME = new int[]{R.string.category_time};
	private static final int[] CATEGORY_REPS = new int[]{R.string.category_reps};
	private static final int[] CATEGORY_REPS_WEIGHT = new int[]{R.string.category_weight,
		R.string.category_reps, R.string.category_reps_weight, R.string.category_weight_max,
		R.string.category_reps_weight_max, R.string.category_av_weight, 
		R.string.category_reps_av_weight};
	/**
	 * Values 0 to 6 equal the positions of their labels in CATEGORY_REPS_WEIGHT, so a dialog index
	 * can be stored directly; TIME and REPS lie outside that array and are used only for the
	 * single-category exercise types.
	 */
	private static final int ONLY_WEIGHT = 0;
	private static final int ONLY_REPS = 1;
	private static final int REPS_AND_WEIGHT = 2;
	private static final int ONLY_WEIGHT_MAX = 3;
	private static final int REPS_AND_WEIGHT_MAX = 4;
	private static final int ONLY_AV_WEIGHT = 5;
	private static final int REPS_AND_AV_WEIGHT = 6;
	private static final int TIME = 7;
	private static final int REPS = 8;

	/**
	 * Indexed by the seek bar progress, and the same progress value is passed to
	 * obtainTimeIntervals, so the eight labels must line up with the Utils interval constants.
	 */
	private static final int[] SEEK_DAYS_LABELS = new int[]{R.string.seek_days_0, R.string.seek_days_1,
		R.string.seek_days_2, R.string.seek_days_3, R.string.seek_days_4,
		R.string.seek_days_5, R.string.seek_days_6, R.string.seek_days_7};


	/**
	 * Divisor turning stored milliseconds into whole seconds for the TIME category.
	 */
	private static final int MILLIS_TO_SEC = 1000;

	private GraphicalView chart;
	private FrameLayout chartContainer;
	private TextView textProgress;
	private TextView outline; //TextView en el que se pondra el porcentaje de variación en los ultimos tiempoSelecionado dias
	private SeekBar dateBar;
	private Button exercise; //Boton que debe pulsar el usuario para elegir el ejercicio del que quiere ver estadisticas
	private Button category; //Boton que debe pulsar el usuario para elegir la categoria de las estadisticas
	private int categorySelected; //Categoria seleccionado para las estadisticas
	private ArrayAdapter<CharSequence> adapter; //Array que contendra los strings de las posibles categorias de los distintos ejercicios
	/**
	 * Seek bar progress whose window was last queried; saved and restored across recreation.
	 */
	private int lastInterval; //ultimo intervalo de tiempo seleccionado por el usuario
	/**
	 * Exercise type from the exercises table, or -1 until the loader has matched an exercise; -1
	 * blocks drawing.
	 */
	private int typeSelected; //tipo de ejercicio seleccionado por el usuario
	/**
	 * Compared with Utils.UNITS_KG_CM to choose between the Kg and Lbs columns and the axis title.
	 */
	private int unitsMode; //Modo de kilos en que el usuario quiere obtener estadisticas
	/**
	 * Date-ordered per-day entries for the current window, replaced in place by the background
	 * task and also handed to the log screen.
	 */
	private ArrayList<FitAppRoutine> routinesOnChart;


	/**
	 * Reads the units preference once, so a change to it only takes effect when the fragment is
	 * created again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		routinesOnChart = new ArrayList<FitAppRoutine>();
		// The preference is stored as a string and parsed to an int, with "0" as the default when
		// none is set.
		unitsMode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences
				(getActivity()).getString(getString(R.string.preference_units_key), "0"));
		
		if(savedInstanceState!=null){
			lastInterval = savedInstanceState.getInt("lastTimeInterval");
			// typeSelected starts at -1 in both branches, so nothing is drawn until onLoadFinished
			// has looked up the exercise type again.
			typeSelected = -1;
		}else{
			lastInterval = 0;
			typeSelected = -1;
		}
	}

	/**
	 * Restores the category, wires the widgets, then starts both asynchronous paths: the exercise
	 * loader and a routine query for lastInterval.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;
		
		if(savedInstanceState!=null){
			categorySelected = savedInstanceState.getInt("categorySelected");
		}else{
			categorySelected = ONLY_WEIGHT;
		}
		
		v = inflater.inflate(R.layout.fragment_chart, null);
		
		dateBar = (SeekBar)v.findViewById(R.id.fragment_chart_seek_date);
		dateBar.setOnSeekBarChangeListener(this);
		textProgress = (TextView)v.findViewById(R.id.fragment_chart_seek_progress);
		textProgress.setText(getString(SEEK_DAYS_LABELS[0]));
		outline = (TextView)v.findViewById(R.id.fragment_chart_outline);
		chartContainer = (FrameLayout)v.findViewById(R.id.fragment_chart_container);

		exercise = (Button)v.findViewById(R.id.fragment_chart_exercise);
		exercise.setVisibility(View.VISIBLE);
		exercise.setOnClickListener(exSelectorListener);

		category = (Button)v.findViewById(R.id.fragment_chart_category);
		category.setOnClickListener(this);
		// Stays disabled until changeCategories has built the adapter that the category dialog
		// needs.
		category.setEnabled(false);

		ImageView seeLog = (ImageView)v.findViewById(R.id.fragment_chart_log);
		// The log screen receives the same routines, type and exercise id that the chart is using.
		seeLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FitAppRoutineLogActivity.class);
				
				intent.putParcelableArrayListExtra("routines", routinesOnChart);
				intent.putExtra("typeSelected", typeSelected);
				intent.putExtra("idSelected", ((FitAppHomeTabsActivity)getActivity()).statsExerciseId);
				
				startActivity(intent);
			}
		});
		
		// Returns the exercise rows to onLoadFinished, which resolves the selected exercise and
		// its type.
		getLoaderManager().initLoader(Utils.EXERCISES_LOADER, null, this);
		// Starts the background query for the saved time window; its result reaches
		// routinesOnChart through onPostExecute.
		obtainTimeIntervals(lastInterval);

		return v;
	}
	
	/**
	 * typeSelected is written here but onCreate does not read it back, so it is always resolved
	 * again by the loader.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("lastTimeInterval", lastInterval);
		outState.putInt("typeSelected", typeSelected);
		outState.putInt("categorySelected", categorySelected);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Column order matters: onLoadFinished reads index 0 as the id, 1 as the name and 2 as the
		// type.
		String[] projection = {"_id", "nombre", "idTipoEjercicio"};
		return new SQLiteCursorLoader(getActivity(), "ejercicios", projection, 
				null, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(cursor.getCount()>0){
			String name = null;
			
			// A stored id is searched row by row; if no row matches, name stays null and
			// typeSelected keeps its earlier value.
			if(((FitAppHomeTabsActivity)getActivity()).statsExerciseId!=-1){
				cursor.moveToFirst();
				for(int i=0;i<cursor.getCount();i++){
					if(cursor.getInt(0) == ((FitAppHomeTabsActivity)getActivity()).statsExerciseId){
						name = cursor.getString(1);
						typeSelected = cursor.getInt(2);
						break;
					}else{
						cursor.moveToNext();
					}
				}
			}else{
				// With no exercise chosen yet (-1), the first row is used and its id is written
				// back to the activity for the other screens.
				cursor.moveToFirst();
				((FitAppHomeTabsActivity)getActivity()).statsExerciseId = cursor.getInt(0);
				name = cursor.getString(1);
				typeSelected = cursor.getInt(2);
			}

			exercise.setText(name);
			changeCategories();
			// Draws only if the routine task has already delivered data; otherwise onPostExecute
			// draws later.
			if(!routinesOnChart.isEmpty()) drawChart();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Rebuilds the category adapter and label for typeSelected, and keeps categorySelected valid
	 * for the new type.
	 */
	private void changeCategories(){
		String[] categories;
		switch(typeSelected){
		case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
			categories= new String[CATEGORY_REPS_WEIGHT.length];
			for(int i=0;i<CATEGORY_REPS_WEIGHT.length;i++){
				categories[i] = getString(CATEGORY_REPS_WEIGHT[i]);
			}
			adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.dropdown_text, categories);
			// Categories above REPS_AND_WEIGHT_MAX fall back to ONLY_WEIGHT, which covers the TIME
			// (7) and REPS (8) values left over from another type. For example, switching from a
			// time exercise turns 7 into 0 before the label is indexed.
			if(categorySelected>REPS_AND_WEIGHT_MAX){
				categorySelected = ONLY_WEIGHT;
			}
			category.setText(categories[categorySelected]);
			break;
		case ExerciseOnRoutine.TYPE_ONLY_REPS:
			categories= new String[CATEGORY_REPS.length];
			for(int i=0;i<CATEGORY_REPS.length;i++){
				categories[i] = getString(CATEGORY_REPS[i]);
			}
			adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.dropdown_text, categories);
			category.setText(categories[0]);
			// A single-entry list is shown, but the stored value is REPS (8), not 0, so it cannot
			// be mixed up with ONLY_WEIGHT.
			categorySelected = REPS;
			break;
		case ExerciseOnRoutine.TYPE_TIME:
			categories= new String[CATEGORY_TIME.length];
			for(int i=0;i<CATEGORY_TIME.length;i++){
				categories[i] = getString(CATEGORY_TIME[i]);
			}
			adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.dropdown_text, categories);
			category.setText(categories[0]);
			categorySelected = TIME;
			break;
		default:

			break;
		}
		// Enabled even for an unknown type, in which case the adapter from an earlier type, if
		// any, is kept.
		category.setEnabled(true);
	}

	/**
	 * Turns the seek bar position into a window that ends now and starts the matching number of
	 * days earlier, then queries it off the UI thread.
	 */
	private void obtainTimeIntervals(int selectedProgress) {

		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		long maxTime, minTime;
		maxTime = calendar.getTimeInMillis();
		// A value that matches none of the cases leaves the calendar unchanged, so minTime equals
		// maxTime.
		switch(selectedProgress){
		case Utils.INTERVAL_7_DAYS: calendar.add(Calendar.DAY_OF_YEAR, -7);
		break;
		case Utils.INTERVAL_10_DAYS: calendar.add(Calendar.DAY_OF_YEAR, -10);
		break;
		case Utils.INTERVAL_14_DAYS: calendar.add(Calendar.DAY_OF_YEAR, -14);
		break;
		case Utils.INTERVAL_21_DAYS: calendar.add(Calendar.DAY_OF_YEAR, -21);
		break;
		case Utils.INTERVAL_30_DAYS: calendar.add(Calendar.DAY_OF_YEAR, -30);
		break;
		case Utils.INTERVAL_60_DAYS: calendar.add(Calendar.DAY_OF_YEAR, -60);
		break;
		case Utils.INTERVAL_90_DAYS: calendar.add(Calendar.DAY_OF_YEAR, -90);
		break;
		case Utils.INTERVAL_180_DAYS: calendar.add(Calendar.DAY_OF_YEAR, -180);
		break;
		}
		minTime = calendar.getTimeInMillis(); 
		// Stored before the task starts, so a save during the query keeps the newly chosen window.
		lastInterval = selectedProgress;
		// Each call starts a new task; onPostExecute replaces routinesOnChart whenever its result
		// arrives.
		new ExercisesOnTimeIntervalTask().execute(new Long[]{minTime,maxTime});

	}

	/**
	 * Rebuilds the whole chart from routinesOnChart and categorySelected each time, after removing
	 * the previous chart view.
	 */
	protected synchronized void drawChart(){
		
		chartContainer.removeView(chart);

		int[] colors = new int[] { Color.BLUE, Color.RED };
		// The combined categories plot weight on the left axis and reps on a second, right axis,
		// so they need two scales and two series renderers.
		int scaleNumber = (categorySelected == REPS_AND_WEIGHT 
				|| categorySelected == REPS_AND_WEIGHT_MAX
				|| categorySelected == REPS_AND_AV_WEIGHT)?2:1;

		// Un renderer por cada eje de la grafica
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(scaleNumber);
		for(int i=0;i<scaleNumber;i++){
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setLineWidth(3);
			renderer.addSeriesRenderer(r);
		}
		renderer.setAxisTitleTextSize(15);
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		renderer.setMargins(new int[] { 10, 20, 15, 20 });
		renderer.setAxesColor(Color.BLACK);
		renderer.setLabelsColor(Color.BLACK);
		// X values are positions in routinesOnChart rather than dates, so the x labels are hidden
		// and the date range goes into the x title.
		renderer.setXLabels(0);
		renderer.setYLabels(10);
		renderer.setShowGrid(false);
		renderer.setApplyBackgroundColor(true);
		renderer.setFitLegend(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setXLabelsAlign(Paint.Align.LEFT);
		renderer.setYLabelsAlign(Paint.Align.LEFT, 0);
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false, false);
		renderer.setZoomButtonsVisible(false);
		renderer.setTextTypeface(null, Typeface.BOLD);
		renderer.setYLabelsColor(0, Color.BLACK);

		String yAxis1;
		// Axis title: "Reps" for either reps category, the seconds string for TIME, and otherwise
		// Kg or Lbs according to unitsMode.
		yAxis1 = (categorySelected == ONLY_REPS || categorySelected == REPS)?"Reps":null;
		if(categorySelected == TIME){
			yAxis1 = getString(R.string.seconds);
		}else if(yAxis1==null){
			yAxis1 = (unitsMode == Utils.UNITS_KG_CM)?"Kg":"Lbs";
		}

		XYSeries series1 = processMainLine(yAxis1);
		
		// With zero or one point there is no line to draw. The old chart has already been removed,
		// so the area stays empty, and the outline is blanked because showOutline needs two
		// points.
		if(series1.getItemCount()<=1){
			outline.setText(""); // Si solo tiene un punto, no dibujamos grafica
		}else{
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			dataset.addSeries(series1);

			// The second scale gets its own right-hand labels, and its series is built with scale
			// index 1 in processRepsLine.
			if(scaleNumber>1){
				//Proceso del segundo eje de la grafica superpuesta
				renderer.setYLabelsColor(1, Color.BLACK);
				renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
				renderer.setYLabelsAlign(Paint.Align.RIGHT, 1);

				XYSeries series2 = processRepsLine();
				dataset.addSeries(series2);

			}

			// The dates come from the first and last entries in routinesOnChart, which may be days
			// on which the exercise itself was not recorded.
			int size = routinesOnChart.size();
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(routinesOnChart.get(0).getRoutineTime());
			String leftDate = formatter.format(calendar.getTime());
			calendar.setTimeInMillis(routinesOnChart.get(size-1).getRoutineTime());
			String rightDate = formatter.format(calendar.getTime());
			renderer.setXTitle(leftDate + " - " + rightDate);


			// Cubic smoothed line chart with a smoothness of 0.3.
			chart = ChartFactory.getCubeLineChartView(getActivity(), dataset, renderer, (float) 0.3);

			chartContainer.addView(chart, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			chartContainer.postInvalidate();

			// The percentage is taken from the main series only, never from the reps line.
			showOutline(series1);
		}	
	}
	
	/**
	 * Builds the left-axis series for categorySelected by passing the selected exercise id to the
	 * matching FitAppRoutine aggregate: total weight, total reps, max weight, average weight or
	 * total time.
	 */
	private XYSeries processMainLine(String title){
		XYSeries points = new XYSeries(title,0);
		FitAppRoutine routine;
		int idSelected = ((FitAppHomeTabsActivity)getActivity()).statsExerciseId;
		int result;
		switch(categorySelected){
		case ONLY_WEIGHT:
			for(int i=0;i<routinesOnChart.size();i++){
				routine = routinesOnChart.get(i);
				result = routine.getTotalWeight(idSelected);
				// Only positive results are added, at x equal to the entry's index, so days
				// without this exercise leave a gap instead of a zero point.
				if(result>0){
					points.add(i, result);
				}

			}
			break;
		case REPS_AND_WEIGHT:
			for(int i=0;i<routinesOnChart.size();i++){
				routine = routinesOnChart.get(i);
				result = routine.getTotalWeight(idSelected);
				if(result>0){
					points.add(i, result);
				}

			}
			break;
		case ONLY_REPS:
			for(int i=0;i<routinesOnChart.size();i++){
				routine = routinesOnChart.get(i);
				result = routine.getTotalReps(idSelected);
				if(result>0){
					points.add(i, result);
				}

			}
			break;
		case REPS:
			for(int i=0;i<routinesOnChart.size();i++){
				routine = routinesOnChart.get(i);
				result = routine.getTotalReps(idSelected);
				if(result>0){
					points.add(i, result);
				}

			}
			break;
		case ONLY_WEIGHT_MAX:
			for(int i=0;i<routinesOnChart.size();i++){
				routine = routinesOnChart.get(i);
				result = routine.getMaxWeight(idSelected);
				if(result>0){
					points.add(i, result);
				}

			}
			break;
		case REPS_AND_WEIGHT_MAX:
			for(int i=0;i<routinesOnChart.size();i++){
				routine = routinesOnChart.get(i);
				result = routine.getMaxWeight(idSelected);
				if(result>0){
					points.add(i, result);
				}

			}
			break;
		case ONLY_AV_WEIGHT:
			for(int i=0;i<routinesOnChart.size();i++){
				routine = routinesOnChart.get(i);
				result = routine.getAverageWeight(idSelected);
				if(result>0){
					points.add(i, result);
				}

			}
			break;
		case REPS_AND_AV_WEIGHT:
			for(int i=0;i<routinesOnChart.size();i++){
				routine = routinesOnChart.get(i);
				result = routine.getAverageWeight(idSelected);
				if(result>0){
					points.add(i, result);
				}

			}
			break;
		case TIME:
			for(int i=0;i<routinesOnChart.size();i++){
				routine = routinesOnChart.get(i);
				// Integer division truncates: 95500 ms gives 95 seconds.
				result = (int)(routine.getTotalTime(idSelected)/MILLIS_TO_SEC);
				if(result>0){
					points.add(i, result);
				}

			}
			break;
		}
		
		return points;
	}

	/**
	 * Reps series for the right axis of the combined categories; like the main line, it skips
	 * non-positive totals.
	 */
	private XYSeries processRepsLine(){
		int idSelected = ((FitAppHomeTabsActivity)getActivity()).statsExerciseId;
		FitAppRoutine routine;
		XYSeries points = new XYSeries("Reps",1);
		int result;

		for(int i=0;i<routinesOnChart.size();i++){
			routine = routinesOnChart.get(i);
			result = routine.getTotalReps(idSelected);
			if(result>0){
				points.add(i, result);
			}

		}
		return points;
	}

	/**
	 * Works out the percentage change from the first to the last point. Every point is positive,
	 * so initialValue is never zero. For example, 40 to 50 gives 100*(10/40) = 25, shown as "+25%"
	 * in green.
	 */
	private void showOutline(XYSeries series){
		int size = series.getItemCount();
		int initialValue = (int)series.getY(0);
		int lastValue = (int)series.getY(size-1);
		float percent = 100*((float)(lastValue-initialValue)/initialValue);
		// The pattern keeps at most two decimals, so 12.345 is shown as 12.35; zero counts as
		// growth and gets a plus sign.
		String outlineText = (new DecimalFormat("###.##")).format(percent) + "%";
		if(percent>=0){
			outline.setTextColor(Color.GREEN);
			outlineText = "+"+outlineText;
		}else{
			outline.setTextColor(Color.RED);
		}
		outline.setText(outlineText);
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// progress is used as an index into SEEK_DAYS_LABELS, so it must stay in 0..7.
		textProgress.setText(getString(SEEK_DAYS_LABELS[progress]));
		// Obtenemos los intervalos de tiempo
		obtainTimeIntervals(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Opens a dialog listing the adapter's categories; for single-category types the only choice
	 * is index 0.
	 */
	@Override
	public void onClick(View v) {

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					//Let the user return to the default category to the current type selected
					switch(typeSelected){
					case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
						categorySelected = ONLY_WEIGHT;
						category.setText(getString(CATEGORY_REPS_WEIGHT[categorySelected]));
						break;
					case ExerciseOnRoutine.TYPE_ONLY_REPS:
						categorySelected = REPS;
						category.setText(getString(CATEGORY_REPS[0]));
						break;
					case ExerciseOnRoutine.TYPE_TIME:
						categorySelected = TIME;
						category.setText(getString(CATEGORY_TIME[0]));
						break;
					}
				}else if(which==REPS_AND_WEIGHT || which==ONLY_WEIGHT_MAX || which==REPS_AND_WEIGHT_MAX 
						|| which==REPS_AND_AV_WEIGHT || which==ONLY_AV_WEIGHT){
					// Indexes 2 to 6 only show a toast and return, so the category and the chart
					// stay as they were.
					Toast.makeText(getActivity(), R.string.only_available_pro, Toast.LENGTH_SHORT).show();
					return;
				}else{
					// Only index 1 reaches here; it maps straight to ONLY_REPS because constants
					// and label positions match.
					categorySelected = which;
					category.setText(getString(CATEGORY_REPS_WEIGHT[categorySelected]));
				}
				
				// Redraws only if the current window has loaded routines.
				if(!routinesOnChart.isEmpty()){
					drawChart();
				}
			}
		};

		new AlertDialog.Builder(getActivity()).setAdapter(adapter, dialogListener).create().show();

	}

	private View.OnClickListener exSelectorListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent i = new Intent(getActivity(),FitAppExerciseSelectionActivity.class);

			// Started through the activity, so the picked exercise is delivered to the activity,
			// not to this fragment.
			getActivity().startActivityForResult(i, Utils.PICK_EXERCISE_REQUEST);

		}
	};
	
	/**
	 * Loads every day with recorded training in the window, combining routine exercises and
	 * occasional exercises into date-ordered FitAppRoutine entries.
	 */
	private class ExercisesOnTimeIntervalTask extends AsyncTask<Long, Void, List<FitAppRoutine>>{

		@Override
		protected List<FitAppRoutine> doInBackground(Long... params) {

			List<FitAppRoutine> list;
			
			long minTime = params[0];
			long maxTime = params[1];
			
			//First, we obtain the defined exercises from interval time
			SQLiteDatabaseHelper dbHelper = SQLiteDatabaseHelper.
					getInstance(getActivity());
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] routineProjection = {"_id", "fecha"};
			// Index order matters below: 1 numSetsProg, 2 and 6 programmed and real reps, 3/4 and
			// 7/8 programmed and real weight in Kg/Lbs, 5 and 9 programmed and real time.
			String[] exProjection = {"idEjercicio", "numSetsProg", "repeticionesProg", "pesoProgKg"
					,"pesoProgLbs", "tiempoProg","repeticionesReal", "pesoRealKg",
					"pesoRealLbs", "tiempoReal"};
			Cursor routineCursor,exerciseCursor;
			
			// Rows with esPlantilla = 0 inside the inclusive window, sorted by fecha so the list
			// is already in date order for the merge.
			routineCursor = db.query("rutinas", routineProjection, "esPlantilla" + " = 0" 
					+ " and " + "fecha >= " + minTime + " and " + "fecha <= " + maxTime, 
					null, null, null, "fecha" + " ASC");
			
			list = new ArrayList<FitAppRoutine>();
			FitAppRoutine routine;
			List<ExerciseOnRoutine> lista;
			ExerciseOnRoutine exercise;
			int routineSelected;
			int numSets;
			String[] set;

			// Each routine is added even if none of its exercises was kept, and all of its
			// exercises are loaded, not only the selected one.
			while(routineCursor.moveToNext()){ //For every occurrence on time interval, cycle
											   //for every obtained exercise
				routine = new FitAppRoutine(routineCursor.getInt(0), routineCursor.getLong(1));
				
				routineSelected = routineCursor.getInt(0);

				exerciseCursor = db.query("ejerciciosRutina", exProjection, "idRutina" + " = " 
						+ routineSelected, null, null, null, null);
				lista = new ArrayList<ExerciseOnRoutine>();
				while(exerciseCursor.moveToNext()){

					exercise = new ExerciseOnRoutine("");
					exercise.setIdEx(exerciseCursor.getInt(0));
					// The type read here decides which columns are parsed; rows of an unknown type
					// reach the default case and are dropped.
					searchForExercise(db,exercise); // Setting exercise type and name
					
					switch(exercise.getType()){

					case ExerciseOnRoutine.TYPE_REPS_WEIGHT:

						numSets = exerciseCursor.getInt(1);

						exercise.initSetsProg(numSets);
						exercise.initSetsReal(numSets);

						//Obtenemos las series del ejercicio	
						set = new String[2];
						set[0] = exerciseCursor.getString(2);
						// unitsMode picks the Kg or Lbs weight column, so every weight in the
						// result uses one unit.
						set[1] = (unitsMode==Utils.UNITS_KG_CM)?exerciseCursor.getString(3):
							exerciseCursor.getString(4);
						exercise.setsProgFromString(set);

						set[0] = exerciseCursor.getString(6);
						set[1] = (unitsMode==Utils.UNITS_KG_CM)?exerciseCursor.getString(7):
							exerciseCursor.getString(8);
						exercise.setsRealFromString(set);

						// After null sets are removed, an exercise with no real sets left is not
						// added.
						exercise.removeNullSets(ExerciseOnRoutine.TYPE_REPS_WEIGHT);
						if(exercise.getSetsReal() != null){ // Si el usuario no lo ha hecho,
															// ni lo mostramos
							lista.add(exercise);
						}
						break;

					case ExerciseOnRoutine.TYPE_ONLY_REPS:

						numSets = exerciseCursor.getInt(1);

						exercise.initSetsProg(numSets);
						exercise.initSetsReal(numSets);

						//Obtenemos las series del ejercicio	
						set = new String[1];
						set[0] = exerciseCursor.getString(2);
						exercise.setsProgFromString(set);

						set[0] = exerciseCursor.getString(6);
						exercise.setsRealFromString(set);

						exercise.removeNullSets(ExerciseOnRoutine.TYPE_ONLY_REPS);
						
						if(exercise.getSetsReal() != null){ // Si el usuario no lo ha hecho,
							// ni lo mostramos
							lista.add(exercise);
						}
						break;

					case ExerciseOnRoutine.TYPE_TIME:

						exercise.setTimeProg(exerciseCursor.getLong(5));
						exercise.setTimeReal(exerciseCursor.getLong(9));
						
						// A time exercise with a real time of zero counts as not done and is
						// skipped.
						if(exercise.getTimeReal() != 0){ // Si el usuario no lo ha hecho,
							// ni lo mostramos
							lista.add(exercise);
						}
						break;

					default:

					}
				}

				exerciseCursor.close();
				routine.setExercises(lista);

				list.add(routine);
			}

			routineCursor.close();
			
			/*Now we have to obtain the occasional exercises which match with our database*/
			
			String[] exSpProjection = {"idEjercicio", "fecha", "numSets", "repeticiones", "pesoKg",
					"pesoLbs", "tiempo"};
			Cursor exSpCursor;
		
			
			// Occasional rows in the same inclusive window, also sorted by fecha so that rows from
			// the same day are next to each other.
			exSpCursor = db.query("ejerciciosEsporadicos", exSpProjection, "fecha >= "
					+ minTime + " and " + "fecha <= " + maxTime, null, null, null, "fecha" + " ASC");
			
			List<FitAppRoutine> spList = new ArrayList<FitAppRoutine>();
			
			List<ExerciseOnRoutine> exs;
			FitAppRoutine rout;
			
			while(exSpCursor.moveToNext()){
				
				exs = new ArrayList<ExerciseOnRoutine>(); //Here would go our ExerciseOnRoutine
				// Every occasional row becomes a one-exercise entry with id 0; same-day rows are
				// then folded together by combineSpExercises.
				rout = new FitAppRoutine(0, exSpCursor.getLong(1));
				
				exercise = new ExerciseOnRoutine("");
				exercise.setIdEx(exSpCursor.getInt(0));
				searchForExercise(db, exercise);
				
				switch(exercise.getType()){
				
				case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
					numSets = exSpCursor.getInt(2);
					exercise.initSetsReal(numSets);
					set = new String[2];
					set[0] = exSpCursor.getString(3);
					set[1] = (unitsMode==Utils.UNITS_KG_CM)?exSpCursor.getString(4):
						exSpCursor.getString(5);
					exercise.setsRealFromString(set);
					
					break;
					
				case ExerciseOnRoutine.TYPE_ONLY_REPS:
					
					numSets = exSpCursor.getInt(2);
					exercise.initSetsReal(numSets);
					set = new String[1];
					set[0] = exSpCursor.getString(3);
					exercise.setsRealFromString(set);
					
					break;
					
				case ExerciseOnRoutine.TYPE_TIME:
					
					exercise.setTimeReal(exSpCursor.getLong(6));
					
					break;
					
				}
				
				// Unlike routine exercises, occasional ones are added whatever their type and
				// recorded values.
				exs.add(exercise);
				rout.setExercises(exs);
				
				combineSpExercises(rout, spList);
				
			}
			
			exSpCursor.close();
			
			//Now, I should have two FitAppRoutine lists components, one for every routine, one for every occasional exercise
			
			if(!list.isEmpty()){ //In case we have at least one element on the regular list
				// Both lists are sorted by date; mixRoutines inserts the occasional entries into
				// list, which is returned.
				if(!spList.isEmpty()){
					mixRoutines(list, spList);
				}
			}else{
				if(!spList.isEmpty()){
					list = spList;
				}
			}
	
			return list;
		}
		
		/**
		 * Appends spRout to exSpList, or merges its exercises into the last entry when both fall
		 * on the same calendar day. This groups consecutive same-day rows because they arrive in
		 * date order.
		 */
		protected void combineSpExercises(FitAppRoutine spRout, List<FitAppRoutine> exSpList){
	
			if(!exSpList.isEmpty()){ //If list is not empty
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				Calendar calendarAux = Calendar.getInstance(Locale.getDefault());
				
				calendar.setTimeInMillis(spRout.getRoutineTime());
				
				FitAppRoutine lastSpRoutine = exSpList.get(exSpList.size()-1);
				calendarAux.setTimeInMillis(lastSpRoutine.getRoutineTime());
				
				// Day, month and year are compared in the default locale's calendar, so times of
				// day are ignored.
				if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)
						&& calendarAux.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
						&& calendarAux.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)){
					lastSpRoutine.getExercises().addAll(spRout.getExercises());
				}else{
					exSpList.add(spRout);
				}
				
			}else{
				exSpList.add(spRout);
			}
			
		}
		
		/**
		 * Merges the date-ordered occasional entries into the date-ordered routines in one forward
		 * pass. pos is where the search starts for each entry, and i is the index of the current
		 * entry in exSpList.
		 */
		protected void mixRoutines(List<FitAppRoutine> routines, List<FitAppRoutine> exSpList){
			
			int i,j;
			int pos = 0;
			int size;
			FitAppRoutine spRoutine,routine;
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			Calendar calendarAux = Calendar.getInstance(Locale.getDefault());
			
			i=0;
			for(FitAppRoutine rout:exSpList){ //For each occasional trained exercise
				size = routines.size();
				spRoutine = rout;
				calendar.setTimeInMillis(spRoutine.getRoutineTime());
					
				// Finds the first routine on a strictly later day. If none is found, pos becomes
				// size. For routines on days 3 and 5, an entry on day 1 gets pos 0, and one on day
				// 5 gets pos 2, which equals size.
				for(j=pos;j<size;j++){
					routine = routines.get(j);
					calendarAux.setTimeInMillis(routine.getRoutineTime());
					// Compares year, then month, then day, so only a later calendar day stops the
					// scan; a routine on the same day is passed over.
					if(calendarAux.get(Calendar.YEAR)>calendar.get(Calendar.YEAR)
							|| (calendarAux.get(Calendar.YEAR)>=calendar.get(Calendar.YEAR) 
							&& calendarAux.get(Calendar.MONTH)>calendar.get(Calendar.MONTH))
							|| (calendarAux.get(Calendar.YEAR)>=calendar.get(Calendar.YEAR)
							&& calendarAux.get(Calendar.MONTH)>=calendar.get(Calendar.MONTH)
							&& calendarAux.get(Calendar.DAY_OF_MONTH)>calendar.get(Calendar.DAY_OF_MONTH))){
						pos = j;
						break;
					}else{
						if(j==size-1){ //Si es el último
							pos = size;
						}
					}
				}
				
				
				// The entry comes before every routine; pos moves past it so the next search
				// starts at the routine that was later.
				if(pos==0){
					routines.add(0, spRoutine); //Add spRoutine in the leftmost position 
					pos++;
					
				}else if(pos==size){
					
					
					// No later routines are left, so this and all remaining occasional entries,
					// from index i, go at the end in order. The first of them joins the last
					// routine if both are on the same day.
					routine = routines.get(size-1);
					calendarAux.setTimeInMillis(routine.getRoutineTime());
					if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)
							&& calendarAux.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
							&& calendarAux.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)){
						routine.getExercises().addAll(spRoutine.getExercises());
						i++;
					}
					size=exSpList.size();
					for(j=i;j<size;j++){
						routines.add(exSpList.get(j));
					}
					
					break;	
				}else{ //pos>0 && pos<size
					// The routine just before pos is the last one not later than this entry, so a
					// same-day entry is merged into it rather than inserted.
					routine = routines.get(pos-1);
					calendarAux.setTimeInMillis(routine.getRoutineTime());
					if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)
							&& calendarAux.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
							&& calendarAux.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)){
						routine.getExercises().addAll(spRoutine.getExercises());
					}else{
						// Moving pos past the inserted entry keeps the search starting at the same
						// later routine.
						routines.add(pos, spRoutine); //Insert spRoutine before the first later routine
						pos++;
					}
				}

				// Counts the entries handled so far, which the end-of-list branch uses to append
				// the rest.
				i++;
			}
		}
		

		@Override
		protected void onPostExecute(List<FitAppRoutine> list) {
			// The page may have been left or rebuilt while the query ran
			if(!isAdded()){
				return;
			}
			
			//Transform the FitAppRoutine List into the Series which will be drawn

			if(!list.isEmpty()){
				
				// Cleared and refilled in place rather than replaced, so the same list object is
				// used by the chart and the log intent.
				routinesOnChart.clear();
				
				for(FitAppRoutine routine:list){
					routinesOnChart.add(routine);
				}
				// While the exercise type is still unknown the data is only stored; onLoadFinished
				// draws it later.
				if(typeSelected!=-1){
					drawChart();
				}

			}else{
				// An empty result clears the previous data and chart.
				routinesOnChart.clear();
				if(typeSelected!=-1){
					drawChart();
				}
			}
			
		}
		
		/**
		 * Fills in the exercise name and type from the exercises table by id; if no row matches,
		 * both stay as the constructor left them.
		 */
		protected void searchForExercise(SQLiteDatabase db, ExerciseOnRoutine exercise){
			String[] projection = {"_id", "nombre", "idTipoEjercicio"};
			Cursor c = db.query("ejercicios", projection, "_id = " + exercise.getIdEx(), null, null, null, null);
			if(c.getCount()>0){
				c.moveToFirst();
				exercise.setName(c.getString(1));
				exercise.setType(c.getInt(2));
			}
			c.close();
		}


	}

}
