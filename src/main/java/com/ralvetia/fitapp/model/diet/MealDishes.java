package com.ralvetia.fitapp.model.diet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A dish of a meal: a food with its planned and eaten grams and its values per 100 grams.
 */
public class MealDishes implements Parcelable {

	/**
	 * CREATOR code
	 */
	public static final Parcelable.Creator<MealDishes> CREATOR = new Parcelable.Creator<MealDishes>() {
		public MealDishes createFromParcel(Parcel in) {
			return new MealDishes(in);
		}

		public MealDishes[] newArray(int size) {
			return new MealDishes[size];
		}
	};

	/** -1 until a food is picked for the dish */
	private int idDish = -1;
	private String name;
	private String description;
	private int quantityProg;
	private int quantityReal;
	private int proteins;
	private int carbo;
	private int fat;
	private int calories;

	public MealDishes() {
		super();
	}

	public MealDishes(Parcel in) {
		// Reads the fields in the same order writeToParcel writes them. A new field must go at the
		// same place in both.
		idDish = in.readInt();
		name = in.readString();
		description = in.readString();
		quantityProg = in.readInt();
		quantityReal = in.readInt();
		proteins = in.readInt();
		carbo = in.readInt();
		fat = in.readInt();
		calories = in.readInt();
	}

	/**
	 * @return 0 when nothing is eaten, 1 when part of the planned grams is eaten, 2 when all of
	 *         them or more
	 */
	public int getState() {
		// Zero or negative eaten grams count as nothing eaten, whatever was planned.
		if (quantityReal <= 0) {
			return 0;
		}
		// Equal grams count as complete. For example, with 150 planned, 100 eaten gives 1 and 150
		// or 200 gives 2. With 0 planned, any positive amount gives 2.
		return quantityReal < quantityProg ? 1 : 2;
	}

	public boolean isCompleted() {
		// True for exactly the planned grams as well as for more.
		return getState() == 2;
	}

	public int getIdDish() {
		return idDish;
	}

	public void setIdDish(int idDish) {
		this.idDish = idDish;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getQuantityProg() {
		return quantityProg;
	}

	public void setQuantityProg(int quantityProg) {
		this.quantityProg = quantityProg;
	}

	public int getQuantityReal() {
		return quantityReal;
	}

	public void setQuantityReal(int quantityReal) {
		this.quantityReal = quantityReal;
	}

	public int getProteins() {
		return proteins;
	}

	public void setProteins(int proteins) {
		this.proteins = proteins;
	}

	public int getCarbo() {
		return carbo;
	}

	public void setCarbo(int carbo) {
		this.carbo = carbo;
	}

	public int getFat() {
		return fat;
	}

	public void setFat(int fat) {
		this.fat = fat;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must mirror the read order in the Parcel constructor.
		dest.writeInt(idDish);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(quantityProg);
		dest.writeInt(quantityReal);
		dest.writeInt(proteins);
		dest.writeInt(carbo);
		dest.writeInt(fat);
		dest.writeInt(calories);
	}
}
