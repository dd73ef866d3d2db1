/*
 * Shows the current Monday-to-Sunday week as an expandable list, one group per day, with the meals
 * of the menu assigned to that day as children. Two loaders read the `menus` table. Template rows
 * fill a picker list, and dated rows are matched to week days. An `AsyncTask` then loads each
 * matched menu's meals and dishes. Picking a template for a day runs a chain on the UI thread's
 * callbacks: an optional `RemoveMenuTask`, then `GetMealsOnMenuTask`, `InsertMenuTask` and
 * `InsertMealsOnMenuTask`. The chain copies the template's meals and dishes under a new dated menu
 * row. All of these steps read and write the shared `mData` array.
 */
package com.ralvetia.fitapp.diet.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.diet.food.FitAppFoodEatingActivity;
import com.ralvetia.fitapp.model.diet.FitAppMenu;
import com.ralvetia.fitapp.model.diet.MealDishes;
import com.ralvetia.fitapp.model.diet.MealsOnMenu;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FitAppMenuListFragment extends Fragment implements OnGroupClickListener, OnChildClickListener,
														OnGroupExpandListener, OnGroupCollapseListener,
														LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Bundle key for the expanded group index, where -1 means no group was expanded.
	 */
	private static final String CURRENTGROUP_TAG = "currentGroup";
	
	/**
	 * Opens the menu editor for a new menu; the result comes back under `NEW_MENU_REQUEST`, which
	 * reloads both loaders in `onActivityResult`.
	 */
	private final View.OnClickListener addMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().startActivityForResult(new Intent(getActivity(), FitAppMenuEditorActivity.class), Utils.NEW_MENU_REQUEST);
		}
	};
	
	private ExpandableListView mListView;
	private MenuListAdapter mAdapter;
	
	/**
	 * Index into `mData` of the last group toggled by `performGroupClick`, or -1 when none has
	 * been.
	 */
	private int mLastClickedGroup = -1;
	
	private LoaderManager loaderMng;
	
	/**
	 * Seven entries, index 0 is Monday and index 6 is Sunday, built once in `onCreate` and then
	 * mutated in place by the loaders and tasks.
	 */
	private MenuData[] mData;
	/**
	 * Template menu rows from `MENUS_LOADER`; row n lines up with entry n of `menuAdapter`, so a
	 * picker position can be turned back into a menu `_id` and name.
	 */
	private Cursor menuCursor;
	/**
	 * Template names followed by one extra "none" entry, so the last position always means "remove
	 * the day's menu".
	 */
	private ArrayAdapter<String> menuAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The day structure must exist before the loaders start, because `searchForMenusOnWeek`
		// writes into these entries by index.
		mData = new MenuData[7];
		
		// Maps `Calendar` weekdays to a Monday-based index: `SUNDAY` (1) becomes 6, and other days
		// subtract `MONDAY` (2), so Wednesday (4) gives 2.
		int idDay = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ? 6 : Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		
		// Construimos los objetos MenuData de la semana
		processCurrentWeek(idDay);
		
		// Cargamos de la BD los menus plantilla disponibles
		loaderMng = getLoaderManager();
		// `initLoader` reuses an existing loader with the same id, so the results arrive through
		// `onLoadFinished` instead of being returned here.
		loaderMng.initLoader(Utils.MENUS_LOADER, null, this);
		
		// Cargamos de la BD los menus con fecha asignada
		loaderMng.initLoader(Utils.USER_MENUS_LOADER, null, this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Today's index, recomputed in the same way as in `onCreate`, used for the highlight, the
		// initial scroll and the default restored group.
		int idDay = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ? 6 : Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;	
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(CURRENTGROUP_TAG)) {
				mLastClickedGroup = savedInstanceState.getInt(CURRENTGROUP_TAG);
				// Only the flag is restored here; the list view itself is not expanded by this
				// method.
				if (mLastClickedGroup != -1)
					mData[mLastClickedGroup].isExpanded = true;
			}
			else
				mLastClickedGroup = idDay;
		}
		
		mAdapter = new MenuListAdapter(getActivity());
		// Marks today's group, whose indicator `getGroupView` paints green.
		mAdapter.setHighlightedGroup(idDay);
		mListView.setAdapter(mAdapter);
		mListView.smoothScrollToPosition(idDay);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Creacion o edicion de un menu
		if (requestCode == Utils.NEW_MENU_REQUEST || requestCode == Utils.BACKUP_PICK_REQUEST || requestCode == Utils.FOOD_CSV_PICK_REQUEST) {
			// New menus, restored backups and imported food files can all change both template and
			// dated menus, so both loaders are restarted.
			if (resultCode == Activity.RESULT_OK) {
				loaderMng.restartLoader(Utils.MENUS_LOADER, null, this);
				loaderMng.restartLoader(Utils.USER_MENUS_LOADER, null, this);
			}
		}
		// Vuelta de la pantalla de comida
		else if (requestCode == Utils.MENU_EAT_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// Returning from the eating screen only affects dated menus, so only that loader
				// is reloaded.
				loaderMng.restartLoader(Utils.USER_MENUS_LOADER, null, this);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflamos el layout con su correspondiente ListView
		View v = inflater.inflate(R.layout.menu_exp_listview, container, false);
		// The add button opens the menu editor through `addMenuListener`.
		Button addMenu = (Button)v.findViewById(R.id.addMenuBtn);
		addMenu.setOnClickListener(addMenuListener);
		mListView = (ExpandableListView)v.findViewById(R.id.expandableListView);
		
		// Group clicks are handled in `onGroupClick`, which consumes them so the list never
		// toggles groups on its own.
		mListView.setOnGroupClickListener(this);
		// Both indicators are removed, so only the list's own layouts show the group and child
		// state.
		mListView.setGroupIndicator(null);
		mListView.setChildIndicator(null);
		mListView.setOnChildClickListener(this);
		mListView.setVerticalFadingEdgeEnabled(false);
		mListView.setDividerHeight(0);
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the group only if it is still expanded, so a group that was collapsed after its
		// click is restored as -1.
		super.onSaveInstanceState(outState);
		
		// Guardamos cual grupo habia sido desplegado si es que habia
		if (mLastClickedGroup != -1 && mData[mLastClickedGroup].isExpanded)
			outState.putInt(CURRENTGROUP_TAG, mLastClickedGroup);
		else
			outState.putInt(CURRENTGROUP_TAG, -1);
	}  

	/*** Funciones propias de configuracion ***/
	private final OnClickListener mButtonClickListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	// The tag is the group position set in `getGroupView` each time the row is bound, so a
	    	// recycled row points at its current day.
	    	final int groupPosition = (Integer)v.getTag();
	    	
	    	// A day that already has a menu asks for confirmation first, because choosing a new
	    	// one deletes the existing menu and its meals.
	    	if (mData[groupPosition].id != -1) {
		    	final Dialog dialog = new Dialog(getActivity(), R.style.FittingDialogTheme);
		    	dialog.setContentView(R.layout.assign_info_dialog);
		    	// Not cancelable, so the dialog closes only through one of its two buttons.
		    	dialog.setCancelable(false);
	
		    	Button btnOk = (Button)dialog.findViewById(R.id.buttonOk);
		    	btnOk.setOnClickListener(new OnClickListener() {        
		    		@Override
		    		public void onClick(View v) {
		    			dialog.dismiss();
		    			showMenuList(groupPosition);
		    		}
		    	});
	
		    	Button btnCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		    	btnCancel.setOnClickListener(new OnClickListener() {              
		    		@Override
		    		public void onClick(View v) {
		    			dialog.cancel();
		    		}
		    	});
	
		    	dialog.show();
	    	}
	    	else
	    		showMenuList(groupPosition);
	    }
	};
	
	/**
	 * Per-day state: `id` is the dated menu's `_id` or -1 for no menu, `menuTime` is a millisecond
	 * instant on that day, and `children` stays null until the meals are loaded.
	 */
	private class MenuData {
		public int id = -1;
		public long menuTime;
		public boolean isExpanded = false;
		public String menuDate;
		public String name;
		public MealsOnMenu[] children;
	}
	
	/**
	 * Adapter over `mData`: groups are the seven days and children are the meals of each day's
	 * menu, with positions used as ids.
	 */
	private class MenuListAdapter extends BaseExpandableListAdapter {
		/**
		 * Group index drawn with the green indicator, -1 for none.
		 */
		private int mHighlightedGroup = -1;
		private LayoutInflater inflater;
		
		private MenuListAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public final void setHighlightedGroup(final int p_group) {
			mHighlightedGroup = p_group;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mData[groupPosition].children[childPosition];
		}

		/**
		 * Positions double as ids; `hasStableIds` returns true on this basis.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			MealHolder holder;
			// Reuses a recycled view only when its tag is a `MealHolder`, so a recycled group row
			// is never bound as a meal row.
			if (convertView == null || !(convertView.getTag() instanceof MealHolder)) {
				convertView = inflater.inflate(R.layout.item_meal, null);

				holder = new MealHolder();
				holder.indicator = convertView.findViewById(R.id.item_exercise_indicator);
				holder.textHour = (TextView)convertView.findViewById(R.id.item_exercise_textName);
		    	holder.textDescription = (TextView)convertView.findViewById(R.id.item_exercise_textDescription);
		    	holder.buttonExecute = (ImageView)convertView.findViewById(R.id.item_exercise_buttonExecute);
		    	holder.shadowTop = convertView.findViewById(R.id.childTopShadow);
		    	holder.shadowBottom = convertView.findViewById(R.id.childBottomShadow);
		    	convertView.setTag(holder);
			}
			else
				holder = (MealHolder)convertView.getTag();
			
			// Shadows frame the block of children. The first child gets the top shadow, the last
			// gets the bottom one, a single child gets both, and middle children get neither.
			if (childPosition == 0 && !isLastChild) {
				holder.shadowTop.setVisibility(View.VISIBLE);
				holder.shadowBottom.setVisibility(View.GONE);
			}
			else if (childPosition != 0 && isLastChild) {
				holder.shadowTop.setVisibility(View.GONE);
				holder.shadowBottom.setVisibility(View.VISIBLE);
			}
			else if (childPosition == 0 && isLastChild) {
				holder.shadowTop.setVisibility(View.VISIBLE);
				holder.shadowBottom.setVisibility(View.VISIBLE);
			}
			else {
				holder.shadowTop.setVisibility(View.GONE);
				holder.shadowBottom.setVisibility(View.GONE);
			}
			
			MealsOnMenu meal = mData[groupPosition].children[childPosition];
			holder.buttonExecute.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_eat));
			// The pair {group, child} is stored so a handler on the button can find its meal.
			int[] positions = {groupPosition, childPosition};
			holder.buttonExecute.setTag(positions);
			
			// Treats the meal time as seconds since midnight, so 30600 gives 8 hours and 30
			// minutes.
			int hours = meal.getTime() / 3600;
			int minutes = (meal.getTime() % 3600) / 60;
			// Zero-pads to two digits, so 8 and 5 display as "08:05h".
			String h = (hours < 10) ? "0" + hours : "" + hours;
			String m = (minutes < 10) ? "0" + minutes : "" + minutes;
			holder.textHour.setText(getString(R.string.at) + " " + h + ":" + m + "h"); 
			
			holder.textDescription.setText(meal.getAsSpannable(getActivity(), true), TextView.BufferType.SPANNABLE); 
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A day whose meals are not loaded (null `children`) shows no children.
			return (mData[groupPosition].children == null) ? 0 : mData[groupPosition].children.length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mData[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return mData.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			MenuHolder holder;
			// Same recycling check as the child rows, keyed on `MenuHolder`.
			if (convertView == null || !(convertView.getTag() instanceof MenuHolder)) {
				convertView = inflater.inflate(R.layout.item_menu, null);

				holder = new MenuHolder();
				holder.indicator = convertView.findViewById(R.id.item_rutine_indicator);
		    	holder.textDate = (TextView)convertView.findViewById(R.id.item_rutine_textDate);
		    	holder.textName = (TextView)convertView.findViewById(R.id.item_rutine_textName);
		    	holder.buttonEdit = (ImageView)convertView.findViewById(R.id.item_rutine_buttonEdit);
		    	// The listener is attached once per inflated view; the position it reads comes
		    	// from the tag set below on every bind.
		    	holder.buttonEdit.setOnClickListener(mButtonClickListener);
		    	convertView.setTag(holder);
			}
			else
				holder = (MenuHolder)convertView.getTag();
			
			MenuData menu = mData[groupPosition];
			// Only the group equal to `mHighlightedGroup` gets the green indicator; the rest get a
			// transparent one, which clears any green left on a recycled row.
			holder.indicator.setBackgroundResource((groupPosition == mHighlightedGroup)
					? R.color.green_solid : android.R.color.transparent);
			holder.textDate.setText(menu.menuDate);
			holder.textName.setText(menu.name);
			holder.buttonEdit.setTag(groupPosition);
			// An empty day shows the "set" icon and a day with a menu shows the "edit" icon; both
			// open the same picker through `mButtonClickListener`.
			if (menu.id == -1)
				holder.buttonEdit.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_set));
			else
				holder.buttonEdit.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_edit));
			
			return convertView;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	static class MenuHolder {	
		View indicator;
		TextView textDate;
		TextView textName;
    	ImageView buttonEdit;
	}
	
	static class MealHolder {	
		View indicator;
		TextView textHour;
		TextView textDescription;
    	ImageView buttonExecute;
    	View shadowTop;
    	View shadowBottom;
	}
	
	/**
	 * Fills all seven `mData` entries with the dates of the current week, starting on Monday, and
	 * labels today and yesterday. `day` is the Monday-based index of today.
	 */
	private void processCurrentWeek(int day) {
		Calendar calendar = Calendar.getInstance();
		
		// Steps back one day at a time until Monday, so on a Sunday it moves back six days.
		int lastDay = calendar.get(Calendar.DAY_OF_WEEK);
		while (lastDay != Calendar.MONDAY) {
			calendar.add(Calendar.DATE, -1);
			lastDay = calendar.get(Calendar.DAY_OF_WEEK);
		}
		
		// The day name and month name come from `SimpleDateFormat` in the default locale, and the
		// word between them comes from a resource.
		final String DATE_FORMAT_DEFAULT = "E',' d '" + getString(R.string.of) + "' MMMM";
		// The quoted "#" goes out literally and is then replaced with the "today" or "yesterday"
		// text in place of the weekday name.
		final String DATE_FORMAT_SPECIAL = "'#,' d '" + getString(R.string.of) + "' MMMM";
		final SimpleDateFormat default_formatter = new SimpleDateFormat(DATE_FORMAT_DEFAULT, Locale.getDefault());
		final SimpleDateFormat special_formatter = new SimpleDateFormat(DATE_FORMAT_SPECIAL, Locale.getDefault());
		 
		for (int i = 0; i < mData.length; i++) {
			mData[i] = new MenuData();
		 
			Date d = calendar.getTime();
			String dateString;
			
  			// When `day` is 0 (Monday), `day - 1` is -1 and matches no index, so no entry is
  			// labelled yesterday.
  			if (i == day)
  				dateString = special_formatter.format(d).replace("#", getString(R.string.today));
  			else if (i == day - 1)
  				dateString = special_formatter.format(d).replace("#", getString(R.string.yesterday));
  			else
  				dateString = default_formatter.format(d);
      		
      		mData[i].menuDate = dateString;
      		// Keeps the time of day of the moment this ran, which is why `isInWeek` compares only
      		// the day, month and year.
      		mData[i].menuTime = calendar.getTimeInMillis();
      		calendar.add(Calendar.DATE, 1);
		}
	}
	
	/**
	 * Matches each dated menu row (columns `_id`, `nombre`, `fecha`) against the week and starts a
	 * background load of its meals. If two rows fall on the same day, the later row's id and name
	 * are kept.
	 */
	private void searchForMenusOnWeek(Cursor menus) {
		menus.moveToFirst();
		for (int i = 0; i < menus.getCount(); i++) {
			int index;
			// `fecha` is a millisecond instant, the same kind of value stored in
			// `MenuData.menuTime`.
			long menuT = menus.getLong(2);
			if ((index = isInWeek(menuT)) != -1) {
				mData[index].id = menus.getInt(0);
				mData[index].name = menus.getString(1);
				
				// `false` means the meals are only displayed and no copy of the menu is inserted.
				GetMealsOnMenuTask task = new GetMealsOnMenuTask(false);
				task.execute(menus.getInt(0), index);
			}
			
			menus.moveToNext();
		}
	}

	/**
	 * Returns the index of the week entry on the same calendar day as `menuTime`, or -1 if it lies
	 * outside this week.
	 */
	private int isInWeek(long menuTime) {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		Calendar menu = Calendar.getInstance(Locale.getDefault());
		menu.setTimeInMillis(menuTime);
		for (int i = 0; i < mData.length; i++) {
			cal.setTimeInMillis(mData[i].menuTime);
			// Compares day, month and year separately, so two instants at different hours of the
			// same date still match.
			if (cal.get(Calendar.DAY_OF_MONTH) == menu.get(Calendar.DAY_OF_MONTH) &&
				cal.get(Calendar.MONTH) == menu.get(Calendar.MONTH) &&
				cal.get(Calendar.YEAR) == menu.get(Calendar.YEAR))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Shows the template picker for one day. Choosing a template replaces the day's menu with a
	 * copy of it, and choosing the last entry ("none") removes the day's menu.
	 */
	private void showMenuList(final int groupPosition) {
		if (!menuAdapter.isEmpty()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		// `item` indexes both `menuAdapter` and `menuCursor`, except the last position, which
    		// is the appended "none" entry.
    		builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The name is set before the tasks run so that `GetMealsOnMenuTask` can write
					// it into the new menu row.
					if (item < menuAdapter.getCount() - 1) {
						menuCursor.moveToPosition(item);
						mData[groupPosition].name = menuCursor.getString(1);
						// When a menu exists it is deleted first; `RemoveMenuTask(true)` then
						// starts the load-and-insert chain with the template id.
						if (mData[groupPosition].id != -1) {
							RemoveMenuTask task = new RemoveMenuTask(true);
							task.execute(menuCursor.getInt(0), groupPosition);
						}
						else {
							GetMealsOnMenuTask task = new GetMealsOnMenuTask(true);
			    			task.execute(menuCursor.getInt(0), groupPosition);
		    			}
					}
					else if (mData[groupPosition].children != null) {
						// -1 is passed only to fill the parameter slot, because a removal without
						// insert never reads `menuToInsert`.
						RemoveMenuTask task = new RemoveMenuTask(false);
						task.execute(-1, groupPosition);
					}
				}
			});
    		
    		builder.create().show();
		}
	}

	/*** Comportamiento de la lista expandible ***/
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Only days with loaded meals react; the `true` return consumes the click so the list's
		// own toggling never runs.
		if (mData[groupPosition].children != null)
			performGroupClick(groupPosition, false);
		
		return true;
	}
	
	/**
	 * Accordion behaviour: every other group is collapsed, and the target toggles unless
	 * `forceExpand` is set, in which case it always opens. The flags in `mData` mirror the list
	 * state for `onSaveInstanceState`.
	 */
	private void performGroupClick(final int groupPosition, boolean forceExpand) {
		mListView.smoothScrollToPosition(groupPosition);
		
		for (int i = 0; i < mData.length; i++) {
			if (i != groupPosition) {
				mData[i].isExpanded = false;
				mListView.collapseGroup(i);
			}
			else {
				if (mData[i].isExpanded && !forceExpand) {
					mData[i].isExpanded = false;
					mListView.collapseGroup(i);
				}
				else {
					mData[i].isExpanded = true;
					mListView.expandGroup(i);
				}
			}
		}
		
		mLastClickedGroup = groupPosition;
		
		mListView.getChildAt(groupPosition);
	}

	@Override
	public void onGroupExpand(int groupPosition) {
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
	}
	
	/*** Listener para iniciar el modo ejecucion ***/
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The child click opens the eating screen for that meal id; `MENU_EAT_REQUEST` then
		// reloads the dated menus in `onActivityResult`.
		final int mealId = mData[groupPosition].children[childPosition].getIdMeal();
		Intent i = new Intent(getActivity(), FitAppFoodEatingActivity.class);
		i.putExtra("mealId", mealId);
		getActivity().startActivityForResult(i, Utils.MENU_EAT_REQUEST);
			
		return true;
	}
	
	/*** Funciones de manejo de los Loaders ***/
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {		
		// Any other loader id gets a null loader.
		SQLiteCursorLoader loader = null;
		String[] projection;
		
		switch (id) {
			// Utils.MENUS_LOADER reads template menus (esPlantilla = 1). It feeds the picker list
			// and menuCursor.
			case Utils.MENUS_LOADER: // plantilla
				projection = new String[] {"_id", "nombre"};
				loader = new SQLiteCursorLoader(getActivity(), "menus", projection, "esPlantilla = 1", null, null, null, null);
				break;
			// Utils.USER_MENUS_LOADER reads menus with an assigned date (esPlantilla = 0) and maps
			// them onto the week.
			case Utils.USER_MENUS_LOADER: // con fecha asignada
				projection = new String[] {"_id", "nombre", "fecha"};
				loader = new SQLiteCursorLoader(getActivity(), "menus", projection, "esPlantilla = 0", null, null, null, null);
				break;
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case Utils.MENUS_LOADER:
				// The cursor is kept, not copied, because `showMenuList` moves through it later to
				// read ids and names by picker position.
				menuCursor = cursor;
				cursor.moveToFirst();
				ArrayList<String> list = new ArrayList<String>(cursor.getCount());
				for (int i = 0; i < cursor.getCount(); i++) {
					list.add(cursor.getString(1));
					cursor.moveToNext();
				}
				// Always last, so an empty template table still leaves one entry, and the index of
				// "none" is `count - 1`.
				list.add(getString(R.string.none)); // Anexamos el nulo al final
				
				menuAdapter = new ArrayAdapter<String>(getActivity(), R.layout.load_list_text, list);
				break;
			case Utils.USER_MENUS_LOADER:
				// The dated menus are mapped onto the week; each match starts its own meal load.
				searchForMenusOnWeek(cursor);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// No hacemos nada
	}	
	
	/*** Tareas asincronas ***/
	private class GetMealsOnMenuTask extends AsyncTask<Integer, Void, MealsOnMenu[]> {
		/**
		 * When true, `onPostExecute` also expands the group and starts the chain that stores the
		 * loaded meals as a new dated menu.
		 */
		private boolean insertAfter;
		/**
		 * Set in `doInBackground` from the second parameter and read again in `onPostExecute`.
		 */
		private int groupPosition;
		
		public GetMealsOnMenuTask(boolean p_insertAfter) {
			insertAfter = p_insertAfter;
		}
		
		@Override
		protected MealsOnMenu[] doInBackground(Integer... params) {
			// Expects two parameters: the menu `_id` whose meals are read, and the week index that
			// receives them.
			int menuSelected = params[0];
			groupPosition = params[1];

			List<MealsOnMenu> lista = new ArrayList<MealsOnMenu>();
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getActivity()).getReadableDatabase();
			
			String[] projections = {"_id", "hora"};
			// The ids go straight into the SQL text and are not bound as arguments.
			Cursor mealCursor = db.query("comidas", projections, "idMenu = " + menuSelected, null, null, null, null);
			
			mealCursor.moveToFirst();
			
			String allFoodProjection[] = {"_id", "nombre"};
			// The whole food table is read once and scanned per dish by `searchForFood` to find
			// the dish names.
			Cursor foodCursor = db.query("alimentos", allFoodProjection, null, null, null, null, null);
			
			String dishProjection[] = {"idAlimento", "cantidadProgKg", "cantidadProgLbs", "cantidadRealKg", "cantidadRealLbs"};
			Cursor cursor = null;
			
			for (int i = 0; i < mealCursor.getCount(); i++) {
    			MealsOnMenu meal = new MealsOnMenu(false);
    			meal.setIdMeal(mealCursor.getInt(0));
    			meal.setTime(mealCursor.getInt(1));
 
    			if (cursor != null)
    				cursor.close();
    			// The dish cursor of the previous meal is closed before the next one opens, and
    			// the last one is closed after the loop.
    			cursor = 
    					db.query("alimentosEnComida", dishProjection, "idComida = " + meal.getIdMeal(), null, null, null, null);
    			
    			cursor.moveToFirst();
    			for (int j = 0; j < cursor.getCount(); j++) {
    				MealDishes dish = new MealDishes();
    				dish.setIdDish(cursor.getInt(0));
    				// Reads columns 1 and 3 (`cantidadProgKg`, `cantidadRealKg`) as the planned
    				// and real quantities.
    				dish.setQuantityProg(cursor.getInt(1));
    				dish.setQuantityReal(cursor.getInt(3));
    				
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
			
			// An empty menu yields an empty array, not null, so the day counts as loaded and can
			// be expanded.
			MealsOnMenu[] array = new MealsOnMenu[lista.size()];
			return lista.toArray(array);
		}
		
		@Override
		protected void onPostExecute(MealsOnMenu[] result) {
			// Runs on the UI thread, so writing `mData` and notifying the adapter here does not
			// race the list's reads.
			mData[groupPosition].children = result;
			mAdapter.notifyDataSetChanged();
			
			// The insert chain starts only after the template meals are in `children`, because
			// `InsertMealsOnMenuTask` copies them from there.
			if (insertAfter) {
				performGroupClick(groupPosition, true);
				ContentValues cv = new ContentValues();
				cv.put("nombre", mData[groupPosition].name);
				cv.put("fecha", mData[groupPosition].menuTime);
				// `esPlantilla = 0` marks a dated copy, which `USER_MENUS_LOADER` reads; `fecha`
				// is the day's `menuTime`.
				cv.put("esPlantilla", 0);
				
				Log.d(FitAppMenuListFragment.this.getActivity().getClass().getSimpleName(), "Comidas obtenidas, insertamos menu desde cero");
				
				InsertMenuTask task = new InsertMenuTask(groupPosition);
				task.execute(cv);
			}
		}

		//Busqueda del nombre de la comida
		protected void searchForFood(Cursor foods, MealDishes dish) {
			// Linear scan from the first row; the first row with the same `_id` gives the name,
			// and a dish with no match keeps its previous name.
			if (foods != null) {
				foods.moveToFirst();
				for (int i = 0; i < foods.getCount(); i++) {
					if (foods.getInt(0) == dish.getIdDish()) {
						dish.setName(foods.getString(1));
						break;
					}
					foods.moveToNext();
				}
			}
		}
	}
	
	/**
	 * Inserts the new menu row and, on success, starts `InsertMealsOnMenuTask` for the same day
	 * index.
	 */
	private class InsertMenuTask extends AsyncTask<ContentValues, Void, Integer> {
		private int groupPosition;
		
		public InsertMenuTask(int p_groupPosition) {
			groupPosition = p_groupPosition;
		}
		
		@Override
		protected Integer doInBackground(ContentValues... params) {
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getActivity()).getWritableDatabase();
			int result = -1;
			
			// The single insert runs inside a transaction; `db.insert` itself returns -1 on
			// failure, and an exception also leaves `result` at -1.
			db.beginTransaction();
			
			try {
				result = (int)db.insert("menus", null, params[0]);
				
				db.setTransactionSuccessful();
			} catch(Exception e) {
				Log.d(getActivity().getClass().getSimpleName(), "Error insertando menu");
			} finally {
				db.endTransaction();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// On -1 the chain stops here, so the day keeps its loaded meals and an id of -1.
			if (result == -1)
				Toast.makeText(getActivity(),"Error salvando el menu",Toast.LENGTH_SHORT).show();
			else {
				Log.d(getActivity().getClass().getSimpleName(), "Menu insertado OK");
				InsertMealsOnMenuTask task = new InsertMealsOnMenuTask();
				task.execute(groupPosition);
			}
		}
	}
	
	// -1: Error, 1: Todo bien
	private class InsertMealsOnMenuTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Week index whose `children` are copied into the database.
		 */
		private int groupPosition;
		/**
		 * Set from the last `menus` row and written to `mData` in `onPostExecute`.
		 */
		private int idMenuSelected;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			groupPosition = params[0];
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getActivity()).getWritableDatabase();
			
			db.beginTransaction();
			
			try {
				String[] projection = {"_id"};
				// Takes the `_id` of the last row this query returns as the id of the menu that
				// `InsertMenuTask` just inserted.
				Cursor c = db.query("menus", projection, null, null, null, null, null);
				c.moveToLast();
				idMenuSelected = c.getInt(0);
				c.close();
				
				ContentValues cv = new ContentValues();
				// One `comidas` row is inserted per meal; the new ids are recovered afterwards
				// rather than taken from the return of `insert`.
				for (MealsOnMenu meal : mData[groupPosition].children) {
					cv.clear();
					cv.put("idMenu", idMenuSelected);
					cv.put("hora", meal.getTime());
					db.insert("comidas", null, cv);
				}
				
				Cursor cursor = db.query("comidas", projection, null, null, null, null, null);
				
				int mealsLength = mData[groupPosition].children.length;
				// Moves to the first of the last `mealsLength` rows, so with 10 rows after
				// inserting 3 it starts at position 7 and reads rows 7, 8 and 9 in loop order.
				int position = cursor.getCount() - mealsLength;
				cursor.moveToPosition(position);
				
				for (int i = 0; i < mealsLength; i++) {
					// The in-memory meals take the new ids, so later removals and the eating
					// screen use the copied rows.
					mData[groupPosition].children[i].setIdMeal(cursor.getInt(0));
					
					for (MealDishes dish : mData[groupPosition].children[i].getDishes()) {
						cv.clear();
						cv.put("idComida", cursor.getInt(0));
						cv.put("idAlimento", dish.getIdDish());
						cv.put("cantidadProgKg", dish.getQuantityProg());
						// The pound columns hold the gram quantity times `FitAppMenu.G_TO_OZ`.
						cv.put("cantidadProgLbs", dish.getQuantityProg() * FitAppMenu.G_TO_OZ);
						cv.put("cantidadRealKg", dish.getQuantityReal());
						cv.put("cantidadRealLbs", dish.getQuantityReal() * FitAppMenu.G_TO_OZ);
						
						db.insert("alimentosEnComida", null, cv);
					}
					
					cursor.moveToNext();
				}
				
				cursor.close();
				
				db.setTransactionSuccessful();
			} catch(Exception e) {
				return -1;
			} finally {
				db.endTransaction();
			}
			// Returns 1 after a committed transaction and -1 when anything threw, in which case
			// the transaction rolls back.
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The week array is written here, on the UI thread that reads it. The menu row was
			// inserted before this task, so the id stays set even if the meals were not.
			mData[groupPosition].id = idMenuSelected;
			if (result == -1)
				Toast.makeText(getActivity(), R.string.error_set_menu, Toast.LENGTH_SHORT).show();
			else {
				Log.d(getActivity().getClass().getSimpleName(), "Comidas insertadas OK");
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Deletes the day's menu, the dishes of its meals and the meals, all in one transaction. It
	 * then either starts loading a template to insert in its place or resets the day to empty.
	 */
	private class RemoveMenuTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * True when a template copy follows the deletion, false for a plain removal.
		 */
		private boolean insertAfter;
		private int groupPosition;
		/**
		 * Template `_id` handed on to `GetMealsOnMenuTask` when `insertAfter` is set.
		 */
		private int menuToInsert;
		
		public RemoveMenuTask(boolean p_insertAfter) {
			insertAfter = p_insertAfter;
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			menuToInsert = params[0];
			groupPosition = params[1];
			
			// The id and the meals are read from `mData` on the background thread; `children` must
			// be non-null here, because its length is read.
			int menuSelected = mData[groupPosition].id;
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getActivity()).getWritableDatabase();
			int menusDeleted = 0;
			int dishesDeleted = 0;
			int mealsDeleted = 0;
			
			db.beginTransaction();
			
			try {
				menusDeleted = db.delete("menus", "_id = " + menuSelected, null);
				Log.d(getActivity().getClass().getSimpleName(), menusDeleted + " menus eliminados");
				
				MealsOnMenu[] meals = mData[groupPosition].children;
				for (int i = 0; i < meals.length; i++) {
					// Dishes are deleted per meal, using the meal ids stored in `children`.
					dishesDeleted = db.delete("alimentosEnComida", "idComida = " + meals[i].getIdMeal(), null);
					Log.d(getActivity().getClass().getSimpleName(), dishesDeleted + " alimentos en comida eliminados");
				}
				
				mealsDeleted = db.delete("comidas", "idMenu = " + menuSelected, null);
				Log.d(getActivity().getClass().getSimpleName(), mealsDeleted + " comidas eliminadas");
				
				db.setTransactionSuccessful();
			} catch(Exception e) {
				Log.d(getActivity().getClass().getSimpleName(), "Error eliminando menu y comidas");
				// The transaction rolls back, so nothing was deleted
				menusDeleted = dishesDeleted = mealsDeleted = 0;
			} finally {
				db.endTransaction();
			}
			
			// A sum of 0 means nothing was deleted, and onPostExecute then does nothing, including
			// skipping any pending insert. dishesDeleted counts only the dishes of the last meal.
			return menusDeleted + dishesDeleted + mealsDeleted;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0)
				;
			else if (insertAfter) {
				Log.d(getActivity().getClass().getSimpleName(), "Menu eliminado, insertamos ahora");
				// Loads the template's meals; `true` makes that task insert them as the day's new
				// dated menu.
				GetMealsOnMenuTask task = new GetMealsOnMenuTask(true);
    			task.execute(menuToInsert, groupPosition);
			}
			else {
				// Colocamos los datos en "vacio" y reseteamos el menu
				mData[groupPosition].id = -1;
				// A null `children` makes `onGroupClick` ignore the day and makes the adapter
				// report no children.
				mData[groupPosition].children = null;
				mData[groupPosition].name = "";
				// The day is still flagged expanded, so a non-forced `performGroupClick` collapses
				// it and clears the flag.
				if (mData[groupPosition].isExpanded)
					performGroupClick(groupPosition, false);
				
				mAdapter.notifyDataSetChanged();
				
				Log.d(getActivity().getClass().getSimpleName(), "Menu eliminado correctamente");
			}
		}
	}
}
