/*
 * A support Fragment that hosts a month calendar grid with previous and next navigation, and a
 * list below it. The list's adapter is either a RoutineLogAdapter or a DietLogAdapter. onAttach
 * takes the listener and header background from the activity. onCreateView inflates the layout and
 * wires the month buttons, the day grid and the restored list, and onActivityCreated builds the
 * Calendar and adapter and restores the selection. The Calendar object is shared with the adapter,
 * so navigation here changes the month that refreshDays reads. A tapped day becomes the adapter's
 * selection and is reported to the activity, and the selection, background and list data are saved
 * across recreation.
 */
package com.ralvetia.fitapp.util.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.diet.DietLogAdapter;
import com.ralvetia.fitapp.home.FitAppHomeTabsActivity;
import com.ralvetia.fitapp.model.diet.FitAppMenu;
import com.ralvetia.fitapp.model.routine.FitAppRoutine;
import com.ralvetia.fitapp.routine.RoutineLogAdapter;

import java.util.Calendar;
import java.util.Locale;

public class CalendarView extends Fragment {
    // - MEMBERS
    private Calendar calendar;
    /**
     * Created in onActivityCreated, so it is null before that callback runs.
     */
    private CalendarAdapter calendarAdapter;
    
    private ViewSwitcher calendarSwitcher;
    private TextView currentMonth;
    private GridView calendarDayGrid;
    private GridView calendarGrid;
    private View calendarHeader;
    /**
     * Used for the header and the selected day. It is read from the activity in onAttach, and on
     * recreation onCreateView replaces it with the saved value.
     */
    private int backgroundRes;
    
    private ListView list;
    
    /**
     * Data behind the list's current adapter, kept so it can be saved and a matching adapter
     * rebuilt after recreation.
     */
    protected Parcelable listData = null;

