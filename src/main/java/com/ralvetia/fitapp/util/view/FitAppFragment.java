/*
 * Base for fragments that react to calendar day clicks; subclasses implement onDayClicked and can
 * hold a background resource id in backgroundRes.
 */
package com.ralvetia.fitapp.util.view;

import android.support.v4.app.Fragment;

import com.ralvetia.fitapp.util.calendar.CalendarView;

public abstract class FitAppFragment extends Fragment implements CalendarView.OnDayClickedListener {
	public int backgroundRes;
	
	@Override
	public abstract void onDayClicked(int year, int month, int day);
}
