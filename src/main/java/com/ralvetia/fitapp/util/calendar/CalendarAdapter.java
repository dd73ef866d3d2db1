/*
 * Builds a Monday-first month grid for a GridView. refreshDays reads the month from the Calendar
 * it shares with its owner and pads the start and end with null cells so every week row is full.
 * getView then draws each cell, giving the cell equal to the selected date the chosen background
 * and white text. The constructor moves the shared Calendar to the 1st and refreshDays puts it
 * back there, so the next refresh reads the weekday of the 1st as long as the owner only changes
 * month or year. refreshDays must run before the adapter is counted or drawn, since days is only
 * assigned there.
 */
package com.ralvetia.fitapp.util.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvetia.fitapp.R;

import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter {
	
	/**
	 * Calendar numbers Sunday as 1 and Monday as 2; the padding rules in refreshDays rely on these
	 * two constants being Monday and Sunday.
	 */
	private static final int FIRST_DAY_OF_WEEK = Calendar.MONDAY;
    private static final int LAST_DAY_OF_WEEK = Calendar.SUNDAY;
    // - MEMBERS
    private CalendarItem[] days;
    /**
     * A mutable item compared with each cell by year, month and day. It starts at day 0, which no
     * cell made by refreshDays has, so nothing is highlighted until setSelected is called.
     */
    private CalendarItem selected;

    /**
     * Resource drawn behind the selected cell; setBackground replaces it and redraws.
     */
    private int backgroundRes;

    /**
     * Assigned from the caller without a copy, so the constructor and refreshDays move the
     * caller's calendar, and refreshDays reads the caller's month changes.
     */
    private Calendar calendar;
    
    private LayoutInflater inflater;

    /**
     * Constructor.
     */
    public CalendarAdapter(Context context, Calendar monthCalendar, int background) {

    	// Initializations
        this.calendar = monthCalendar;
        this.selected = new CalendarItem();
        this.backgroundRes = background;
        
        // Set up the calendar with date information
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        // Get Layout Inflater Service
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set selected Background resource.
     */
    public void setBackground(int res) {
        this.backgroundRes = res;
        // Redraws the grid so the selected cell picks up the new background.
        notifyDataSetChanged();
    }

    // ================================================================================
    // Adapter methods
    // ================================================================================
    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        // Null until refreshDays has run, so the grid must not ask for the count before that.
        return days.length;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return days[position];
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        CalendarItem item = days[position];
        // Padding cells are null and report -1; real cells report the id built from their date.
        return item != null ? item.id : -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Set up the view
        View view = convertView;

        // Recycled views keep the look of the cell they last showed, so each branch below sets
        // both background and text again.
        if (view == null) {
            view = inflater.inflate(R.layout.calendar_item, null);
        }

        // Set up the date
        TextView date = (TextView) view.findViewById(R.id.date);
        // Null entries are the padding before the 1st and after the last day of the month.
        CalendarItem current = days[position];
        if (current != null) {
            // Set date, highlighting if selected day
            if (current.equals(selected)) {
                // Matching is by year, month and day only, so the selected date is highlighted
                // only while its month is the one shown.
                view.setBackgroundResource(backgroundRes);
                date.setTextColor(Color.WHITE);
            } else {
            	date.setTextColor(Color.BLACK);                
            	view.setBackgroundResource(R.color.white);
            }
            date.setText(current.text);
        } else {
            // Padding cells get empty text; the fragment's grid click handler skips cells whose
            // text is empty.
            date.setClickable(false);
            date.setFocusable(false);
            view.setBackgroundResource(R.color.white);
            date.setText(null);
        }

        return view;
    }

    /**
     * Sets the selected Date.
     */
    public void setSelected(int year, int month, int day) {
        // Changes the single selected item in place; the fragment saves these values through the
        // getters below.
        selected.year = year;
        selected.month = month;
        selected.day = day;
        notifyDataSetChanged();
    }

    /**
     * Returns selected day
     */
    public int getSelectedDay() {
        return selected.day;
    }

    /**
     * Returns selected month.
     */
    public int getSelectedMonth() {
        return selected.month;
    }

    /**
     * Return selected year.
     */
    public int getSelectedYear() {
        return selected.year;
    }
    // ================================================================================
    // Public methods
    // ================================================================================
    /**
     * Calculates days for calendar view.
     */
    public void refreshDays() {
        // Set up calendar view according to current month information
        int year = calendar.get(Calendar.YEAR);
        // MONTH is zero-based (January is 0) and is stored in each item as is.
        int month = calendar.get(Calendar.MONTH);
        // Weekday of the 1st, because the calendar is kept on day 1.
        int firstDay = calendar.get(Calendar.DAY_OF_WEEK);
        int lastDay = calendar.getActualMaximum(Calendar.DATE);

        // The date is saved and restored around reading the last day's weekday so the calendar is
        // left on the 1st again.
        Date auxDate = calendar.getTime();
        calendar.set(Calendar.DAY_OF_MONTH, lastDay);
        int lastWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.setTime(auxDate);
        int blankiesFirst;
        // Leading blanks count the days from Monday up to the 1st. A Wednesday (4) gives 4 - 2 = 2
        // blanks, and a Sunday (1) gives 7 - (2 - 1) = 6.
        if (firstDay == FIRST_DAY_OF_WEEK) {
        	blankiesFirst = 0;
        } else if (firstDay < FIRST_DAY_OF_WEEK) {
        	blankiesFirst = 7 - (FIRST_DAY_OF_WEEK - firstDay);
        } else {
        	blankiesFirst = (firstDay - FIRST_DAY_OF_WEEK);
        }
        int blankiesLast;
        // Trailing blanks fill the row out to Sunday with 8 minus the last day's weekday, so a
        // Friday (6) gives 2 and a Saturday (7) gives 1.
        if (lastWeekDay == LAST_DAY_OF_WEEK) {
        	blankiesLast = 0;
        } else {
        	blankiesLast = 7 - lastWeekDay + 1;
        }
        
        // A 31-day month starting on a Wednesday ends on a Friday, giving 31 + 2 + 2 = 35 cells,
        // which is five full rows of seven.
        CalendarItem[] daysTmp = new CalendarItem[lastDay + blankiesFirst + blankiesLast];

        int counter = 1;
        // Only the slots between the leading and trailing padding are filled, numbered 1 to
        // lastDay; the rest stay null.
        for (int i = blankiesFirst; i < (daysTmp.length - blankiesLast); i++) {
            daysTmp[i] = new CalendarItem(year, month, counter++);
        }
        // Swapping in the new array and then notifying makes the grid query the count and cells
        // again for the new month.
        days = daysTmp;

        notifyDataSetChanged();
    }

    // ================================================================================
    // Auxiliary classes
    // ================================================================================
    private static class CalendarItem {

        /**
         * Joins the decimal digits of year, month and day, so 2024, 2, 15 becomes "2024215" and
         * then the number 2024215.
         */
        public long id;
        public int year;
        public int month;
        public int day;
        public String text;

        public CalendarItem() {
            year = 0;
            month = 0;
            day = 0;
            text = "";
            // Joining "0", "0" and "0" gives "000", so the default item's id is 0.
            id = Long.valueOf(year + "" + month + "" + day);
        }

        public CalendarItem(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
            // The cell shows the plain day number, which the fragment's click handler parses back
            // into the day.
            this.text = String.valueOf(day);
            this.id = Long.valueOf(year + "" + month + "" + day);
        }

        @Override
        public boolean equals(Object object) {
            // Only year, month and day are compared; id and text play no part.
            return (object != null && object instanceof CalendarItem
                    && ((CalendarItem) object).year == this.year
                    && ((CalendarItem) object).month == this.month && ((CalendarItem) object).day == this.day);
        }

    }

}
