/*
 * Shows a history of saved routines, narrowed to the one exercise whose id comes in the launching
 * intent, with one row per routine holding its date, description, totals and percentage change
 * from the row above. onCreate reads the routine list, the exercise type code and the exercise id
 * from the intent extras, drops routines without that exercise and passes the list to the inner
 * adapter. The adapter reads the same type and id fields on every getView to decide what each row
 * shows. onCreate also restyles the shared header and starts loading a banner and an interstitial
 * ad, while onStart and onStop bracket analytics tracking.
 */
package com.ralvetia.fitapp.stats.log;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.routine.ExerciseOnRoutine;
import com.ralvetia.fitapp.model.routine.FitAppRoutine;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FitAppRoutineLogActivity extends ListActivity {
	
	/**
	 * Routines from the intent, pruned in onCreate to those holding the selected exercise; the
	 * adapter works on this same list, so its order decides which row each variation is compared
	 * against.
	 */
	private List<FitAppRoutine> list;
	/**
	 * Exercise type code from the intent, -1 when the extra is absent; getView switches on it to
	 * choose the summary layout.
	 */
	private int exTypeSelected;
	/**
	 * Exercise id from the intent, -1 when absent; used to filter routines and to pick that
	 * exercise's totals and description in every row.
	 */
	private int idSelected;
	private InterstitialAd interstitial;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.log_list);
		
		//Gathering extras
		this.list = this.getIntent().getParcelableArrayListExtra("routines");
		this.exTypeSelected = this.getIntent().getIntExtra("typeSelected", -1);
		this.idSelected = this.getIntent().getIntExtra("idSelected", -1);
		
		// A missing extra becomes an empty list, so the adapter never gets null and the screen
		// simply shows no rows.
		if (this.list == null){
			this.list = new ArrayList<FitAppRoutine>();
		}else{
			//keep only the routines that contain the selected exercise
			Iterator<FitAppRoutine> it = this.list.iterator();
			// Removing through the iterator avoids the ConcurrentModificationException that
			// list.remove inside a for-each loop would raise.
			while (it.hasNext()){
				if (!it.next().containsId(this.idSelected))
					it.remove();
			}
		}
		
		//setting listAdapter
		this.setListAdapter(new RoutineLogAdapter(this, this.list));
		
		//playing it a bit on the editing of the header layout...
		((ImageView)this.findViewById(R.id.editorPrefsBtn)).setVisibility(View.INVISIBLE);
		
		// The shared header's back button gets a new label, background and icon here, and just
		// calls onBackPressed so it leaves the screen like the system back key.
		Button editorBack = (Button)findViewById(R.id.editorBack);
		editorBack.setText(R.string.exercise_log_low);
		editorBack.setBackgroundResource(R.drawable.yellow_selector);
		editorBack.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.ic_tab_stats_back), null, null, null);
		editorBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//BANNER ADS
		AdView adView = (AdView)this.findViewById(R.id.adView);
    	AdRequest adRequest = new AdRequest.Builder().build();
    	adView.loadAd(adRequest);
    	
    	//INTERSTIAL APP ADS
    	interstitial = new InterstitialAd(this);
        // The interstitial starts loading now, but it appears only when displayInterstitial is
        // called after loading has finished.
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest2 = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest2);
	}
	
	/**
	 * Shows the interstitial only if it has finished loading; otherwise the call returns at once
	 * without waiting for the ad.
	 */
	public void displayInterstitial()
	{
	  if (interstitial.isLoaded())
	  {
	    interstitial.show();
	  }
	}
	

	/**
	 * activityStart here and activityStop in onStop are paired, so tracking covers the time the
	 * activity is visible.
	 */
	@Override
	public void onStart() {
	    super.onStart();

	    // Start the analytics tracking
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();

	    // Stop the analytics tracking
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Builds one row per routine and works out each row's variation against the item at position -
	 * 1 in the adapter's list.
	 */
	private class RoutineLogAdapter extends ArrayAdapter<FitAppRoutine>{

		private LayoutInflater mInflater;

		public RoutineLogAdapter(Context context, List<FitAppRoutine> objects) {
			super(context, R.layout.routine_log_item, objects);
			this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled: a view is inflated and its children cached in a ViewHolder tag
			// only when convertView is null, so every field below must be set on each call or a
			// reused row would show old values.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.routine_log_item, null);

				holder = new ViewHolder();

				holder.date = (TextView)convertView.findViewById(R.id.routineLogDate);
				holder.description = (TextView)convertView.findViewById(R.id.routineDescription);
				holder.share = (Button)convertView.findViewById(R.id.routineShare);
				holder.name = (TextView)convertView.findViewById(R.id.routineLogName);
				holder.amounts = (TextView)convertView.findViewById(R.id.routineAmounts);
				

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			FitAppRoutine routine = this.getItem(position);
			
			// The routine time is treated as epoch milliseconds and shown as day/month/year in the
			// default locale, with day and month padded to two digits.
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeInMillis(routine.getRoutineTime());
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			holder.date.setText((sdf.format(calendar.getTime())));
			// Share is removed from the layout with GONE, while the name keeps its space with
			// INVISIBLE.
			holder.share.setVisibility(View.GONE);
			holder.name.setVisibility(View.INVISIBLE);
			// SPANNABLE keeps any styling spans in the description built for the selected
			// exercise.
			holder.description.setText(routine.getDescription(FitAppRoutineLogActivity.this, idSelected), TextView.BufferType.SPANNABLE);

			
			StringBuilder amounts = new StringBuilder();
			//Checking the type :
			switch (exTypeSelected){
			// Weight rows show total weight and total reps for the selected exercise; the maximum
			// and average lines show a pro-only label instead of a value.
			case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
				//peso
				amounts.append(getString(R.string.maximum_weight))
				.append(": ").append(getString(R.string.only_on_pro)).append("\n")
				.append(getString(R.string.total_weight)).append(": ").append(Integer.toString(routine.getTotalWeight(idSelected))).append("\n")
				.append(getString(R.string.average_weight)).append(": ").append(getString(R.string.only_on_pro)).append("\n")
				.append(getString(R.string.total_reps)).append(": ").append(Integer.toString(routine.getTotalReps(idSelected))).append("\n")
				.append(getString(R.string.variation)).append(": ");
				// A previous total of 0 gives no base, so the variation is 0 % as on the first row
				if (position == 0 || this.getItem(position - 1).getTotalWeight(idSelected) == 0){
					amounts.append("0 %");
				}else{
					// The base is the row above in the filtered list, so the result reflects the
					// order in which the routines arrived.
					FitAppRoutine previousRoutine = this.getItem(position - 1);
					// Variation is relative to the previous row, e.g. 120 after 100 gives
					// (120-100)/100*100 = 20 %.
					float variation = (routine.getTotalWeight(idSelected) - previousRoutine.getTotalWeight(idSelected))/((float)previousRoutine.getTotalWeight(idSelected)) * 100;
					// The pattern ###.## keeps at most two decimals and drops trailing zeros, e.g.
					// 33.3333 prints as 33.33 and 20.0 as 20.
					amounts.append(new DecimalFormat("###.##").format(variation)).append(" %");
				}
				break;
			// Reps-only rows, e.g. 30 reps after 40 gives (30-40)/40*100 = -25, printed as -25 %.
			case ExerciseOnRoutine.TYPE_ONLY_REPS:
				//total reps
				int totalReps = routine.getTotalReps(idSelected);
				amounts.append(getString(R.string.total_reps)).append(": ").append(Integer.toString(totalReps)).append("\n")
				.append(getString(R.string.variation)).append(": ");
				if (position == 0 || this.getItem(position - 1).getTotalReps(idSelected) == 0){
					amounts.append("0 %");
				}else{
					FitAppRoutine previousRoutine = this.getItem(position - 1);
					int previousTotalReps = previousRoutine.getTotalReps(idSelected);
					float variation = (totalReps - previousTotalReps)/((float)previousTotalReps) * 100;
					amounts.append(new DecimalFormat("###.##").format(variation)).append(" %");
				}
				break;
			// Time rows format the total with processTime, and the variation goes through
			// Float.toString rather than DecimalFormat, e.g. 90 after 60 prints 50.0 %.
			case ExerciseOnRoutine.TYPE_TIME:
				//total time
				long totalTime = routine.getTotalTime(idSelected);
				amounts.append(getString(R.string.total_time)).append(": ").append(routine.processTime(totalTime)).append("\n")
				.append(getString(R.string.variation)).append(": ");
				if (position == 0 || this.getItem(position - 1).getTotalTime(idSelected) == 0){
					amounts.append("0 %");
				}else{
					FitAppRoutine previousRoutine = this.getItem(position - 1);
					long previousTotalTime = previousRoutine.getTotalTime(idSelected);
					float variation = (totalTime - previousTotalTime)/((float)previousTotalTime) * 100;
					amounts.append(Float.toString(variation)).append(" %");
				}
				break;
			}
			// A type code matching no case leaves the builder empty, which clears the amounts view
			// of a recycled row.
			holder.amounts.setText(new String(amounts));
			
			return convertView;
		}

	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById; it is static because it needs
	 * no reference to the activity.
	 */
	private static class ViewHolder {
		TextView name;
		TextView date;
		TextView description;
		TextView amounts;
		Button share;
	}
}
