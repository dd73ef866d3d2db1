package com.ralvetia.fitapp.diet.menu;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.diet.food.FitAppFoodSelectionActivity;
import com.ralvetia.fitapp.model.diet.FitAppMenu;
import com.ralvetia.fitapp.model.diet.MealDishes;
import com.ralvetia.fitapp.model.diet.MealsOnMenu;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;
import com.ralvetia.fitapp.util.view.EnterTimeDialog;
import com.ralvetia.fitapp.util.view.EnterValueDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity serves to edit the current menu template and load menu templates
 *
 */
public class FitAppMenuEditorActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int[] OPTION_NAMES = {R.string.load_menu, R.string.del_menu};
	
	/** List of loaded menu items (meals and their dishes) */
	private List<MealsOnMenu> menuItems;
	/** Adapter for the menu elements */
	private MenuEditorAdapter mAdapter;
	private PopupWindow popupWindow;
	/** If > 0 represents the currently loaded menu */
	private int menuLoaded;
	private SimpleCursorAdapter menuAdapter;
	private EditText name;
	private ListView list;
	private int lastIdSelected;
	private int[] lastViewSelected;
	private String[] optionNames = new String[OPTION_NAMES.length];
	/** Interstitial ADS */
	private InterstitialAd interstitial;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.menu_editor);
		
		menuLoaded = 0;
		
		lastIdSelected = -1;
		lastViewSelected = new int[] {-1,-1};
		
		for (int i = 0; i < OPTION_NAMES.length; i++)
			optionNames[i] = getString(OPTION_NAMES[i]);
		
		// Utils.MENUS_LOADER lists the template menus for the load and delete dialogs.
		// Utils.FOOD_LOADER lists the food catalog used to name the picked foods.
		getSupportLoaderManager().initLoader(Utils.MENUS_LOADER, null, this);
		getSupportLoaderManager().initLoader(Utils.FOOD_LOADER, null, this);
		
		name = (EditText)findViewById(R.id.menuNameEdit);
		
		// After a restart, the edited meals, the name and the loaded menu ID are restored, so a
		// later save still targets the same menu.
		if (savedInstanceState != null) {
			menuItems = savedInstanceState.getParcelableArrayList("menuContents");
			name.setText(savedInstanceState.getString("nameText"));
			menuLoaded = savedInstanceState.getInt("loadMenu");
		}
		else {
			menuItems = new ArrayList<MealsOnMenu>();
			// A new menu starts with one empty meal, which keeps the rule that at least one meal
			// is present.
			menuItems.add(new MealsOnMenu(true));
		}
		
		String[] uiBindFrom = {"nombre"};
		int[] uiBindTo = {R.id.loadListText};
		// The cursor is set later in onLoadFinished.
		menuAdapter = new SimpleCursorAdapter(this, R.layout.load_list_text, null, uiBindFrom, uiBindTo, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		
		mAdapter = new MenuEditorAdapter(this, menuItems);
		
		list = (ListView)findViewById(R.id.menuEditList);
		list.setAdapter(mAdapter);
		
		ImageView prefs = (ImageView)findViewById(R.id.editorPrefsBtn);
		prefs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showActionBarPopup(v, optionNames, optionListener);
			}
		});
		
		ImageView add = (ImageView)findViewById(R.id.menuAdd);
		add.setOnClickListener(addElementListener);
		
		Button backButton = (Button)findViewById(R.id.editorBack);
		backButton.setText(R.string.menu_editor);
		backButton.setBackgroundResource(R.drawable.green_selector);
		backButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_tab_food_back),null,null,null);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Button saveButton = (Button)findViewById(R.id.menuSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				validateMenuAndSave();
			}
		});
		
		AdView adView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    
	    // Create ad request.
	    adRequest = new AdRequest.Builder().build();
	    
	    // Begin loading your interstitial.
	    interstitial.loadAd(adRequest);
	}
	
	/** Invoke displayInterstitial() when you are ready to display an interstitial. */
	public void displayInterstitial() {
	  if (interstitial.isLoaded()) {
	    interstitial.show();
	  }
	}
	
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Utils.PICK_FOOD_REQUEST && resultCode == RESULT_OK) {
			lastIdSelected = data.getIntExtra("idFoodSelected", -1);
			lastViewSelected = data.getIntArrayExtra("foodPositions");
			
			// The catalog is reloaded so that onLoadFinished can look up the name of the picked
			// food by its ID.
			getSupportLoaderManager().restartLoader(Utils.FOOD_LOADER, null, this);
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// The cast holds because menuItems is always created as an ArrayList or restored from one.
    	outState.putParcelableArrayList("menuContents", (ArrayList<MealsOnMenu>)menuItems);
    	outState.putString("nameText", name.getText().toString());
    	outState.putInt("loadMenu", menuLoaded);
    }
	
	/**
	 * Displays a popup menu in the specified view.
	 * @param view The view where the popup will be placed
	 * @param data The elements of the option list in the popup
	 * @param clickListener The click listener for the menu
	 */
	private void showActionBarPopup(View view, String[] data, AdapterView.OnItemClickListener clickListener) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.actionbar_popup, null);
		
		ListView listView = (ListView)popupView.findViewById(R.id.listPopup);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.actionbar_text, data));
		listView.setOnItemClickListener(clickListener);
		
		// The view is measured without size constraints so that the popup can take the natural
		// width of its content.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		popupWindow = new PopupWindow(popupView,
				popupView.getMeasuredWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_rect));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(view);
	}
	
	/**
	 * Displays a dialog window with the list of menus to load or remove depending on 
	 * loadOrRemove parameter
	 * @param loadOrRemove The action to take (load or remove) when an element in the list is clicked
	 */
	private void showMenuList(final boolean loadOrRemove) {
		if (menuAdapter.isEmpty())
			Toast.makeText(this, R.string.no_menus_found, Toast.LENGTH_SHORT).show();
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int item) {
					Cursor c = menuAdapter.getCursor();
					// The dialog items appear in cursor order, so the clicked index is also the
					// cursor row. Column 0 is _id and column 1 is nombre, as set by the projection
					// of Utils.MENUS_LOADER.
					c.moveToPosition(item);
					
					ContentValues cv = new ContentValues();
					cv.put("_id", c.getInt(0));
					cv.put("nombre", c.getString(1));
					if (loadOrRemove) {
						name.setText(cv.getAsString("nombre"));
						
						//Load the menu (foods) and info using the id
                        new GetMealsAndDishesTask().execute(cv.getAsInteger("_id"));
					}
					else {
						//Remove the menu
						new RemoveMenuTask().execute(cv.getAsInteger("_id"));
					}
				}
			});
			
			builder.create().show();
		}
	}
	
	/**
	 * Validates menu and all their subitems, inserting it to the database.
	 * If there is at least one of the subitems with errors an error message is showed.
	 */
	protected void validateMenuAndSave() {
		// A menu is saved only when every meal and dish is valid and the name is not empty.
		if (validateMeals() && !name.getText().toString().equals("")) {
			ContentValues cv = new ContentValues();
			cv.put("nombre", name.getText().toString());
			// Saved menus are marked as templates, which is what the menu loader Utils.MENUS_LOADER
			// filters on.
			cv.put("esPlantilla", 1);
			
			new InsertOrUpdateMenuTask().execute(cv);
		}
		else
			Toast.makeText(this, R.string.all_field_required, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Checks if all the subitems (meals and dishes) are valid or not. 
	 * @return true if all objects inside the current menu are valid, false otherwise
	 */
	private boolean validateMeals() {
		boolean valid = true;
		
		for (MealsOnMenu m: menuItems) {
			// A time of -1, a dish ID of -1 or a quantity of 0 marks a field the user has not
			// filled in, and any one of them fails the whole menu.
			valid = valid && m.getTime() != -1;
			
			for (MealDishes d: m.getDishes()) {
				valid = valid && d.getIdDish() != -1 &&
						d.getQuantityProg() != 0;
				if (!valid)
					break;
			}
			
			if (!valid)
				break;
		}
		return valid;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SQLiteCursorLoader loader = null;
		switch (id) {
			case Utils.MENUS_LOADER:
				String menuProjection[] = {
						"_id", "nombre"
				};
				loader = new SQLiteCursorLoader(this, "menus", menuProjection, "esPlantilla = 1", null, null, null, null);
				break;
			case Utils.FOOD_LOADER:
				String foodProjection[] = {"_id","nombre"};
				loader = new SQLiteCursorLoader(this, "alimentos", foodProjection, null, null, null, null, null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == Utils.MENUS_LOADER) {
			menuAdapter.swapCursor(cursor);
		}
		else if (loader.getId() == Utils.FOOD_LOADER) {
			// lastIdSelected is -1 unless a food was just picked, so a reload of this loader for
			// any other reason leaves the dishes untouched.
			if (lastIdSelected != -1) {
				// lastViewSelected is the position pair returned by the food selection activity.
				// It must still point to an existing meal and dish in menuItems.
				MealDishes dish = menuItems.get(lastViewSelected[0]).getDish(lastViewSelected[1]);
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					if (cursor.getInt(0) == lastIdSelected) {
						dish.setIdDish(cursor.getInt(0));
						dish.setName(cursor.getString(1));
						break;
					}
					cursor.moveToNext();
				}
				mAdapter.notifyDataSetChanged();
				list.smoothScrollToPosition(lastViewSelected[0]);
				
				// Both the pending food ID and its position are reset so that the pick is applied
				// only once.
				lastIdSelected = -1;
				lastViewSelected[0] = -1;
				lastViewSelected[1] = -1;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == Utils.MENUS_LOADER)
			menuAdapter.swapCursor(null);
	}
	
	/** Listener for the options menu */
	private AdapterView.OnItemClickListener optionListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int option, long id) {
			
			popupWindow.dismiss();
			
			// The positions follow the order of OPTION_NAMES: 0 loads a menu and 1 deletes one.
			switch (option) {
				case 0:
					showMenuList(true);
					break;
				case 1:
					//Delete menu
					showMenuList(false);
					break;
			}
		}
	};
	
	private View.OnClickListener foodSelectorListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int[] positions = (int[])v.getTag();
			
			//Launch food list activity to select a food from the catalog
			Intent i = new Intent(FitAppMenuEditorActivity.this, FitAppFoodSelectionActivity.class);
			i.putExtra("foodPosition", positions);
			startActivityForResult(i, Utils.PICK_FOOD_REQUEST);
		}
	};
	
	private View.OnClickListener addElementListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// New meals are created with MealsOnMenu(true), the same as the initial meal.
			menuItems.add(new MealsOnMenu(true));
			mAdapter.notifyDataSetChanged();
			//scroll down
			list.smoothScrollToPosition(mAdapter.getCount()-1);
		}
	};
	
	private View.OnClickListener addDishListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int menuItemSelected = (Integer)v.getTag();
			
			menuItems.get(menuItemSelected).addDish(new MealDishes());
			mAdapter.notifyDataSetChanged();
			//scroll down to the meal that got the dish
			list.smoothScrollToPosition(menuItemSelected);
		}
	};
	
	private View.OnClickListener delElementListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//At least one meal must be present
			if (menuItems.size() > 1) {
				menuItems.remove(((Integer)v.getTag()).intValue());
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private View.OnClickListener delDishListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int[] positions = (int[])v.getTag();
			List<MealDishes> dishes = menuItems.get(positions[0]).getDishes();
			//At least one dish must be present
			if (dishes.size() > 1) {
				dishes.remove(positions[1]);
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/** onClick listener to change the quantity in grs */
	public View.OnClickListener showEnterQuantityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final int[] positions = (int[])v.getTag();
			// This assumes the view text is a plain integer, as getView sets it with
			// Integer.toString.
			int initialValue = Integer.valueOf(((TextView)v).getText().toString());
			
			EnterValueDialog dialog = new EnterValueDialog(FitAppMenuEditorActivity.this, EnterValueDialog.DIALOG_TYPE_FOOD,
					initialValue == 0 ? 1 : initialValue);
			dialog.setOnValueSetListener(new EnterValueDialog.OnValueSetListener() {
				
				@Override
				public void onValueSet(int value) {
					//Fill the quantity
					menuItems.get(positions[0]).getDish(positions[1]).setQuantityProg(value);
					mAdapter.notifyDataSetChanged();
				}
			});
			dialog.show();
		}
	};
	
	/** onClick listener use to change the time field of a meal */
	private final View.OnClickListener showInputTimeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final int position = (Integer)v.getTag();
			MealsOnMenu meal = menuItems.get(position);
			
			// Seconds left after the whole minutes are dropped. For example, 27000 gives 7 hours
			// and 30 minutes.
			int hours = meal.getTime()/3600;
			int remaining = meal.getTime()%3600;
			int minutes = remaining/60;
			
			EnterTimeDialog dialog = new EnterTimeDialog(FitAppMenuEditorActivity.this, EnterTimeDialog.DIALOG_TYPE_HOUR_MIN, hours, minutes);
			dialog.setOnTimeSetListener(new EnterTimeDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(int firstValue, int secondValue) {
					//save the time
					int seconds = firstValue*3600+secondValue*60;
					menuItems.get(position).setTime(seconds);
					mAdapter.notifyDataSetChanged();
				}
			});
			dialog.show();
		}
	};
	
	/**
	 * Deletes the elements (meals and their dishes) from the database when modifying an existing menu
	 */
	private class DeleteMealsOnMenuTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
			int result = 0;
			db.beginTransaction();
			try {
				result = deleteMealsOnMenu(db, menuLoaded);
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error eliminando comidas en menu", e);
			}
			finally {
				db.endTransaction();
			}
			return result;
		}
		
		/**
		 * Reinsertion only follows when the count returned by deleteMealsOnMenu is above zero, so
		 * the saved meals are written only after rows of the loaded menu were removed.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (result > 0) {
				//Inserts the meals and their dishes to the database
				new InsertMealsOnMenuTask().execute(menuLoaded);
			}
		}
	}
	
	/**
	 * Auxiliary method to delete all the elements of a menu from the database
	 * @param db Reference to the database
	 * @param menuSelected The ID of the menu
	 * @return the number of rows deleted
	 */
	private int deleteMealsOnMenu(SQLiteDatabase db, int menuSelected) {
		String[] projection = {"_id"};
		Cursor mealCursor = db.query("comidas", projection , "idMenu = "+menuSelected, null, null, null, null);
		
		mealCursor.moveToFirst();
		
		int result = 0;
		
		for (int i = 0; i < mealCursor.getCount(); i++) {
			//For each meal get the dishes
			int idComida = mealCursor.getInt(0);
			result += db.delete("alimentosEnComida", "idComida = "+idComida, null);
			Log.d(getClassLoader().getClass().getSimpleName(), result+" alimentos en comida eliminados");
			mealCursor.moveToNext();
		}
		mealCursor.close();
		int result2 = db.delete("comidas", "idMenu = "+menuSelected, null);
		Log.d(getClassLoader().getClass().getSimpleName(), result2+" comidas eliminadas");
		
		return result+result2;
	}
	
	/**
	 * Obtains the elements (meals and their dishes) of an existing menu from the database.
	 * It is used when an existing menu is loaded and viewed in the activity screen.
	 */
	private class GetMealsAndDishesTask extends AsyncTask<Integer, Void, List<MealsOnMenu>> {

		@Override
		protected List<MealsOnMenu> doInBackground(Integer... params) {
			int menuSelected = params[0];
			List<MealsOnMenu> lista = new ArrayList<MealsOnMenu>();
			
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getReadableDatabase();
			String[] projection = {"_id", "hora"};
			Cursor mealCursor = db.query("comidas", projection, "idMenu = "+menuSelected, null, null, null, null);
			mealCursor.moveToFirst();
			
			String[] allFoodProjection = {"_id", "nombre"};
			Cursor foodCursor = db.query("alimentos", allFoodProjection, null, null, null, null, null);
			String[] foodProjection = {"idAlimento", "cantidadProgKg", "cantidadProgLbs"};
			
			Cursor cursor = null;
			for (int i = 0; i < mealCursor.getCount(); i++) {
				MealsOnMenu meal = new MealsOnMenu(false);
				//For each meal get the dishes
				int idComida = mealCursor.getInt(0);
				meal.setTime(mealCursor.getInt(1));
				
				if (cursor != null)
					cursor.close();
				cursor = db.query("alimentosEnComida", foodProjection, "idComida = "+idComida, null, null, null, null);
				cursor.moveToFirst();
				
				for (int j = 0; j < cursor.getCount(); j++) {
					MealDishes dish = new MealDishes();
					dish.setIdDish(cursor.getInt(0));
					dish.setQuantityProg(cursor.getInt(1));
					
					searchForFood(foodCursor, dish);
					
					meal.addDish(dish);
					cursor.moveToNext();
				}
				lista.add(meal);
				mealCursor.moveToNext();
			}
			
			if (cursor != null)
				cursor.close();
			mealCursor.close();
			foodCursor.close();
			
			// Once a menu is loaded, later saves update that menu instead of inserting a new one.
			menuLoaded = menuSelected;
			return lista;
		}
		
		/**
		 * Uses ID from the method parameter to search in the cursor for the corresponding food and
		 * if found gets the food name and adds it to the dish
		 * @param foodCursor The cursor containing the list of foods in database
		 * @param dish The dish object that has the ID of the food
		 */
		protected void searchForFood(Cursor foodCursor, MealDishes dish) {
			foodCursor.moveToFirst();
			for (int i = 0; i < foodCursor.getCount(); i++) {
				if (foodCursor.getInt(0) == dish.getIdDish()) {
					dish.setName(foodCursor.getString(1));
					break;
				}
				foodCursor.moveToNext();
			}
		}
		
		@Override
		protected void onPostExecute(List<MealsOnMenu> lista) {
			menuItems.clear();
			menuItems.addAll(lista);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Inserts the elements (meals and their dishes) of a menu to the database
	 */
	private class InsertMealsOnMenuTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
			String[] projection = {"_id"};
			// A value of -1 means the menu row was inserted just before this call, so its ID is
			// taken from the last row of "menus" rather than passed in.
			if (params[0] == -1) {
				//An insertion of the menu has take place before this call
				Cursor c = db.query("menus", projection, null, null, null, null, null);
				c.moveToLast();
				params[0] = c.getInt(0);
				c.close();
			}
			int idMenuSelected = params[0];
			
			db.beginTransaction();
			
			try {
				ContentValues content = new ContentValues();
				for (MealsOnMenu m : menuItems) {
					content.clear();
					content.put("idMenu", idMenuSelected);
					content.put("hora", m.getTime());
					
					db.insert("comidas", null, content);
				}
				// The new meal IDs are not kept from the inserts; they are read back from the
				// "comidas" table instead, assuming the rows just added come last in the query
				// order.
				Cursor c = db.query("comidas", projection, null, null, null, null, null);
				//Skip the entries that were already there before the insertion
				int position = c.getCount() - menuItems.size();
				c.moveToPosition(position);
				
				for (int i = 0; i < menuItems.size(); i++) {
					//For each meal get the dishes
					MealsOnMenu meal = menuItems.get(i);
					
					for (MealDishes d : meal.getDishes()) {
						content.clear();
						
						content.put("idComida", c.getInt(0));
						content.put("idAlimento", d.getIdDish());
						content.put("cantidadProgKg", d.getQuantityProg());
						// The "cantidadProgLbs" column stores the same quantity multiplied by this
						// factor, so 100 gives about 3.53.
						content.put("cantidadProgLbs", d.getQuantityProg()*FitAppMenu.G_TO_OZ);
						
						db.insert("alimentosEnComida", null, content);
					}
					
					c.moveToNext();
				}
				
				c.close();
				
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.d(getClass().getSimpleName(), "Error insertando comidas del menu");
				// The transaction rolls back, so the meals were not saved
				return -1;
			}
			finally {
				db.endTransaction();
			}
			
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			getSupportLoaderManager().restartLoader(Utils.MENUS_LOADER, null, FitAppMenuEditorActivity.this);
			// -1 means the meals were not saved; the editor stays open with them
			if (result == -1) {
				Toast.makeText(FitAppMenuEditorActivity.this, R.string.error_save_menu, Toast.LENGTH_SHORT).show();
				return;
			}
			//Display OK message
			Toast.makeText(FitAppMenuEditorActivity.this, R.string.menu_save_ok, Toast.LENGTH_SHORT).show();
			
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Inserts or updates the menu metadata (not the meals) in the database.
	 * If a menu status is menuLoaded == 0 a new menu insertion take place, otherwise an update occurs.
	 */
	private class InsertOrUpdateMenuTask extends AsyncTask<ContentValues, Void, Integer> {
		
		@Override
		protected Integer doInBackground(ContentValues... params) {
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
			// -1 stays the result when the transaction throws. insert also returns -1 on failure,
			// and onPostExecute treats that as a save error.
			int result = -1;
			db.beginTransaction();
			try {
				// menuLoaded is 0 for a new menu and holds the menu ID once a menu has been
				// loaded. It decides between update and insert here, and between
				// delete-then-insert and insert-only in onPostExecute.
				if (menuLoaded != 0)
					//updates menu, returns rows affected
					result = db.update("menus", params[0], "_id = "+menuLoaded, null);
				else
					//inserts a new row to the database, returns row id
					result = (int)db.insert("menus", null, params[0]);
				
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.d(getClass().getSimpleName(), "Error insertando menu");
			}
			finally {
				db.endTransaction();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == -1)
				Toast.makeText(FitAppMenuEditorActivity.this, R.string.error_save_menu, Toast.LENGTH_SHORT).show();
			else {
				getSupportLoaderManager().restartLoader(Utils.MENUS_LOADER, null, FitAppMenuEditorActivity.this);
				// The save runs as a chain of tasks: this one writes the menu row, then either the
				// old meals are deleted before the current ones are inserted, or the new menu's
				// meals are inserted directly.
				if (menuLoaded != 0) {
					//Delete the previous foods in the menu
					new DeleteMealsOnMenuTask().execute();
				}
				else {
					//Tells to should get the ID of the last added menu
					new InsertMealsOnMenuTask().execute(-1);
				}
			}
		}
	}
	
	/**
	 * Deletes an existing menu in the database.
	 */
	private class RemoveMenuTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			int menuSelected = params[0];
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
			db.beginTransaction();
			try {
				// The menu row and its meals and dishes are deleted in one transaction, so an
				// exception leaves all of them in place.
				db.delete("menus", "_id = "+menuSelected, null);
				deleteMealsOnMenu(db, menuSelected);
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.d(getClass().getSimpleName(), "Error eliminando menu");
				return false;
			}
			finally {
				db.endTransaction();
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean deleted) {
			if (!deleted) {
				Toast.makeText(FitAppMenuEditorActivity.this, R.string.error_del_menu, Toast.LENGTH_SHORT).show();
				return;
			}
			//If a menu is loaded clear the data in the screen
			if (menuLoaded != 0) {
				name.setText("");
				menuItems.clear();
				menuItems.add(new MealsOnMenu(true));
				mAdapter.notifyDataSetChanged();
				menuLoaded = 0;
			}
			Toast.makeText(FitAppMenuEditorActivity.this, R.string.menu_del_ok, Toast.LENGTH_SHORT).show();
			getSupportLoaderManager().restartLoader(Utils.MENUS_LOADER, null, FitAppMenuEditorActivity.this);
		}
	}
	
	private class MenuEditorAdapter extends ArrayAdapter<MealsOnMenu> {

		private LayoutInflater inflater;
		
		public MenuEditorAdapter(Context context, List<MealsOnMenu> list) {
			super(context, R.layout.menu_list_item, list);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.menu_list_item, parent, false);
				holder = new ViewHolder();
				holder.add = (ImageView) convertView.findViewById(R.id.mealAdd);
				holder.title = (TextView) convertView.findViewById(R.id.mealTitle);
				holder.delete = (ImageView) convertView.findViewById(R.id.mealDelete);
				holder.dishes = (LinearLayout) convertView.findViewById(R.id.mealFood);
				holder.mealTime = (Button)convertView.findViewById(R.id.mealHour);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			MealsOnMenu meal = getItem(position);
			
			holder.title.setText(getString(R.string.meal)+" "+Integer.toString(position+1)+":");
			
			holder.mealTime.setTag(position);
			holder.mealTime.setOnClickListener(showInputTimeListener);
			// -1 marks a meal with no time set yet, and its button is shown blank. For example,
			// 27000 is shown as "07:30h".
			if (meal.getTime() != -1) {
				int hours = meal.getTime()/3600;
				int remaining = meal.getTime()%3600;
				int minutes = remaining/60;
				String h = hours < 10 ? "0"+hours : ""+hours;
				String m = minutes < 10 ? "0"+minutes : ""+minutes;
				holder.mealTime.setText(h+":"+m+"h");
			}
			else {
				holder.mealTime.setText("");
			}
			
			holder.add.setTag(position);
			holder.add.setOnClickListener(addDishListener);
			
			holder.delete.setTag(position);
			holder.delete.setOnClickListener(delElementListener);
			
			// Dish rows are rebuilt on every bind, because recycled rows may belong to a meal with
			// a different number of dishes.
			holder.dishes.removeAllViews();
			for (int i = 0; i < meal.getDishes().size(); i++) {
				RelativeLayout food = (RelativeLayout)inflater.inflate(R.layout.menu_food_item, null);
				
				// Each dish view is tagged with {meal position, dish position}. The delete,
				// food-selection and quantity listeners use this pair to find the dish in
				// menuItems.
				int[] positions = {position, i};
				
				ImageView del = (ImageView)food.findViewById(R.id.foodInMenuDelete);
				del.setTag(positions);
				del.setOnClickListener(delDishListener);
				
				Button foodSelector = (Button)food.findViewById(R.id.foodInMenuSpinner);
				foodSelector.setTag(positions);
				foodSelector.setOnClickListener(foodSelectorListener);
				foodSelector.setText(meal.getDish(i).getName());
				
				TextView foodUnit = (TextView)food.findViewById(R.id.foodInMenuUnit);
				foodUnit.setText("GRS");
				
				TextView foodQuantity = (TextView)food.findViewById(R.id.foodInMenuEdit);
				foodQuantity.setTag(positions);
				foodQuantity.setOnClickListener(showEnterQuantityListener);
				foodQuantity.setText(Integer.toString(meal.getDish(i).getQuantityProg()));
				
				holder.dishes.addView(food);
			}
			
			return convertView;
		}
		
	}
	
	private static class ViewHolder {
		public TextView title;
		public ImageView delete;
		public Button mealTime;
		public ImageView add;
		public LinearLayout dishes;
	}
}
