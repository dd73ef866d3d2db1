package com.ralvetia.fitapp.model.routine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.ralvetia.fitapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Routine with an id, a time in milliseconds and the exercises done in it; id -1 marks a routine
 * with no assigned id.
 */
public class FitAppRoutine implements Parcelable{

	// Constants to convert the weight between units
	public static final float  KG_TO_LBS = 2.20462250f;
	public static final float  LBS_TO_KG = 0.45359236f;
	
	private int                     id = -1;
	private long                    routineTime;
	private List<ExerciseOnRoutine> exercises;
	
	public FitAppRoutine(){
		this.id = -1;
		this.routineTime = 0;
		exercises = new ArrayList<ExerciseOnRoutine>();
	}
	
	public FitAppRoutine(int id, long time){
		this.id = id;
		this.routineTime = time;
		exercises = new ArrayList<ExerciseOnRoutine>();
	}
	
	public FitAppRoutine(Parcel in){
		this();
		readFromParcel(in);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getRoutineTime() {
		return routineTime;
	}

	public void setRoutineTime(long time) {
		this.routineTime = time;
	}

	public List<ExerciseOnRoutine> getExercises() {
		return exercises;
	}

	public void setExercises(List<ExerciseOnRoutine> exercises) {
		this.exercises = exercises;
	}
	
	public boolean containsId(int selectedId) {
		boolean contains = false;
		for(ExerciseOnRoutine ex : exercises){
			if(ex.getIdEx() == selectedId){
				contains = true;
				break;
			}
		}
		return contains;
	}

	// This method returns the maximum weight lifted in this routine for a given exerciseId
	public int getMaxWeight(int idSelected){
		// Starts at 0, so an exercise with no sets, or only zero weights, reports 0.
		int maxReal = 0;
		for(ExerciseOnRoutine ex : exercises){
			if(ex.getIdEx() == idSelected){
				for(ExerciseSet set : ex.getSetsReal()){
					if(set.getWeight() > maxReal){
						maxReal = set.getWeight();
					}
				}
			}
		}
		return maxReal;
	}

	
	// This method returns the total weight (weight * reps) lifted in this routine for a given exerciseId
	public int getTotalWeight(int idSelected){
		int sumReal = 0;
		for(ExerciseOnRoutine ex : exercises){
			if(ex.getIdEx() == idSelected){
				for(ExerciseSet set : ex.getSetsReal()){
					// Each set adds weight times reps, e.g. sets 10x50 and 8x60 give 500 + 480 =
					// 980. The int sum can overflow on very large totals.
					sumReal += set.getWeight()*set.getReps();
				}
			}
		}
		return sumReal;
	}
	
	// This method returns the average weight lifted in this routine for a given exerciseId
	// If there are no reps, 0 is returned 
	public int getAverageWeight(int idSelected){
		int sumPeso = 0;
		int sumReps = 0;
		sumPeso = getTotalWeight(idSelected);
		sumReps = getTotalReps(idSelected);
		// Integer division truncates: 980 over 18 reps gives 54, not 54.4.
		return sumReps != 0 ? sumPeso/sumReps : 0;
	}
		
	// This method returns the total number of repetitions in this routine for a given exerciseId
	public int getTotalReps(int idSelected){
		int sumReal = 0;
		for(ExerciseOnRoutine ex : exercises){
			if(ex.getIdEx() == idSelected){
				for(ExerciseSet set : ex.getSetsReal()){
					sumReal += set.getReps();
				}
			}
		}
		return sumReal;
	}
	
	// This method returns the total time a routine took for a given exerciseId
	public long getTotalTime(int idSelected){
		long sumReal = 0;
		for(ExerciseOnRoutine ex : exercises){
			if(ex.getIdEx() == idSelected){
				sumReal += ex.getTimeReal();
			}
		}
		return sumReal;
	}
	
	public String processTime(long time){
		// Time is in milliseconds; 125500 gives 2 min 5 secs, and the leftover 500 ms is dropped.
		int min = (int)(time/(60*1000));
		time = time % (60*1000);
		int sec = (int)(time/1000);
		
		return min + " min " + sec + " secs";
	}
	
	// This method returns a description of this routine for a given exerciseId
	public Spannable getDescription(Context context, int idSelected){
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for(ExerciseOnRoutine ex : exercises){
			if(ex.getIdEx() == idSelected){
				Drawable drawable;
				ImageSpan icon;
				int resourceId;
				// Type 2: reps only, type 1: reps and weight, otherwise time
				if(ex.getType() == ExerciseOnRoutine.TYPE_ONLY_REPS){
					resourceId = R.drawable.ic_exercise_item_reps;
				}else if(ex.getType() == ExerciseOnRoutine.TYPE_REPS_WEIGHT){
					resourceId = R.drawable.ic_exercise_item_weight;
				}else{
					resourceId = R.drawable.ic_exercise_item_timer;
				}
				
				ExerciseSet[] sets = ex.getSetsReal();
				// A null set array is treated as a timed exercise and shown as its real time
				// instead of as sets.
				if(sets != null){	
					for(int i = 0; i<sets.length; i++){
						builder.append("   ");
						drawable = context.getResources().getDrawable(resourceId); 
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); 
						icon = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
						// The icon covers the first two of the three spaces just appended; the
						// last space stays as a gap before the text.
						builder.setSpan(icon, builder.length() - "   ".length(), builder.length() -1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						builder.append(sets[i].getAsString(context, ex.getType()));
						if(i < (sets.length-1)){
							builder.append('\n');
						}
					}
				}else{
					builder.append("   ");
					drawable = context.getResources().getDrawable(resourceId); 
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); 
					icon = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
					builder.setSpan(icon, builder.length() - "   ".length(), builder.length() -1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					builder.append(processTime(ex.getTimeReal()));
				}
				// A newline follows each matching exercise only, so skipped ones leave no blank
				// lines.
				builder.append('\n');
			}
		}
		return new SpannableString(builder);
	}
	

	// Parcelable stuff
	public static final Parcelable.Creator<FitAppRoutine> CREATOR = new Parcelable.Creator<FitAppRoutine>() {
		public FitAppRoutine createFromParcel(Parcel in) {
			return new FitAppRoutine(in);
		}
		public FitAppRoutine[] newArray(int size) {
			return new FitAppRoutine[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeLong(routineTime);
		// The order id, time, exercises must match readFromParcel.
		dest.writeTypedList(exercises);
	}

	private void readFromParcel(Parcel in) {
		id = in.readInt();
		routineTime = in.readLong();
		// Reads into the list created by the no-argument constructor, which readFromParcel relies
		// on having run first.
		in.readTypedList(exercises, ExerciseOnRoutine.CREATOR);
	}
	
}
