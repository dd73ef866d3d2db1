/*
 * Hosts a swipeable pager of three statistics pages (diet, workout, measures) under a title
 * indicator, and reloads the pages when certain picker or import results come back. Views are
 * inflated in onCreateView, and the adapter is attached in onActivityCreated, which runs after it,
 * so the pager and indicator already exist. Pages live in the child fragment manager, so they
 * belong to this fragment rather than to the activity.
 */
package com.ralvetia.fitapp.stats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.view.FitAppFragment;
import com.viewpagerindicator.TitlePageIndicator;

public class FitAppStatsPager extends FitAppFragment {
	
	private ViewPager pager;
	private StatsPagerAdapter statsPagerAdapter;
	private TitlePageIndicator indicator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		statsPagerAdapter = new StatsPagerAdapter(getChildFragmentManager());
		pager.setAdapter(statsPagerAdapter);
		indicator.setViewPager(pager);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.pager_activity, container, false);
		
		pager = (ViewPager)layout.findViewById(R.id.viewPager);
		indicator = (TitlePageIndicator)layout.findViewById(R.id.titleIndicator);
		indicator.setSelectedColor(getResources().getColor(R.color.white));
		indicator.setSelectedBold(false);
		indicator.setTextColor(getResources().getColor(R.color.yellow_solid));
		indicator.setFooterColor(getResources().getColor(R.color.yellow_solid));
		indicator.setBackgroundResource(R.drawable.bgnd_pattern_dark);
		
		return layout;
	}
	
	public class StatsPagerAdapter extends FragmentStatePagerAdapter {
		
		public StatsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			
			Fragment f = null;
			
			// Positions here must match getPageTitle and stay below getCount; any other index
			// returns null.
			switch (index) {
			case 0:
				f = Fragment.instantiate(getActivity(), FitAppDietStatsFragment.class.getName());
				break;
			case 1:
				f = Fragment.instantiate(getActivity(), FitAppRoutineStatsFragment.class.getName());
				break;
			case 2:
				f = Fragment.instantiate(getActivity(), FitAppMeasureStatsFragment.class.getName());
				break;
			}
			
			return f;
		}
		
		@Override
		public int getItemPosition(Object item) {
			// POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so each
			// one reloads its data.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return 3;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			
			String title = null;
			
			switch (position) {
			case 0:
				title = getString(R.string.diet);
				break;
			case 1:
				title = getString(R.string.workout);
				break;
			case 2:
				title = getString(R.string.measures);
				break;
			}
			
			return title;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for one of these request codes refreshes the pages; every other result
		// is ignored.
		if ((requestCode == Utils.BACKUP_PICK_REQUEST ||
				requestCode == Utils.EX_CSV_PICK_REQUEST ||
				requestCode == Utils.FOOD_CSV_PICK_REQUEST ||
				requestCode == Utils.PICK_EXERCISE_REQUEST) && resultCode == Activity.RESULT_OK) {
			
			statsPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDayClicked(int year, int month, int day) {
	}
}
