/*
 * Holds one set's rep count and weight as plain ints, checks them against an exercise type,
 * formats them for display using the units preference, and flattens them to a Parcel. The Parcel
 * constructor and writeToParcel must agree on field order (reps, then weight), and the copy
 * constructor reads the source set through its getters.
 */
package com.ralvetia.fitapp.model.routine;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.Utils;

import java.util.Locale;

public class ExerciseSet implements Parcelable{

	// This class represents a set. A normal exercise is composed by one or more sets.
	// The structure is composed by reps and weight.
	// Exercise type 1 uses reps and weight, any other type only uses reps.
	private int reps;
	private int weight;
	/**
	 * Patterns for getAsString: the first takes one count/label pair, the second two, e.g. 10,
	 * "reps", 50, "Kg" gives "10 reps, 50 Kg".
	 */
	static final String REPS_FORMAT = "%d %s";
	static final String REPS_WEIGHT_FORMAT = "%d %s, %d %s";

	public ExerciseSet(){
		this.reps = 0;
		this.weight = 0;
	}
	
	public ExerciseSet(Parcel in){
		// Delegating to the no-argument constructor zeroes both fields first; the reads then
		// overwrite them in the order writeToParcel wrote them.
		this();
		reps = in.readInt();
		weight = in.readInt();
	}
	
	public ExerciseSet(int reps, int weight){
		this.reps = reps;
		this.weight = weight;
	}
	
	public ExerciseSet(ExerciseSet set){
		this.reps = set.getReps();
		this.weight = set.getWeight();
	}
	
	public int getReps() {
		return reps;
	}
	
	public void setReps(int reps) {
		this.reps = reps;
	}
	
	public  int getWeight() {
		return weight;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * True when the set is complete for the type: for TYPE_REPS_WEIGHT both reps and weight must
	 * be nonzero, for any other type only reps; negative values pass. For the same type it always
	 * returns the opposite of isNullSet.
	 */
	public boolean exerciseOk(int type){
		boolean ok = true;
		if(type == ExerciseOnRoutine.TYPE_REPS_WEIGHT){
			if(reps == 0 || weight == 0){
				ok = false;
			}
		}else{
			if(reps == 0){
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Uses the same zero tests as exerciseOk, e.g. reps 8 with weight 0 is empty for
	 * TYPE_REPS_WEIGHT but not for any other type.
	 */
	public boolean isNullSet(int type){
		boolean nulOrEmpty = false;
		if(type == ExerciseOnRoutine.TYPE_REPS_WEIGHT){
			if(reps == 0 || weight == 0){
				nulOrEmpty = true;
			}
		}else{
			if(reps == 0){
				nulOrEmpty = true;
			}
		}
		return nulOrEmpty;
	}
	public String getAsString(Context context, int type){
		// The units preference is stored as a string and parsed on every call, defaulting to "0"
		// when unset; any value other than UNITS_KG_CM gets the "Lbs" label.
		int unitsMode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).
				getString(context.getString(R.string.preference_units_key), "0"));
		String reply = ""; 
		// Type 2 only shows reps; the rest show reps and weight
		if(unitsMode == Utils.UNITS_KG_CM){
			// The weight is printed as stored; only the label changes with the preference, no
			// conversion happens here.
			if(type == ExerciseOnRoutine.TYPE_ONLY_REPS){
				reply = String.format(Locale.getDefault(),REPS_FORMAT, reps,"reps");
			}else{
				reply = String.format(Locale.getDefault(),REPS_WEIGHT_FORMAT, reps,"reps",weight,"Kg");
			}
		}else{
			if(type == ExerciseOnRoutine.TYPE_ONLY_REPS){
				reply = String.format(Locale.getDefault(),REPS_FORMAT, reps,"reps");
			}else{
				reply = String.format(Locale.getDefault(),REPS_WEIGHT_FORMAT, reps,"reps",weight,"Lbs");
			}
		}
		return reply;
	}
	

	public static final Parcelable.Creator<ExerciseSet> CREATOR = new Parcelable.Creator<ExerciseSet>() {
		public ExerciseSet createFromParcel(Parcel in) {
			return new ExerciseSet(in);
		}

		public ExerciseSet[] newArray(int size) {
			return new ExerciseSet[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes reps then weight, the order the Parcel constructor reads them back.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(reps);
		dest.writeInt(weight);
	}
}
