/*
 * Shows the splash screen and, on first runs, fills the local SQLite database from bundled CSV
 * assets before opening the next screen. onCreate loads the localized exercise-type and
 * muscle-group names, picks the target screen depending on whether a saved user exists, starts the
 * ads, then reads two flags from the CSV_PREFS preferences. Depending on those flags it starts a
 * chain of background tasks (exercises, then foods, then an example routine and menu), or it only
 * waits. Each task starts the next one from onPostExecute, and the last step always starts the
 * shared intent. The exercise import reads the name arrays filled in onCreate, so they must be
 * loaded before any task starts.
 */
package com.ralvetia.fitapp.home;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.file.CSVReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

public class FitAppSplashActivity extends Activity 
{
	/**
	 * Posted with a delay only when both setup flags are already set; it reads the intent field
	 * when it runs, so intent is assigned in onCreate before this is posted.
	 */
	private Runnable begin = new Runnable() 
	{
		     @Override
		     public void run() 
		     {
		         startActivity(intent);
		     }
		};
	 
	 /**
	  * Next screen, chosen once in onCreate; every path through onCreate and the task chain ends
	  * by starting it.
	  */
	 private Intent intent;
	 /**
	  * Preferences file holding two flags: CSV_INSTALLED is set only after the food import
	  * succeeds, and EXAMPLES_INSTALLED only after the example task succeeds; both read false on a
	  * fresh install.
	  */
	 private static final String CSV_PREFS = "CSV_PREFERENCES";
	 private static final String CSV_INSTALLED = "CSV_INSTALLED";
	 private static final String EXAMPLES_INSTALLED = "EXAMPLES_INSTALLED";
	 private static final String EX_CSV_EN = "db_exercises.csv";
	 private static final String EX_CSV_ES = "db_ejercicios.csv";
	 private static final String FOOD_CSV_EN = "db_food.csv";
	 private static final String FOOD_CSV_ES = "db_alimentos.csv";
	 private static final int SPLASH_SCREEN_TIME = 2500; //In milliseconds
	 /**
	  * Order matters: lookForIdType returns index + 1, so reps_weight is stored as 1, reps as 2
	  * and cardio as 3 in idTipoEjercicio.
	  */
	 private static final int[] EXERCISE_TYPES = {
		 		R.string.ex_type_reps_weight,
		 		R.string.ex_type_reps,
		 		R.string.ex_type_cardio
		 };
	 /**
	  * Order matters: lookForIdMuscle returns the raw index, so none is 0, shoulder_group is 1 and
	  * so on up to lower_leg_group at 10, stored in idGrupoMuscular and idMusculo.
	  */
	 private static final int[] MUSCLES_GROUP = { 
		 		R.string.none,
		 		R.string.shoulder_group,
		        R.string.back_group,
		        R.string.chest_group,
		        R.string.triceps_group,
		        R.string.forearm_group,
		        R.string.biceps_group,
		        R.string.abdominal_group,
		        R.string.buttocks_group,
		        R.string.upper_leg_group,
		        R.string.lower_leg_group
		 };
	 
	 /**
	  * Localized texts of EXERCISE_TYPES; the CSV file is also chosen by device language, so its
	  * type and muscle cells are compared against text in the same language.
	  */
	 private String[] exTypes = new String[EXERCISE_TYPES.length];
	 
	 private  String[] musclesGroup = new String[MUSCLES_GROUP.length];
	 
	 private InterstitialAd interstitial;

	 @Override
	    public void onCreate(Bundle savedInstanceState) 
	 	{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.splash_screen);
	        
	    	// Create the folder "4Fitting" on external storage.
	        File exportDir = new File(Environment.getExternalStorageDirectory(), "4Fitting");
	        if (!exportDir.exists()) 
	        {
	            exportDir.mkdirs();
	        }
	        
	        int i;
	        
