/*
 * Screen for entering a food's protein, carbohydrate, fat and calorie values per 100 grams, with a
 * name and description, and saving them as a new row in the "alimentos" table. The four numeric
 * fields are tapped rather than typed into: each tap opens an EnterValueDialog whose result is
 * written back to the tapped field, and a calculate button derives calories from the other three.
 * A loader keeps rows with "eliminado = 0" in foodAdapter, which the options popup shows as a list
 * to either load a food into the fields or mark it deleted. Database writes run in AsyncTasks: a
 * delete restarts the loader so the list refreshes, and a successful insert finishes the activity
 * with RESULT_OK. Field text and idFood survive recreation through the saved instance state
 * bundle.
 */
package com.ralvetia.fitapp.diet.food;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.diet.FitAppMenu;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;
import com.ralvetia.fitapp.util.view.EnterValueDialog;

public class FitAppFoodEditorActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Labels for the options popup; their order fixes the positions optionListener switches on,
	 * with 0 loading a food and 1 deleting one.
	 */
	private static final int OPTION_NAMES[] = new int[] 
			{
		R.string.load_food,
		R.string.del_food
			};
	
	/**
	 * Filled in onCreate with the resolved strings at the same indices as OPTION_NAMES.
	 */
	private String optionNames[] = new String[OPTION_NAMES.length];
	
	/**
	 * Backs the food list dialog; its cursor is null until the loader delivers one in
	 * onLoadFinished.
	 */
	private SimpleCursorAdapter foodAdapter;
	
	private EditText foodDesc;
	private EditText foodName;
	private TextView foodProt, foodCarb, foodFat, foodCalories;
	/**
	 * Row id of the food last loaded from the list, set by populateDataFromContent and carried
	 * through the instance state bundle.
	 */
	private int idFood = 0;
	
	private PopupWindow popupWindow;
	/**
	 * View id of the numeric field whose dialog is open, read later by the shared dialog callback
	 * to know which field to write.
	 */
	private int idTextClicked = 0;
	
	//InstersticialAd
	private InterstitialAd interstitial;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.food_editor);
		
		for(int i = 0; i < OPTION_NAMES.length; i++)
			optionNames[i] = getString(OPTION_NAMES[i]);
		
		// Binds the "nombre" column of each cursor row to the text view of a list item.
		String[] uiBindFrom = { "nombre" };
		int[] uiBindTo = { R.id.loadListText };
		
		// Created with a null cursor; the flag makes the adapter register a content observer on
		// whichever cursor it is later given.
		foodAdapter = new SimpleCursorAdapter(this, R.layout.load_list_text, null, uiBindFrom, uiBindTo, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		
		//Inicializar views a tomar información
		foodName = (EditText) findViewById(R.id.food_name_edit);
		
		foodProt = (TextView) findViewById(R.id.food_prot_edit);
		foodProt.setOnClickListener(showValuesDialogListener);
		
		foodCarb = (TextView) findViewById(R.id.food_carb_edit);
		foodCarb.setOnClickListener(showValuesDialogListener);
		
		foodFat = (TextView) findViewById(R.id.food_fat_edit);
		foodFat.setOnClickListener(showValuesDialogListener);
		
		foodCalories = (TextView) findViewById(R.id.food_calor_edit);
		foodCalories.setOnClickListener(showValuesDialogListener);
		
		foodDesc = (EditText) findViewById(R.id.food_desc_edit);
		
		//Colocar textos de las etiquetas (valores por 100grs)
		TextView protText = (TextView) findViewById(R.id.food_prot_text);
		// Each label marks its value as being per 100 grams.
		protText.setText(getString(R.string.proteines)+"\n (100grs)");
		TextView carbText = (TextView) findViewById(R.id.food_carb_text);
		carbText.setText(getString(R.string.carbohidrates)+"\n (100grs)");
		TextView fatText = (TextView) findViewById(R.id.food_fat_text);
		fatText.setText(getString(R.string.fat)+"\n (100grs)");
		TextView caloriesText = (TextView) findViewById(R.id.food_calor_text);
		caloriesText.setText(getString(R.string.calories)+"\n (100grs)");
		
		//Setear listener a Prefs
		ImageView prefsButton = (ImageView) findViewById(R.id.editorPrefsBtn);
		prefsButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Opens the load/delete options anchored under the preferences icon.
				showActionBarPopup(v, optionNames, optionListener);
			}
		});
		
		//Colocar listener boton back
		Button backButton = (Button) findViewById(R.id.editorBack);
		backButton.setText(R.string.food_editor);
		backButton.setBackgroundResource(R.drawable.green_selector);
		backButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_tab_food_back), null, null, null);
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
		//Colocar listener a boton de guardar y calcular calorías
		Button saveButton = (Button) findViewById(R.id.save_food_btn);
		saveButton.setOnClickListener(saveFoodListener);
		ImageView calculate = (ImageView) findViewById(R.id.food_calor_btn);
		calculate.setOnClickListener(calculateCaloriesListener);
		
		//Restaurar estado
		if (savedInstanceState != null) 
		{
			// Recreation restores the texts saved in onSaveInstanceState under the same keys, so
			// an edited but unsaved food survives a configuration change.
			idFood = savedInstanceState.getInt("idFood");
			foodName.setText(savedInstanceState.getString("nameText"));
			foodProt.setText(savedInstanceState.getString("protText"));
			foodCarb.setText(savedInstanceState.getString("carbText"));
			foodFat.setText(savedInstanceState.getString("fatText"));
			foodCalories.setText(savedInstanceState.getString("caloriesText"));
			foodDesc.setText(savedInstanceState.getString("descText"));
		}
		else
		{
			// A fresh screen shows zero in every numeric field, because the click handler, the
			// calculator and the save step all parse these texts as integers.
			foodProt.setText("0");
			foodCarb.setText("0");
			foodFat.setText("0");
			foodCalories.setText("0");
		}
		
		// Look up the AdView as a resource and load a request.
	    AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	    // Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

	    // Create ad request.
	    adRequest = new AdRequest.Builder().build();

	    // Begin loading your interstitial.
	    interstitial.loadAd(adRequest);
		// Starts the food loader, or reconnects to an existing one after recreation; results
		// arrive in onLoadFinished.
		getSupportLoaderManager().initLoader(Utils.FOOD_LOADER, null, this);
	}
	
	// Invoke displayInterstitial() when you are ready to display an interstitial.
	public void displayInterstitial() 
	{
	  // Nothing is shown when the interstitial has not finished loading.
	  if (interstitial.isLoaded()) 
	  {
	    interstitial.show();
	  }
	}
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	    // Get an Analytics tracker to report app starts & uncaught exceptions etc.
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		// Stop the analytics tracking
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onBackPressed()
	{	
		// Leaving with back reports RESULT_OK to the caller, the same code a successful save
		// returns.
		setResult(RESULT_OK);
		super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Keys here must match the ones read back in onCreate.
		outState.putInt("idFood", idFood);
		outState.putString("nameText", foodName.getText().toString());
		outState.putString("protText", foodProt.getText().toString());
		outState.putString("carbText", foodCarb.getText().toString());
		outState.putString("fatText", foodFat.getText().toString());
		outState.putString("caloriesText",foodCalories.getText().toString());
		outState.putString("descText", foodDesc.getText().toString());
	}
	
	
	//Listener para checar valor y colocarlo
	private View.OnClickListener showValuesDialogListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Stored in a field because the value callback runs later, after the dialog closes,
			// and must know which field it edits.
			idTextClicked = v.getId();
			int initialValue = Integer.valueOf(((TextView)v).getText().toString());
			// A field at zero opens the dialog at 1 instead; for example protein "0" starts the
			// dialog at 1, while protein "25" starts it at 25.
			EnterValueDialog dialog = new EnterValueDialog(FitAppFoodEditorActivity.this, EnterValueDialog.DIALOG_TYPE_FOOD, (initialValue == 0) ? 1 : initialValue );
			
			dialog.setOnValueSetListener(new EnterValueDialog.OnValueSetListener() 
			{
				public void onValueSet(int value) 
				{
					// Only the four numeric field ids are handled; any other id leaves every field
					// unchanged.
					switch(idTextClicked)
					{
						case R.id.food_prot_edit:
							foodProt.setText(Integer.toString(value));
							break;
						case R.id.food_carb_edit:
							foodCarb.setText(Integer.toString(value));
							break;
						case R.id.food_fat_edit:
							foodFat.setText(Integer.toString(value));
							break;
						case R.id.food_calor_edit:
							foodCalories.setText(Integer.toString(value));
							break;
					}
				}
			});
			
			dialog.show();
		}
	};
	
	//Mostrar popup
	private void showActionBarPopup(View v, String[] data, AdapterView.OnItemClickListener clickListener)
	{
		//Inflate the actionbar_popup layout
		LayoutInflater layoutInflater = 
		    (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);		
		View popupView = layoutInflater.inflate(R.layout.actionbar_popup, null);
		
		//Set the click listener and adapter
		ListView listView = (ListView) popupView.findViewById(R.id.listPopup);		
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.actionbar_text, data));
		listView.setOnItemClickListener(clickListener);
		
		// Creating the PopupWindow
		popupView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		// The focusable flag together with outside-touchable lets a touch outside the popup close
		// it.
		popupWindow = new PopupWindow(popupView, popupView.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_rect));
		popupWindow.setOutsideTouchable(true);
		
		//Show drop down
		popupWindow.showAsDropDown(v);
	}
	
	//Listener calcular
	private View.OnClickListener calculateCaloriesListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			calculateCalories();
		}
	};
	
	
	//Listener para guardar alimento
	private View.OnClickListener saveFoodListener = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			checkIntegrityAndSave();
		}
	};
	
	//Listener para option del Popup
	private AdapterView.OnItemClickListener optionListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int option, long id)
		{
			// The popup is dismissed before the chosen action opens its own dialog.
			popupWindow.dismiss();
			
			switch(option)
			{
				// Positions follow OPTION_NAMES: both options show the same food list, and the
				// flag decides whether a pick loads or deletes.
				case 0:
					showFoodList(true);
				break;
				
				case 1:
					showFoodList(false);
				break;
			}
		}
	};

	
	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////TAREAS ASINCRONAS///////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	/////////////////////////Elimiar alimento de la base de datos//////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	private class DeleteFoodTask extends AsyncTask<Integer, Void, Integer> 
	{
		/**
		 * Holds the id of the food being deleted, taken from the first parameter.
		 */
		private int id;
		
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
			id = params[0];
			ContentValues content = new ContentValues();
			// Deletion is a soft delete: the row stays in the table with this flag set, and the
			// loader's "eliminado = 0" filter hides it.
			content.put("eliminado", 1);

			//Marcar alimento como eliminado
			int result = 0;
			db.beginTransaction();
			try
			{
				// update returns the number of rows changed; if no row matches the id or the
				// update throws, the result stays 0 and onPostExecute shows the error toast.
				result = db.update("alimentos", content, "_id = " + id, null);
				db.setTransactionSuccessful();
			}
			catch(Exception e)
			{
				Log.d(getClass().getSimpleName(), "Error eliminando alimento");
			}
			finally
			{
				// endTransaction commits only when setTransactionSuccessful was reached, so a
				// failed update is rolled back.
				db.endTransaction();
			}
			return result;
		}

		protected void onPostExecute(Integer result)
		{
			if(result == 0)
				Toast.makeText(FitAppFoodEditorActivity.this, R.string.error_del_food, Toast.LENGTH_SHORT).show();
			else
			{
				// Rerunning the query removes the just-flagged food from foodAdapter.
				getSupportLoaderManager().restartLoader(Utils.FOOD_LOADER, null, FitAppFoodEditorActivity.this);	
				Toast.makeText(FitAppFoodEditorActivity.this, R.string.food_del_ok, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////Insertar nuevo alimento desde el editor/////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	private class InsertFoodTask extends AsyncTask<ContentValues, Void, Integer> 
	{
		@Override
		protected Integer doInBackground(ContentValues... params) 
		{
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();

			//Insertar alimento 
			int result = -1;
			// Starting from -1 makes a thrown exception look the same as SQLiteDatabase.insert's
			// own -1 failure result, so onPostExecute needs only one check.
			db.beginTransaction();
			try
			{
				result = (int) db.insert("alimentos", null, params[0]);
				db.setTransactionSuccessful();
			}
			catch(Exception e)
			{
				Log.d(getClass().getSimpleName(), "Error insertando alimento");
			}
			finally
			{
				db.endTransaction();
			}

			return result;
		}

		protected void onPostExecute(Integer result)
		{
			if(result == -1)
				Toast.makeText(FitAppFoodEditorActivity.this, R.string.error_save_food, Toast.LENGTH_SHORT).show();
			else
			{
				Toast.makeText(FitAppFoodEditorActivity.this, R.string.food_save_ok, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				// On success the editor closes and hands RESULT_OK back to the activity that
				// opened it.
				finish();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	///////////////////////////Checar integridad de datos///////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	private void checkIntegrityAndSave()
	{
		// Any field whose text is not a whole number ends in the catch below with the same toast
		// used for zero calories.
		try
		{
			//Obtener valores
			int prot = Integer.valueOf(foodProt.getText().toString());
			int carb = Integer.valueOf(foodCarb.getText().toString());
			int fat = Integer.valueOf(foodFat.getText().toString());
			int calories = Integer.valueOf(foodCalories.getText().toString());
			String foodNombre = foodName.getText().toString();
			String foodDescripcion = foodDesc.getText().toString();
			
			//Checar vacio y valores
			if(foodNombre.equals(""))
				Toast.makeText(this, R.string.name_field_required, Toast.LENGTH_SHORT).show();
			else if(calories == 0)
				Toast.makeText(this, R.string.enter_right_values, Toast.LENGTH_SHORT).show();
			else
			{	
				//Crear ContentValues
				ContentValues content = new ContentValues();
				content.put("nombre", foodNombre);
				content.put("proteinasKg", prot);
				content.put("carbohidratosKg", carb);
				content.put("grasasKg", fat);
				content.put("caloriasKg", calories);
				// The second set of columns stores each value multiplied by FitAppMenu.G_TO_OZ, so
				// both sets are written together from the same inputs on every save.
				content.put("proteinasLbs", prot * FitAppMenu.G_TO_OZ);
				content.put("carbohidratosLbs", carb * FitAppMenu.G_TO_OZ);
				content.put("grasasLbs", fat * FitAppMenu.G_TO_OZ);
				content.put("caloriasLbs", calories * FitAppMenu.G_TO_OZ);
				content.put("descripcion", foodDescripcion);
				// A new row is marked as user-created and not deleted, which makes it pass the
				// loader's "eliminado = 0" filter.
				content.put("creadoPorUsuario", 1);
				content.put("eliminado", 0);
				
				//Inserar en tarea asincrona
				new InsertFoodTask().execute(content);
			}
		}
		catch(NumberFormatException e)
		{Toast.makeText(this, R.string.enter_right_values, Toast.LENGTH_SHORT).show();}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////Mostrar Listado de Alimentos////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	private void showFoodList(final boolean load)
	{
		// With no rows, or before the loader has delivered a cursor, the adapter is empty and no
		// dialog appears.
		if(!foodAdapter.isEmpty())
			new AlertDialog.Builder(this).setAdapter(foodAdapter, new DialogInterface.OnClickListener() 
	    	{
				public void onClick(DialogInterface dialog, int item)
				{
					// The column indexes below follow the projection order in onCreateLoader;
					// changing one requires changing the other.
					Cursor cursor = foodAdapter.getCursor();
					cursor.moveToPosition(item);
					ContentValues values = new ContentValues();
					values.put("_id", cursor.getInt(0));
					values.put("nombre", cursor.getString(1));
					values.put("proteinasKg", cursor.getInt(2));
					values.put("proteinasLbs", cursor.getInt(3));
					values.put("carbohidratosKg", cursor.getInt(4));
					values.put("carbohidratosLbs", cursor.getInt(5));
					values.put("grasasKg", cursor.getInt(6));
					values.put("grasasLbs", cursor.getInt(7));
					values.put("caloriasKg", cursor.getInt(8));
					values.put("caloriasLbs", cursor.getInt(9));
					values.put("descripcion", cursor.getString(10));
					
					// Loading fills the form from the picked row; deleting passes only its id to
					// DeleteFoodTask.
					if(load)
						populateDataFromContent(values);
					else
						new DeleteFoodTask().execute(values.getAsInteger("_id"));
				}
			}).create().show();
	}
	
	
	/////////////////////////////////////////////////////////////////
	////////////////////////Calcular Calorias////////////////////////
	/////////////////////////////////////////////////////////////////
	protected void calculateCalories()
	{
		int prot = Integer.valueOf(foodProt.getText().toString());
		int carb = Integer.valueOf(foodCarb.getText().toString());
		int fat = Integer.valueOf(foodFat.getText().toString());
		// Uses 4 kcal per gram for protein and carbohydrate and 9 for fat; for example 10 protein,
		// 20 carbs and 5 fat give 40 + 80 + 45 = 165, which replaces the calories text.
		int calories = (prot * 4) + (carb * 4) + (fat * 9);
		foodCalories.setText(Integer.toString(calories));
	}
	
	/////////////////////////////////////////////////////////////////
	//////////////////////Poblar campos con valores//////////////////
	/////////////////////////////////////////////////////////////////
	private void populateDataFromContent(ContentValues values)
	{
		// Only the per-100-gram columns go into the fields; the "Lbs" values read from the cursor
		// are not shown, and saving recomputes them.
		idFood = values.getAsInteger("_id");
		foodName.setText(values.getAsString("nombre"));
		foodProt.setText(Integer.toString(values.getAsInteger("proteinasKg")));
		foodCarb.setText(Integer.toString(values.getAsInteger("carbohidratosKg")));
		foodFat.setText(Integer.toString(values.getAsInteger("grasasKg")));
		foodCalories.setText(Integer.toString(values.getAsInteger("caloriasKg")));
		foodDesc.setText(values.getAsString("descripcion"));
	}
	
	//////////////////////////Cargar Listado////////////////////////////////
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		String[] projection = new String[]
				{ "_id",
						"nombre",
						"proteinasKg",
						"proteinasLbs",
						"carbohidratosKg",
						"carbohidratosLbs",
						"grasasKg",
						"grasasLbs",
						"caloriasKg",
						"caloriasLbs",
						"descripcion" };
		
		// Queries the "alimentos" table with the eleven projected columns, selecting only rows
		// whose "eliminado" flag is 0 so soft-deleted foods never reach the list.
		return new SQLiteCursorLoader(this, "alimentos",
				projection, "eliminado = 0", null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		// The loader owns its cursors, so swapCursor hands the new one to the adapter without
		// closing the old one.
		foodAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{	
		// Drops the adapter's reference before the loader releases its cursor, so the list no
		// longer reads from it.
		foodAdapter.swapCursor(null);
	}
}
