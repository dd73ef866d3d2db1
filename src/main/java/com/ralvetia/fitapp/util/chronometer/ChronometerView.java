/*
 * A fragment wraps a custom Chronometer with mode, start, stop and enter-time buttons, and reports
 * state changes to the hosting activity through OnChronoStateChangedListener. The mode button
 * toggles the chronometer between counting up and counting down, resetting its base each time.
 * Entered times go into the base in count-down mode, or into the shown text in count-up mode. The
 * start listener reads that text back to resume counting up from it. The end and stop paths, and
 * the time dialog, all report onChronoStopped.
 */
package com.ralvetia.fitapp.util.chronometer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.view.EnterTimeDialog;

public class ChronometerView extends Fragment{
	private Chronometer mChronometer;
	private Button enterTime;
	private Button chronoMode;
	
	/**
	 * Last time entered in count-down mode, in milliseconds (minutes*60000 + seconds*1000).
	 */
	private long countDownTime=0;
	
	private OnChronoStateChangedListener mListener;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//inflate view
		 RelativeLayout chronoView = (RelativeLayout)inflater.inflate(R.layout.chronometer, null);
		
	    //we have to locate Views from inflated parent
	    mChronometer = (Chronometer) chronoView.findViewById(R.id.fragment_exerciser_chronometer);
	    
	    // When the chronometer signals its end, mEndListener reports it to the activity as a stop.
	    mChronometer.setChronoEndListener(mEndListener);
	    
	    chronoMode = (Button) chronoView.findViewById(R.id.fragment_exerciser_buttonSwitchChronoCountdown);
	    chronoMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In count-down mode the base holds a duration and is reset to 0 on entering that
				// mode. In count-up mode the base is set to the current elapsedRealtime, so
				// counting starts from zero.
				if(mChronometer.getMode()==Chronometer.MODE_COUNT_DOWN){
					Drawable iconChrono = getResources().getDrawable(R.drawable.ic_chrono_holo_normal);
					chronoMode.setCompoundDrawablesWithIntrinsicBounds(iconChrono, null, null, null);
					chronoMode.setText(R.string.chronometer);
					
					mChronometer.setMode(Chronometer.MODE_COUNT_UP);
					mChronometer.setBase(SystemClock.elapsedRealtime());
					mChronometer.setOnClickListener(null);
				}
				else if(mChronometer.getMode()==Chronometer.MODE_COUNT_UP){
					Drawable iconChrono = getResources().getDrawable(R.drawable.ic_countdown_holo_normal);
					chronoMode.setCompoundDrawablesWithIntrinsicBounds(iconChrono, null, null, null);
					chronoMode.setText(R.string.countdown);
					mChronometer.setMode(Chronometer.MODE_COUNT_DOWN);
					mChronometer.setBase(0);
				}
			}
		}); 
	    
	    Button startButton = (Button) chronoView.findViewById(R.id.fragment_exerciser_buttonStart);
		startButton.setOnClickListener(mStartListener);
		
		Button stopButton = (Button) chronoView.findViewById(R.id.fragment_exerciser_buttonStop);
		stopButton.setOnClickListener(mStopListener);
		
		enterTime = (Button) chronoView.findViewById(R.id.fragment_exerciser_buttonEnterTime);
		enterTime.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				showChronoDialog();
			}
		});
		
		return chronoView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
        	// mListener stays null if the hosting activity does not implement the interface.
        	mListener = (OnChronoStateChangedListener) activity;
        } catch (ClassCastException e) {
        }
	}
	
	private void showChronoDialog() {
		// Launch number picker dialog.
		
		EnterTimeDialog chronoDialog = new EnterTimeDialog(getActivity(), EnterTimeDialog.DIALOG_TYPE_MIN_SECS, 0, 0);
		chronoDialog.setOnTimeSetListener(new EnterTimeDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(int minutes, int seconds) {
				// For example, 2 minutes and 5 seconds give 120000 + 5000 = 125000 ms.
				int time = minutes*60*1000 + seconds*1000;
				if(mChronometer.getMode()==Chronometer.MODE_COUNT_DOWN){
					countDownTime=time;
					mChronometer.setBase(countDownTime);
				}
				else{
					// In count-up mode the time is only displayed; mStartListener later parses
					// this text to resume counting from it.
					mChronometer.showTime(time);
				}
				
				mListener.onChronoStopped();
			}
		});
		chronoDialog.show();
	}
	
	private View.OnClickListener mStartListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mChronometer.getMode()==Chronometer.MODE_COUNT_UP){
				//Chrono is in count up mode!
				String[] timeAndHundredths = mChronometer.getText().toString().split("\\.");
				String[] time = timeAndHundredths[0].split(":");
				int stoppedMilliseconds=0;
				if (time.length==2){
					stoppedMilliseconds=Integer.parseInt(time[0]) * 60 * 1000 +
						Integer.parseInt(time[1]) * 1000 + Integer.parseInt(timeAndHundredths[1])*10;
				}
				else if(time.length==3){
					stoppedMilliseconds=Integer.parseInt(time[0]) * 60 * 60 * 1000 + 
								Integer.parseInt(time[1]) * 60 * 1000 +
								Integer.parseInt(time[2]) * 1000 + Integer.parseInt(timeAndHundredths[1])*10;
				}
				
				mChronometer.setBase(SystemClock.elapsedRealtime()-stoppedMilliseconds);
			}
			// start() reports whether the chronometer started; if it did not, a countdown_time
			// toast is shown instead of notifying the listener.
			if(mChronometer.start())
				mListener.onChronoStarted();
			else
				Toast.makeText(getActivity(), R.string.countdown_time, Toast.LENGTH_SHORT).show();
		}
	};
	
	private View.OnClickListener mStopListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mChronometer.stop();
			mListener.onChronoStopped();
		}
	};
	
	private OnChronoEndedListener mEndListener = new OnChronoEndedListener() {
		
		@Override
		public void onChronoEnd() {
			mListener.onChronoStopped();
		}
	};
	
	/**
	 * Returns the chronometer of the view
	 * @return The chronometer
	 */
	public Chronometer getChrono(){
		return mChronometer;
	}
	
	/**
	 * Configures the ChronometerView mode and time interval for the chronometer
	 */
	public void configureChrono(long time){
		// Puts the chronometer into count-down mode with the given base and sets the mode button's
		// label to match.
		mChronometer.setMode(Chronometer.MODE_COUNT_DOWN);
		mChronometer.setBase(time);
		
		chronoMode.setText(R.string.countdown);
	}
	
	/**
	 * Interface for receiving chronometer state changes.
	 * It includes: starting and stopping the chronometer
	 */
	public interface OnChronoStateChangedListener{
		public void onChronoStarted();
		public void onChronoStopped();
		
		public void onChronoReset();
	}
	
	/**
	 * Interface for receiving the info of the chronometer end
	 */
	public interface OnChronoEndedListener{
		public void onChronoEnd();
	}
}
