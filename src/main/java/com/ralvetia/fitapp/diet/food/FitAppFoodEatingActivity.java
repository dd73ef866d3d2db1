package com.ralvetia.fitapp.diet.food;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.diet.FitAppMenu;
import com.ralvetia.fitapp.model.diet.MealDishes;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;
import com.ralvetia.fitapp.util.view.SimpleWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

/**
 * En esta activity se completa el formulario para guardar la cantidad
 * efectivamente ingerida de los platos de una comida del menu o de un
 * alimento ingerido esporadicamente.
 */
public class FitAppFoodEatingActivity extends FragmentActivity 
									  implements LoaderManager.LoaderCallbacks<Cursor>{
	
	//Limites de las comidas en gramos
	private static final int LIMIT_FOOD_GRS = 1000;
	
	//Constantes para determinar el modo en que es llamada esta actividad
	private static final int MODE_MENU = 0;
	private static final int MODE_SPORADIC = 1;

	//Flag de control de la aplicacion
	private int currentDish;
	private int mode;
	
	//Datos de la comida
	private List<MealDishes> dishesEating;
	
	//Calendario usado
	public Calendar calendar;
	
	//Componentes de la interfaz grafica
	private WheelView wheelValue;
	private TextView dishTitle, dishDesc;
	private Button backDish = null, nextDish = null;
	
	//Input de llamada
	private int idMealIn, idFoodIn;
	
	private OnClickListener saveListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//Una comida sin platos no tiene nada que guardar
			if(dishesEating.isEmpty())
				return;
			//Guardo la cantidad del plato actual y persisto
			(dishesEating.get(currentDish)).setQuantityReal(wheelValue.getCurrentItem()+1);
			new SaveFoodOnMealTask().execute();
		}
	};
	
	private OnClickListener prevDishListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(currentDish > 0){
				(dishesEating.get(currentDish)).setQuantityReal(wheelValue.getCurrentItem()+1);
				currentDish--;
				wheelValue.setCurrentItem(dishesEating.get(currentDish).getQuantityReal()-1);
				dishTitle.setText(dishesEating.get(currentDish).getName());
				// The position is shown one-based, for example "2/3" for index 1 of three dishes.
				dishDesc.setText(String.format(getString(R.string.showing_food)+" %d/%d", currentDish+1, dishesEating.size()));
			}
			
			// Moving back always leaves a later dish, so next becomes visible again.
			nextDish.setVisibility(View.VISIBLE);
			if(currentDish == 0)
				backDish.setVisibility(View.INVISIBLE);
			
		}
	};
	
	private OnClickListener nextDishListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(currentDish < dishesEating.size()-1){
				(dishesEating.get(currentDish)).setQuantityReal(wheelValue.getCurrentItem()+1);
				currentDish++;
				wheelValue.setCurrentItem(dishesEating.get(currentDish).getQuantityReal()-1);
				dishTitle.setText(dishesEating.get(currentDish).getName());
				dishDesc.setText(String.format(getString(R.string.showing_food)+" %d/%d", currentDish+1, dishesEating.size()));
			}
			
			// Moving forward always leaves an earlier dish, so back becomes visible again.
			backDish.setVisibility(View.VISIBLE);
			if(currentDish == dishesEating.size()-1)
				nextDish.setVisibility(View.INVISIBLE);
			
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//Puede llamarse con la comida del menu o con un alimento para ingerir esporadicamente
		setContentView(R.layout.menu_eating_dialog);
		
		//Vistas
		ImageButton date = (ImageButton) findViewById(R.id.menu_eating_buttonDate);
		Button save = (Button) findViewById(R.id.buttonClose);
		save.setOnClickListener(saveListener);
		
		dishTitle = (TextView) findViewById(R.id.menu_eating_textTitle);
		dishDesc = (TextView) findViewById(R.id.menu_eating_textDescription);
		
		//Si llama con comida del menu
		backDish = (Button) findViewById(R.id.food_eating_buttonBack);
		nextDish = (Button) findViewById(R.id.food_eating_buttonNext);
		
		//Seteo el label de texto y el wheel de cantidad		
		TextView introText = (TextView) findViewById(R.id.fragment_exerciser_textWeight);
		introText.setText(getString(R.string.enter_quantity)+" ("+"grs"+")");
		wheelValue = (WheelView) findViewById(R.id.fragment_exerciser_pickerWeight);
		wheelValue.setVisibleItems(3);
		// The wheel offers LIMIT_FOOD_GRS entries, which with the +1 offset means quantities from
		// 1 to 1000 grams.
		wheelValue.setViewAdapter(new SimpleWheelAdapter(LIMIT_FOOD_GRS, this));
		wheelValue.requestLayout();
		
		//Determino de donde viene la actividad (seleccion de menu o ingerir esporadicamente un alimento)
		if(getIntent().getIntExtra("foodId", -1) != -1){
			mode = MODE_SPORADIC;
			idFoodIn = getIntent().getIntExtra("foodId", -1);
			findViewById(R.id.food_eating_buttonsMeal).setVisibility(View.GONE);
			date.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new DatePickerFragment();
				    newFragment.show(getSupportFragmentManager(), "datePicker");
				}
			});
		}else if (getIntent().getIntExtra("mealId", -1) != -1){
			mode = MODE_MENU;
			idMealIn = getIntent().getIntExtra("mealId", -1);
			date.setVisibility(View.INVISIBLE);
		}
		
		//Instancio el calendario default y si el activity se reanudo desde algun punto seteo ese estado
		calendar = Calendar.getInstance(Locale.getDefault());
		// A state saved before the dishes finished loading holds an empty list, so the dishes are
		// loaded again as on a fresh start.
		if(savedInstanceState != null && !savedInstanceState.getParcelableArrayList("comidaEnAccion").isEmpty()){			
			calendar.setTimeInMillis(savedInstanceState.getLong("fechaElegida"));
			currentDish = savedInstanceState.getInt("platoActual");
			dishesEating = savedInstanceState.getParcelableArrayList("comidaEnAccion");
			dishTitle.setText(dishesEating.get(currentDish).getName());
			dishDesc.setText(dishesEating.get(currentDish).getDescription());
			backDish.setOnClickListener(prevDishListener);
			nextDish.setOnClickListener(nextDishListener);
			// With exactly one dish, the index is both first and last, and only the back button is
			// hidden here.
			if(currentDish == 0)
				backDish.setVisibility(View.INVISIBLE);
			else if(currentDish == dishesEating.size()-1 )
				nextDish.setVisibility(View.INVISIBLE);
			int quantity = dishesEating.get(currentDish).getQuantityReal();
			// A quantity of 0 would give index -1, so it is clamped to the first item. Elsewhere
			// the code subtracts 1 without this check.
			wheelValue.setCurrentItem(quantity == 0 ? quantity : quantity - 1);
			
		}else{
			currentDish = 0;
			// The food list is queried only on a fresh start or when no dish was saved. Otherwise
			// the dishes come from the saved Bundle, so reloading would add them a second time.
			getSupportLoaderManager().initLoader(Utils.FOOD_LOADER, null, this);
			wheelValue.setCurrentItem(0);
			dishesEating = new ArrayList<MealDishes>();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		
		super.onSaveInstanceState(outState);
		
		outState.putLong("fechaElegida", calendar.getTimeInMillis());
		outState.putInt("platoActual", currentDish);
		// The cast needs dishesEating to be an ArrayList, which holds because the list is only
		// ever created as one or restored from the Bundle.
		outState.putParcelableArrayList("comidaEnAccion", (ArrayList<MealDishes>) dishesEating);
	}

	//Cargadores de base de datos
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		String projection[] = {"_id", "nombre", "descripcion"};		
		return new SQLiteCursorLoader(this, "alimentos", projection, null, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				
		// In menu mode the food cursor is passed to a background task, which closes it when done.
		// In sporadic mode it is read here on the main thread.
		if(mode == MODE_SPORADIC)
			loadDishData(cursor);
		else if(mode == MODE_MENU)
			new GetFoodOnMealTask().execute(cursor);		
		
		return;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	//Datos recibidos
	private void loadDishData(Cursor foodCursor) {
		
		foodCursor.moveToFirst();
		
		for(int i=0; i<foodCursor.getCount(); i++){
			// The food is found by a linear scan of all foods. If idFoodIn is not present, no dish
			// is added and the list stays empty.
			if(foodCursor.getInt(0) == idFoodIn){
				String name = foodCursor.getString(1);
				String description = foodCursor.getString(2);

				MealDishes dishEating = new MealDishes();
				dishEating.setIdDish(foodCursor.getInt(0));
				dishEating.setName(name);
				dishEating.setDescription(description);
				
				dishTitle.setText(name);
				dishDesc.setText(description);
				
				dishesEating.add(dishEating);
				return;
			}
			foodCursor.moveToNext();			
		}		
	}
	
	//DATEPICKER FRAGMENT
	public static class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener {

		private Calendar calendar;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Uso la fecha del calendario de la activity como default del picker
			final int year = calendar.get(Calendar.YEAR);
			final int month = calendar.get(Calendar.MONTH);
			final int day = calendar.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Only year, month and day change. The time of day from the activity's calendar is
			// kept.
			calendar.set(year, month, day);
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
			try{
				// This shares the activity's Calendar instance, so onDateSet changes the date that
				// is later saved. If the host is another activity, calendar stays null and
				// onCreateDialog throws.
				this.calendar = ((FitAppFoodEatingActivity) activity).calendar;
			}catch(ClassCastException cce){
				
			}
		}

	}
	
	//Tareas asincronicas
	private class GetFoodOnMealTask extends AsyncTask<Cursor, Void, List<MealDishes>>{
		@Override
		protected List<MealDishes> doInBackground(Cursor... arg0) {
			
			Cursor foodCursor = arg0[0];
			
			SQLiteDatabase database = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getReadableDatabase();
			String projection[] = {"idAlimento",
								   "cantidadRealKg",
								   "cantidadRealLbs"};
			// idMealIn is joined straight into the selection string. It is an int from the intent,
			// so only digits reach the SQL.
			Cursor cursor = database.query("alimentosEnComida", projection, "idComida = "+idMealIn, null, null, null, null);
			List<MealDishes> dishes = new ArrayList<MealDishes>();
			
			
			cursor.moveToFirst();
			for(int i=0; i<cursor.getCount(); i++){
				
				MealDishes dishEating = new MealDishes();
				dishEating.setIdDish(cursor.getInt(0));
				// Only the column read as cantidadRealKg is used as the dish quantity. The
				// cantidadRealLbs column is fetched but never read.
				dishEating.setQuantityReal(cursor.getInt(1));

				// This scans the whole food cursor once per meal row, so the cost grows as meal
				// rows times foods. A food id not found in the cursor leaves name and description
				// unset.
				loadDishesListData(foodCursor, dishEating);
				
				dishes.add(dishEating);
				cursor.moveToNext();				
			}
			
			cursor.close();
			foodCursor.close();
			
			return dishes;		
		}
		@Override
		protected void onPostExecute(List<MealDishes> result) {
			
			// An empty meal leaves dishesEating empty, and the navigation listeners are never
			// attached. Saving then does nothing.
			if(!result.isEmpty()){
				dishesEating.addAll(result);
				
				dishTitle.setText((dishesEating.get(0)).getName());
				dishDesc.setText(String.format(getString(R.string.showing_food)+" %d/%d", 1, dishesEating.size()));
				wheelValue.setCurrentItem((dishesEating.get(0)).getQuantityReal()-1);
				
				// With a single dish the navigation bar is hidden, so the listeners are not
				// needed.
				if(dishesEating.size() == 1)
					findViewById(R.id.food_eating_buttonsMeal).setVisibility(View.GONE);
				else{
					backDish.setOnClickListener(prevDishListener);
					nextDish.setOnClickListener(nextDishListener);
					backDish.setVisibility(View.INVISIBLE);
				}
				
			}
		}
		
		private void loadDishesListData(Cursor foodCursor, MealDishes dish){
			
			foodCursor.moveToFirst();
			for(int j=0; j<foodCursor.getCount(); j++){
				if(foodCursor.getInt(0) == dish.getIdDish()){
					
					dish.setName(foodCursor.getString(1));
					dish.setDescription(foodCursor.getString(2));

					break;
				}
				foodCursor.moveToNext();
			}
		}
	}
	
	private class SaveFoodOnMealTask extends AsyncTask<Void, Void, Integer>{
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			
			SQLiteDatabaseHelper helper = SQLiteDatabaseHelper.getInstance(getApplicationContext());
			SQLiteDatabase database = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			int result = 0;
			// All updates for the meal run in one transaction, so either every dish quantity is
			// stored or none is.
			database.beginTransaction();
			try {
				
				if(mode == MODE_MENU){
					
					for(MealDishes dish : dishesEating){
						values.clear();
						int quantity = dish.getQuantityReal(); 
						values.put("cantidadRealKg", quantity);
						// The second column is always derived from the same quantity, using the
						// fixed factor 0.03527396. For example, 250 gives about 8.82.
						values.put("cantidadRealLbs", quantity*FitAppMenu.G_TO_OZ);
						
						// update returns the number of rows changed. The sum is positive if at
						// least one dish row matched this meal.
						result += database.update("alimentosEnComida", values, "idComida = "+idMealIn+" and "+
								"idAlimento = "+dish.getIdDish(), null);
					}
				}else{
					
					values.put("idAlimento", dishesEating.get(currentDish).getIdDish());
					values.put("fecha", calendar.getTimeInMillis());
					int quantity = dishesEating.get(currentDish).getQuantityReal();
					values.put("cantidadKg", quantity);
					values.put("cantidadLbs", quantity*FitAppMenu.G_TO_OZ);
					
					// insert returns the new row id, or -1 on failure, so result > 0 means the row
					// was written. The cast to int would truncate ids above Integer.MAX_VALUE.
					result = (int) database.insert("alimentosEsporadicos", null, values);
				}
				
				database.setTransactionSuccessful();
			} catch (Exception e) {
				// The transaction rolls back, so nothing was saved
				result = 0;
				Log.d(getClass().getSimpleName(), "Error salvando alimento ingerido");
			}finally{
				database.endTransaction();	
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			// On failure nothing is shown and the activity stays open, so the user can try saving
			// again.
			if(result > 0){
				Toast.makeText(FitAppFoodEatingActivity.this, R.string.food_done_eating, Toast.LENGTH_SHORT).show();
				FitAppFoodEatingActivity.this.setResult(RESULT_OK);
				FitAppFoodEatingActivity.this.finish();
			}
		}
		
	}

}
