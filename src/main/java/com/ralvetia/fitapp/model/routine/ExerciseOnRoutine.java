/*
 * ExerciseOnRoutine models one exercise inside a routine: its programmed sets (setsProg) and
 * performed sets (setsReal) of reps and weight, or programmed and real durations in milliseconds
 * for timed exercises. Sets move in and out as "x"-joined strings, one for reps and one for
 * weights, and are rendered as spannable text with an icon per line and optional completion icons
 * that compare real values against programmed ones. The set arrays stay null until
 * initSetsProg/initSetsReal, a setter or unparceling fills them, and the string parsers and
 * formatters index them without null checks. writeToParcel and readFromParcel must keep the same
 * field order.
 */
package com.ralvetia.fitapp.model.routine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.Utils;

import java.util.LinkedList;
import java.util.List;

public class ExerciseOnRoutine implements Parcelable{
	
	//Ejercicio repeticiones y peso
	public static final int TYPE_REPS_WEIGHT=1;
	//Ejercicio sólo repeticiones
	public static final int TYPE_ONLY_REPS=2;
	//Ejercicio medido en tiempo
	public static final int TYPE_TIME=3;
	
	private int idEx; //Identificador del ejercicio
	/**
	 * Starts at -1 from the constructor, which matches none of the TYPE_ constants, so until
	 * setType is called isCompleted returns false and the spannable methods fall back to the reps
	 * icon.
	 */
	private int type; //El tipo del ejercicio, [TYPE_REPS_WEIGHT, TYPE_ONLY_REPS, TYPE_TIME]
	private String name; //El nombre del ejercicio
	private boolean displayed; //Si el ejercicio está siendo mostrado al usuario o no
	private boolean configured; //Si el ejercicio ha sido configurado por el usuario o no
	private ExerciseSet[] setsProg; //Las series programadas (repeticiones y pesos) para el ejercicio
	private ExerciseSet[] setsReal; //Las series reales (repeticiones y pesos) para el ejercicio
	private long timeProg; //Tiempo programado del ejercicio en milisegundos, si éste se mide por tiempo
	private long timeReal; //Tiempo real usado para realizar el ejercicio en milisegundos, si éste se mide por tiempo
	private String description;  //Una breve descripción del ejercicio
	private boolean template; //Si el ejercicio es una plantilla o no
	
	
	/**
	 * Constructor básico de ExerciseOnRoutine
	 * 
	 * @param nombre El nombre del ejercicio
	 */
	public ExerciseOnRoutine(String nombre){
		// setsProg and setsReal are left null here, and timeReal and template keep their defaults
		// of 0 and false.
		this.name=nombre;
		this.displayed=false;
		this.idEx=-1;
		this.type=-1;
		this.configured=false;
		this.timeProg=0;
		this.description="";
	}
	
	
	/**
	 * Constructor usado para extraer el objeto de un Parcel
	 * 
	 * @param in Parcel
	 */
	public ExerciseOnRoutine(Parcel in){
		// The defaults are set first, then readFromParcel overwrites every field it reads;
		// displayed and configured are not parceled, so they are always false after unparceling.
		this("");
		this.readFromParcel(in);
	}
	
	/**
	 * Crea y asigna dentro del arreglo las series programadas del ejercicio
	 * @param numSets el número de series en el ejercicio.
	 */
	public void initSetsProg(int numSets){
		// Any previous array is replaced, and each slot gets a fresh ExerciseSet so
		// setsProgFromString can call setters without null checks; a numSets of 0 gives an empty
		// array.
		setsProg=new ExerciseSet[numSets];
		for(int i=0;i<setsProg.length;i++){
			setsProg[i]=new ExerciseSet();
		}
	}
	
	/**
	 * Crea y asigna dentro del arreglo las series reales del ejercicio
	 * @param numSets el número de series en el ejercicio.
	 */
	public void initSetsReal(int numSets){
		setsReal=new ExerciseSet[numSets];
		for(int i=0;i<setsReal.length;i++){
			setsReal[i]=new ExerciseSet();
		}
	}


	public ExerciseSet[] getSetsProg() {
		return setsProg;
	}

	public void setSetsProg(ExerciseSet[] setsProg) {
		this.setsProg = setsProg;
	}

	public ExerciseSet[] getSetsReal() {
		return setsReal;
	}

	public void setSetsReal(ExerciseSet[] setsReal) {
		this.setsReal = setsReal;
	}

