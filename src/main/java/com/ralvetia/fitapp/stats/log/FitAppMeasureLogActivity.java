/*
 * Shows a log of body measurements passed in by the launching intent. For one chosen measurement
 * it lists the value on each entry and the percent change from the entry before. onCreate reads
 * the list and the index of the selected measurement and hands them to the inner adapter. It then
 * turns the shared header into a back button and starts loading a banner ad and an interstitial
 * ad. getView picks the field by that index and compares it with the row above. It colours the
 * change green when it is zero or more and red when it is negative. onStart and onStop report the
 * span in which the screen is visible to the analytics tracker.
 */
package com.ralvetia.fitapp.stats.log;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.measures.FitAppMeasure;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FitAppMeasureLogActivity extends ListActivity {

	/**
	 * Indices that measureSelected is matched against in getView; each one selects a single getter
	 * of FitAppMeasure and a single label.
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
	
	private List<FitAppMeasure> list;
	private InterstitialAd interstitial;
	/**
	 * Set once in onCreate from the "measureSelected" extra, or -1 when the extra is missing; -1
	 * matches none of the index constants.
	 */
	private int measureSelected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_list);
		
		this.list = getIntent().getParcelableArrayListExtra("measures");
		this.measureSelected = getIntent().getIntExtra("measureSelected", -1);
		
		// An absent "measures" extra yields null; the empty list lets the adapter report zero
		// rows.
		if (list == null) list = new ArrayList<FitAppMeasure>();	
		setListAdapter(new BodyLogAdapter(this, list));
		
		ImageView prefs = (ImageView) findViewById(R.id.editorPrefsBtn);
		// INVISIBLE hides the preferences icon but keeps its space, so the header is laid out as
		// if the icon were shown.
		prefs.setVisibility(View.INVISIBLE);
		
		Button buttonHeader = (Button) findViewById(R.id.editorBack);
		buttonHeader.setText(R.string.body_log_low);
		buttonHeader.setBackgroundResource(R.drawable.yellow_selector);
		
		Drawable img = getResources().getDrawable(R.drawable.ic_tab_stats_back);
		buttonHeader.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		// The header button gives the same result as the system back key.
		buttonHeader.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		AdView adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	    this.interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    AdRequest adReq = new AdRequest.Builder().build();
	    interstitial.loadAd(adReq);
	}
	
	/**
	 * Does nothing until the asynchronous load started in onCreate has finished, so no empty ad is
	 * shown.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	
	@Override
    public void onStart() {
      super.onStart();
      // Paired with activityStop in onStop so tracking covers only the time the screen is visible.
      EasyTracker.getInstance().activityStart(this);  
    }

    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this); 
    }
	
	/**
	 * Binds each FitAppMeasure to a body_log_item row. Each row is compared with the item at the
	 * position before it, so the change shown depends on the order of the list the intent
	 * supplied.
	 */
	private class BodyLogAdapter extends ArrayAdapter<FitAppMeasure>{
		private LayoutInflater mInflater;
		
		public BodyLogAdapter(Context ctx, List<FitAppMeasure> list) {
			super(ctx, R.layout.body_log_item, list);
			mInflater = (LayoutInflater) ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// When no row can be recycled, the layout is inflated and its three text views are
			// found once and kept in the view tag; recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.body_log_item, null);
				
				holder = new ViewHolder();
				holder.date = (TextView) convertView.findViewById(R.id.bodyLogDate);
				holder.value = (TextView) convertView.findViewById(R.id.bodyDescription);
				holder.percent = (TextView) convertView.findViewById(R.id.bodyAmounts);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			FitAppMeasure measure = getItem(position);
			
			// The stored time in milliseconds is shown as day/month/year in the device's default
			// time zone and locale.
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.setTimeInMillis(measure.getFecha());
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			holder.date.setText(formatter.format(cal.getTime()));
			// percentChange and oldValue stay 0 for the first row and for an unmatched measureSelected,
			// which then show 0%.
			float percentChange = 0f;
			int oldValue = 0;
			int currentValue = 0;
			
			SpannableStringBuilder percentBuilder = new SpannableStringBuilder();
			// The row's text starts with the variation label and a space; the signed percentage or
			// 0% is appended after the switch.
			percentBuilder.append(getString(R.string.variation)).append(" ");
			// Each case writes the label and current value of one field. Past the first row it
			// also reads the same field from the row above. The cases differ only in the getter
			// and the label they use.
			switch (measureSelected) {
				case ALTURA:
					holder.value.setText(new StringBuilder(getString(R.string.height)).append(": ").append(Integer.toString(measure.getAltura())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getAltura();
						currentValue = measure.getAltura();
						// Percent change relative to the previous entry: 80 then 84 gives (84 -
						// 80) / 80 * 100 = 5. The float cast comes before the division so the
						// result is not cut to an integer. A previous value of 0 gives no base, and
						// the change is shown as 0% as on the first row.
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case PESO:
					holder.value.setText(new StringBuilder(getString(R.string.weight)).append(": ").append(Integer.toString(measure.getPeso())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getPeso();
						currentValue = measure.getPeso();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case GRASA_CORP:
					// Body fat is the only case that adds a unit, a trailing percent sign.
					holder.value.setText(new StringBuilder(getString(R.string.body_fat)).append(": ").append(Integer.toString(measure.getGrasaCorporal())).append("%").toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getGrasaCorporal();
						currentValue = measure.getGrasaCorporal();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case PECHO:
					holder.value.setText(new StringBuilder(getString(R.string.chest)).append(": ").append(Integer.toString(measure.getPecho())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getPecho();
						currentValue = measure.getPecho();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case BRAZOS:
					holder.value.setText(new StringBuilder(getString(R.string.arms)).append(": ").append(Integer.toString(measure.getBrazos())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getBrazos();
						currentValue = measure.getBrazos();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case HOMBROS:
					holder.value.setText(new StringBuilder(getString(R.string.shoulders)).append(": ").append(Integer.toString(measure.getHombros())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getHombros();
						currentValue = measure.getHombros();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case CINTURA:
					holder.value.setText(new StringBuilder(getString(R.string.waist)).append(": ").append(Integer.toString(measure.getCintura())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getCintura();
						currentValue = measure.getCintura();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case CADERA:
					holder.value.setText(new StringBuilder(getString(R.string.hip)).append(": ").append(Integer.toString(measure.getCadera())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getCadera();
						currentValue = measure.getCadera();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case ANTEBRAZO:
					holder.value.setText(new StringBuilder(getString(R.string.forearm)).append(": ").append(Integer.toString(measure.getAntebrazo())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getAntebrazo();
						currentValue = measure.getAntebrazo();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case CUELLO:
					holder.value.setText(new StringBuilder(getString(R.string.neck)).append(": ").append(Integer.toString(measure.getCuello())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getCuello();
						currentValue = measure.getCuello();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case MUSLO:
					holder.value.setText(new StringBuilder(getString(R.string.thigh)).append(": ").append(Integer.toString(measure.getMuslo())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getMuslo();
						currentValue = measure.getMuslo();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
				case GEMELO:
					holder.value.setText(new StringBuilder(getString(R.string.calf)).append(": ").append(Integer.toString(measure.getGemelo())).toString());
					if (position != 0) {
						FitAppMeasure oldMeasure = getItem(position - 1);
						oldValue = oldMeasure.getGemelo();
						currentValue = measure.getGemelo();
						percentChange = (float) (currentValue - oldValue) / oldValue * 100f;
					}
					break;
			}
			
			// The first row has no earlier entry to compare with, so its change is fixed at 0%;
			// so is a row whose previous value is 0.
			if (position == 0 || oldValue == 0) {
				percentBuilder.append("0%");
			} else {
				SpannableString percentString;
				// A zero or positive change gets a plus sign and green. The format keeps at most
				// two decimals, so 84 then 86 gives 2.38095, shown as +2.38%; the separator
				// follows the default locale. Equal values show a green +0%, unlike the uncoloured
				// 0% of the first row.
				if (percentChange >= 0f) {
					percentString = new SpannableString("+" + new DecimalFormat("###.##").format(percentChange) + "%"); 
					// The colour span covers the whole string, sign and percent sign included.
					percentString.setSpan(new ForegroundColorSpan(Color.GREEN), 0, percentString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					// DecimalFormat supplies the minus sign itself: 84 then 80 gives (80 - 84) /
					// 84 * 100 = -4.7619, shown in red as -4.76%.
					percentString = new SpannableString(new DecimalFormat("###.##").format(percentChange) + "%");
					percentString.setSpan(new ForegroundColorSpan(Color.RED), 0, percentString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Appending a SpannableString to the builder keeps its colour span.
				percentBuilder.append(percentString);
			}
			
			// Copied into a SpannableString and set as SPANNABLE so the colour spans stay in the
			// displayed text.
			holder.percent.setText(new SpannableString(percentBuilder), BufferType.SPANNABLE);
			
			return convertView;
		}
	}
	
	/**
	 * Child views of one measurement row, found once when the row is inflated and stored in its
	 * tag.
	 */
	private static class ViewHolder {
		TextView date;
		TextView value;
		TextView percent;
	}
	
}
