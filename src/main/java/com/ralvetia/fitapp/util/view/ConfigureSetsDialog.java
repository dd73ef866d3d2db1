/*
 * A non-cancellable dialog edits an array of ExerciseSet in place, one set at a time, using a reps
 * wheel and, in MODE_REPS_WEIGHT, a weight wheel. The wheel index is always the stored value minus
 * one. The current wheel values are written back into the shown set before it is left, copied, or
 * validated. Arrow clicks and horizontal flings both go through updateValues, which saves the old
 * set, moves currentSet and loads the new one. OK checks every set with exerciseOk before
 * dismissing and calling the listener, so setOnSetConfiguredListener must be called before OK is
 * pressed.
 */
package com.ralvetia.fitapp.util.view;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.routine.ExerciseSet;
import com.ralvetia.fitapp.util.Utils;

import kankan.wheel.widget.WheelView;

/**
 * This dialog sets up the parameters of each exercise in the session
 * allowing the user to configure them with ease.
 *
 */
public class ConfigureSetsDialog extends Dialog implements android.view.View.OnClickListener{
	private WheelView wheelReps = null;
    private WheelView wheelWeight = null;
	
	private TextView setNumber;
	private View left;
	private View right;
	private ViewSwitcher switcher;
	
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	
	private ExerciseSet[] sets;
	private ExerciseSet copiedSet=null;
	/**
	 * Index into sets of the set being shown; it is kept within 0..sets.length-1 by the bounds
	 * checks in the callers of updateValues.
	 */
	private int currentSet=0;
	
	private Context context;
	
	private GestureDetector gestureDetector;
	private DialogGestureListener dialogGestListener;
	
	private int mode;
	private OnSetConfiguredListener listener;
	
	/**
	 * Number of items in the weight wheel, chosen from the units preference.
	 */
	private int weightLimit;
	
	private static final int REPS_LIMIT = 100;
	
	//Minimum swipe distance and velocity to switch between sets
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;
	
	//Limits for the weight wheel in KG lb -> -> Kg*2.2
	private static final int WEIGHT_LIMIT_KG = 500;
	private static final int WEIGHT_LIMIT_LBS = 1100;
	
	public static final int MODE_REPS_WEIGHT = 1;
	public static final int MODE_REPS_ONLY = 2;
	
