/*
 * Renders each meal of one menu as a list row that shows the menu's date, the meal's description
 * and its summed nutrient totals, plus a button that opens a tweet composer for that meal. getView
 * reuses recycled rows through a holder stored in the view's tag. It also writes the row position
 * into the share button's tag, which the shared click listener reads back to pick the meal. The
 * adapter's items are the menu's meal list, so the menu must already hold its meals when it is
 * passed in.
 */
package com.ralvetia.fitapp.diet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.diet.FitAppMenu;
import com.ralvetia.fitapp.model.diet.MealDishes;
import com.ralvetia.fitapp.model.diet.MealsOnMenu;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DietLogAdapter extends ArrayAdapter<MealsOnMenu> {

	private LayoutInflater mInflater;
	private FitAppMenu menu;
	private Context context;

	public DietLogAdapter(Context context, FitAppMenu menu){
		
		super(context, R.layout.diet_log_item, menu.getMeals());
		this.context = context;
		this.menu = menu;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	
	public FitAppMenu getMenu() {
		return menu;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;

		// A new row is inflated and its child views are looked up once; a recycled row gets them
		// back from its tag.
		if(v==null) {
			v = mInflater.inflate(R.layout.diet_log_item, null);
			holder = new ViewHolder();
			holder.date = (TextView) v.findViewById(R.id.dietLogDate);
			holder.share = (Button) v.findViewById(R.id.dietShare);
			holder.description = (TextView) v.findViewById(R.id.dietDescription);
			holder.amounts = (TextView) v.findViewById(R.id.dietAmounts);
			v.setTag(holder);
		}
		else
			holder = (ViewHolder)v.getTag();

		MealsOnMenu meal = this.getItem(position);
		Calendar c = Calendar.getInstance(Locale.getDefault());
		// Every row shows the same date, the menu's time, because meals carry no date of their own
		// here.
		c.setTimeInMillis(this.menu.getMenuTime());
		// Formatear la fecha como dd/MM/yyyy.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		holder.date.setText(dateFormatter.format(c.getTime()));
		
		// The listener is shared by all rows, so the button's tag is how a click knows which meal
		// it belongs to.
		holder.share.setTag(position);
		holder.share.setOnClickListener(shareWithTwitter);
		holder.description.setText(meal.getRealAsSpannable(context), TextView.BufferType.SPANNABLE);
		int quantity = 0;
		int calories = 0;
		int proteines = 0;
		int fat = 0;
		int carbo = 0;
		for(MealDishes dish : meal.getDishes()){
			quantity += dish.getQuantityReal();
			// Nutrient values are per 100 units of quantity. The compound assignment truncates the
			// running float sum to int; for example, calories 250 and quantity 33 give 82.5, so
			// the total becomes 82.
			calories += dish.getCalories() / 100f * dish.getQuantityReal();
			proteines += dish.getProteins() / 100f * dish.getQuantityReal();
			fat += dish.getFat() / 100f * dish.getQuantityReal();
			carbo += dish.getCarbo() / 100f * dish.getQuantityReal();
		}
		StringBuilder macros = new StringBuilder();
		macros.append(context.getString(R.string.calories)).append(": ").append(Integer.toString(calories))
		.append("\n").append(context.getString(R.string.proteines)).append(": ").append(Integer.toString(proteines))
		.append("\n").append(context.getString(R.string.carbohidrates)).append(": ").append(Integer.toString(carbo))
		.append("\n").append(context.getString(R.string.fat)).append(": ").append(Integer.toString(fat))
		.append("\n").append(context.getString(R.string.quantity)).append(": ").append(Integer.toString(quantity))
		.append("\n");
		holder.amounts.setText(new String(macros));

		
		return v;
	}

	private View.OnClickListener shareWithTwitter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Enviar el evento 
			EasyTracker.getTracker().sendEvent("Acción UI", "Click en Log de Dieta", "Compartir con Twitter", 0l);

			int position = (Integer) v.getTag();
			// The tag position indexes menu.getMeals(), the same list that backs the adapter.
			// Uri.encode escapes the sharing text so it fits in the query string.
			String tweetUrl = "https://twitter.com/intent/tweet?text="+Uri.encode(menu.getMeals().get(position).getSharingText(context))+"&via=4Fitting";
			Uri uri = Uri.parse(tweetUrl);
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	};
	
	private static class ViewHolder{
		TextView date, description, amounts;
		Button share;
	}


}