	    	// Filled on the main thread before any import task is started, because
	    	// ImportExercisesFromCSVTask reads both arrays from its background thread.
	    	for(i = 0; i<MUSCLES_GROUP.length; i++)
	    	{
	    		musclesGroup[i] = getString(MUSCLES_GROUP[i]);
	    	}
	    	
	    	for(i = 0; i<EXERCISE_TYPES.length; i++)
	    	{
	    		exTypes[i] = getString(EXERCISE_TYPES[i]);
	    	}
	    	
	    	// A non-null loaded user sends the app to the home tabs; otherwise it goes to
	    	// registration.
	    	if(FitAppUser.loadUser(this.getApplicationContext()) != null)
	    	{
	    		intent = new Intent(this, FitAppHomeTabsActivity.class);
	    	}
	    	else
	    	{
	    		intent = new Intent(this, FitAppUserRegistrationActivity.class);
	    	}
	    	
	    	AdView adView = (AdView) this.findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		    
		    // Create the interstitial.
		    interstitial = new InterstitialAd(this);
		    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    
		    // Create ad request.
		    adRequest = new AdRequest.Builder().build();
		    
		    // Begin loading your interstitial.
		    interstitial.loadAd(adRequest);
	    	
	    	boolean csvInstalled;
	    	boolean exInstalled;
	    	
	    	// Both flags default to false, so a first launch takes the full import path.
	    	csvInstalled = getSharedPreferences(CSV_PREFS, MODE_PRIVATE).getBoolean(
		        	CSV_INSTALLED, false);
	    	
	    	exInstalled = getSharedPreferences(CSV_PREFS, MODE_PRIVATE).getBoolean(
		        	EXAMPLES_INSTALLED, false);
	    	
