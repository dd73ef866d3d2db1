package com.ralvetia.fitapp.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Holds the user's profile and persists it as one JSON string in shared preferences, so every
 * field here is part of the saved format.
 */
public class FitAppUser {
	// USERDATA
	private int edad;
	private int altura;
	private Sexo sexo;
	private int bmc;

	public static final String PREFS_NAME = "com.ralvetia.fitapp.savedata";

	public enum Sexo {
		Hombre, Mujer
	};

	/**
	 * Creates the user based on age, height and sex info
	 * 
	 * @param edad the user's age
	 * @param altura the user's height
	 * @param sexo the user's sex
	 */
	public FitAppUser(int edad, int altura, Sexo sexo) {
		this.edad = edad;
		this.altura = altura;
		this.sexo = sexo;
		// -1 marks the bmc as not yet set; getBmc returns it unchanged until setBmc is called.
		this.bmc = -1;
	}

	public int getEdad() {
		return edad;
	}

	public void setEdad(int edad) {
		this.edad = edad;
	}

	public int getAltura() {
		return altura;
	}

	public void setAltura(int altura) {
		this.altura = altura;
	}

	public Sexo getSexo() {
		return sexo;
	}

	public void setSexo(Sexo sexo) {
		this.sexo = sexo;
	}

	/**
	 * @return the bmc, -1 if not set
	 */
	public int getBmc() {
		return bmc;
	}

	/**
	 * @param bmc the bmc to set
	 */
	public void setBmc(int bmc) {
		this.bmc = bmc;
	}

	/**
	 * Saves the user data information into the shared preferences
	 * 
	 * @param context
	 */
	public void saveUser(Context context) {
		// Convert the object into a json

		Gson gson = new Gson();
		String userSaved = gson.toJson(this);

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("userSaved", userSaved);
		// commit writes synchronously, so the user is on disk before saveUser returns.
		edit.commit();

	}

	/**
	 * Reads from the shared preferences and return the current user
	 * 
	 * @param context
	 * @return the saved user, or null if none was saved
	 */
	public static FitAppUser loadUser(Context context) {
		// Convert the json into an object

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String userSaveData = prefs.getString("userSaved", null);

		Gson g = new Gson();
		// When nothing was saved the string is null and Gson returns null, so callers must handle
		// a null user.
		return g.fromJson(userSaveData, FitAppUser.class);
	}

}
