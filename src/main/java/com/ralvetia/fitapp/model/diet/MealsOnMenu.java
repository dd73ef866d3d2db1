package com.ralvetia.fitapp.model.diet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.ralvetia.fitapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an auxiliary to the menu, so this holds the dishes of a meal
 * and the time that the meal is suposed to hit in
 * 
 */
public class MealsOnMenu implements Parcelable {

	/**
	 * CREATOR code
	 */
	public static final Parcelable.Creator<MealsOnMenu> CREATOR = new Parcelable.Creator<MealsOnMenu>() {
		public MealsOnMenu createFromParcel(Parcel in) {
			return new MealsOnMenu(in);
		}

		public MealsOnMenu[] newArray(int size) {
			return new MealsOnMenu[size];
		}
	};

	///////////////////////////////
	// Attributes
	//////////////////////////////

	private int idMeal = -1;
	/**
	 * -1 marks an unset meal id and time until they are read or assigned.
	 */
	private int time = -1;
	private List<MealDishes> dishes = new ArrayList<MealDishes>();

	/**
	 * Constructor
	 * 
	 * @param addDish
	 *            whether to start with an empty dish
	 */
	public MealsOnMenu(boolean addDish) {
		// An empty dish lets a new meal show one editable row right away.
		super();
		if (addDish) {
			dishes.add(new MealDishes()); // Adds an empty dish
		}
	}

	public MealsOnMenu(Parcel in) {
		// this(false) keeps the dish list empty so readTypedList only holds the parcelled dishes.
		this(false);
		idMeal = in.readInt();
		time = in.readInt();
		in.readTypedList(dishes, MealDishes.CREATOR);
	}

	/**
	 * @return the time
	 */
	public int getTime() {
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * @return the dishes
	 */
	public List<MealDishes> getDishes() {
		return dishes;
	}

	/**
	 * @param dishes
	 *            the dishes to set
	 */
	public void setDishes(List<MealDishes> dishes) {
		this.dishes = dishes;
	}

	/**
	 * Adds a dish to the list of dishes
	 * 
	 * @param dish
	 */
	public void addDish(MealDishes dish) {
		this.dishes.add(dish);
	}

	/**
	 * Removes a dish from the given position
	 * 
	 * @param i
	 *            the position of the dish
	 */
	public void removeDish(int i) {
		this.dishes.remove(i);
	}

	/**
	 * Returns the dish at the index i
	 * 
	 * @param i
	 *            the position of the dish
	 * @return the dish
	 */
	public MealDishes getDish(int i) {
		return this.dishes.get(i);
	}

	/**
	 * Returns true if all of the dishes are complete
	 * 
	 * @return
	 */
	public boolean isCompleted() {
		// An empty meal counts as complete because no dish fails the check.
		boolean allComplete = true;
		for (MealDishes md : dishes) {
			if (!md.isCompleted()) {
				allComplete = false;
				break;
			}
		}
		return allComplete;
	}

	/**
	 * It returns a Spannable with the name of the dishes that the meal is
	 * planned to hit with their respective icons
	 * 
	 * @param context
	 *            the context used to load the icons
	 * @param showCompletion
	 *            whether to prefix each dish with its completion icon
	 * 
	 * @return
	 */
	public Spannable getAsSpannable(Context context, boolean showCompletion) {

		int imgResource = R.drawable.ic_food_item;

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (int i = 0; i < dishes.size(); i++) {
			MealDishes md = dishes.get(i);
			// With showCompletion set, each row gets a state icon before the food icon, so the row
			// holds two placeholders.
			if (showCompletion) {
				// State 2 is complete, 1 is in progress
				int complResource = R.drawable.ic_item_incomplete;
				// Any state other than 1 or 2 uses the incomplete icon.
				if (md.getState() == 2)
					complResource = R.drawable.ic_item_complete;
				else if (md.getState() == 1)
					complResource = R.drawable.ic_item_progress;

				Drawable d = context.getResources().getDrawable(
						complResource);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan is = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				ssb.append("   ");
				// The span starts three characters back and ends one short, so it covers the first
				// two placeholder spaces.
				ssb.setSpan(is, ssb.length() - "   ".length(), ssb.length() - 1,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			}

			ssb.append("   ");
			Drawable d = context.getResources().getDrawable(imgResource);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan is = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			ssb.setSpan(is, ssb.length() - "   ".length(), ssb.length() - 1,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// Shows the programmed quantity, not the real one.
			ssb.append(md.getName() + ", " + md.getQuantityProg() + "grs");

			// No newline after the last dish, so the text has no trailing blank line.
			if (i < dishes.size() - 1)
				ssb.append('\n');
		}
		return new SpannableString(ssb);
	}

	/**
	 * Returns a sparable with the items name and the real quantity they have
	 * 
	 * @param context
	 * @return
	 */
	public Spannable getRealAsSpannable(Context context) {

		int imgResource = R.drawable.ic_food_item;

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (int i = 0; i < dishes.size(); i++) {
			MealDishes md = dishes.get(i);
			ssb.append("   ");
			Drawable d = context.getResources().getDrawable(imgResource);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan is = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			ssb.setSpan(is, ssb.length() - "   ".length(), ssb.length() - 1,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// Same layout as getAsSpannable without the state icons, but with the real quantity.
			ssb.append(md.getName() + ", " + md.getQuantityReal() + "grs");

			if (i < dishes.size() - 1)
				ssb.append('\n');
		}
		return new SpannableString(ssb);
	}

	/**
	 * This method returns a sanitized text to share the current' meal info
	 * 
	 * @param context
	 *            the context
	 * @return a pretty string with the sanitized info
	 */
	public String getSharingText(Context context) {

		// Doing the sum
		int sum = 0;
		for (MealDishes md : dishes) {
			sum += (md.getCalories() / (float) FitAppMenu.PER_GRS)
					* md.getQuantityReal();
		}

		StringBuilder ssb = new StringBuilder();
		ssb.append(context.getString(R.string.share_today_diet)).append(sum)
				.append(" ").append(context.getString(R.string.calories));

		return ssb.toString();
	}

	/**
	 * @return the idMeal
	 */
	public int getIdMeal() {
		return idMeal;
	}

	/**
	 * @param idMeal
	 *            the idMeal to set
	 */
	public void setIdMeal(int idMeal) {
		this.idMeal = idMeal;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must mirror the read order in the Parcel constructor: idMeal, time, then dishes.
		dest.writeInt(idMeal);
		dest.writeInt(time);
		dest.writeTypedList(dishes);

	}
}