	public String getName() {
		return name;
	}
	
	
	public void setName(String nombre){
		this.name=nombre;
	}
	
	public boolean isDisplayed() {
		return displayed;
	}


	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}


	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}


	public boolean isConfigured() {
		return configured;
	}


	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public long getTimeProg() {
		return timeProg;
	}

	public void setTimeProg(long time) {
		this.timeProg = time;
	}

	public int getIdEx() {
		return idEx;
	}

	public void setIdEx(int idEx) {
		this.idEx = idEx;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isTemplate() {
		return template;
	}


	public void setTemplate(boolean template) {
		this.template = template;
	}


	public long getTimeReal() {
		return timeReal;
	}


	public void setTimeReal(long timeReal) {
		this.timeReal = timeReal;
	}


	/**
	 * s[0] holds the reps and the optional s[1] the weights, both joined by "x"; for example
	 * {"10x8x6","50x60x70"} on three sets gives reps 10, 8, 6 and weights 50, 60, 70. The loop
	 * runs over setsProg.length, so surplus tokens are ignored, while too few tokens throw
	 * ArrayIndexOutOfBoundsException and non-numeric tokens throw NumberFormatException.
	 */
	public void setsProgFromString(String[] s){
		String[] reps=s[0].split("x");
		String[] weight=null;
		if(s.length>1){
			weight=s[1].split("x");		
		}
		for(int i=0; i<setsProg.length;i++){
			setsProg[i].setReps(Integer.valueOf(reps[i]));
			if(weight!=null){
				setsProg[i].setWeight(Integer.valueOf(weight[i]));
			}
		}
	}
	
	/**
	 * This is the inverse of the reps half of setsProgFromString: reps 10, 8, 6 become "10x8x6"
	 * with no trailing separator. An empty array returns null because the loop never runs.
	 */
	public String repsProgToString(){
		String reps=null;
		for(int i=0; i<setsProg.length;i++){
			if(i==0){
				reps=Integer.toString(setsProg[i].getReps());
			}
			else{
				reps=reps+"x"+setsProg[i].getReps();
			}
		}
		return reps;
	}
	
	public String weightProgToString(){
		String weight=null;
		for(int i=0; i<setsProg.length;i++){
			if(i==0){
				weight=Integer.toString(setsProg[i].getWeight());
			}
			else{
				weight=weight+"x"+setsProg[i].getWeight();
			}
		}
		return weight;
	}
	
	/**
	 * Each weight is multiplied by FitAppRoutine.LBS_TO_KG, and the int cast truncates toward
	 * zero, so a product of 22.7 is written as "22".
	 */
	public String weightProgToKgString(){
		String weight=null;
		for(int i=0; i<setsProg.length;i++){
			if(i==0){
				weight=Integer.toString((int) (setsProg[i].getWeight()*FitAppRoutine.LBS_TO_KG));
			}
			else{
				weight=weight+"x"+Integer.toString((int) (setsProg[i].getWeight()*FitAppRoutine.LBS_TO_KG));
			}
		}
		return weight;
	}
	
	public String weightProgToLbsString(){
		String weight=null;
		for(int i=0; i<setsProg.length;i++){
			if(i==0){
				weight=Integer.toString((int) (setsProg[i].getWeight()*FitAppRoutine.KG_TO_LBS));
			}
			else{
				weight=weight+"x"+Integer.toString((int) (setsProg[i].getWeight()*FitAppRoutine.KG_TO_LBS));
			}
		}
		return weight;
	}
	
	/**
	 * This parses the same way as setsProgFromString. A NullPointerException anywhere in the
	 * parse, such as a null s[0], resets every real set to 0 reps, and also to 0 weight when s has
	 * a second element, even for sets already assigned. Other exceptions still propagate.
	 */
	public void setsRealFromString(String[] s){
		try{
			String[] reps=s[0].split("x");
			String[] weight=null;
			if(s.length>1){
				weight=s[1].split("x");		
			}
			for(int i=0; i<setsReal.length;i++){
				setsReal[i].setReps(Integer.valueOf(reps[i]));
				if(weight!=null){
					setsReal[i].setWeight(Integer.valueOf(weight[i]));
				}
			}		
		}
		catch(NullPointerException e){
			for(int i=0;i<setsReal.length;i++){
				setsReal[i].setReps(0);
				if(s.length>1){
					setsReal[i].setWeight(0);
				}
			}
		}
	}
	
	public String repsRealToString(){
		String reps=null;
		for(int i=0; i<setsReal.length;i++){
			if(i==0){
				reps=Integer.toString(setsReal[i].getReps());
			}
			else{
				reps=reps+"x"+setsReal[i].getReps();
			}
		}
		return reps;
	}
	
	public String weightRealToString(){
		String weight=null;
		for(int i=0; i<setsReal.length;i++){
			if(i==0){
				weight=Integer.toString(setsReal[i].getWeight());
			}
			else{
				weight=weight+"x"+setsReal[i].getWeight();
			}
		}
		return weight;
	}
	
	public String weightRealToKgString(){
		String weight=null;
		for(int i=0; i<setsReal.length;i++){
			if(i==0){
				weight=Integer.toString((int) (setsReal[i].getWeight()*FitAppRoutine.LBS_TO_KG));
			}
			else{
				weight=weight+"x"+Integer.toString((int) (setsReal[i].getWeight()*FitAppRoutine.LBS_TO_KG));
			}
		}
		return weight;
	}
	
	public String weightRealToLbsString(){
		String weight=null;
		for(int i=0; i<setsReal.length;i++){
			if(i==0){
				weight=Integer.toString((int) (setsReal[i].getWeight()*FitAppRoutine.KG_TO_LBS));
			}
			else{
				weight=weight+"x"+Integer.toString((int) (setsReal[i].getWeight()*FitAppRoutine.KG_TO_LBS));
			}
		}
		return weight;
	}
	
	/**
	 * Sets for which isNullSet(type) is false are kept in their order. When none remain, setsReal
	 * becomes null, which getAsSpannable, getRealAsSpannable and isCompleted treat as having no
	 * real sets. setsReal must be non-null on entry, since the for-each loop dereferences it.
	 */
	public void removeNullSets(int type){
		List<ExerciseSet> setsToBe=new LinkedList<ExerciseSet>();
		for(ExerciseSet es: setsReal){
			if(!es.isNullSet(type)){
				setsToBe.add(es);
			}
		}
		if(setsToBe.isEmpty()){
			setsReal=null;
		}
		else{
			setsReal=new ExerciseSet[setsToBe.size()];
			setsToBe.toArray(setsReal);
		}
	}
	
	/**
	 * For TYPE_REPS_WEIGHT this shares the heaviest real weight: weights 40, 55, 50 give 55. The
	 * number is not converted, only labeled from the units preference. For TYPE_ONLY_REPS it
	 * shares the summed real reps, and for TYPE_TIME the formatted real time. Any other type
	 * yields an empty string.
	 */
	public String getSharingText(Context context){
		StringBuilder sb=new StringBuilder();
		switch(type){
		case TYPE_REPS_WEIGHT: {
			int maxWeight=0;
			for(int i=0; i<setsReal.length; i++){
				if(setsReal[i].getWeight()>maxWeight){
					maxWeight=setsReal[i].getWeight();
				}
			}
			sb.append(context.getString(R.string.share_today_workout))
				.append(maxWeight);
			// The preference is stored as a String and parsed to int, defaulting to "0". Only
			// Utils.UNITS_KG_CM is labeled "Kg"; every other value falls through to "Lbs".
			int unitsMode=Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_units_key), "0"));
			if(unitsMode==Utils.UNITS_KG_CM){
				sb.append("Kg");
			}
			else{
				sb.append("Lbs");
			}
			sb.append(context.getString(R.string.share_of))
			.append(name);
			break;
		}
		case TYPE_ONLY_REPS: {
			int totalReps=0;
			for(int i=0; i<setsReal.length; i++){
				totalReps=totalReps+setsReal[i].getReps();
			}
			sb.append(context.getString(R.string.share_today_workout))
				.append(totalReps)
				.append("reps")
				.append(context.getString(R.string.share_of))
				.append(name);
			break;
		}
		case TYPE_TIME: {
			sb.append(context.getString(R.string.share_today_workout))
			.append(processTimeReal(context))
			.append(context.getString(R.string.share_of))
			.append(name);
			break;
		}
		}
		return sb.toString();
	}
	
	/**
	 * When setsProg is non-null, each programmed set gets its own line, joined by '\n' with no
	 * trailing newline. Otherwise a single line shows the programmed time. Each icon sits on a
	 * three-space placeholder.
	 */
	public Spannable getAsSpannable(Context context, boolean showCompletion){
		int resourceId=R.drawable.ic_exercise_item_reps;
		if(type==TYPE_ONLY_REPS){
			resourceId=R.drawable.ic_exercise_item_reps;
		}
		else if(type==TYPE_REPS_WEIGHT){
			resourceId=R.drawable.ic_exercise_item_weight;
		}
		else if(type==TYPE_TIME){
			resourceId=R.drawable.ic_exercise_item_timer;
		}
		SpannableStringBuilder ssb=new SpannableStringBuilder();
		if(setsProg!=null){
			for(int i=0; i<setsProg.length; i++){
				//Para la visualizacion de completitud
				if(showCompletion){
					int completeId=R.drawable.ic_item_incomplete;
					if(setsReal!=null){
						// Per set: complete once real reps reach the programmed reps (and the
						// programmed weight for weighted exercises), in progress once some reps
						// (and a positive weight) were done, otherwise incomplete. For example,
						// programmed 10 reps with 7 done gives progress. setsReal is indexed by
						// the programmed position, so it needs at least as many entries as
						// setsProg.
						if(type==TYPE_ONLY_REPS && (setsProg[i].getReps()<=setsReal[i].getReps())){
							completeId=R.drawable.ic_item_complete;
						}
						else if(type==TYPE_ONLY_REPS && (setsReal[i].getReps()>0)){
							completeId=R.drawable.ic_item_progress;
						}
						else if(type==TYPE_REPS_WEIGHT && (setsProg[i].getReps()<=setsReal[i].getReps() && setsProg[i].getWeight()<=setsReal[i].getWeight())){
							completeId=R.drawable.ic_item_complete;
						}
						else if(type==TYPE_REPS_WEIGHT && (setsReal[i].getReps()>0 && setsReal[i].getWeight()>0)){
							completeId=R.drawable.ic_item_progress;
						}
					}
					Drawable completeDrawable=context.getResources().getDrawable(completeId);
					completeDrawable.setBounds(0, 0, completeDrawable.getIntrinsicWidth(), completeDrawable.getIntrinsicHeight());
					ImageSpan completeSpan=new ImageSpan(completeDrawable, ImageSpan.ALIGN_BOTTOM);
					ssb.append("   ");
					// After the three spaces are appended, the span covers the range from length-3
					// to length-1, so the image replaces the first two spaces and the third
					// separates it from what follows.
					ssb.setSpan(completeSpan, ssb.length()-"   ".length(), ssb.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				ssb.append("   ");
				Drawable drawable=context.getResources().getDrawable(resourceId);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				ImageSpan span=new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				ssb.setSpan(span, ssb.length()-"   ".length(), ssb.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				ssb.append(setsProg[i].getAsString(context, type));
				if(i<setsProg.length-1){
					ssb.append('\n');
				}
			}
		}
		else{
			if(showCompletion){
				int completeId=R.drawable.ic_item_incomplete;
				// The time counts as complete once timeReal reaches timeProg, so a timeProg of 0
				// is always complete. Programmed 60000 ms with 30000 ms done shows progress.
				if(timeProg-timeReal<=0){
					completeId=R.drawable.ic_item_complete;
				}
				else if(timeReal>0){
					completeId=R.drawable.ic_item_progress;
				}
				Drawable completeDrawable=context.getResources().getDrawable(completeId);
				completeDrawable.setBounds(0, 0, completeDrawable.getIntrinsicWidth(), completeDrawable.getIntrinsicHeight());
				ImageSpan completeSpan=new ImageSpan(completeDrawable, ImageSpan.ALIGN_BOTTOM);
				ssb.append("   ");
				ssb.setSpan(completeSpan, ssb.length()-"   ".length(), ssb.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			ssb.append("   ");
			Drawable drawable=context.getResources().getDrawable(resourceId);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			ImageSpan span=new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			ssb.setSpan(span, ssb.length()-"   ".length(), ssb.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.append(processTime(context));
		}
		// The builder's text and spans are copied into an immutable SpannableString.
		return new SpannableString(ssb);
	}
	
	/**
	 * This uses the same layout as getAsSpannable but lists the performed sets without completion
	 * icons. When setsReal is null, for a timed exercise or after removeNullSets emptied it, the
	 * line shows the real time instead.
	 */
	public Spannable getRealAsSpannable(Context context){
		int resourceId=R.drawable.ic_exercise_item_reps;
		if(type==TYPE_ONLY_REPS){
			resourceId=R.drawable.ic_exercise_item_reps;
		}
		else if(type==TYPE_REPS_WEIGHT){
			resourceId=R.drawable.ic_exercise_item_weight;
		}
		else if(type==TYPE_TIME){
			resourceId=R.drawable.ic_exercise_item_timer;
		}
		SpannableStringBuilder ssb=new SpannableStringBuilder();
		if(setsReal!=null){
			for(int i=0; i<setsReal.length; i++){
				ssb.append("   ");
				Drawable drawable=context.getResources().getDrawable(resourceId);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				ImageSpan span=new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				ssb.setSpan(span, ssb.length()-"   ".length(), ssb.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				ssb.append(setsReal[i].getAsString(context, type));
				if(i<setsReal.length-1){
					ssb.append('\n');
				}
			}
		}
		else{
			ssb.append("   ");
			Drawable drawable=context.getResources().getDrawable(resourceId);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			ImageSpan span=new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			ssb.setSpan(span, ssb.length()-"   ".length(), ssb.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.append(processTimeReal(context));
		}
		return new SpannableString(ssb);
	}
	
	private String processTime(Context c){
		// Milliseconds are split with truncating integer division: 125500 ms gives 2 minutes, and
		// the remainder of 5500 divided by 1000 gives 5 seconds, so the half second is dropped.
		int min=(int)(timeProg/(1000*60));
		int sec=((int)(timeProg%(1000*60)))/1000;
		return min+c.getString(R.string.minutes_low)+" "+sec+c.getString(R.string.seconds_low);
		
	}
	
	private String processTimeReal(Context c){
		int min=(int)(timeReal/(1000*60));
		int sec=((int)(timeReal%(1000*60)))/1000;
		return min+c.getString(R.string.minutes_low)+" "+sec+c.getString(R.string.seconds_low);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match readFromParcel field for field, or every later read is
		// misaligned. A null set array is written so that createTypedArray reads it back as null.
		dest.writeInt(idEx);
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeTypedArray(setsProg, flags);
		dest.writeTypedArray(setsReal, flags);
		dest.writeLong(timeProg);
		dest.writeLong(timeReal);
		dest.writeString(description);
		dest.writeByte((byte) (template ? 1 : 0));
	}
	
	public void readFromParcel(Parcel in) {
		idEx=in.readInt();
		type=in.readInt();
		name=in.readString();
		setsProg=in.createTypedArray(ExerciseSet.CREATOR);
		setsReal=in.createTypedArray(ExerciseSet.CREATOR);
		timeProg=in.readLong();
		timeReal=in.readLong();
		description=in.readString();
		// Only a byte of exactly 1 restores template as true, mirroring how writeToParcel encodes
		// it.
		template=(in.readByte()==1);
	}
	
	public static final Parcelable.Creator<ExerciseOnRoutine> CREATOR = new Parcelable.Creator<ExerciseOnRoutine>() {
		public ExerciseOnRoutine createFromParcel(Parcel in) {
			return new ExerciseOnRoutine(in);
		}

		public ExerciseOnRoutine[] newArray(int size) {
			return new ExerciseOnRoutine[size];
		}
	};


	/**
	 * Revisa si el ejercicio fue completado de acuerdo a lo programado en el
	 * @return true si se alcanzó lo programado, false en otro caso
	 */
	public boolean isCompleted() {
		// Programmed sets are compared position by position with real ones, and any shortfall in
		// reps, or in weight for weighted exercises, returns false. An empty setsProg with a
		// non-null setsReal returns true. Timed exercises use the same rule as the completion
		// icon, and any other type returns false.
		if (type == TYPE_ONLY_REPS || type == TYPE_REPS_WEIGHT) {
			if(setsReal == null)
				return false;
			for (int i = 0; i < setsProg.length; i++) {
				if (setsProg[i].getReps() > setsReal[i].getReps()) {
					return false;
				}
				if (type == TYPE_REPS_WEIGHT) {
					if (setsProg[i].getWeight() > setsReal[i].getWeight()) {
						return false;
					}
				}
				
			}
			return true;
		} else if (type == TYPE_TIME) {
			return (timeProg-timeReal) <= 0;
		}
		return false;
	}
	
}
