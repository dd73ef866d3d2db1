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
 * This class will contain metadata from the current's day Menu, this will have
 * information coming from the Meals as the source.
 * 
 */

public class FitAppMenu implements Parcelable {

	/**
	 * Conversion factors between grams and ounces; the two are reciprocals.
	 */
	public static final float G_TO_OZ = 0.03527396f; // 1 gram is 0.035
														// ounces
	public static final float OZ_TO_G = 28.349524f; // 1 ounce is 28.349 grams
	/**
	 * Dish nutrient values are per 100 grams, so totals scale by quantity / PER_GRS.
	 */
	public static final int PER_GRS = 100;

	// **********************
	// CREATOR code
	// **********************

	public static final Parcelable.Creator<FitAppMenu> CREATOR = new Parcelable.Creator<FitAppMenu>() {
		public FitAppMenu createFromParcel(Parcel in) {
			return new FitAppMenu(in);
		}

		public FitAppMenu[] newArray(int size) {
			return new FitAppMenu[size];
		}
	};

	// ***********************
	// * Attributes
	// ***********************

	private int id;
	private long menuTime;
	private List<MealsOnMenu> meals;

	/**
	 * Creates an empty menu without id or time
	 */
	public FitAppMenu() {
		super();
		// -1 and time 0 mark a menu that has not been stored yet.
		id = -1;
		menuTime = 0;
		meals = new ArrayList<MealsOnMenu>();
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 *            the menu id
	 * @param menuTime
	 *            the time of the menu
	 */
	public FitAppMenu(int id, long menuTime) {
		super();
		this.id = id;
		this.menuTime = menuTime;
		meals = new ArrayList<MealsOnMenu>();
	}

	public FitAppMenu(Parcel in) {
		// this() creates the meals list that readFromParcel appends into.
		this();
		readFromParcel(in);
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the menuTime
	 */
	public long getMenuTime() {
		return menuTime;
	}

	/**
	 * @param menuTime
	 *            the menuTime to set
	 */
	public void setMenuTime(long menuTime) {
		this.menuTime = menuTime;
	}

	/**
	 * @return the meals
	 */
	public List<MealsOnMenu> getMeals() {
		return meals;
	}

	/**
	 * @param meals
	 *            the meals to set
	 */
	public void setMeals(List<MealsOnMenu> meals) {
		this.meals = meals;
	}

	/**
	 * This method returns the calories of this menu.
	 * 
	 * @return the total calories of this menu, if the calculations are 0, the
	 *         total will be 0;
	 */
	public float getTotalCalories(boolean real) {
		float total = 0;

		// real selects the eaten quantity, otherwise the programmed one. For example, 250 calories
		// per 100 g with 40 g eaten adds 250 / 100 * 40 = 100.
		if (real)
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += ((float) dish.getCalories() / (float) PER_GRS)
							* ((float) dish.getQuantityReal());
				}
			}
		else
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += ((float) dish.getCalories() / (float) PER_GRS)
							* ((float) dish.getQuantityProg());
				}
			}

		return total;
	}

	/**
	 * This method returns the total carbs of this menu.
	 * 
	 * @return the total carbs of this menu, if the calculations are 0, the
	 *         total will be 0;
	 */
	public float getTotalCarbo(boolean real) {
		float total = 0;

		if (real)
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += ((float) dish.getCarbo() / (float) PER_GRS)
							* ((float) dish.getQuantityReal());
				}
			}
		else
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += ((float) dish.getCarbo() / (float) PER_GRS)
							* ((float) dish.getQuantityProg());
				}
			}

		return total;
	}

	/**
	 * This method returns the proteins of this menu.
	 * 
	 * @return the total proteins of this menu, if the calculations are 0, the
	 *         total will be 0;
	 */
	public float getTotalProteins(boolean real) {
		float total = 0;

		if (real)
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += ((float) dish.getProteins() / (float) PER_GRS)
							* ((float) dish.getQuantityReal());
				}
			}
		else
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += ((float) dish.getProteins() / (float) PER_GRS)
							* ((float) dish.getQuantityProg());
				}
			}

		return total;
	}

	/**
	 * This method returns the fat of this menu.
	 * 
	 * @return the total fat of this menu, if the calculations are 0, the
	 *         total will be 0;
	 */
	public float getTotalFat(boolean real) {
		float total = 0;

		if (real)
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += ((float) dish.getFat() / (float) PER_GRS)
							* ((float) dish.getQuantityReal());
				}
			}
		else
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += ((float) dish.getFat() / (float) PER_GRS)
							* ((float) dish.getQuantityProg());
				}
			}

		return total;
	}

	/**
	 * Sums the grams of every dish in every meal, real or programmed as chosen.
	 */
	public float getTotalQuantity(boolean real) {
		float total = 0;

		if (real)
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += (float) dish.getQuantityReal();
				}
			}
		else
			for (MealsOnMenu meal : meals) {
				for (MealDishes dish : meal.getDishes()) {
					total += (float) dish.getQuantityProg();
				}
			}
		return total;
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
		// The write order must match readFromParcel exactly: id, time, then meals.
		dest.writeInt(id);
		dest.writeLong(menuTime);
		dest.writeTypedList(meals);
	}

	private void readFromParcel(Parcel in) {
		id = in.readInt();
		menuTime = in.readLong();
		in.readTypedList(meals, MealsOnMenu.CREATOR);
	}

	/**
	 * Returns a Spannable listing every dish of every meal with its real
	 * quantity, each preceded by a food icon
	 * 
	 * @param context
	 * @return the description of the menu
	 */
	public Spannable getDescription(Context context) {
		int imgResource = R.drawable.ic_food_item;

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (MealsOnMenu m : meals) {
			List<MealDishes> dishes = m.getDishes();
			for (int i = 0; i < dishes.size(); i++) {
				// Three spaces act as a placeholder; the icon span covers the first two of them,
				// leaving one space before the text.
				ssb.append("   ");
				// A fresh Drawable per row gives each span its own bounds object.
				Drawable d = context.getResources().getDrawable(imgResource);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan is = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				ssb.setSpan(is, ssb.length() - "   ".length(),
						ssb.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				ssb.append(dishes.get(i).getName() + ", "
						+ dishes.get(i).getQuantityReal() + "grs");

				// Dishes inside a meal are separated by newlines, and a newline also closes each
				// meal, so the text ends with a trailing newline.
				if (i < dishes.size() - 1)
					ssb.append('\n');
			}
			ssb.append('\n');

		}
		// Returns an immutable copy of the built text.
		return new SpannableString(ssb);
	}

}
