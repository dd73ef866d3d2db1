/*
 * A TextView that shows time as [hh:]mm:ss.hh, either counting up from a base instant or counting
 * down a set duration and then raising an alert. In count-up mode mBase is a start instant on the
 * elapsedRealtime clock; in count-down mode it is a duration in milliseconds, which start and
 * setStarted turn into mEnd. updateRunning starts and cancels the ticking, which runs only while
 * the clock is both started and visible. Count-up ticks through a 10 ms Handler loop and
 * count-down through a CountDownTimer. When a countdown ends, the alert chosen in shared
 * preferences fires and the end listener is called.
 */
package com.ralvetia.fitapp.util.chronometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvetia.fitapp.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class Chronometer extends TextView {
	/**
     * A callback that notifies when the chronometer has incremented on its own.
     */
    public interface OnChronometerTickListener {
        void onChronometerTick(Chronometer chronometer);
    }
    
    private long mBase;
    private boolean mVisible;
    private boolean mStarted;
    /**
     * Whether a tick loop or timer is active. updateRunning compares against it, so a repeated
     * call with unchanged state does nothing.
     */
    private boolean mRunning;
    private OnChronometerTickListener mOnChronometerTickListener;
    /**
     * Created in init and drives the count-up tick loop.
     */
    private ChronoHandler mHandler;
	private static final int TICK_WHAT = 0;
	/**
	 * Timer of the current countdown run; it is cancelled when running stops in count-down mode.
	 */
	private CountDownTimer counterDown;
	// elapsedRealtime at which a started countdown ends, so time spent hidden still counts.
	private long mEnd;
	
	// Chronometer Mode		
	private int mode = MODE_COUNT_UP;		
	public static final int MODE_COUNT_UP = 0;						
	public static final int MODE_COUNT_DOWN = 1;	
	
	// Alert mode
	private static final int SOUND_MODE = 1;
	private static final int VIBRATE_MODE = 2;
	private static final int SOUND_AND_VIBRATE_MODE = 3;
	
	// Listener
	private ChronometerView.OnChronoEndedListener mListener;
    
    public Chronometer(Context context, AttributeSet attrs, 
            int defStyle){
    	super(context, attrs, defStyle);
    	init();
    }
    
    public Chronometer(Context context){
    	this(context, null, 0);
    }
    
    public Chronometer(Context context, AttributeSet attrs){
    	this(context, attrs, 0);
    }
    
    private void init() {
        // The clock starts in count-up mode with its base at now, so the first text is 00:00.00.
        mBase = SystemClock.elapsedRealtime();
        updateText(mBase);
        mHandler = new ChronoHandler(this);
    }
    
    public void setBase(long base) {
        mBase = base;
        dispatchChronometerTick();
        // In count-up mode this shows base minus base, which is 00:00.00. In count-down mode the
        // base itself is shown, so 90000 shows 01:30.00.
        updateText(base);
    }
    
    public long getBase() {
        return mBase;
    }
    
    /**
     * A running clock is stopped first, because updateRunning cancels the timer of whichever mode
     * is current at stop time.
     */
    public void setMode(int mode) {
    	stop();
    	this.mode = mode;
    }
    
    public int getMode() {
    	return mode;
    }
    
    public void setOnChronometerTickListener(
            OnChronometerTickListener listener) {
        mOnChronometerTickListener = listener;
    }
    
    public OnChronometerTickListener getOnChronometerTickListener() {
        return mOnChronometerTickListener;
    }
    
    public boolean start() { 
    	boolean started = false;
    	// A countdown of zero duration is refused and returns false; count-up starts with any
    	// base.
    	if(mode == MODE_COUNT_DOWN && mBase == 0){
    		started = false;
    	} else {
    		mStarted = true;
    		started = true;
    		// mEnd is set in both modes, but only the countdown reads it.
    		mEnd = SystemClock.elapsedRealtime() + mBase;
    		updateRunning();
    	}
    	
    	return started;
    }
    
    public void stop() {
        mStarted = false;
        updateRunning();
    }
    
    public void setStarted(boolean started) {
        mStarted = started;
        // Unlike start, this makes no check for a zero countdown duration.
        mEnd = SystemClock.elapsedRealtime() + mBase;
        updateRunning();
    }
    
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window stops the ticking but keeps mStarted, so it resumes once the window
        // is visible again.
        mVisible = false;
        updateRunning();
    }
    
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        updateRunning();
    }
    
    /**
     * Count-up shows the time since mBase; count-down passes the remaining milliseconds straight
     * through.
     */
    private synchronized void updateText(long now) {
    	
    	// Show time
        showTime(mode == MODE_COUNT_UP ? (now - mBase) : now);
    }
    
    public void showTime(long timeElapsed) {
    	DecimalFormat df = new DecimalFormat("00");
    	// For 3,723,450 ms this gives 1 hour. The 123,450 ms left give 2 minutes, 3,450 ms give 3
    	// seconds and 450 ms give 45 hundredths, shown as 01:02:03.45.
    	int hours = (int) (timeElapsed / (1000 * 60 * 60));
    	int minutes = (int) ((timeElapsed % (1000*60*60)) / (1000*60));
    	int seconds = (int) (((timeElapsed % (1000*60*60)) % (1000*60)) / 1000);
    	int hundredths = (int) timeElapsed % 1000 / 10;
    	
    	String text = "";
    	
    	// Hours appear only from one hour up, so 123,450 ms shows as 02:03.45.
    	if(hours > 0){
    		text += df.format(hours)+":";
    	}
    	
    	text += df.format(minutes)+":";
    	text += df.format(seconds)+".";
    	text += df.format(hundredths) ;
    	    	
    	setText(text);
    }

    private void updateRunning() {
    	
        // Ticking needs both started and visible, and nothing happens unless that combined state
        // has changed.
        boolean running = mVisible && mStarted;
        if (running != mRunning) {
        	
            if (running) {
                dispatchChronometerTick();
                if(mode == MODE_COUNT_UP){
	            	// Count-up draws the current time at once and then loops every 10 ms; after
	            	// being hidden it resumes at the right value, since the time is recomputed
	            	// from mBase.
	            	updateText(SystemClock.elapsedRealtime());
	                mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 10);
                } else {
                	// The timer runs to mEnd, so after being hidden it goes on from the time left.
                	// It gets at least 1 ms: a timer with no time left would finish inside start(),
                	// before mRunning is set.
                	counterDown = new CountDownTimer(Math.max(mEnd - SystemClock.elapsedRealtime(), 1), 10){
						@Override
						public void onFinish() {
							// Shows 00:00.00, then stop clears mStarted so the clock is marked as
							// not running before the alert.
							updateText(0);
							stop();
							onCountDownFinished();
						}

						@Override
						public void onTick(long millisUntilFinished) {
							// Count-down ticks update the text but do not call the tick listener.
							updateText(millisUntilFinished);
						}
                		
                	}.start();
                }
            } else {
            	// Only the mechanism of the current mode is cancelled.
            	if(mode == MODE_COUNT_UP){
            		mHandler.removeMessages(TICK_WHAT);
            	} else if (mode == MODE_COUNT_DOWN && counterDown != null){
            		counterDown.cancel();
            	}
            }
            mRunning = running;
        }
    }
    
    private void onCountDownFinished() {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    	// The preference is stored as a string and parsed to an int; with nothing stored, the
    	// default "0" selects no alert.
    	int alertModeValue = Integer.valueOf(preferences.getString(getContext().getString(R.string.preference_chrono_key), "0"));
    	Uri notification = null; 
    	Ringtone r = null;
    	
    	// 1 plays a sound, 2 vibrates for 1000 ms and 3 does both; other values do neither, and
    	// the end listener is still called.
    	switch (alertModeValue) {
			case SOUND_MODE:
				// The default alarm sound is tried first, and the default ringtone only if no
				// alarm ringtone is returned; if neither is available nothing plays.
				notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				r = RingtoneManager.getRingtone(getContext(), notification);
				if(r == null) {
					notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					r = RingtoneManager.getRingtone(getContext(), notification);
				}
				if(r != null){
					r.play();
				}
				break;
			case VIBRATE_MODE:
				Vibrator v;
				v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(1000);
				break;
			case SOUND_AND_VIBRATE_MODE:
				notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				r = RingtoneManager.getRingtone(getContext(), notification);
				if(r == null) {
					notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					r = RingtoneManager.getRingtone(getContext(), notification);
				}
				if(r != null){
					r.play();
				}
				v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(1000);
				break;
		}
    	// setChronoEndListener must have been called before a countdown finishes, since the
    	// listener is called here without a null check.
    	mListener.onChronoEnd();
    }

    void dispatchChronometerTick() {
        // Called on setBase, when ticking starts and on each count-up tick.
        if (mOnChronometerTickListener != null) {
            mOnChronometerTickListener.onChronometerTick(this);
        }
    }
    
    static class ChronoHandler extends Handler {

        /**
         * The weak reference means queued delayed messages do not keep the view in memory.
         */
        private final WeakReference<Chronometer> chronoRef;

        ChronoHandler(Chronometer chrono) {
            chronoRef = new WeakReference<Chronometer>(chrono);
        }

        @Override
        public void handleMessage(Message m) {
            Chronometer c = chronoRef.get();
            // Each message schedules the next only while running, so a message already queued when
            // the clock stops ends the loop.
            if (c.mRunning) {
                c.updateText(SystemClock.elapsedRealtime());
                c.dispatchChronometerTick();

                sendMessageDelayed(Message.obtain(this, TICK_WHAT), 10);
            }
        }

    }
    
    public void setChronoEndListener(ChronometerView.OnChronoEndedListener mListener) {
        this.mListener = mListener;
    }

}
