/*
 * Hosts a three-page ViewPager with a title indicator, forwards activity results to the child
 * pages, and, when a calendar day is clicked, loads that day's logged exercises on a background
 * task and hands them to the calendar page's list. RoutinePagerAdapter creates the pages and
 * records which page fragments are currently alive, so onActivityResult and onPostExecute can
 * reach a page by position. The units preference is read once when the activity is created and
 * decides whether kilogram or pound columns are loaded. onCreateView must run before
 * onActivityCreated, which wires the adapter into the views found there.
 */
package com.ralvetia.fitapp.routine;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.ralvetia.fitapp.model.routine.ExerciseOnRoutine;
import com.ralvetia.fitapp.model.routine.FitAppRoutine;
import com.ralvetia.fitapp.routine.exercises.FitAppExerciseListFragment;
import com.ralvetia.fitapp.routine.routines.FitAppRoutineListFragment;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.calendar.CalendarView;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.view.FitAppFragment;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Initializes the pagerAdapter that holds all the fragments used in this
 * section of the program: routine list, exercise list and calendar view.
 */
public class FitAppRoutinePager extends FitAppFragment{
	/**
	 * Both views are set in onCreateView and used later by onActivityCreated and onActivityResult.
	 */
	private ViewPager   pager;
	private TitlePageIndicator indicator;
	/**
	 * Read from preferences only in onActivityCreated; the day search uses this cached value, so a
	 * later setting change is only seen after onActivityCreated runs again.
	 */
	private int         unitsMode;
	private RoutinePagerAdapter routinePagerAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backgroundRes = R.color.dark_blue_solid;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		unitsMode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).
				getString(getString(R.string.preference_units_key), "0"));
		// A child fragment manager is used because the pages live inside this fragment.
		routinePagerAdapter = new RoutinePagerAdapter(getChildFragmentManager());
		pager.setAdapter(routinePagerAdapter);
		indicator.setViewPager(pager);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pager_activity, container, false);
        pager = (ViewPager) view.findViewById(R.id.viewPager);
        indicator = (TitlePageIndicator)view.findViewById(R.id.titleIndicator);
        indicator.setSelectedColor(getResources().getColor(R.color.white));
        indicator.setSelectedBold(false);
        indicator.setTextColor(getResources().getColor(R.color.blue_solid));
        indicator.setFooterColor(getResources().getColor(R.color.blue_solid));
        indicator.setBackgroundResource(R.drawable.bgnd_pattern_dark);
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request codes 8 and 9 are forwarded to the current page and its neighbours
		if(requestCode == Utils.BACKUP_PICK_REQUEST || requestCode == Utils.EX_CSV_PICK_REQUEST){
			// With three pages, current page 1 forwards to pages 1, 0 and 2; page 0 forwards to 0
			// and 1; page 2 to 2 and 1.
			if(routinePagerAdapter.getRegisteredFragment(pager.getCurrentItem()) != null){
				routinePagerAdapter.getRegisteredFragment(pager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
			}
			if (pager.getCurrentItem() > 0){
				routinePagerAdapter.getRegisteredFragment(pager.getCurrentItem()-1).onActivityResult(requestCode, resultCode, data);
			}
			if (pager.getCurrentItem() < routinePagerAdapter.getCount() - 1 ){
				routinePagerAdapter.getRegisteredFragment(pager.getCurrentItem()+1).onActivityResult(requestCode, resultCode, data);
			}
		}else{
			// Any other result goes only to the current page and is dropped when that page is not
			// registered.
			Fragment f = routinePagerAdapter.getRegisteredFragment(pager.getCurrentItem());
			if(f != null){
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onDayClicked(int newYear, int newMonth, int newDay) {
		Calendar calendar = Calendar.getInstance();
		// Hour and minute are zeroed, but only day, month and year are compared later; newMonth
		// goes straight to Calendar.set, which counts months from zero.
		calendar.set(newYear, newMonth, newDay, 0, 0);
		new SearchExercisesForDayTask().execute(calendar);
	}
	
	/**
	 * Runs the day lookup off the UI thread and delivers a FitAppRoutine, or null when nothing was
	 * logged that day, to onPostExecute.
	 */
	private class SearchExercisesForDayTask extends AsyncTask<Calendar, Void, FitAppRoutine>{

		@Override
		protected FitAppRoutine doInBackground(Calendar... params) {
			Calendar calendarAux = Calendar.getInstance();
			Calendar calendarToCompare = params[0];
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getActivity()).getReadableDatabase();
			String routineProjection[] = {"_id", "fecha"};
			String exProjection[] = {"idEjercicio", "numSetsProg",
					"repeticionesProg", "pesoProgKg", 
					"pesoProgLbs", "tiempoProg", 
					"repeticionesReal", "pesoRealKg", 
					"pesoRealLbs", "tiempoReal"};
			String allExProjection[] = {"_id", "nombre",
					"idTipoEjercicio"};
			
			// Every non-template routine is read and matched by calendar day in the device time
			// zone, not filtered by date in SQL.
			Cursor routinesCursor = db.query("rutinas", routineProjection, "esPlantilla = 0", null, null, null, null);
			Cursor allExercisesCursor = db.query("ejercicios", allExProjection, null, null, null, null, null);
			List<ExerciseOnRoutine> lista = new ArrayList<ExerciseOnRoutine>();
			Cursor exercisesCursor;
			// Placeholder with id 0 and the clicked day's time; it survives when only sporadic
			// exercises match and is replaced when a routine matches.
			FitAppRoutine initRout = new FitAppRoutine(0, calendarToCompare.getTimeInMillis());
			while(routinesCursor.moveToNext()){
				calendarAux.setTimeInMillis(routinesCursor.getLong(1));
				if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendarToCompare.get(Calendar.DAY_OF_MONTH) &&
						calendarAux.get(Calendar.MONTH) == calendarToCompare.get(Calendar.MONTH) && 
						calendarAux.get(Calendar.YEAR) == calendarToCompare.get(Calendar.YEAR)){
					initRout = new FitAppRoutine(routinesCursor.getInt(0), routinesCursor.getLong(1));
					int routineSelected = routinesCursor.getInt(0);
					exercisesCursor = db.query("ejerciciosRutina", exProjection, 
							"idRutina = "+routineSelected, null, null, null, null);
					while(exercisesCursor.moveToNext()){
						ExerciseOnRoutine exercise = new ExerciseOnRoutine("");
						exercise.setIdEx(exercisesCursor.getInt(0));
						searchForExercise(allExercisesCursor,exercise);
						// Indexes follow exProjection: 1 set count, 2 and 6 programmed and real
						// reps, 3/4 and 7/8 programmed and real weight in the two units, 5 and 9
						// programmed and real time.
						switch(exercise.getType()){
						case ExerciseOnRoutine.TYPE_ONLY_REPS:
							int numSets2 = exercisesCursor.getInt(1);
							exercise.initSetsProg(numSets2);
							exercise.initSetsReal(numSets2);
							String[] reps = new String[1];
							reps[0] = exercisesCursor.getString(2);
							exercise.setsProgFromString(reps);
							reps[0] = exercisesCursor.getString(6);
							exercise.setsRealFromString(reps);
							// Empty sets are stripped with the type's zero test; the exercise is
							// listed only if getSetsReal() is still non-null afterwards, and a
							// timed one only if its real time is nonzero.
							exercise.removeNullSets(ExerciseOnRoutine.TYPE_ONLY_REPS);
							if(exercise.getSetsReal() != null)
								lista.add(exercise);
							break;
						case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
							int numSets = exercisesCursor.getInt(1);
							exercise.initSetsProg(numSets);
							exercise.initSetsReal(numSets);
							String[] sets = new String[2];
							sets[0] = exercisesCursor.getString(2);
							// unitsMode picks the kilogram or pound column, matching the label
							// getAsString will print.
							sets[1] = unitsMode == Utils.UNITS_KG_CM ? exercisesCursor.getString(3):exercisesCursor.getString(4);
							exercise.setsProgFromString(sets);
							sets[0] = exercisesCursor.getString(6); 
							sets[1] = unitsMode == Utils.UNITS_KG_CM ? exercisesCursor.getString(7):exercisesCursor.getString(8);
							exercise.setsRealFromString(sets);
							exercise.removeNullSets(ExerciseOnRoutine.TYPE_REPS_WEIGHT);
							if(exercise.getSetsReal() != null)
								lista.add(exercise);
							break;
						case ExerciseOnRoutine.TYPE_TIME:
							exercise.setTimeProg(exercisesCursor.getLong(5));
							exercise.setTimeReal(exercisesCursor.getLong(9));
							if(exercise.getTimeReal() != 0){
								lista.add(exercise);
							}
							break;
						}
					}
					exercisesCursor.close();
					// Stops at the first routine found on that day, so a second routine logged the
					// same day is not loaded.
					break;
				}
			}
			routinesCursor.close();
			
			// Esporadic exercises
			String exSpProjection[] = {"idEjercicio", "fecha", 
					"numSets", "repeticiones",
					"pesoKg", "pesoLbs", 
	    			"tiempo"};

			Cursor exSpCursor = db.query("ejerciciosEsporadicos", exSpProjection, null, null, null, null, null);
			List<ExerciseOnRoutine> spList = new ArrayList<ExerciseOnRoutine>();
			// Every sporadic exercise on the day is added, with no empty-set or zero-time
			// filtering, after the routine's exercises; indexes follow exSpProjection: 2 set
			// count, 3 reps, 4/5 weight, 6 time.
			while(exSpCursor.moveToNext()){
				calendarAux.setTimeInMillis(exSpCursor.getLong(1));
				if(calendarAux.get(Calendar.DAY_OF_MONTH) == calendarToCompare.get(Calendar.DAY_OF_MONTH) &&
						calendarAux.get(Calendar.MONTH) == calendarToCompare.get(Calendar.MONTH) && 
						calendarAux.get(Calendar.YEAR) == calendarToCompare.get(Calendar.YEAR)){
					ExerciseOnRoutine exercise = new ExerciseOnRoutine("");
					exercise.setIdEx(exSpCursor.getInt(0));
					searchForExercise(allExercisesCursor,exercise);
					
					switch(exercise.getType()){
					case ExerciseOnRoutine.TYPE_ONLY_REPS:
						int numSets2 = exSpCursor.getInt(2);
						exercise.initSetsReal(numSets2);
						String[] reps = new String[1];
						reps[0] = exSpCursor.getString(3);
						exercise.setsRealFromString(reps);
						break;
					case ExerciseOnRoutine.TYPE_REPS_WEIGHT:
						int numSets = exSpCursor.getInt(2);
						exercise.initSetsReal(numSets);
						String[] sets = new String[2];
						sets[0] = exSpCursor.getString(3); 
						sets[1] = unitsMode == Utils.UNITS_KG_CM ? exSpCursor.getString(4):exSpCursor.getString(5);
						exercise.setsRealFromString(sets);
						break;
					case ExerciseOnRoutine.TYPE_TIME:
						exercise.setTimeReal(exSpCursor.getLong(6));
						break;
					}
					spList.add(exercise);
				}
			}
			// This cursor stays open through both loops because searchForExercise reuses it for
			// every lookup.
			allExercisesCursor.close();
			exSpCursor.close();
			lista.addAll(spList);
			
			if(lista.isEmpty()){ // If there was no log in this day
				initRout = null;
			}else{
				initRout.setExercises(lista);
			}
			return initRout;
		}
		
		@Override
		protected void onPostExecute(FitAppRoutine initRout) {
			RoutineLogAdapter adapter;
			// When nothing was found, an empty routine still replaces the list so the previous
			// day's entries disappear, and a toast explains why.
			if(initRout != null){
				adapter = new RoutineLogAdapter(getActivity(), initRout);
			}else{
				adapter = new RoutineLogAdapter(getActivity(), new FitAppRoutine());
				Toast.makeText(getActivity(), getString(R.string.no_records), Toast.LENGTH_SHORT).show();
			}
			// The list is the calendar's (page 2), also when the user has swiped to another page.
			CalendarView f = (CalendarView)routinePagerAdapter.getRegisteredFragment(2);
			// Null when the calendar page is not currently instantiated; the loaded result is then
			// discarded.
			if(f != null){
				f.setListAdapter(adapter);
			}
		}
		
		/**
		 * Scans from the first row of the shared cursor on each call, so lookups don't depend on
		 * where the previous one stopped; when no id matches, the exercise's name and type are
		 * left unchanged.
		 */
		protected void searchForExercise(Cursor exCursor, ExerciseOnRoutine exercise){
			exCursor.moveToFirst();
			for(int i = 0; i < exCursor.getCount(); i++){
				if(exCursor.getInt(0) == exercise.getIdEx()){
					exercise.setName(exCursor.getString(1));
					exercise.setType(exCursor.getInt(2));
					break;
				}else{
					exCursor.moveToNext();
				}
			}
		}
	}

	public class RoutinePagerAdapter extends FragmentStatePagerAdapter{
		
		/**
		 * Position-to-fragment map for pages currently instantiated: filled in instantiateItem and
		 * cleared in destroyItem, so lookups return null for pages the pager has destroyed.
		 */
		private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public RoutinePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Positions must stay in step with getPageTitle and with the fixed index 2 used for
			// the calendar in onPostExecute; any other position yields null.
			switch(position){
			case 0:
				fragment = Fragment.instantiate(getActivity(), FitAppRoutineListFragment.class.getName());
				break;
			case 1:
				fragment = Fragment.instantiate(getActivity(), FitAppExerciseListFragment.class.getName());
				break;
			case 2:
				fragment = Fragment.instantiate(getActivity(), CalendarView.class.getName());
				break;
			}
			return fragment;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may hand back an already existing fragment instead of calling
			// getItem, so registration happens here rather than in getItem.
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
		public int getCount() {
			// Fixed page count; onActivityResult uses it to decide whether a right-hand neighbour
			// exists.
			return 3;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch(position){
			case 0:
				title = getString(R.string.routine);
				break;
			case 1:
				title = getString(R.string.exercises_home);
				break;
			case 2:
				title = getString(R.string.exercise_log);
				break;
			}
			return title;
		}
	}
}
