package com.ralvetia.fitapp.diet;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.diet.food.FitAppFoodListFragment;
import com.ralvetia.fitapp.diet.menu.FitAppMenuListFragment;
import com.ralvetia.fitapp.model.diet.FitAppMenu;
import com.ralvetia.fitapp.model.diet.MealDishes;
import com.ralvetia.fitapp.model.diet.MealsOnMenu;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.calendar.CalendarView;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.view.FitAppFragment;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Diet section with three pages: menus, foods and the diet log calendar. Clicking a day in the
 * calendar loads that day's records into the calendar's list.
 */
public class FitAppMenuPager extends FitAppFragment{

	private ViewPager pager;
	private TitlePageIndicator indicator;
	private MenuPagerAdapter menuPagerAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.backgroundRes = R.color.dark_green_solid;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Crear el PageViewer Adapter
		menuPagerAdapter = new MenuPagerAdapter(getChildFragmentManager());
		// Asignarle el adaptador al pager.
		pager.setAdapter(menuPagerAdapter);
		// Asignar el view pager como host del indicador de titulo
		indicator.setViewPager(pager);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflar el layout con los componentes que necesitamos para crear nuestro Pager
		View v = inflater.inflate(R.layout.pager_activity, container, false);
		// Aqui inicializaremos los componentes y sus variables
		pager = (ViewPager) v.findViewById(R.id.viewPager);
		indicator = (TitlePageIndicator) v.findViewById(R.id.titleIndicator);
		indicator.setSelectedColor(getResources().getColor(R.color.white));
		indicator.setSelectedBold(false);
		indicator.setTextColor(getResources().getColor(R.color.green_solid));
		indicator.setFooterColor(getResources().getColor(R.color.green_solid));
		indicator.setBackgroundResource(R.drawable.bgnd_pattern_dark);
		// Devolver la vista resultante
		return v;
	}

	
	/**
	 * Codes 8 and 10 go to the current page and to both neighbours, because
	 * FragmentStatePagerAdapter keeps the neighbouring pages alive. A page that is not registered
	 * yet, as right after a restore, is skipped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Si se trata de los codigos de peticion 8 o 10, se notificara al Fragment actual y a sus vecinos
		// para que tengan oportunidad de recoger el mensaje.
		// De lo contrario, validaremos cual Fragment se encuentra en uso y le redirigiremos el mensaje
		// para poder procesarlo.
		if(requestCode == Utils.BACKUP_PICK_REQUEST || requestCode == Utils.FOOD_CSV_PICK_REQUEST){
			// Proceso el mensaje en el fragmento en el actual
			if(menuPagerAdapter.getRegisteredFragment(pager.getCurrentItem()) != null)
				menuPagerAdapter.getRegisteredFragment(pager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
			// Procesar el mensaje en el anterior.
			if(pager.getCurrentItem() > 0 && menuPagerAdapter.getRegisteredFragment(pager.getCurrentItem()-1) != null)
				menuPagerAdapter.getRegisteredFragment(pager.getCurrentItem()-1).onActivityResult(requestCode, resultCode, data);
			// Procesar el mensaje en el posterior.
			if(pager.getCurrentItem() < menuPagerAdapter.getCount() - 1 && menuPagerAdapter.getRegisteredFragment(pager.getCurrentItem()+1) != null)
				menuPagerAdapter.getRegisteredFragment(pager.getCurrentItem()+1).onActivityResult(requestCode, resultCode, data);
		}
		else{
			// Any other code goes only to the visible page, if it is currently registered.
			Fragment f =menuPagerAdapter.getRegisteredFragment(pager.getCurrentItem());
			if(f != null)
				f.onActivityResult(requestCode, resultCode, data);
		}
			
	}
	
	// Se invoca cuando un dia es clickeado; busca los registros de ese dia.
	@Override
	public void onDayClicked(int newYear, int newMonth, int newDay){
		
		Calendar aux = Calendar.getInstance();
		// Seconds and milliseconds keep their current values. This is harmless because the search
		// compares only day, month and year.
		aux.set(newYear, newMonth, newDay, 0, 0);
		new SearchMenusForDayTask().execute(aux);
		
	}

	/**
	 * 
	 * PageViewer Adapter, en este adapter crearemos las paginas que contendran nuestros Fragments
	 */
	public class MenuPagerAdapter extends FragmentStatePagerAdapter{

		/**
		 * Holds only the pages currently instantiated. instantiateItem adds them and destroyItem
		 * removes them, so a lookup can return null for pages that are off screen.
		 */
		private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		
		public MenuPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment f = null;

			// Positions 0 to 2 map to menu list, food list and calendar. Any other position
			// returns null, so getCount and getPageTitle must stay in step with this switch.
			switch(position){
			case 0: // Menu
				f = Fragment.instantiate(getActivity(), FitAppMenuListFragment.class.getName());
				break;
			case 1: // Alimentos
				f = Fragment.instantiate(getActivity(), FitAppFoodListFragment.class.getName());
				break;
			case 2: // Log de Dieta
				f = Fragment.instantiate(getActivity(), CalendarView.class.getName());
				break;
			}

			return f;
		}

		@Override
		public int getCount() {
			// Must equal the number of cases handled in getItem and getPageTitle.
			return 3;
		}

		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // Registering after super also captures fragments restored by the FragmentManager, not
	        // only those created by getItem.
	        Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        registeredFragments.put(position, fragment);
	        return fragment;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }

	    public Fragment getRegisteredFragment(int position) {
	        return registeredFragments.get(position);
	    }
		
		@Override
		public CharSequence getPageTitle(int position){
			String title = null;

			switch(position){
			case 0:
				title = getString(R.string.diet);
				break;
			case 1:
				title = getString(R.string.food);
				break;
			case 2:
				title = getString(R.string.diet_log);
			}

			return title;
		}



	}
	
	/**
	 * Builds the records for one day: the first non-template menu dated that day, plus every
	 * sporadic food from the same date. It returns null when nothing was found.
	 */
	private class SearchMenusForDayTask extends AsyncTask<Calendar, Void, FitAppMenu>{

		
		@Override
		protected FitAppMenu doInBackground(Calendar... params) {
			Calendar calendarAux = Calendar.getInstance();
			Calendar calendar = params[0];
			// Obtenemos la BD
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getActivity()).getReadableDatabase();
			// Las columnas que usaremos.
			String[] menuProjection = new String[]{"_id", "fecha"};
			String[] mealProjection = new String[]{"_id", "hora"};
			String[] foodProjection = new String[]{"idAlimento",
					"cantidadProgKg", "cantidadProgLbs",
					"cantidadRealKg", "cantidadRealLbs"};
			String[] allFoodProjection = new String[]{"_id", "nombre",
					"proteinasKg", "proteinasLbs",
					"carbohidratosKg", "carbohidratosLbs",
					"grasasKg", "grasasLbs",
					"caloriasKg", "caloriasLbs"};
			// Query BD.
			Cursor menuCursor = db.query("menus", menuProjection, "esPlantilla = 0", null, null, null, null);
			// The whole food table is loaded once and scanned for every dish by searchForFood.
			Cursor foodCursor = db.query("alimentos", allFoodProjection, null, null, null, null, null);
			// Used when no dated menu matches, so sporadic foods still get a menu with id 0 and
			// the requested time.
			FitAppMenu menu = new FitAppMenu(0, calendar.getTimeInMillis());
			// Ahora creamos la lista de las comidas en este menu.
			List<MealsOnMenu> lista = new ArrayList<MealsOnMenu>();
			// Iterar sobre los menus para ver si alguno contiene un dia igual al que estamos buscando.
			while(menuCursor.moveToNext()){
				// Obtenemos la fecha.
				calendarAux.setTimeInMillis(menuCursor.getLong(1));
				// Ahora la comparamos con la fecha que estamos buscando.
				if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) && 
				   calendarAux.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
				   calendarAux.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)){
					// Only the first matching menu is used; the break below stops the search.
					menu = new FitAppMenu(menuCursor.getInt(0), menuCursor.getLong(1));
					// Obtener las Meal de este menu
					int menuSelected = menuCursor.getInt(0);
					Cursor mealCursor = db.query("comidas", mealProjection, "idMenu = "+menuSelected, null, null, null, null);

					while(mealCursor.moveToNext()){
						MealsOnMenu meal = new MealsOnMenu(false);
						// Tomar cada alimento de esta comida.
						Cursor dishCursor = db.query("alimentosEnComida", foodProjection, "idComida = "+mealCursor.getInt(0), null, null, null, null);
						while(dishCursor.moveToNext()){
							MealDishes dish = new MealDishes();
							dish.setIdDish(dishCursor.getInt(0));
							dish.setQuantityProg(dishCursor.getInt(1));
							// Only the Kg columns, indices 1 and 3, are read. The Lbs columns in
							// the projection are ignored.
							dish.setQuantityReal(dishCursor.getInt(3));
							searchForFood(foodCursor, dish);
							// Dishes with state 0 are dropped.
							if(dish.getState() != 0)
								meal.addDish(dish);
						}
						// Meals left with no dishes are not listed.
						if(!meal.getDishes().isEmpty())
							lista.add(meal);
						dishCursor.close();
					}
					mealCursor.close();
					break;
				}
			}
			menuCursor.close();
			// Buscar los alimentos esporadicos.
			String[] foodSpProjection = new String[]{"idAlimento",
					"fecha", "cantidadKg",
					"cantidadLbs"};
			Cursor foodSpCursor = db.query("alimentosEsporadicos", foodSpProjection, null, null, null, null, null);
			List<MealsOnMenu> spList = new ArrayList<MealsOnMenu>();
			while(foodSpCursor.moveToNext()){
				// Validar la fecha.
				calendarAux.setTimeInMillis(foodSpCursor.getLong(1));
				// Ahora la comparamos con la fecha que estamos buscando.
				if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) && 
				   calendarAux.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
				   calendarAux.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)){
					// Each sporadic food becomes its own single-dish meal, so it shows as a
					// separate row.
					MealsOnMenu meal = new MealsOnMenu(false);
					MealDishes dish = new MealDishes();
					// Adicionar el plato.
					dish.setIdDish(foodSpCursor.getInt(0));
					dish.setQuantityReal(foodSpCursor.getInt(2));
					searchForFood(foodCursor, dish);
					meal.addDish(dish);
					spList.add(meal);
				}
			}
			foodCursor.close();
			foodSpCursor.close();
			// Agregar las listas de alimentos esporadicos
			lista.addAll(spList);
			// Si el menu esta vacio... mejor informarlo
			if(lista.isEmpty())
				menu = null;
			else
				menu.setMeals(lista);
			// Crear y devolver el menu
			return menu;
		}
		
		@Override
		public void onPostExecute(FitAppMenu menu){
			DietLogAdapter adapter;
			if(menu != null)
				adapter = new DietLogAdapter(getActivity(), menu);
			else{
				// An empty menu still replaces the adapter, which clears any list from an earlier
				// day.
				adapter = new DietLogAdapter(getActivity(), new FitAppMenu());
				Toast.makeText(getActivity(), getString(R.string.no_records), Toast.LENGTH_SHORT).show();
			}
			// Agregarlo al listado del calendario (pagina 2), aunque el usuario ya este en otra pagina
			CalendarView f =(CalendarView)menuPagerAdapter.getRegisteredFragment(2);
			if(f != null)
				f.setListAdapter(adapter);
		}
		
		/**
		 * 
		 * Este metodo intenta buscar un alimento en el cursor
		 * recibido.
		 * 
		 * @param foodCursor Cursor donde se buscara.
		 * @param dish Alimento a buscar.
		 */
		protected void searchForFood(Cursor foodCursor, MealDishes dish){
			
			// Rewinding is required because the same cursor is shared by every lookup.
			foodCursor.moveToFirst();
			// Iterar sobre lo alimentos en la BD
			for(int i = 0; i < foodCursor.getCount(); i++){
				// Si este es el alimento
				if(foodCursor.getInt(0) == dish.getIdDish()){
					dish.setName(foodCursor.getString(1));
					dish.setProteins(foodCursor.getInt(2));
					dish.setCarbo(foodCursor.getInt(4));
					dish.setFat(foodCursor.getInt(6));
					dish.setCalories(foodCursor.getInt(8));
					break;
				}
				// De lo contrario pasar al proximo.
				foodCursor.moveToNext();
			}
		}
	}


}