	public ConfigureSetsDialog(Context context, int mode, final int exerciseNumber, ExerciseSet[] sets){
		super(context, R.style.FittingDialogTheme);
		
		setContentView(R.layout.sets_configurator);
		
		setCancelable(false); //Can't be cancelled with the back button
		
		//Weight limit is determined between kilos (0) and pounds
		int unitsMode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_units_key), "0"));
		// Any units value other than UNITS_KG_CM selects the pound limit, which is 500 kg times
		// 2.2.
		weightLimit = (unitsMode==Utils.UNITS_KG_CM) ? WEIGHT_LIMIT_KG : WEIGHT_LIMIT_LBS;
		
		this.context=context;
		
		//Set up gesture detector to swipe through different slects
		dialogGestListener = new DialogGestureListener();
		gestureDetector = new GestureDetector(context,dialogGestListener);
		
		this.sets=sets;
		this.mode=mode;
		
		//Find switcher and inflater for switching between sets
		switcher = (ViewSwitcher) findViewById(R.id.setsSwitcher);
		slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.in_from_left);
        slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.out_to_left);
        slideRightIn = AnimationUtils.loadAnimation(context, R.anim.in_from_right);
        slideRightOut = AnimationUtils.loadAnimation(context, R.anim.out_to_right);
        
        
        //Copy and paste set for quick edition
    	setNumber = ((TextView) findViewById(R.id.showSetText));
    	// For example, the first of four sets shows the showing_set string followed by "1/4".
    	setNumber.setText(String.format(context.getString(R.string.showing_set) + " %d/%d", currentSet+1, this.sets.length));
    	ImageView copyImage = (ImageView) findViewById(R.id.copySetImg);
    	copyImage.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// The wheel values are saved into the set first, so the copy holds what is on
    			// screen rather than the last saved values.
    			ConfigureSetsDialog.this.sets[currentSet].setReps(wheelReps.getCurrentItem() + 1);
    			if(ConfigureSetsDialog.this.mode == MODE_REPS_WEIGHT)
    				ConfigureSetsDialog.this.sets[currentSet].setWeight(wheelWeight.getCurrentItem() + 1);
    			
    			// The copy is a new ExerciseSet built from the array element rather than a
    			// reference to it. Its reps, and its weight in MODE_REPS_WEIGHT, are at least 1
    			// because they come from wheel index + 1.
    			copiedSet = new ExerciseSet(ConfigureSetsDialog.this.sets[currentSet]);
    			
    			Toast.makeText(v.getContext(), R.string.copy_value, Toast.LENGTH_SHORT).show();
    		}
    	});
    	ImageView pasteImage = (ImageView) findViewById(R.id.pasteSetImg);
    	pasteImage.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			if(copiedSet!=null){
    				// Each paste builds a fresh object, so several pasted sets never share one
    				// instance.
    				ConfigureSetsDialog.this.sets[currentSet] = new ExerciseSet(copiedSet);
    				
    				// Subtracting 1 without clamping works because copiedSet values are always at
    				// least 1.
    				wheelReps.setCurrentItem(ConfigureSetsDialog.this.sets[currentSet].getReps() - 1, true);
    				if(ConfigureSetsDialog.this.mode == MODE_REPS_WEIGHT)
    					wheelWeight.setCurrentItem(ConfigureSetsDialog.this.sets[currentSet].getWeight() - 1, true);
    			}
    			else
    				Toast.makeText(v.getContext(), R.string.not_copy_value, Toast.LENGTH_SHORT).show();
    		}
    	});
    	
		
		//Create number pickers for reps and weight (if mode reps and weight)
		setRepsWheel(sets[currentSet].getReps());
		// In reps-only mode wheelWeight is never built and stays null; every weight access in this
		// class is guarded by mode == MODE_REPS_WEIGHT.
		if(mode==MODE_REPS_ONLY){
			findViewById(R.id.fragment_exerciser_weight_container).setVisibility(View.GONE);
		}
		else{
			setWeightWheel(sets[currentSet].getWeight());
		}
		
		left=findViewById(R.id.setLeft);
		left.setOnClickListener(this);
		right=findViewById(R.id.setRight);
		right.setOnClickListener(this);
		
		// With a single set there is no next set, so the right arrow is hidden from the start.
		if(sets.length==1)
			right.setVisibility(View.INVISIBLE);
		
		Button okButton = (Button)findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The shown set is saved here; the other sets were already saved by updateValues
				// when they were left.
				ConfigureSetsDialog.this.sets[currentSet].setReps(wheelReps.getCurrentItem() + 1);
				if(ConfigureSetsDialog.this.mode == MODE_REPS_WEIGHT)
					ConfigureSetsDialog.this.sets[currentSet].setWeight(wheelWeight.getCurrentItem() + 1);
				
				// ok starts false and the loop stops at the first set that fails exerciseOk, so
				// the dialog only closes when all sets pass.
				boolean ok = false;
				for(int i = 0; i < ConfigureSetsDialog.this.sets.length; i++){
					ok = ConfigureSetsDialog.this.sets[i].exerciseOk(ConfigureSetsDialog.this.mode);
					if(!ok)
						break;
				}
				
				if(ok){
					dismiss();
					listener.onSetConfigured(exerciseNumber);
				}
				else
					Toast.makeText(v.getContext(),R.string.enter_right_values,Toast.LENGTH_SHORT).show();
			}
		});
		
		Button cancelButton = (Button)findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cancel button is the only way to cancel, because setCancelable(false) blocks
				// the back button. Values already written into sets stay in the caller's array.
				ConfigureSetsDialog.this.cancel();
			}
		});
		
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the gesture detector first and then through normal dispatch, so the
        // wheels and buttons still receive it; the detector's result is ignored.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent( ev );
        }
        return super.dispatchTouchEvent( ev );
    }
	
	private class DialogGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
	    @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // A leftward fling moves forward and a rightward fling moves back; the distance must
	        // exceed 100 px and the speed 100 px/s. For example, a fling from x=400 to x=250
	        // covers 150 px and moves to the next set. At the first or last set the fling is
	        // consumed without moving.
	        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
	        	if(currentSet < sets.length-1){
	        		switcher.setInAnimation(slideRightIn);
                    switcher.setOutAnimation(slideLeftOut);
                    switcher.showNext();
                    
                    updateValues(true);
	        	}
                return super.onFling(e1, e2, velocityX, velocityY);
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
	        	if(currentSet > 0){
	        		switcher.setInAnimation(slideLeftIn);
                    switcher.setOutAnimation(slideRightOut);
                    switcher.showPrevious();
                    
                    updateValues(false);
	        	}
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            return false;
	    }
	}
	
	/**
	 * Updates the wheel values for the current set,
	 * also updates "currentSet" and handles the left and right ImageViews
	 * @param forward - true -> increment, false -> decrement current set
	 */
	public void updateValues(boolean forward){
		// No bounds check is done here; callers must make sure the move keeps currentSet inside
		// the array.
		sets[currentSet].setReps(wheelReps.getCurrentItem()+1);
		if(this.mode == MODE_REPS_WEIGHT)
			sets[currentSet].setWeight(wheelWeight.getCurrentItem()+1);	
		
		if(forward)
			currentSet++;
		else
			currentSet--;
		
		// An unset value (0) is shown as 1, as setRepsWheel and setWeightWheel do.
		wheelReps.setCurrentItem(Math.max(sets[currentSet].getReps() - 1, 0));
		if(this.mode == MODE_REPS_WEIGHT)
			wheelWeight.setCurrentItem(Math.max(sets[currentSet].getWeight() - 1, 0));

        // Both arrows are reset before the end checks. For example, with three sets, reaching
        // index 2 hides only the right arrow.
        left.setVisibility(View.VISIBLE);
	    right.setVisibility(View.VISIBLE);
        if(currentSet == 0)
        	left.setVisibility(View.INVISIBLE);
	    if(currentSet == sets.length - 1)
	    	right.setVisibility(View.INVISIBLE);
        
        setNumber.setText(String.format(context.getString(R.string.showing_set) + " %d/%d", currentSet+1, sets.length));
	}
	
	private void setRepsWheel(int currentValue) {
        
        wheelReps = (WheelView) findViewById(R.id.fragment_exerciser_pickerReps);
        wheelReps.setVisibleItems(3);
        wheelReps.setViewAdapter(new SimpleWheelAdapter(REPS_LIMIT, context));
        // A stored 0 (not yet set) selects index 0, the same as 1; a stored 5 selects index 4.
        if(currentValue==0)
        	wheelReps.setCurrentItem(currentValue);
        else
        	wheelReps.setCurrentItem(currentValue-1);

        wheelReps.requestLayout();
    }
	
	private void setWeightWheel(int currentValue) {
        
        wheelWeight = (WheelView) findViewById(R.id.fragment_exerciser_pickerWeight);
        wheelWeight.setVisibleItems(3);
        wheelWeight.setViewAdapter(new SimpleWheelAdapter(weightLimit, context));
        if(currentValue==0)
        	wheelWeight.setCurrentItem(currentValue);
        else
        	wheelWeight.setCurrentItem(currentValue-1);

        wheelWeight.requestLayout();
    }
	
	public void setOnSetConfiguredListener(OnSetConfiguredListener listener){
		this.listener=listener;
	}
	
	public interface OnSetConfiguredListener{
		public void onSetConfigured(int mExercise);
	}

	@Override
	public void onClick(View v) {
		// Only the two arrow views are registered with this listener, so any id other than setLeft
		// is treated as the right arrow.
		if(v.getId()==R.id.setLeft){
			if(currentSet>0){
				switcher.setInAnimation(slideLeftIn);
                switcher.setOutAnimation(slideRightOut);
                switcher.showPrevious();
                
                updateValues(false);
            }
		}
		else{
			if(currentSet<sets.length-1){
				switcher.setInAnimation(slideRightIn);
                switcher.setOutAnimation(slideLeftOut);
                switcher.showNext();
                
                updateValues(true);
			}
		}
	}
}