    // LISTENER
    private OnDayClickedListener mListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new Calendar at the current date, so after recreation the grid opens on the present
        // month even if the restored selection lies in another.
        calendar = Calendar.getInstance(Locale.getDefault());
        calendarAdapter = new CalendarAdapter(getActivity(), calendar, backgroundRes);
        // Fills the adapter's days before the grid gets it, since the adapter's count is only
        // valid after refreshDays.
        updateCurrentMonth();
        calendarGrid.setAdapter(calendarAdapter);
        calendarDayGrid.setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.day_item, getResources().getStringArray(R.array.days_array)));
        // The keys match those written in onSaveInstanceState. The restored selection is
        // highlighted only if it falls in the month on screen.
        if (savedInstanceState != null) {
        	
	       	int day = savedInstanceState.getInt("selectedDay");
	        int month = savedInstanceState.getInt("selectedMonth");
	        int year = savedInstanceState.getInt("selectedYear");
	
	        calendarAdapter.setSelected(year, month, day);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// This runs before onActivityCreated, so the saved background replaces the one from
    	// onAttach before the adapter is built with it.
    	if(savedInstanceState != null){
    		backgroundRes = savedInstanceState.getInt("backgroundRes");
    	}

        RelativeLayout calendarLayout = (RelativeLayout) inflater
                .inflate(R.layout.calendar, null);
        
        calendarDayGrid = (GridView) calendarLayout.findViewById(R.id.calendar_days);
        calendarGrid = (GridView) calendarLayout.findViewById(R.id.calendar_grid);
        calendarHeader = calendarLayout.findViewById(R.id.calendar_header);
        // The header uses the same resource as the selected day cell.
        calendarHeader.setBackgroundResource(backgroundRes);
        
        // ListView
        list = (ListView) calendarLayout.findViewById(R.id.calendarList);
        
        // Empty list
        TextView empty = (TextView) calendarLayout.findViewById(R.id.emptyCalendarList);
        // The ListView shows this view whenever its adapter is null or has no items.
        list.setEmptyView(empty);

        calendarSwitcher = (ViewSwitcher) calendarLayout
                .findViewById(R.id.calendar_switcher);
        currentMonth = (TextView) calendarLayout
                .findViewById(R.id.current_month);

        TextView nextMonth = (TextView) calendarLayout
                .findViewById(R.id.next_month);
        nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonth();
            }

        });
        TextView prevMonth = (TextView) calendarLayout
                .findViewById(R.id.previous_month);
        prevMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousMonth();
            }

        });

        // Padding cells carry empty text and are skipped. Otherwise the day is parsed from the
        // cell text and paired with the year and month of the calendar shown.
        calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                TextView dayView = (TextView) view.findViewById(R.id.date);
                CharSequence text = dayView.getText();
                if (text != null && !text.equals("")) {
                    calendarAdapter.setSelected(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH), Integer.valueOf(String.valueOf(text)));
                    // The activity is told the same zero-based month that the adapter stores.
                    mListener.onDayClicked(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            Integer.valueOf(String.valueOf(text)));
                }

            }

        });
        
        // Rebuilds the list adapter from the saved data. An id of -1 gets an adapter over a
        // freshly constructed routine or menu, and other ids get the restored object. Anything
        // else, including no saved data, leaves the list with a null adapter.
        if(savedInstanceState != null){  	
        	// Get saved data
        	listData = savedInstanceState.getParcelable("listData");
        	ArrayAdapter<?> adapter = null;
        	
        	if (listData instanceof FitAppRoutine) {
	    		if(((FitAppRoutine) listData).getId() != -1){
	    			adapter = new RoutineLogAdapter(getActivity(),(FitAppRoutine) listData);
	    		} else {
	    			adapter = new RoutineLogAdapter(getActivity(), new FitAppRoutine());
	    		}
	    	} else if (listData instanceof FitAppMenu) {
	    		if(((FitAppMenu) listData).getId() != -1){
	    			adapter = new DietLogAdapter(getActivity(),(FitAppMenu) listData);
	    		} else {
	    			adapter = new DietLogAdapter(getActivity(), new FitAppMenu());
	    		}
	    	}
        	
        	list.setAdapter(adapter);
        }

        return calendarLayout;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Keys written here are read back in onCreateView and onActivityCreated; the month is
    	// saved zero-based, as the adapter keeps it.
    	super.onSaveInstanceState(outState);
    	
    	// Save GUI values
    	outState.putInt("backgroundRes", backgroundRes);
    	
    	// Selected items
    	outState.putInt("selectedDay", calendarAdapter.getSelectedDay());
        outState.putInt("selectedMonth", calendarAdapter.getSelectedMonth());
        outState.putInt("selectedYear", calendarAdapter.getSelectedYear());
    	
        // List data
        outState.putParcelable("listData", listData);
    	
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The casts require the activity to implement the listener and to be a
            // FitAppHomeTabsActivity. If the first cast fails, the background read is skipped as
            // well, and both fields keep their previous values.
            mListener = (OnDayClickedListener) activity;
            backgroundRes = ((FitAppHomeTabsActivity) activity).calendarBackground;
        } catch (ClassCastException e) {
        }
    }

    // ================================================================================
    // Auxiliary methods
    // ================================================================================
    public interface OnDayClickedListener {
        /**
         * The month is zero-based, as in java.util.Calendar.
         */
        public void onDayClicked(int year, int month, int day);
    }
    
    public void setListAdapter(ArrayAdapter<?> adapter){
	    // Records the adapter's routine or menu in listData so onSaveInstanceState can save it;
	    // other adapter types are shown but leave listData unchanged. list is assigned in
	    // onCreateView, so that must have run first.
	    if(adapter instanceof RoutineLogAdapter){
	    	listData = ((RoutineLogAdapter) adapter).getRoutine();
	    } else if (adapter instanceof DietLogAdapter){
	    	listData = ((DietLogAdapter) adapter).getMenu();
	    }
	    
	    list.setAdapter(adapter);
	    // Forces the visible rows to be redrawn with the new adapter.
	    list.invalidateViews();
    }

    /**
     * Advances to next month.
     */
    private void nextMonth() {
        // The animations are set before showNext so that this switch slides in from the right.
        calendarSwitcher.setInAnimation(getActivity(), R.anim.in_from_right);
        calendarSwitcher.setOutAnimation(getActivity(), R.anim.out_to_left);
        calendarSwitcher.showNext();
        // December rolls to January 1 of the next year. Otherwise only MONTH moves, and because
        // the calendar stays on the 1st the date cannot spill into the month after.
        if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
            calendar.set(calendar.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
        } else {
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        }

        updateCurrentMonth();
    }

    /**
     * Rolls back one month ago.
     */
    private void previousMonth() {
        calendarSwitcher.setInAnimation(getActivity(), R.anim.in_from_left);
        calendarSwitcher.setOutAnimation(getActivity(), R.anim.out_to_right);
        calendarSwitcher.showPrevious();
        // January rolls back to December 1 of the previous year; other months step MONTH down by
        // one with the day still on the 1st.
        if (calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
            calendar.set(calendar.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 1);
        } else {
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
        }

        updateCurrentMonth();
    }

    /**
     * Updates current month title.
     */
    private void updateCurrentMonth() {
        // The grid is refreshed before the title so both show the new month. "%tB" gives the full
        // month name in the default locale, followed here by the year.
        calendarAdapter.refreshDays();
        currentMonth.setText(String.format(Locale.getDefault(), "%tB", calendar) + " "
                + calendar.get(Calendar.YEAR));
    }
}
