/*
 * Shows a line chart of one body measure over a time window chosen on a seek bar, next to the
 * target values for the same dates. A seek position becomes a date window in obtainTimeIntervals.
 * A background task then reads the rows in that window from the medidas table, in metric or
 * imperial columns per the units preference. onPostExecute splits the rows into measures and
 * targets, pairs each measure with a target in extendTargets and calls drawChart. drawChart builds
 * the two series for the selected measure plus a percent-change text. The selected measure and
 * window survive recreation through the saved state.
 */
package com.ralvetia.fitapp.stats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.measures.FitAppMeasure;
import com.ralvetia.fitapp.stats.log.FitAppMeasureLogActivity;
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
 * Acts as its own seek bar listener for the window and click listener for the category button; the
 * plotted data lives in the two lists below, which every finished load refills.
 */
public class FitAppMeasureStatsFragment extends Fragment implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private TextView outline, textProgress;
	private GraphicalView chart;
	private FrameLayout chartContainer;
	private SeekBar dateBar;
	/**
	 * Non-target rows of the latest load, oldest first. It is an ArrayList because it is passed
	 * whole to the log screen as a parcelable list extra.
	 */
	private ArrayList<FitAppMeasure> measuresOnChart;
	/**
	 * One target per entry of measuresOnChart at the same index, or empty when the window held no
	 * targets.
	 */
	private List<FitAppMeasure> targetsOnChart;
	/**
	 * Index into MEASURE_NAMES and the category constants, choosing which measure the chart plots.
	 */
	private int measureSelected;
	/**
	 * Units preference; Utils.UNITS_KG_CM selects the metric columns, and any other value selects
	 * the imperial ones.
	 */
	private int unitsMode;
	/**
	 * Last seek position requested, saved so a rebuilt page reloads the same window.
	 */
	private int lastInterval;

	/**
	 * Resolved texts of MEASURE_NAMES, also used as the rows of the category dialog, so a row
	 * index equals its measure constant.
	 */
	private final String[] measureNames = new String[MEASURE_NAMES.length];

	// Utilizaremos este mapeado de seekbar.getProgress() a cadena con días
	private static final int[] SEEK_DAYS_LABELS = { R.string.seek_days_0,
			R.string.seek_days_1, R.string.seek_days_2, R.string.seek_days_3,
			R.string.seek_days_4, R.string.seek_days_5, R.string.seek_days_6,
			R.string.seek_days_7 };

	// Valores enteros para índices de array con categorías
	private static final int ALTURA = 0, PESO = 1, GRASA_CORP = 2, PECHO = 3,
			BRAZOS = 4, HOMBROS = 5, CINTURA = 6, CADERA = 7, ANTEBRAZO = 8,
			CUELLO = 9, MUSLO = 10, GEMELO = 11;
	// Arrays para mapeo de string en recursos
	private static final int[] MEASURE_NAMES = { R.string.height,
			R.string.weight, R.string.body_fat, R.string.chest,
			R.string.arms, R.string.shoulders, R.string.waist,
			R.string.hip, R.string.forearm, R.string.neck,
			R.string.thigh, R.string.calf };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		measuresOnChart = new ArrayList<FitAppMeasure>();
		targetsOnChart = new ArrayList<FitAppMeasure>();

		// getString needs the fragment attached, which holds here but not while fields are
		// initialized, so the names are resolved in onCreate.
		int i = 0;
		while (i < MEASURE_NAMES.length) {
			measureNames[i] = getString(MEASURE_NAMES[i]);
			i = i + 1;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The preference is stored as a string; a value that is not an integer makes
		// Integer.valueOf throw NumberFormatException.
		unitsMode = Integer.valueOf(settings.getString(
				getString(R.string.preference_units_key), "0"));

		if (savedInstanceState != null)
			lastInterval = savedInstanceState.getInt("lastTimeInterval");
		else
			lastInterval = 0;

		// Starts the first load for the restored interval. The seek bar restores its own position
		// with the view state, and its listener then sets the label and loads that interval again.
		obtainTimeIntervals(lastInterval);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Restored here rather than in onActivityCreated because the category button text set
		// below already needs it.
		if (savedInstanceState != null)
			measureSelected = savedInstanceState.getInt("measureSelected");
		else
			measureSelected = 0;

		View view = inflater.inflate(R.layout.fragment_chart, null);

		dateBar = (SeekBar) view.findViewById(R.id.fragment_chart_seek_date);
		dateBar.setOnSeekBarChangeListener(this);

		textProgress = (TextView) view
				.findViewById(R.id.fragment_chart_seek_progress);
		textProgress.setText(getString(SEEK_DAYS_LABELS[0]));

		outline = (TextView) view.findViewById(R.id.fragment_chart_outline);

		chartContainer = (FrameLayout) view
				.findViewById(R.id.fragment_chart_container);

		Button categoryButton = (Button) view
				.findViewById(R.id.fragment_chart_category);
		categoryButton.setOnClickListener(this);
		categoryButton.setText(measureNames[measureSelected]);

		ImageView seeLog = (ImageView) view
				.findViewById(R.id.fragment_chart_log);
		seeLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FitAppMeasureStatsFragment.this
						.getActivity(), FitAppMeasureLogActivity.class);
				// Only the plotted non-target measures are sent, together with the selected
				// category so the log can show the same measure.
				i.putParcelableArrayListExtra("measures", measuresOnChart);
				i.putExtra("measureSelected", measureSelected);
				startActivity(i);
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read back in onActivityCreated and onCreateView.
		outState.putInt("lastTimeInterval", lastInterval);
		outState.putInt("measureSelected", measureSelected);
	}

	private void drawChart() {
		// Drops the previous chart view so each draw leaves at most one chart in the container.
		chartContainer.removeView(chart);

		XYSeries seriesReal = processMeasureSelection();
		// A line needs two points, so with zero or one measure no chart is added and the percent
		// text is cleared.
		if (seriesReal.getItemCount() <= 1)
			outline.setText("");
		else {
			XYSeries seriesProg = processTargetSelection();

			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			// Real data goes first and target second, in the same order as the renderers below, so
			// blue is measures and red is targets.
			dataset.addSeries(seriesReal);
			dataset.addSeries(seriesProg);

			XYSeriesRenderer realRenderer = new XYSeriesRenderer();
			realRenderer.setColor(Color.BLUE);
			realRenderer.setLineWidth(3);

			XYSeriesRenderer targetRenderer = new XYSeriesRenderer();
			targetRenderer.setColor(Color.RED);
			targetRenderer.setLineWidth(3);

			XYMultipleSeriesRenderer mrenderer = new XYMultipleSeriesRenderer();
			mrenderer.addSeriesRenderer(realRenderer);
			mrenderer.addSeriesRenderer(targetRenderer);
			
			// The X title shows the first and last measure dates; rows are read oldest first, so
			// these are the earliest and latest measures. size is at least 2 in this branch.
			int size = measuresOnChart.size();
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(measuresOnChart.get(0).getFecha());
			String leftDate = formatter.format(calendar.getTime());
			calendar.setTimeInMillis(measuresOnChart.get(size-1).getFecha());
			String rightDate = formatter.format(calendar.getTime());
			
			mrenderer.setXTitle(new StringBuilder().append(leftDate).append(" - ").append(rightDate).toString());
			mrenderer.setYTitle(measureNames[measureSelected]);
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
			// X values are list positions, not dates, so numeric X labels are hidden and the dates
			// appear only in the title.
			mrenderer.setXLabels(0);
			mrenderer.setYLabels(10);
			mrenderer.setMargins(new int[] { 10, 20, 15, 20 });

			// 0.3 sets how strongly the cubic line is smoothed between points.
			chart = ChartFactory.getCubeLineChartView(getActivity(), dataset,
					mrenderer, (float) 0.3);

			chartContainer.addView(chart,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT));
			chartContainer.postInvalidate();

			// Called only here, where the series has at least two points, which showOutline relies
			// on for its first and last values.
			showOutline(seriesReal);
		}
	}

	private void showOutline(XYSeries series) {
		int size = series.getItemCount();
		// Values are truncated to int before the percentage is taken. For example, 80 to 76 gives
		// (76-80)/80*100 = -5%. A first value of 0 gives no base for a percentage, so no change is
		// reported.
		int initialValue = (int) series.getY(0);
		int lastValue = (int) series.getY(size - 1);
		if (initialValue == 0) {
			outline.setText("");
			return;
		}
		float percent = (float) (lastValue - initialValue) / initialValue * 100;

		// The pattern keeps at most two decimals and drops trailing zeros, so 2.5 prints as 2.5
		// and -5.0 as -5.
		String outlineText = new StringBuilder().append(
				new DecimalFormat("###.##").format(percent)).append("%")
				.toString();

		// No change counts as a gain and shows as +0% in green.
		if (percent >= 0) {
			outline.setTextColor(Color.GREEN);
			outlineText = "+".concat(outlineText);
		} else {
			outline.setTextColor(Color.RED);
		}

		outline.setText(outlineText);
	}

	/**
	 * Builds the real series with X as the measure's position in measuresOnChart and Y as the
	 * field chosen by measureSelected; an index outside the twelve constants gives an empty
	 * series.
	 */
	private XYSeries processMeasureSelection() {
		XYSeries series = null;
		int size = measuresOnChart.size();

		series = new XYSeries(getString(R.string.input));

		switch (measureSelected) {
		case ALTURA:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getAltura());
			break;
		case PESO:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getPeso());
			break;
		case GRASA_CORP:
			for (int i = 0; i < size; i++)
				series.add(i,
						measuresOnChart.get(i).getGrasaCorporal());
			break;
		case PECHO:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getPecho());
			break;
		case BRAZOS:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getBrazos());
			break;
		case HOMBROS:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getHombros());
			break;
		case CINTURA:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getCintura());
			break;
		case CADERA:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getCadera());
			break;
		case ANTEBRAZO:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getAntebrazo());
			break;
		case CUELLO:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getCuello());
			break;
		case MUSLO:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getMuslo());
			break;
		case GEMELO:
			for (int i = 0; i < size; i++)
				series.add(i, measuresOnChart.get(i).getGemelo());
			break;
		}

		return series;
	}

	/**
	 * Same mapping over targetsOnChart. Because extendTargets gives one target per measure, target
	 * i sits at the same X as measure i; the series is empty when no targets were loaded.
	 */
	private XYSeries processTargetSelection() {
		XYSeries series = null;

		series = new XYSeries(getString(R.string.target));

		switch (measureSelected) {
		case ALTURA:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i,
						targetsOnChart.get(i).getAltura());
			break;
		case PESO:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getPeso());
			break;
		case GRASA_CORP:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i,
						targetsOnChart.get(i).getGrasaCorporal());
			break;
		case PECHO:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getPecho());
			break;
		case BRAZOS:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getBrazos());
			break;
		case HOMBROS:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getHombros());
			break;
		case CINTURA:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getCintura());
			break;
		case CADERA:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getCadera());
			break;
		case ANTEBRAZO:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getAntebrazo());
			break;
		case CUELLO:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getCuello());
			break;
		case MUSLO:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getMuslo());
			break;
		case GEMELO:
			for (int i = 0; i < targetsOnChart.size(); i++)
				series.add(i, targetsOnChart.get(i).getGemelo());
			break;
		}

		return series;
	}

	/**
	 * Turns a seek position into a window from now minus N days up to now, in epoch milliseconds,
	 * and starts a background load for it; the chart changes only when that task finishes.
	 */
	private void obtainTimeIntervals(int selectedProgress) {
		Calendar maxDate = Calendar.getInstance(Locale.getDefault());
		Calendar minDate = Calendar.getInstance(Locale.getDefault());

		// The seek position maps to a window reaching back 7, 10, 14, 21, 30, 60, 90 or 180 days
		// from now. This order must match SEEK_DAYS_LABELS.
		switch (selectedProgress) {
		case Utils.INTERVAL_7_DAYS:
			minDate.add(Calendar.DAY_OF_YEAR, -7);
			break;
		case Utils.INTERVAL_10_DAYS:
			minDate.add(Calendar.DAY_OF_YEAR, -10);
			break;
		case Utils.INTERVAL_14_DAYS:
			minDate.add(Calendar.DAY_OF_YEAR, -14);
			break;
		case Utils.INTERVAL_21_DAYS:
			minDate.add(Calendar.DAY_OF_YEAR, -21);
			break;
		case Utils.INTERVAL_30_DAYS:
			minDate.add(Calendar.DAY_OF_YEAR, -30);
			break;
		case Utils.INTERVAL_60_DAYS:
			minDate.add(Calendar.DAY_OF_YEAR, -60);
			break;
		case Utils.INTERVAL_90_DAYS:
			minDate.add(Calendar.DAY_OF_YEAR, -90);
			break;
		case Utils.INTERVAL_180_DAYS:
			minDate.add(Calendar.DAY_OF_YEAR, -180);
			break;
		}

		// Recorded at request time, so a state save while the load is running still keeps the
		// requested window.
		lastInterval = selectedProgress;

		// For a position matching no case, minDate is not moved back, so the window spans no days.
		long maxTime = maxDate.getTimeInMillis();
		long minTime = minDate.getTimeInMillis();

		// Each call starts its own task.
		new MeasuresOnTimeIntervalTask().execute(new Long[] { minTime, maxTime });
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// progress indexes SEEK_DAYS_LABELS, so the seek bar's max must not exceed that array's
		// last index. fromUser is ignored, so restored and programmatic positions also reload.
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

		// Only the category button is registered with this listener, so the cast holds.
		final Button button = (Button) v;
		ArrayAdapter<CharSequence> categoryChoice = new ArrayAdapter<CharSequence>(
				getActivity(), R.layout.dropdown_text, measureNames);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// which is the tapped dialog row, equal to the measure constant because the
				// adapter lists measureNames in constant order.
				measureSelected = which;

				button.setText(measureNames[measureSelected]);

				// Redraws from the data already loaded; no new query is run.
				drawChart();
			}
		};

		new AlertDialog.Builder(getActivity()).setAdapter(categoryChoice,
				listener).create().show();
	}

	/**
	 * Builds one target per plotted measure. The first measure always takes the earliest target.
	 * Each later measure takes the latest target whose fecha is at or before its own, or the
	 * earliest one if none is. Assumes targets is non-empty and sorted by fecha.
	 */
	protected void extendTargets(List<FitAppMeasure> targets) {
		
		// Appends without clearing; onPostExecute clears targetsOnChart before calling this.
		for (int i = 0; i < measuresOnChart.size(); i++) {
			if (i == 0) {
				targetsOnChart.add(targets.get(0));
			} else {
				FitAppMeasure measure = measuresOnChart.get(i);
				int j = 0;
				FitAppMeasure target = targets.get(j);
				// j restarts at 0 for every measure. Example: targets on days 1 and 10 with
				// measures on days 3, 5 and 12 give targets from day 1, day 1 and day 10.
				while (j < targets.size() && targets.get(j).getFecha() <= measure.getFecha()) {
					target = targets.get(j);
					j++;
				}
				targetsOnChart.add(target);
			}
		}
	}

	private class MeasuresOnTimeIntervalTask extends
			AsyncTask<Long, Void, List<FitAppMeasure>> {
		@Override
		protected List<FitAppMeasure> doInBackground(Long... params) {
			long minTime = params[0];
			long maxTime = params[1];

			// Runs off the main thread; the query below reads every row whose fecha lies between
			// minTime and maxTime, both ends included, oldest first.
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
					getActivity()).getReadableDatabase();

			// Column order matters, because the constructors below read by index. Metric columns
			// sit at 2, 4, 7, 9 … 23 with the imperial one right after each. fecha (1),
			// grasaCorporal (6) and esTarget (25) are shared.
			String[] projection = { "_id", "fecha", "alturaCm", "alturaIn",
					"pesoKg", "pesoLbs", "grasaCorporal", "pechoCm",
					"pechoIn", "brazosCm", "brazosIn", "hombrosCm",
					"hombrosIn", "cinturaCm", "cinturaIn", "caderaCm",
					"caderaIn", "antebrazoCm", "antebrazoIn", "cuelloCm",
					"cuelloIn", "musloCm", "musloIn", "gemeloCm",
					"gemeloIn", "esTarget" };

			Cursor c = db.query("medidas", projection,
					"fecha >= " + minTime + " and fecha <= " + maxTime,
					null, null, null, "fecha ASC");

			List<FitAppMeasure> measures = new ArrayList<FitAppMeasure>();
			FitAppMeasure fm;

			while (c.moveToNext()) {
				// Both branches pass values in the same order, differing only in which unit column
				// each measure comes from.
				if (unitsMode == Utils.UNITS_KG_CM)
					fm = new FitAppMeasure(c.getLong(1), c.getInt(2),
							c.getInt(4), c.getInt(6), c.getInt(7),
							c.getInt(9), c.getInt(11), c.getInt(13),
							c.getInt(15), c.getInt(17), c.getInt(19),
							c.getInt(21), c.getInt(23), c.getInt(25));
				else
					fm = new FitAppMeasure(c.getLong(1), c.getInt(3),
							c.getInt(5), c.getInt(6), c.getInt(8),
							c.getInt(10), c.getInt(12), c.getInt(14),
							c.getInt(16), c.getInt(18), c.getInt(20),
							c.getInt(22), c.getInt(24), c.getInt(25));
				

				measures.add(fm);
			}
			c.close();

			return measures;
		}

		@Override
		public void onPostExecute(List<FitAppMeasure> list) {
			// The page may have been left or rebuilt while the query ran
			if (!isAdded())
				return;

			// An empty result clears the previous data and chart.
			if (!list.isEmpty()) {
				// Cleared before refilling, since extendTargets only appends.
				measuresOnChart.clear();
				targetsOnChart.clear();
				
				List<FitAppMeasure> targets = new ArrayList<FitAppMeasure>();
				// Rows arrive oldest first and this split keeps that order, which extendTargets
				// and the date title in drawChart rely on.
				for (FitAppMeasure measure : list) {
					if (measure.isTarget())
						targets.add(measure);
					else
						measuresOnChart.add(measure);
				}
				
				// Without targets, targetsOnChart stays empty and the chart shows only the measure
				// line.
				if (!targets.isEmpty()) {
					extendTargets(targets);
				}
				
				// If every row was a target, measuresOnChart is empty and drawChart shows no
				// chart.
				drawChart();
			} else {
				measuresOnChart.clear();
				targetsOnChart.clear();
				drawChart();
			}
		}
	}
}
