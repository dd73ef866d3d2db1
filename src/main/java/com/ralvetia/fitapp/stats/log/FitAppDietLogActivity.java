/*
 * Shows a scrolling log of diet menus passed in by the launching intent, one row per menu with its
 * date, description and nutrient totals. onCreate reads the list and hands it to the inner
 * adapter. It then turns the shared header into a back button and starts loading a banner ad and
 * an interstitial ad. The adapter's getView builds each row when it is asked for, reusing recycled
 * rows through a holder kept in the view tag. onStart and onStop report the span in which the
 * screen is visible to the analytics tracker.
 */
package com.ralvetia.fitapp.stats.log;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.diet.FitAppMenu;
import com.ralvetia.fitapp.model.diet.MealDishes;
import com.ralvetia.fitapp.model.diet.MealsOnMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FitAppDietLogActivity extends ListActivity {
	
	/**
	 * Menus shown by the adapter; never null after onCreate, since a missing extra is replaced by
	 * an empty list.
	 */
	private List<FitAppMenu> list;
	private InterstitialAd interstitial;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_list);
		
		list = getIntent().getParcelableArrayListExtra("menus");
		// An absent "menus" extra yields null; the empty list lets the adapter report zero rows
		// instead of failing when asked for its count.
		if (list == null) list = new ArrayList<FitAppMenu>();
		setListAdapter(new DietLogAdapter(this, list));
		
		ImageView prefs = (ImageView) findViewById(R.id.editorPrefsBtn);
		// GONE removes the preferences icon from the layout, so it takes no space in the header.
		prefs.setVisibility(View.GONE);
		
		Button buttonHeader = (Button) findViewById(R.id.editorBack);
		buttonHeader.setText(R.string.diet_log_low);
		buttonHeader.setBackgroundResource(R.drawable.yellow_selector);
		
		Drawable img = getResources().getDrawable(R.drawable.ic_tab_stats_back);
		buttonHeader.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		// The header button gives the same result as the system back key.
		buttonHeader.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		AdView adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	    this.interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    AdRequest adReq = new AdRequest.Builder().build();
	    interstitial.loadAd(adReq);
	}
	
	/**
	 * loadAd in onCreate finishes asynchronously, so the ad may not have arrived yet; until then
	 * this call does nothing rather than show an empty ad.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	
	@Override
    public void onStart() {
      super.onStart();
      // Paired with activityStop in onStop so the tracker counts only the time the screen is
      // visible.
      EasyTracker.getInstance().activityStart(this);  
    }

    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this); 
    }
	
	/**
	 * Binds each FitAppMenu to a diet_log_item row, building its date, description and nutrient
	 * summary again on every getView call.
	 */
	private class DietLogAdapter extends ArrayAdapter<FitAppMenu>{
		private LayoutInflater mInflater;
		
		public DietLogAdapter(Context ctx, List<FitAppMenu> list) {
			super(ctx, R.layout.diet_log_item, list);
			mInflater = (LayoutInflater) ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means there is no row to recycle, so the layout is inflated and
			// its child views are found once and kept in a holder in the view's tag; recycled rows
			// skip both steps.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.diet_log_item, null);
				
				holder = new ViewHolder();
				holder.date = (TextView) convertView.findViewById(R.id.dietLogDate);
				holder.share = (Button) convertView.findViewById(R.id.dietShare);
				holder.description = (TextView) convertView.findViewById(R.id.dietDescription);
				holder.amounts = (TextView) convertView.findViewById(R.id.dietAmounts);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			FitAppMenu menu = getItem(position);
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.setTimeInMillis(menu.getMenuTime());
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			holder.date.setText(formatter.format(cal.getTime()));
			// Hidden on every bind, recycled rows included, so the share button never shows in
			// this log.
			holder.share.setVisibility(View.GONE);				
			holder.description.setText(menu.getDescription(FitAppDietLogActivity.this), BufferType.SPANNABLE);
			
			// Nutrient values are per 100 units, scaled by each dish's real quantity: 250 per 100
			// with a quantity of 150 adds 250 / 100 * 150 = 375. Each compound += turns the float
			// sum back into an int, so the fraction is dropped at every step and a dish adding 0.6
			// to a total of 0 leaves it at 0.
			int cals = 0, prot = 0, fat = 0, carbo = 0;
			for (MealsOnMenu meal : menu.getMeals()) {
				for (MealDishes dish : meal.getDishes()) {
					cals += dish.getCalories() / 100f * dish.getQuantityReal();
					prot += dish.getProteins() / 100f * dish.getQuantityReal();
					fat += dish.getFat() / 100f * dish.getQuantityReal();
					carbo += dish.getCarbo() / 100f * dish.getQuantityReal();
				}
			}
			
			StringBuilder sb = new StringBuilder();
			// Lines run calories, proteins, carbohydrates, fat, then a quantity line that holds a
			// fixed string rather than a number.
			sb.append(getString(R.string.calories)).append(": ").append(Integer.toString(cals)).append("\n")
			  .append(getString(R.string.proteines)).append(": ").append(Integer.toString(prot)).append("\n")
			  .append(getString(R.string.carbohidrates)).append(": ").append(Integer.toString(carbo)).append("\n")
			  .append(getString(R.string.fat)).append(": ").append(Integer.toString(fat)).append("\n")
			  .append(getString(R.string.quantity)).append(": ").append(getString(R.string.only_on_pro)).append("\n");
			holder.amounts.setText(new String(sb));
			
			return convertView;
		}
	}
	
	/**
	 * Child views of one diet row, found once when the row is inflated and stored in its tag.
	 */
	private static class ViewHolder {
		TextView date;
		TextView description;
		TextView amounts;
		Button share;
	}
	
}