	    	// Three cases: no CSV import yet runs exercises, then foods, then examples; CSV done
	    	// but no examples runs only the example task; both done waits SPLASH_SCREEN_TIME (2500
	    	// ms) before starting the next screen. The task paths start the next screen when they
	    	// finish, without the fixed delay.
	    	if(csvInstalled == false)
	    	{
	    		new ImportExercisesFromCSVTask().execute();
	    	}
	    	else if(exInstalled == false)
	    	{
	    		new InsertRoutineAndMenuExamplesTask().execute();
	    	}
	    	else
	    	{
	    		Handler handler = new Handler(); 
		        handler.postDelayed(begin, SPLASH_SCREEN_TIME);
	    	}
	 	}

	 /**
	  * Reads exercise rows (name, description, main muscle group, exercise type, user-made flag,
	  * then optional extra muscle groups) and inserts those not already present, all inside one
	  * transaction.
	  */
	 public class ImportExercisesFromCSVTask extends AsyncTask<Void, Void, Boolean> 
	 {
	    	@Override
	    	protected Boolean doInBackground(final Void... params) 
	    	{
	    		String fileName;
	    		InputStream is;
	    		// Only the language code "es" selects the Spanish file; every other language uses
	    		// the English one.
	    		boolean isSpanish = Locale.getDefault().getLanguage().equals("es");
	    		SQLiteDatabase localDatabase;
	    		ContentValues content;
	    		CSVReader csvReader;
	    		long idEx;
	    		Cursor c = null;
	    		int id, i;
	    		try 
	    		{
	    			if(isSpanish == true)
	    			{
	    				fileName = EX_CSV_ES;
	    			}
	    			else
	    			{
	    				fileName = EX_CSV_EN;
	    			}
	    			
	    		    // Create a new Reader from the CSV file.
	    			is = getAssets().open(fileName);
	    		    csvReader = new CSVReader(new InputStreamReader(is, Charset.forName("UTF-8")));
	    		    localDatabase = SQLiteDatabaseHelper.getInstance(FitAppSplashActivity.this).getWritableDatabase();
	    		    // Read the first line, because it contains only the titles of the headers
	    		    csvReader.readNext();
	    		    String[] row;
	    		    
	    		    // One ContentValues is reused for every insert and cleared before each row or
	    		    // link.
	    		    content = new ContentValues();
	    		    
	    		    // Lock the database
	    		    localDatabase.beginTransaction();
	    		    // The transaction is marked successful only after the whole file is read, so
	    		    // any return false inside the loop ends the transaction in the finally block
	    		    // without success and discards every row inserted in this run.
	    		    try
	    		    {
	    		    	while ((row = csvReader.readNext()) != null) 
		    		    {
		    		        // Duplicate check ignores case and rows marked eliminado, so an
		    		        // exercise that was deleted by the user is inserted again.
		    		        c = localDatabase.query("ejercicios", new String[] {"nombre"}, "LOWER(nombre) = ? AND eliminado = 0", 
		    		        		new String[] {row[0].toLowerCase(Locale.getDefault())}, null, null, null, null);
			    		    
		    		        //Only insert exercise in database if it is not already there
		    		        if(c.getCount() == 0)
		    		        {
			    		        content.clear();
			    		        content.put("nombre", row[0]);
			    		        content.put("descripcion", row[1]);
			    		        
			    		        // The main muscle cell must equal one of the localized group names
			    		        // (case ignored), e.g. the shoulder_group text gives 1; an unknown
			    		        // name aborts the whole import.
			    		        id = lookForIdMuscle(row[2]);
			    		        //If the muscle groups is not valid return error
			    		        if(id == -1)
			    		        	return false;
			    		        content.put("idGrupoMuscular", id);
			    		        
			    		        id = lookForIdType(row[3]);
			    		        //If the exercise type is not valid return error
			    		        if(id == -1)
			    		        	return false;
			    		        content.put("idTipoEjercicio", id);
			    		        
			    		        //Calculate if the exercise is user made or not
			    		        String madeByStr = row[4].toLowerCase(Locale.getDefault());
			    		        // The user-made cell is 1 only when it equals the localized "yes"
			    		        // text, case ignored; any other text gives 0.
			    		        String yesStr = getString(R.string.yes).toLowerCase(Locale.getDefault());
			    		        int madeBy = madeByStr.equals(yesStr) ? 1 : 0;
			    		        
			    		        content.put("creadoPorUsuario", madeBy);
			    		        content.put("eliminado", 0);
			    		        idEx = localDatabase.insert("ejercicios", null, content);
			    		        // insert returns the new row id, or -1 when the insert fails,
			    		        // which aborts the import.
			    		        if(idEx != -1)
			    		        {
			    		        	// A 5-column row has no extra muscles. Longer rows add one
			    		        	// musculosEnEjercicio link per column from index 5, e.g. a
			    		        	// 7-column row adds links for row[5] and row[6]. A row shorter
			    		        	// than 5 columns throws at row[4] and ends in the catch.
			    		        	switch(row.length)
			    		        	{
			    		        		case 5:
			    		        			break;
			    		        		default:
			    		        			//If there are more than 5 colums then the exercise is related with other muscle groups
			    		        			for(i = 5; i < row.length; i++)
			    		        			{
			    		        				content.clear();
			    		        				id = lookForIdMuscle(row[i]);
						    		        	//If the muscle groups is not valid return error
						    		        	if(id == -1)
						    		        	{
						    		        		return false;
						    		        	}
						    		        	content.put("idMusculo", id);
						    		        	content.put("idEjercicio", idEx);
						    		        	localDatabase.insert("musculosEnEjercicio", null, content);
			    		        			}
			    		        	}
			    		        }
			    		        else
			    		        	return false;
			    		   	}
		    		    // On an early return inside the loop this close is skipped; the finally
		    		    // block closes the current cursor instead.
		    		    c.close();
	    		    }
	    		   
	    		    //If everything is correct import it to the database
	    		    localDatabase.setTransactionSuccessful();
	    		    
	    		    } catch(Exception e) 
	    		    {
	    		    	// Any runtime error, such as a short row or a null cell, returns false;
	    		    	// the finally block still ends the transaction, which rolls it back.
	    		    	Log.d(getClass().getSimpleName(),"Error importando CSV");
	    		    	csvReader.close();
	    		    	return false;
	    		    } finally
	    		    {
	    		    	localDatabase.endTransaction();
	    		    	csvReader.close();
	    		    	if (c != null)
	    		    		c.close();
	    		    }
	        	} 
	    	    catch (SQLException sqlEx) 
	    	    {
	    	         // Catches failures outside the inner try, such as opening the asset
	    	         // (IOException) or getting a writable database.
	    	         Log.e("MainActivity", sqlEx.getMessage(), sqlEx);
	    	         return false;
	    	    } 
	    	    catch (IOException e) 
	    	    {
	    	         Log.e("MainActivity", e.getMessage(), e);
	    	         return false;
	    	    }
	    		return true;
	    	}

	    	@Override
	    	protected void onPostExecute(final Boolean success) 
	    	{
	    		// The food import starts whatever this task returned; only the food task's result
	    		// sets CSV_INSTALLED.
	    		new ImportFoodFromCSVTask().execute();
	    	}

	    	/**
	    	 * Compares the name case-insensitively with each localized type and returns the
	    	 * 1-based position, or -1 when nothing matches.
	    	 */
	    	private int lookForIdType(String name)
	    	{
	    		int i;
	    		String nameInArray;
	    		for(i = 0; i < exTypes.length; i++)
	    		{
	    			nameInArray = exTypes[i].toLowerCase(Locale.getDefault());
	    			if(name.toLowerCase(Locale.getDefault()).equals(nameInArray))
	    			{
	    				return i+1;
	    			}
	    		}    		
	    		return -1;
	    	}
	    	
	    	/**
	    	 * Same matching as lookForIdType but returns the 0-based position, so the "none" entry
	    	 * maps to 0.
	    	 */
	    	private int lookForIdMuscle(String name)
	    	{
	    		int i;
	    		String nameInArray;
	    		for(i = 0; i < musclesGroup.length; i++)
	    		{
	    			nameInArray = musclesGroup[i].toLowerCase(Locale.getDefault());
	    			if(name.toLowerCase(Locale.getDefault()).equals(nameInArray))
	    			{
	    				return i;
	    			}
	    		}  
	    		return -1;
	    	}
	    }
	 
	 /**
	  * Reads food rows (name, four kg/lbs nutrient pairs in columns 1 to 8, description, user-made
	  * flag in column 10) and inserts names not already present; a row needs at least 11 columns.
	  */
	 public class ImportFoodFromCSVTask extends AsyncTask<Void, Void, Boolean> 
	 {
	    	@Override
	    	protected Boolean doInBackground(final Void... params) 
	    	{
	    		String fileName;
	    		InputStream is;
	    		SQLiteDatabase localDatabase;
	    		ContentValues content;
	    		CSVReader csvReader;
	    		Cursor c;
	    		boolean isSpanish = Locale.getDefault().getLanguage().equals("es");
	    		try 
	    		{
	    			if(isSpanish)
	    			{
	    				fileName = FOOD_CSV_ES;
	    			}
	    			else
	    			{
	    				fileName = FOOD_CSV_EN;
	    			}
	    			
	    		    // Create a new Reader from the CSV file.
	    			is = getAssets().open(fileName);
	    		    csvReader = new CSVReader(new InputStreamReader(is, Charset.forName("UTF-8")));
	    		    localDatabase = SQLiteDatabaseHelper.getInstance(FitAppSplashActivity.this).getWritableDatabase();
	    		    // Read the first line, because it contains only the titles of the headers
	    		    csvReader.readNext();
	    		    String[] row;
	    		    
	    		    content = new ContentValues();
	    		    
	    		    // Lock the database
	    		    localDatabase.beginTransaction();
	    		    try
	    		    {
	    		    	while ((row = csvReader.readNext()) != null) 
		    		    {
		    		        c = localDatabase.query("alimentos", new String[] {"nombre"}, "LOWER(nombre) = ? AND eliminado = 0", 
		    		        		new String[] {row[0].toLowerCase(Locale.getDefault())}, null, null, null, null);
			    		    
		    		        //Only insert food in database if it is not already there
		    		        if(c.getCount() == 0)
		    		        {
			    		        content.clear();
			    		        content.put("nombre", row[0]);
			    		        // valueOf throws on non-numeric text; the catch below
			    		        // returns false and the import is rolled back.
			    		        content.put("proteinasKg", Integer.valueOf(row[1]));
			    		        content.put("proteinasLbs", Float.valueOf(row[2]));
			    		        content.put("carbohidratosKg", Integer.valueOf(row[3]));
			    		        content.put("carbohidratosLbs", Float.valueOf(row[4]));
			    		        content.put("grasasKg", Integer.valueOf(row[5]));
			    		        content.put("grasasLbs", Float.valueOf(row[6]));
			    		        content.put("caloriasKg", Integer.valueOf(row[7]));
			    		        content.put("caloriasLbs", Float.valueOf(row[8]));
			    		        content.put("descripcion", row[9]);
			    		       
			    		        //Calculate if the food is user made or not
			    		        String madeByStr = row[10].toLowerCase(Locale.getDefault());
			    		        String yesStr = getString(R.string.yes).toLowerCase(Locale.getDefault());
			    		        int madeBy = madeByStr.equals(yesStr) ? 1 : 0;
			    		        
			    		        content.put("creadoPorUsuario", madeBy);
			    		        content.put("eliminado", 0);
			    		        localDatabase.insert("alimentos", null, content);
			    		   	}
		    		    // Closed on every iteration; an exception before this line leaves the
		    		    // cursor open, since the finally block here closes only the reader.
		    		    c.close();
	    		    }
	    		   
	    		    //If everything is correct import it to the database
	    		    localDatabase.setTransactionSuccessful();
	    		    
	    		    } catch(Exception e) 
	    		    {
	    		    	Log.d(getClass().getSimpleName(),"Error importando CSV");
	    		    	csvReader.close();
	    		    	return false;
	    		    } finally
	    		    {
	    		    	localDatabase.endTransaction();
	    		    	csvReader.close();
	    		    }
	        	} 
	    	    catch (SQLException sqlEx) 
	    	    {
	    	         Log.e("MainActivity", sqlEx.getMessage(), sqlEx);
	    	         return false;
	    	    } 
	    	    catch (IOException e) 
	    	    {
	    	         Log.e("MainActivity", e.getMessage(), e);
	    	         return false;
	    	    }
	
	    		return true;
	    	}

	    	@Override
	    	protected void onPostExecute(final Boolean success) 
	    	{	    		
	    		// On failure CSV_INSTALLED stays false, so the next launch runs both imports
	    		// again; existing names are then skipped by the duplicate checks.
	    		if(success)
	    		{
	    			//If the import went well mark as installed the CSV in the Preferences
	    			SharedPreferences.Editor editor = getSharedPreferences(CSV_PREFS, MODE_PRIVATE).edit();
	    			editor.putBoolean(CSV_INSTALLED, true);
	    			editor.commit();
	    		}
	    		
	    		// The example task runs after a failed import too, because only EXAMPLES_INSTALLED
	    		// is checked here.
	    		boolean exInstalled = getSharedPreferences(CSV_PREFS, MODE_PRIVATE).getBoolean(
	    	        	EXAMPLES_INSTALLED, false);
	    		if(exInstalled == false)
	    		{
	    			new InsertRoutineAndMenuExamplesTask().execute();
	    		}
	    		else
	    		{
	    			startActivity(intent);
	    		}
	    	}
	    }

	 /**
	  * Inserts a template routine with one exercise and a template menu with two meals, in two
	  * separate transactions, looking up the example items by their exact localized names.
	  */
	 private class InsertRoutineAndMenuExamplesTask extends AsyncTask<Void, Void, Boolean> 
	 {   	
    	/**
    	 * Shared by both phases; each query replaces it after the previous cursor is closed.
    	 */
    	Cursor cursor;
		@Override
	    protected Boolean doInBackground(Void... params) 
	    {
	    	SQLiteDatabase db;
	    	ContentValues content;
	    	int idRutina;
	    	int idComida;
	    	int idMenu;
	    	int idAlimento;

	    	db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
	    
	    	content = new ContentValues();
	    
	    	// Lock the database
	    	db.beginTransaction();
	    	// The routine is committed only if the example exercise is found; otherwise the new
	    	// routine row is rolled back too.
	    	try 
	    	{
	    		content.put("nombre", getString(R.string.example_routine_name));
	    		content.put("esPlantilla", 1);
	    		idRutina = (int) db.insert("rutinas", null, content);
	        	  
	    		String[] columns = new String[] {"_id", "nombre"};

	      		// Exact, case-sensitive name match, unlike the case-insensitive checks in the
	      		// imports.
	      		cursor = db.query("ejercicios", columns, "nombre = ? ",
	      				new String[] { getString(R.string.example_exercise_name) }, null, null, null);
	        			
		        if(cursor.getCount() > 0)
		        {
		        	cursor.moveToFirst();
		        	
		        	content.clear();
		        	content.put("idRutina", idRutina);
		        	content.put("idEjercicio", cursor.getInt(0));	        		
		        	// Two programmed sets; each of the three strings holds two 'x'-separated
		        	// values, and the kg and lbs pairs match at about 15 × 2.2046 ≈ 33.
		        	content.put("numSetsProg", 2);
		        	content.put("repeticionesProg", "8x8");
		        	content.put("pesoProgKg", "15x15");
		        	content.put("pesoProgLbs", "33x33");
		        	db.insert("ejerciciosRutina", null, content);
    		        db.setTransactionSuccessful();
		        }
	        	  
		        cursor.close();
    		} 
	    	catch (Exception e) 
	    	{
	    		Log.d(getClass().getSimpleName(),"Error insertando rutina");
	    		return false;
	    	} 
	    	finally 
	    	{
	    		db.endTransaction();
	    	}
	    	
	    	// Second, independent transaction: a routine committed above stays even if this menu
	    	// part fails.
	    	content.clear();
		    
	    	// Lock the database
	    	db.beginTransaction();
	    	try
	    	{
	    		content.put("nombre", getString(R.string.example_menu_name));
	    		content.put("esPlantilla", 1);
	    		idMenu = (int) db.insert("menus", null, content);
	        	  
	    		String[] columns = new String[] {"_id", "nombre"};

	      		cursor = db.query("alimentos", columns, "nombre = ? ",
	      				new String[] { getString(R.string.example_food_name_1) }, null, null, null);
	        			
		        // All three foods must be found: setTransactionSuccessful is reached only inside
		        // the innermost branch, so if any food is missing the menu, its meals and links
		        // are all rolled back.
		        if(cursor.getCount() > 0)
		        {
		        	cursor.moveToFirst();
		        	
		        	content.clear();
		        	content.put("idMenu", idMenu);
		        	// hora is seconds after midnight: 9 × 3600 = 32400, and 14 × 3600 = 50400 for
		        	// the second meal.
		        	content.put("hora", 32400); // 9 am	        		
		        	idComida = (int) db.insert("comidas", null, content);
		        	
		        	content.clear();
		        	content.put("idComida", idComida);
		        	idAlimento = cursor.getInt(0);
		        	content.put("idAlimento", idAlimento);
		        	content.put("cantidadProgKg", 100);
		        	// The lbs amount is the kg amount times 0.035273962: 100 gives 3.5273962 and
		        	// 50 gives 1.7636981.
		        	content.put("cantidadProgLbs", 3.5273962f);
		        	db.insert("alimentosEnComida", null, content);
		        	
		        	cursor.close();
		        	cursor = db.query("alimentos", columns, "nombre = ? ",
		      				new String[] { getString(R.string.example_food_name_2) }, null, null, null);
		        	
		        	if(cursor.getCount() > 0)
			        {
			        	cursor.moveToFirst();
			        	
			        	content.clear();
			        	content.put("idMenu", idMenu);
			        	content.put("hora", 50400); // 2 pm	        		
			        	idComida = (int) db.insert("comidas", null, content);
			        	
			        	content.clear();
			        	content.put("idComida", idComida);
			        	idAlimento = cursor.getInt(0);
			        	content.put("idAlimento", idAlimento);
			        	content.put("cantidadProgKg", 50);
			        	content.put("cantidadProgLbs", 1.7636981f);
			        	db.insert("alimentosEnComida", null, content);
			        	
			        	cursor.close();
			        	cursor = db.query("alimentos", columns, "nombre = ? ",
				      				new String[] { getString(R.string.example_food_name_3) }, null, null, null);
				        			
					        if(cursor.getCount() > 0)
					        {
					        	cursor.moveToFirst();
			        			
					        	content.clear();			
			        			// idComida still holds the 2 pm meal, so the third food joins the
			        			// second meal rather than a new one.
			        			content.put("idComida", idComida);
			        			idAlimento = cursor.getInt(0);
			        			content.put("idAlimento", idAlimento);
			        			content.put("cantidadProgKg", 100);
			        			content.put("cantidadProgLbs", 3.5273962f);
			        			db.insert("alimentosEnComida", null, content);
       		        			
							    db.setTransactionSuccessful();
					        }
			        }
		        }
		        // Closes whichever cursor was opened last in this phase.
		        cursor.close();
		    } 
	    	catch (Exception e) 
	    	{
		        Log.d(getClass().getSimpleName(),"Error insertando menu");
		        // Returns false and leaves EXAMPLES_INSTALLED unset, so the next launch runs this
		        // task again; a routine committed in the first phase stays.
		        return false;
	    	} 
	    	finally 
	    	{
	    		db.endTransaction();
	    	}
	    	// Returns true whenever no exception occurred, including when a lookup found nothing
	    	// and that phase was rolled back.
	    	return true;
	    }
	 
	    @Override
	    protected void onPostExecute(final Boolean success) 
	    {
	    	if(success)
	    	{
	    		//If the import went well mark as installed the routine/menu examples in the Preferences
		    	SharedPreferences.Editor editor = getSharedPreferences(CSV_PREFS, MODE_PRIVATE).edit();
		    	editor.putBoolean(EXAMPLES_INSTALLED, true);
		    	editor.commit();
			}
	    	
	    	// Starts the next screen whether or not the examples were stored.
	    	startActivity(intent);
	    }
	 }
	    
	 /**
	  * Shows the interstitial only once loading has finished; a call before that does nothing.
	  */
	 public void displayInterstitial() 
	 {
		// If Ads are loaded, show Interstitial else show nothing.
		    if (interstitial.isLoaded()) 
		    {
		    	interstitial.show();
		    }
	 }
	    
	 @Override
	 public void onPause() 
	 {
	     super.onPause();
	     // Sets the fade and hold animations for the transition away from the splash screen.
	     overridePendingTransition(R.anim.fade, R.anim.hold);
	 }
	 
	@Override
	public void onStart() 
	{
		super.onStart();
		// Analytics tracking starts here and stops in onStop, so the two calls stay paired over
		// the visible lifetime.
		EasyTracker.getInstance().activityStart(this);
	}
	 
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
