/*
 * Shows each exercise of one routine as a list row with its name, the routine's date, a styled
 * description, computed totals and a share button. The routine's exercise list backs the
 * ArrayAdapter, so getItem(position) and the share listener's routine.getExercises().get(index)
 * must resolve the same position to the same exercise. getView recycles rows through a ViewHolder
 * kept in the row's tag. It also stores the row position in the share button's tag, so the single
 * shared click listener can find which exercise was tapped.
 */
package com.ralvetia.fitapp.routine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.routine.ExerciseOnRoutine;
import com.ralvetia.fitapp.model.routine.FitAppRoutine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RoutineLogAdapter extends ArrayAdapter<ExerciseOnRoutine> {

	private Context context;
	private FitAppRoutine routine;
	private LayoutInflater mInflater;
	
	public RoutineLogAdapter(Context context, FitAppRoutine routine) {
		super(context, R.layout.routine_log_item, routine.getExercises());
		this.context = context;
		this.routine = routine;
		mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
        TextView name;
        Button share;
        TextView date;
        TextView description;
        TextView amounts;
    }

    /**
     * All rows share this one listener, so the exercise comes only from the button's tag, which
     * getView sets before attaching it.
     */
    private View.OnClickListener shareWithTwitter = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            EasyTracker.getTracker().sendEvent("Acci\u00f3n UI","Click en Log de Entrenamiento","Compartir con Twitter",0L);
            int index = (Integer)v.getTag();
            // The sharing text is URI-encoded so spaces, ampersands or other reserved characters
            // cannot end the text query parameter early.
            String currentTweet = "https://twitter.com/intent/tweet?text="+Uri.encode(routine.getExercises().get(index).getSharingText(context)) + "&via=4Fitting";
            Uri uri = Uri.parse(currentTweet);  
            // ACTION_VIEW on the built URI lets whichever app handles it, such as a browser, open
            // the compose page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    };

    public FitAppRoutine getRoutine() {
		return routine;
	}  

	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {  
		ViewHolder holder;  
		// A null convertView means no recycled row is available, so a row is inflated and its
		// holder attached as the tag; otherwise the existing holder is reused.
		if (convertView == null) {  
		    convertView = mInflater.inflate(R.layout.routine_log_item, null);
		    holder = new ViewHolder();  
		    holder.name = (TextView) convertView.findViewById(R.id.routineLogName);
	    	holder.share = (Button) convertView.findViewById(R.id.routineShare);
	    	holder.date = (TextView) convertView.findViewById(R.id.routineLogDate);
	    	holder.description = (TextView) convertView.findViewById(R.id.routineDescription);  
		    holder.amounts = (TextView) convertView.findViewById(R.id.routineAmounts);  
		    convertView.setTag(holder);  
		} else {  
		    holder = (ViewHolder) convertView.getTag();  
		}
        
        ExerciseOnRoutine exercise = getItem(position);

        // The date comes from the routine, not the exercise, so every row shows the same day.
        Calendar c = Calendar.getInstance(Locale.getDefault());
		c.setTimeInMillis(routine.getRoutineTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        holder.date.setText(sdf.format(c.getTime()));
        // The position is re-tagged on every bind because a recycled button may still carry the
        // position of the row it showed before.
        holder.share.setTag(position);
        holder.share.setOnClickListener(shareWithTwitter);

		holder.name.setText(exercise.getName());

		holder.description.setText(exercise.getRealAsSpannable(context), TextView.BufferType.SPANNABLE);

		StringBuilder sb = new StringBuilder();
		int totalWeight = 0;
		int averageWeight = 0;
		int maxWeight = 0;
		int totalReps = 0;
		switch(exercise.getType()){
			// Example with sets of 10 reps at 20 and 5 reps at 30: totalReps 15, maxWeight 30,
			// totalWeight 200+150 = 350, and average 350/15 = 23 by integer division. With no sets
			// or zero reps, the average stays 0 instead of dividing by zero.
			case ExerciseOnRoutine.TYPE_REPS_WEIGHT: // weights
				for(int x = 0; x < exercise.getSetsReal().length; x++){
					totalReps += exercise.getSetsReal()[x].getReps();
					if(exercise.getSetsReal()[x].getWeight() > maxWeight){
						maxWeight = exercise.getSetsReal()[x].getWeight();
					}
					totalWeight += (exercise.getSetsReal()[x].getWeight() * exercise.getSetsReal()[x].getReps());
				}
				averageWeight = totalReps != 0 ? totalWeight/totalReps : 0;
				sb.append(context.getString(R.string.maximum_weight))
				  .append(": ")
				  .append(Integer.toString(maxWeight))
				  .append("\n")
				  .append(context.getString(R.string.total_weight))
				  .append(": ")
				  .append(Integer.toString(totalWeight))
				  .append("\n")
				  .append(context.getString(R.string.average_weight))
				  .append(": ")
				  .append(Integer.toString(averageWeight))
				  .append("\n")
				  .append(context.getString(R.string.total_reps))
				  .append(": ")
				  .append(Integer.toString(totalReps));
				break;
			case ExerciseOnRoutine.TYPE_ONLY_REPS: // reps only
				for(int x = 0; x < exercise.getSetsReal().length; x++){
					totalReps += exercise.getSetsReal()[x].getReps();
				}
				sb.append(context.getString(R.string.total_reps))
				  .append(": ")
				  .append(Integer.toString(totalReps));
				break;
			// The formatting of the raw time value is delegated to the routine's processTime.
			case ExerciseOnRoutine.TYPE_TIME: // time
				sb.append(context.getString(R.string.total_time))
				  .append(": ")
				  .append(routine.processTime(exercise.getTimeReal()));
				break;
		}
		// An unmatched type leaves the builder empty, so recycled rows still get their old amounts
		// cleared.
		holder.amounts.setText(new String(sb));  

		return convertView;  
	}
}
