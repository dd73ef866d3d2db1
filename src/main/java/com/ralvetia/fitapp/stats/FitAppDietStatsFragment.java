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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.diet.FitAppMenu;
import com.ralvetia.fitapp.model.diet.MealDishes;
import com.ralvetia.fitapp.model.diet.MealsOnMenu;
import com.ralvetia.fitapp.stats.log.FitAppDietLogActivity;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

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
 * Fragment that contains current info of food consumed for the current user
 */
public class FitAppDietStatsFragment extends Fragment implements OnSeekBarChangeListener, OnClickListener {
	// Type of content to show on the chart
	private static final int CALORIES = 0;
	private static final int PROTEINS = 1;
	private static final int CARBO = 2;
	private static final int FAT = 3;
	private static final int QUANTITY = 4;
	
	private static final int[] MEAL_CONTENT_NAMES = {R.string.calories, R.string.proteines, R.string.carbohidrates, R.string.fat, R.string.quantity};
	// String of number of days represented by the progress value (in time) of the seekbar
	private static final int[] SEEK_DAYS_LABELS = {R.string.seek_days_0, R.string.seek_days_1, R.string.seek_days_2, R.string.seek_days_3,
			R.string.seek_days_4, R.string.seek_days_5, R.string.seek_days_6, R.string.seek_days_7 };
	// Chart title, selected value represented in y axis
	private int contentSelected = 0;
	private final String[] mealContentNames = new String[MEAL_CONTENT_NAMES.length];
	private TextView textProgress;// Textview which contains the number of days selected
	private SeekBar dateBar;// Bar to select time to show on chart
	private GraphicalView chart;
	private TextView outline;// Percentage of progress of food intake
	private FrameLayout chartContainer;// Graphic view
	private int lastInterval;// Last value of progress of seekbar saved 
	private ArrayList<FitAppMenu> menusOnChart;// Menus that are being represented on the chart

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menusOnChart = new ArrayList<FitAppMenu>();
		for(int i=0;i<MEAL_CONTENT_NAMES.length;i++) {
			mealContentNames[i] = getString(MEAL_CONTENT_NAMES[i]);
		}
		// Get last time interval selected
		if(savedInstanceState != null) {
			lastInterval = savedInstanceState.getInt("lastTimeInterval");
			contentSelected = savedInstanceState.getInt("mealSelected");
		}
		else
			lastInterval = 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_chart, null);
		dateBar = (SeekBar) v.findViewById(R.id.fragment_chart_seek_date);
		dateBar.setOnSeekBarChangeListener(this);
		textProgress = (TextView) v.findViewById(R.id.fragment_chart_seek_progress);
		// The text shows the first interval even when lastInterval was restored, until the seekbar
		// reports a change.
		textProgress.setText(getString(SEEK_DAYS_LABELS[0]));// Initial text number of days to show
		outline = (TextView) v.findViewById(R.id.fragment_chart_outline);
		chartContainer = (FrameLayout) v.findViewById(R.id.fragment_chart_container);
		Button categoryButton = (Button) v.findViewById(R.id.fragment_chart_category);
		categoryButton.setOnClickListener(this);
		categoryButton.setText(mealContentNames[contentSelected]);
		
		ImageView seeLog = (ImageView) v.findViewById(R.id.fragment_chart_log);
		seeLog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FitAppDietLogActivity.class);
				// Passes the menus currently plotted, so the log shows exactly the chart's data.
				intent.putParcelableArrayListExtra("menus", menusOnChart);
				startActivity(intent);
			}
		});
		obtainTimeIntervals(lastInterval);
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("lastTimeInterval", lastInterval);
		outState.putInt("mealSelected", contentSelected);
	}
	
	/**
	 * Draws the user's food intake on the graphic chart
	 */
	protected synchronized void drawChart() {
		// The previous chart view is removed first so each redraw leaves a single chart in the
		// container.
		chartContainer.removeView(chart);
		XYSeries seriesReal = processSelection(true);// Food eaten
		// One point or none cannot form a line, and showOutline needs a first and a last value, so
		// the chart is only drawn with two or more points.
		if(seriesReal.getItemCount() <= 1)// If data does not represent a line
			outline.setText("");
		else {
			XYSeries seriesProg = processSelection(false);// Food prescribed
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			dataset.addSeries(seriesReal);
			dataset.addSeries(seriesProg);
			XYSeriesRenderer realRenderer = new XYSeriesRenderer();
			realRenderer.setColor(Color.BLUE);
			realRenderer.setLineWidth(3.0f);
			XYSeriesRenderer progRenderer = new XYSeriesRenderer();
			progRenderer.setColor(Color.RED);
			progRenderer.setLineWidth(3.0f);
			XYMultipleSeriesRenderer mrenderer = new XYMultipleSeriesRenderer();
			mrenderer.addSeriesRenderer(realRenderer);
			mrenderer.addSeriesRenderer(progRenderer);

			// Title configurations
			int size = menusOnChart.size();
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			// The X title spans the first and last menus; they hold the earliest and latest dates
			// because the list is built in ascending date order.
			calendar.setTimeInMillis(menusOnChart.get(0).getMenuTime());
			String leftDate = formatter.format(calendar.getTime());
			calendar.setTimeInMillis(menusOnChart.get(size-1).getMenuTime());
			String rightDate = formatter.format(calendar.getTime());
			mrenderer.setXTitle(leftDate + " - " + rightDate);
			mrenderer.setYTitle(mealContentNames[contentSelected]);
			mrenderer.setBackgroundColor(Color.WHITE);
			mrenderer.setMarginsColor(Color.WHITE);
			mrenderer.setApplyBackgroundColor(true);
			mrenderer.setShowGrid(false);
			mrenderer.setGridColor(Color.BLACK);
			mrenderer.setFitLegend(true);
			
			mrenderer.setYLabelsAlign(Paint.Align.LEFT);
			mrenderer.setPanEnabled(false, false);
			mrenderer.setZoomEnabled(false, false);
			mrenderer.setZoomButtonsVisible(false);
			
			mrenderer.setLabelsColor(Color.BLACK);
			mrenderer.setYLabelsColor(0, Color.BLACK);
			mrenderer.setAxesColor(Color.BLACK);
			mrenderer.setTextTypeface(null, Typeface.BOLD);
			mrenderer.setAxisTitleTextSize(15);
			mrenderer.setChartTitleTextSize(0);
			mrenderer.setLabelsTextSize(15);
			mrenderer.setLegendTextSize(15);
			mrenderer.setXLabels(0);
			mrenderer.setYLabels(10);
			mrenderer.setMargins(new int[] {10,20,15,20});
			
			chart = ChartFactory.getCubeLineChartView(getActivity(), dataset, mrenderer, 0.3f);
			chartContainer.addView(chart, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			chartContainer.postInvalidate();
			showOutline(seriesReal);
		}
	}
	
	/**
	 * Get menus that represent the food intake for the time selected and shows on chart
	 * 
	 * @param isReal Indicates if food consumed is shown on chart or food prescribed
	 */
	private XYSeries processSelection(boolean isReal) {
		String title;
		if(isReal)
			title = "Real";
		else
			title = "Prog";
		XYSeries points = new XYSeries(title);
		switch(contentSelected) {
			case CALORIES:
				for(int i=0;i<menusOnChart.size();i++) {
					FitAppMenu menu = menusOnChart.get(i);
					float result = menu.getTotalCalories(isReal);
					// Zero values are skipped, so x keeps the menu index and the line can have
					// gaps; a menu with nothing eaten adds no point.
					if(result > 0)
						points.add(i, result);
				}
				break;
			case PROTEINS:
				for(int i=0;i<menusOnChart.size();i++) {
					FitAppMenu menu = menusOnChart.get(i);
					float result = menu.getTotalProteins(isReal);
					if(result > 0)
						points.add(i, result);
				}
				break;
			case CARBO:
				for(int i=0;i<menusOnChart.size();i++) {
					FitAppMenu menu = menusOnChart.get(i);
					float result = menu.getTotalCarbo(isReal);
					if(result > 0)
						points.add(i, result);
				}
				break;
			case FAT:
				for(int i=0;i<menusOnChart.size();i++) {
					FitAppMenu menu = menusOnChart.get(i);
					float result = menu.getTotalFat(isReal);
					if(result > 0)
						points.add(i, result);
				}
				break;
			case QUANTITY:
				for(int i=0;i<menusOnChart.size();i++) {
					FitAppMenu menu = menusOnChart.get(i);
					float result = menu.getTotalQuantity(isReal);
					if(result > 0)
						points.add(i, result);
				}
				break;
		}
		return points;
	}
	
	/**
	 * Shows on the outline the percentage being achieved in your diet plan
	 * 
	 * @param series Food consumed represented on the chart and that the user has eaten
	 */
	private void showOutline(XYSeries series) {
		int size = series.getItemCount();
		float initialValue;
		float lastValue;
		initialValue = (float) series.getY(0);
		lastValue = (float) series.getY(size-1);
		// Change from the first to the last plotted value. Example: first 2000, last 2300 gives
		// (300/2000)*100 = +15%. Only values above zero are plotted, so the first is never zero.
		float percent = ((lastValue-initialValue)/initialValue)*100;
		DecimalFormat format = new DecimalFormat("###.##");
		String outlineText = format.format(percent) + "%";
		// Green color if the percentage is positive, otherwise red is selected
		if(percent >= 0) {
			outline.setTextColor(Color.GREEN);
			outlineText = "+" + outlineText;
		}
		else
			outline.setTextColor(Color.RED);
		outline.setText(outlineText);
	}
	
	
	/**
	 * Finds the meals near the time selected after changing the progress of seekbar
	 */
	private void obtainTimeIntervals(int selectedProgress) {
		// Get calendar from device library
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		long maxTime = calendar.getTimeInMillis();
		// According to the seekbar progress
		switch(selectedProgress) {
			case Utils.INTERVAL_7_DAYS:
				calendar.add(Calendar.DAY_OF_YEAR, -7);
				break;
			case Utils.INTERVAL_10_DAYS:
				calendar.add(Calendar.DAY_OF_YEAR, -10);
				break;
			case Utils.INTERVAL_14_DAYS:
				calendar.add(Calendar.DAY_OF_YEAR, -14);
				break;
			case Utils.INTERVAL_21_DAYS:
				calendar.add(Calendar.DAY_OF_YEAR, -21);
				break;
			case Utils.INTERVAL_30_DAYS:
				calendar.add(Calendar.DAY_OF_YEAR, -30);
				break;
			case Utils.INTERVAL_60_DAYS:
				calendar.add(Calendar.DAY_OF_YEAR, -60);
				break;
			case Utils.INTERVAL_90_DAYS:
				calendar.add(Calendar.DAY_OF_YEAR, -90);
				break;
			case Utils.INTERVAL_180_DAYS:
				calendar.add(Calendar.DAY_OF_YEAR, -180);
				break;
		}
		lastInterval = selectedProgress;
		long minTime = calendar.getTimeInMillis();
		
		// Process is done on background
		new MealsOnTimeIntervalTask().execute(new Long[] {minTime, maxTime});
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// progress indexes SEEK_DAYS_LABELS, so the seekbar maximum must stay at 7 to match its eight
		// labels.
		textProgress.setText(getString(SEEK_DAYS_LABELS[progress]));
		obtainTimeIntervals(progress);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	
	@Override
	public void onClick(View v) {
		final Button b = (Button) v;
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.dropdown_text, mealContentNames);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Quantity is listed in the dialog but cannot be selected; picking it only shows a
				// message and keeps the current choice.
				if(which == QUANTITY)
					Toast.makeText(getActivity(), R.string.only_available_pro, Toast.LENGTH_SHORT).show();
				else {
					contentSelected = which;
					b.setText(mealContentNames[contentSelected]);
					drawChart();
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setAdapter(adapter, dialogListener);
		AlertDialog categoryDialog = builder.create();
		categoryDialog.show();
	}
	
	private class MealsOnTimeIntervalTask extends AsyncTask<Long, Void, List<FitAppMenu>> {
		
		@Override
		protected List<FitAppMenu> doInBackground(Long... params) {
			long minTime = params[0];
			long maxTime = params[1];
			// Get the database of the app available to read info
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getActivity()).getReadableDatabase();
			// Create where statements with first column defined
			String[] menuProjection = {"_id", "fecha"};
			String[] mealProjection = {"_id", "hora"};
			String[] foodProjection = {"idAlimento", 
					"cantidadProgKg", "cantidadProgLbs",
					"cantidadRealKg", "cantidadRealLbs"};
			// Search for every meal that was eaten by the user within the time selected
			Cursor menuCursor = db.query("menus",
					menuProjection,
					"esPlantilla = 0 and fecha >= "+minTime+
					" and fecha <= "+maxTime,
					null,
					null,
					null,
					"fecha ASC");
			List<FitAppMenu> menuList = new ArrayList<FitAppMenu>();
			// Get meals with their dishes on menus
			while(menuCursor.moveToNext()) {
				// Create menu
				FitAppMenu menu = new FitAppMenu(menuCursor.getInt(0), menuCursor.getLong(1));
				int menuSelected = menuCursor.getInt(0);
				List<MealsOnMenu> lista = new ArrayList<MealsOnMenu>();
				// Get meals corresponding to the current menu searched
				Cursor mealCursor = db.query("comidas", mealProjection, "idMenu = " + menuSelected, null, null, null, null);
				while(mealCursor.moveToNext()) {
					// Create meal
					MealsOnMenu meal = new MealsOnMenu(false);
					Cursor foodsCursor = db.query("alimentosEnComida", foodProjection, "idComida = " + mealCursor.getInt(0), null, null, null, null);
					while(foodsCursor.moveToNext()) {
						MealDishes dish = new MealDishes();
						// Set dish
						dish.setIdDish(foodsCursor.getInt(0));
						// Columns 1 and 3 are the Kg quantities; the Lbs columns are read into the
						// cursor but not used.
						dish.setQuantityProg(foodsCursor.getInt(1));
						dish.setQuantityReal(foodsCursor.getInt(3));
						searchForFood(db, dish);
						meal.addDish(dish);
					}
					foodsCursor.close();
					lista.add(meal);
				}
				mealCursor.close();
				menu.setMeals(lista);
				menuList.add(menu);
			}
			menuCursor.close();
			
			// Get sporadic foods eaten within the time selected
			String[] foodSpProjection = {"idAlimento",
					"fecha", 
					"cantidadKg", 
					"cantidadLbs"};
			Cursor foodSpCursor = db.query("alimentosEsporadicos", 
					foodSpProjection, 
					"fecha >= " + minTime +" and fecha <= "+maxTime, 
					null, 
					null, 
					null, 
					"fecha ASC");
			List<FitAppMenu> spList = new ArrayList<FitAppMenu>();
			// Create menu and its data
			while(foodSpCursor.moveToNext()) {
				// Not ID available so set 0 by the moment
				FitAppMenu menu = new FitAppMenu(0, foodSpCursor.getLong(1));
				// Only one meal in every menu
				List<MealsOnMenu> meals = new ArrayList<MealsOnMenu>();
				MealsOnMenu meal = new MealsOnMenu(false);
				MealDishes dish = new MealDishes();
				dish.setIdDish(foodSpCursor.getInt(0));// Get food id
				// Only the real quantity is set; sporadic foods have no prescribed amount, so they
				// add nothing to the "Prog" series.
				dish.setQuantityReal(foodSpCursor.getInt(2));
				searchForFood(db, dish);
				meal.addDish(dish);
				meals.add(meal);
				menu.setMeals(meals);
				// Combine sporadic food intake with the sporadic menus created so far
				combineSpMenus(menu, spList);
			}
			foodSpCursor.close();
			// With no usual menus the sporadic ones become the list as they are; otherwise they
			// are merged in by day.
			if(menuList.isEmpty()) {
				if(!spList.isEmpty())
					menuList = spList;
			}
			else {
				if(!spList.isEmpty())
					mixMenus(menuList, spList);
			}
			return menuList;
		}
		
		// Combines a sporadic menu with the last one created if they are on the same day
		protected void combineSpMenus(FitAppMenu spMenu, List<FitAppMenu> menuSpList) {
			// Sporadic rows arrive ordered by date, so only the last menu built can share a day
			// with the new one; same-day rows are folded into that menu as extra meals.
			if(!menuSpList.isEmpty()) {
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				Calendar calendarAux = Calendar.getInstance(Locale.getDefault());
				calendar.setTimeInMillis(spMenu.getMenuTime());
				// Get the last menu created so far
				FitAppMenu lastSpMenu = menuSpList.get(menuSpList.size()-1);
				calendarAux.setTimeInMillis(lastSpMenu.getMenuTime());
				// If same day, add to the last menu created
				if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
						calendarAux.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
						calendarAux.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
					lastSpMenu.getMeals().addAll(spMenu.getMeals());
				// Otherwise, create a new menu with just one meal
				else
					menuSpList.add(spMenu);
			}
			else
				menuSpList.add(spMenu);
		}
		
		// Merges the sporadic menus into the usual menus ordered by date
		protected void mixMenus(List<FitAppMenu> menus, List<FitAppMenu> menuSpList) {
			// Both lists are in ascending date order, so pos only moves forward: each sporadic
			// menu is searched from where the previous one was placed. pos ends as the index of
			// the first usual menu on a later day than the sporadic one, or size if none is later.
			int pos = 0;
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			Calendar calendarAux = Calendar.getInstance(Locale.getDefault());
			int i = 0;
			// Go through created menus
			for(FitAppMenu spMenu : menuSpList) {
				calendar.setTimeInMillis(spMenu.getMenuTime());
				int size = menus.size();
				// Order menus according to date
				for(int j=pos;j<size;j++) {
					FitAppMenu menu = menus.get(j);
					calendarAux.setTimeInMillis(menu.getMenuTime());
					if(calendarAux.get(Calendar.YEAR) > calendar.get(Calendar.YEAR)) {
						pos = j;
						break;
					}
					else if(calendarAux.get(Calendar.YEAR) >= calendar.get(Calendar.YEAR) &&
							calendarAux.get(Calendar.MONTH) > calendar.get(Calendar.MONTH)) {
						pos = j;
						break;
					}
					else if(calendarAux.get(Calendar.YEAR) >= calendar.get(Calendar.YEAR) &&
							calendarAux.get(Calendar.MONTH) >= calendar.get(Calendar.MONTH) && 
							calendarAux.get(Calendar.DAY_OF_MONTH) > calendar.get(Calendar.DAY_OF_MONTH)) {
						pos = j;
						break;
					}
					// Reaching the last usual menu without finding a later day means every
					// remaining sporadic menu goes after all of them.
					if(j == size-1)
						pos = size;
				}
				// pos 0 means the first usual menu is already on a later day, so the sporadic menu
				// goes in front; pos becomes 1 so the next one is placed after it.
				if(pos == 0) {
					menus.add(0, spMenu);
					pos = 1;
				}
				else if(pos == size) {
					// Once past the end, the remaining sporadic menus from index i on are appended
					// in their own order and the merge stops. The first of them joins the last usual
					// menu if both are on the same day.
					FitAppMenu menu = menus.get(size-1);
					calendarAux.setTimeInMillis(menu.getMenuTime());
					if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
							calendarAux.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
							calendarAux.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
						menu.getMeals().addAll(spMenu.getMeals());
						i++;
					}
					int menuSize = menuSpList.size();
					// Add the rest of the menus not added so far
					for(int k=i;k<menuSize;k++)
						menus.add(menuSpList.get(k));
					return;
				}
				else {
					// The menu just before pos is the latest one not after this day; if it is the
					// same calendar day the sporadic meals join it instead of adding a second
					// point for that day.
					FitAppMenu menu = menus.get(pos-1);
					calendarAux.setTimeInMillis(menu.getMenuTime());
					if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
							calendarAux.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
							calendarAux.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
						menu.getMeals().addAll(spMenu.getMeals());
					else {
						// Inserting shifts later menus right, so pos is moved past the new entry
						// to keep the later-day menu at pos.
						menus.add(pos, spMenu);
						pos++;
					}
				}
				i++;
			}
		}
		
		@Override
		public void onPostExecute(List<FitAppMenu> list) {
			// The page may have been left or rebuilt while the query ran
			if(!isAdded())
				return;
			// A non-empty result replaces the chart data; an empty interval clears it, and
			// drawChart then shows no chart and no outline.
			if(!list.isEmpty()) {
				menusOnChart.clear();
				for(FitAppMenu menu : list)
					menusOnChart.add(menu);
				drawChart();
			}
			else {
				menusOnChart.clear();
				drawChart();
			}
		}
		
		// Searches food and gets its attributes to create dish
		protected void searchForFood(SQLiteDatabase db, MealDishes dish) {
			String[] projection = {"_id", "nombre", "proteinasKg", "proteinasLbs",
					"carbohidratosKg", "carbohidratosLbs", "grasasKg", "grasasLbs", 
					"caloriasKg", "caloriasLbs"};
			Cursor foodCursor = db.query("alimentos", projection, "_id = "+dish.getIdDish(), null, null, null, null);
			// Get the first food that meets the specified requirement
			if(foodCursor.getCount() > 0) {
				foodCursor.moveToFirst();
				dish.setName(foodCursor.getString(1));
				dish.setProteins(foodCursor.getInt(2));
				dish.setCarbo(foodCursor.getInt(4));
				dish.setFat(foodCursor.getInt(6));
				dish.setCalories(foodCursor.getInt(8));
			}
			foodCursor.close();
		}
	}
}
