/*
 * Hosts the three measures pages in a ViewPager with a styled title indicator. onCreateView
 * inflates and styles the views. onActivityCreated then creates the adapter on the child fragment
 * manager and binds the indicator, so the adapter exists only from that point. Activity results
 * and the body-fat save callback reach pages through the adapter's registry of live fragments,
 * which has no entry for pages not currently built. When the body-fat page reports a save, the
 * first page's table is refreshed.
 */
package com.ralvetia.fitapp.measures;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.view.FitAppFragment;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * <p>Pager principal de la sección Measures {@link com.ralvetia.fitapp.measures.FitAppMeasuresFragment} - {@link com.ralvetia.fitapp.measures.BodyFatCalculatorView} - {@link com.ralvetia.fitapp.measures.FitAppMeasureViewFragment}</p>
 * 
 *
 */
public class FitAppMeasurePager extends FitAppFragment implements BodyFatCalculatorView.OnBmcSavedListener {

	/**
	 * Assigned in onCreateView and read from onActivityCreated on.
	 */
	private ViewPager pager;
	
	private TitlePageIndicator indicator;
	
	/**
	 * Null until onActivityCreated runs. onActivityResult and onBmcSaved both dereference it.
	 */
	private MeasuresPagerAdapter measuresPagerAdapter;
	
	public FitAppMeasurePager() {	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child fragment manager nests the pages inside this fragment, so they are saved and
		// restored with it.
		pager.setAdapter((measuresPagerAdapter = new MeasuresPagerAdapter(getChildFragmentManager())));
		// Bound after the adapter is set, because the indicator reads page titles from the pager's
		// adapter.
		indicator.setViewPager(pager);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pager_activity, container, false);
		pager = (ViewPager)view.findViewById(R.id.viewPager);
		
		indicator = (TitlePageIndicator)view.findViewById(R.id.titleIndicator);
		indicator.setSelectedColor(getResources().getColor(R.color.white));
		indicator.setSelectedBold(false);
		indicator.setTextColor(getResources().getColor(R.color.red_solid));
		indicator.setFooterColor(getResources().getColor(R.color.red_solid));
		indicator.setBackgroundResource(R.drawable.bgnd_pattern_dark);		
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 8 is forwarded to the current page and its neighbours
		if(requestCode == Utils.BACKUP_PICK_REQUEST) {
			// Only the pages the pager keeps built have a registry entry, so each target is
			// null-checked.
			if(measuresPagerAdapter.getRegisteredFragment(pager.getCurrentItem()) != null) 
				measuresPagerAdapter.getRegisteredFragment(pager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
			// Bounds checks skip the previous page at position 0 and the next page at the last
			// position. At position 1 all three pages receive the result.
			if(pager.getCurrentItem() > 0 && measuresPagerAdapter.getRegisteredFragment(pager.getCurrentItem() - 1) != null)
				measuresPagerAdapter.getRegisteredFragment(pager.getCurrentItem() - 1).onActivityResult(requestCode, resultCode, data);
			if(pager.getCurrentItem() < (measuresPagerAdapter.getCount() - 1) && measuresPagerAdapter.getRegisteredFragment(pager.getCurrentItem() + 1) != null)
				measuresPagerAdapter.getRegisteredFragment(pager.getCurrentItem() + 1).onActivityResult(requestCode, resultCode, data);
		} else {
			// Any other request goes only to the visible page.
			Fragment fragment = measuresPagerAdapter.getRegisteredFragment(pager.getCurrentItem());
			if(fragment != null)
				fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDayClicked(int newYear, int newMonth, int newDay) {	}	

	@Override
	public void onBmcSaved() {
		// The cast holds because getItem puts FitAppMeasuresFragment at position 0. If that page
		// is not built, no refresh happens.
		FitAppMeasuresFragment fragment = (FitAppMeasuresFragment) measuresPagerAdapter.getRegisteredFragment(0);
		if(fragment != null)
			fragment.updateBmcOnTable();
	}
	
	/**
	 * Builds pages by position and keeps a map of those currently built, since the base adapter
	 * offers no lookup by position.
	 */
	public class MeasuresPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Filled in instantiateItem and cleared in destroyItem.
		 */
		private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		
		public MeasuresPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// A position outside 0 to 2 returns null, so getCount keeps positions in this range.
			switch (position) {
			case 0:
				fragment = Fragment.instantiate(getActivity(), FitAppMeasuresFragment.class.getName());
				break;
			case 1:
				fragment = Fragment.instantiate(getActivity(), BodyFatCalculatorView.class.getName());
				break;
			case 2:
				fragment = Fragment.instantiate(getActivity(), FitAppMeasureViewFragment.class.getName());
				break;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			// Must stay in step with the cases in getItem and getPageTitle.
			return 3;
		}
		
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // The base class either returns a restored fragment or calls getItem. Either way the
	        // result is recorded.
	        Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        registeredFragments.put(position, fragment);
	        return fragment;
	    }
	 
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // The entry is dropped before the base class destroys the fragment, so lookups never
	        // return a destroyed page.
	        registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }
	     
	    public Fragment getRegisteredFragment(int position) {
	        return registeredFragments.get(position);
	    }
		
		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
			case 0:
				title = getString(R.string.measures);
				break;
			case 1:
				title = getString(R.string.fat_percent);
				break;
			case 2:
				title = getString(R.string.my_body);
			}
			
			return title;
		}
	}
}
