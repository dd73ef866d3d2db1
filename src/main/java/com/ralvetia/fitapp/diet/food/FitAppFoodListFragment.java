/*
 * Shows rows of the "alimentos" table in a list, loaded through a SQLiteCursorLoader, with a
 * collapsible filter area that flips between a mode dropdown and a name search, and tabs that pick
 * the sort column. The fields selection and orderBy are shared state: the search text, the mode
 * dropdown and the tabs each rewrite one of them and restart the single loader, whose
 * onCreateLoader reads both, and onLoadFinished hands the new cursor to the adapter. Tapping a row
 * either returns the food id to a FitAppFoodSelectionActivity host or opens
 * FitAppFoodEatingActivity. Mode, query clauses, search text, flipper page, filter visibility and
 * tab survive recreation through the saved-state bundle.
 */
package com.ralvetia.fitapp.diet.food;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;

public class FitAppFoodListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, TabHost.OnTabChangeListener {

	/**
	 * Loaded once in onActivityCreated and reused by the search open and close buttons to slide
	 * the flipper sideways.
	 */
	private Animation slideLIn, slideLOut, slideRIn, slideROut;
	private EditText searchEdit;
	private ViewFlipper filterFlipper;
	/**
	 * selection is the WHERE clause and orderBy the ORDER BY clause passed to the loader; changing
	 * either has no effect until the loader is restarted.
	 */
	private String selection, orderBy;
	private LoaderManager loaderMng;
	private FoodListCursorAdapter adapter;
	/**
	 * filterDisplayed tracks whether the filter area is expanded; searching tracks whether the
	 * flipper shows the search page instead of the options page.
	 */
	private boolean filterDisplayed, searching;
	/**
	 * Tab tags; onTabChanged maps each one to a sort column, and the saved "tag" is one of them.
	 */
	private static final String BY_NAME = "BY NAME", PROTEINES_TAB = "PROTEINES TAB", CARBOHIDRATES_TAB = "CARBOHIDRATES TAB", FAT_TAB = "FAT TAB";
	private TabHost tabHost;
	/**
	 * Entries of the mode dropdown; an entry's index is stored as listMode, so this order must
	 * match MODE_ALL, MODE_CUSTOM and MODE_DEFAULT.
	 */
	private static final int[] FOOD_OPTIONS = { R.string.filter_all_option,
			R.string.filter_custom_option, R.string.filter_def_option };
	private static final int MODE_ALL = 0, MODE_CUSTOM = 1, MODE_DEFAULT = 2;
	private int listMode;
	private PopupWindow popupWindow;
	private final String[] foodOptions = new String[FOOD_OPTIONS.length];
	/**
	 * Decides both what a row click does and whether each row's eat button is shown.
	 */
	private boolean isSelectionActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		for (int i = 0; i < FOOD_OPTIONS.length; i++) {
			foodOptions[i] = getString(FOOD_OPTIONS[i]);
		}

		// Restoring the clauses here means the loader started below queries the same rows as
		// before recreation.
		if (savedInstanceState != null) {
			selection = savedInstanceState.getString("seleccion");
			listMode = savedInstanceState.getInt("modoLista");
			orderBy = savedInstanceState.getString("orden");
		} else {
			// Defaults match MODE_ALL and the BY_NAME tab: non-deleted foods sorted by name.
			selection = "eliminado = 0";
			listMode = MODE_ALL;
			orderBy = "nombre ASC";
		}

		loaderMng = getLoaderManager();
		// initLoader reuses a loader already registered under this id, or creates one through
		// onCreateLoader with the clauses just set.
		loaderMng.initLoader(Utils.FOOD_LOADER, null, this);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() instanceof FitAppFoodSelectionActivity)
			isSelectionActivity = true;

		// The adapter starts without a cursor; onLoadFinished supplies one.
		adapter = new FoodListCursorAdapter(getActivity(), null);
		// Assign the cursor adapter to the ListView
		getListView().setAdapter(adapter);

		slideLIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.in_from_left);
		slideLOut = AnimationUtils.loadAnimation(getActivity(),
				R.anim.out_to_left);
		slideRIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.in_from_right);
		slideROut = AnimationUtils.loadAnimation(getActivity(),
				R.anim.out_to_right);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.foods_list, container, false);

		searchEdit = (EditText) view.findViewById(R.id.searchEdit);
		// The text is restored below from the fragment's own state; the view's restore would fire
		// the watcher and replace the restored selection with a name search.
		searchEdit.setSaveEnabled(false);
		String tag;

		if (savedInstanceState != null) {
			searching = savedInstanceState.getBoolean("buscando");
			filterDisplayed = savedInstanceState.getBoolean("filtrando");
			tag = savedInstanceState.getString("tag");
			// The text watcher is attached further down, so this setText does not run searchFood
			// and the selection restored in onCreate is kept.
			searchEdit.setText(savedInstanceState.getString("busqueda"));
		} else {
			searching = false;
			filterDisplayed = false;
			tag = BY_NAME;

		}

		filterFlipper = (ViewFlipper) view
				.findViewById(R.id.filterLayoutFlipper);

		// Final because the click listener swaps this button's arrow drawable.
		final Button showFilters = (Button) view.findViewById(R.id.filterToggle);
		showFilters.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation anim;

				// When hiding, the flipper is set GONE only in onAnimationEnd so the scroll-up
				// stays visible; when showing, it is made VISIBLE before the animation starts,
				// since a GONE view draws nothing.
				if (filterDisplayed) {
					anim = AnimationUtils.loadAnimation(v.getContext(),
							R.anim.scrollup_out);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							filterFlipper.setVisibility(View.GONE);

						}
					});

					// Drops any animation still held on the flipper, including a fill-after one,
					// before the new one starts.
					filterFlipper.clearAnimation();
					filterFlipper.startAnimation(anim);

					filterDisplayed = false;
					showFilters
							.setCompoundDrawablesWithIntrinsicBounds(
									getResources().getDrawable(
											R.drawable.arrow_down_white), null,
									null, null);
				} else {
					anim = AnimationUtils.loadAnimation(v.getContext(),
							R.anim.scrolldown_in);
					anim.setFillAfter(true);
					filterFlipper.clearAnimation();
					filterFlipper.setVisibility(View.VISIBLE);

					filterFlipper.startAnimation(anim);

					filterDisplayed = true;
					showFilters
							.setCompoundDrawablesWithIntrinsicBounds(
									getResources().getDrawable(
											R.drawable.arrow_right_white), null,
									null, null);
				}

			}

		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each edit runs a new query; an empty text gives LIKE '%%', which matches any
			// non-null name.
			@Override
			public void afterTextChanged(Editable s) {
				searchFood(s.toString());
			}
		});

		ImageView search = (ImageView) view.findViewById(R.id.foodSearch);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search page is the flipper's next child; closing reverses the slide
				// direction and goes back with showPrevious.
				searching = true;
				filterFlipper.setInAnimation(slideRIn);
				filterFlipper.setOutAnimation(slideLOut);
				filterFlipper.showNext();
				searchEdit.requestFocus();
			}
		});

		ImageView close = (ImageView) view.findViewById(R.id.searchClose);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searching = false;
				filterFlipper.setInAnimation(slideLIn);
				filterFlipper.setOutAnimation(slideROut);
				filterFlipper.showPrevious();
			}
		});

		Button addButton = (Button) view.findViewById(R.id.foodAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The request is started by the host activity, so the result is delivered to the
				// activity rather than directly to this fragment.
				getActivity().startActivityForResult(
						new Intent(getActivity(), FitAppFoodEditorActivity.class), 
						Utils.NEW_FOOD_REQUEST);
			}
		});

		Button optionsButton = (Button) view.findViewById(R.id.foodOptions);
		optionsButton.setOnClickListener(optionsListener);
		// listMode indexes foodOptions, so the label matches a restored mode.
		optionsButton.setText(foodOptions[listMode]);

		if (filterDisplayed) {
			filterFlipper.setVisibility(View.VISIBLE);
			showFilters.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.arrow_right_white), null, null,
					null);

			// The flipper starts on its first child after inflation, so one showNext is enough to
			// return to the search page; it is the same with the filter area hidden.
			if (searching)
				filterFlipper.showNext();
		} else {
			filterFlipper.setVisibility(View.GONE);
			if (searching)
				filterFlipper.showNext();
			showFilters.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.arrow_down_white), null, null, null);
		}

		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup();

		// All four tabs share the same content view; only the sort order of the one list changes.
		tabHost.addTab(tabHost
				.newTabSpec(BY_NAME)
				.setIndicator(
						createTabView(view.getContext(),
								getString(R.string.food_by_name)))
				.setContent(android.R.id.tabcontent));

		tabHost.addTab(tabHost
				.newTabSpec(PROTEINES_TAB)
				.setIndicator(
						createTabView(view.getContext(),
								getString(R.string.proteines)))
				.setContent(android.R.id.tabcontent));

		tabHost.addTab(tabHost
				.newTabSpec(CARBOHIDRATES_TAB)
				.setIndicator(
						createTabView(view.getContext(),
								getString(R.string.carbohidrates)))
				.setContent(android.R.id.tabcontent));

		tabHost.addTab(tabHost
				.newTabSpec(FAT_TAB)
				.setIndicator(
						createTabView(view.getContext(),
								getString(R.string.fat)))
				.setContent(android.R.id.tabcontent));

		// Set before the listener is attached, so restoring the tab does not call onTabChanged;
		// orderBy was already restored in onCreate.
		tabHost.setCurrentTabByTag(tag);

		tabHost.setOnTabChangedListener(this);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onCreate and onCreateView.
		outState.putString("seleccion", selection);
		outState.putInt("modoLista", listMode);
		outState.putString("orden", orderBy);
		outState.putBoolean("buscando", searching);
		outState.putBoolean("filtrando", filterDisplayed);
		// The search text is saved here rather than by the view: the view's own restore would fire
		// afterTextChanged, which rebuilds the selection from it.
		outState.putString("busqueda", searchEdit.getText().toString());
		outState.putString("tag", tabHost.getCurrentTabTag());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each of these results can change the table, so a successful one reloads the list; other
		// request codes and cancelled results are ignored.
		switch (requestCode) {
		case Utils.NEW_FOOD_REQUEST:
		case Utils.BACKUP_PICK_REQUEST:
		case Utils.FOOD_CSV_PICK_REQUEST:
			if (resultCode == Activity.RESULT_OK)
				loaderMng.restartLoader(Utils.FOOD_LOADER, null, this);
			break;
		}
	}

	private static View createTabView(final Context context, final String text) {
		// Inflated without a parent because the TabHost attaches the indicator view itself.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * The name clause replaces the whole selection, so any creadoPorUsuario condition from the
	 * current mode is dropped. Example: typing bread's gives nombre LIKE '%bread''s%'.
	 */
	public void searchFood(String query) {

		// Quotes are doubled so the text stays inside the SQL literal
		selection = "eliminado = 0 AND nombre LIKE '%"
				+ query.replace("'", "''") + "%'";
		loaderMng.restartLoader(Utils.FOOD_LOADER, null, this);
	}

	/**
	 * Rebuilds selection from listMode alone, replacing any search clause; an unknown mode leaves
	 * selection as it was but the loader still restarts.
	 */
	protected void processFilters() {

		switch (listMode) {
		case MODE_ALL:
			selection = "eliminado = 0";
			break;
		case MODE_CUSTOM:
			selection = "eliminado = 0 AND creadoPorUsuario = 1";
			break;
		case MODE_DEFAULT:
			selection = "eliminado = 0 AND creadoPorUsuario = 0";
			break;
		}

		loaderMng.restartLoader(Utils.FOOD_LOADER, null, this);
	}

	@Override
	public void onTabChanged(String tabId) {

		// Nutrient tabs sort descending on the Kg columns so the richest foods come first; an
		// unknown tag keeps the previous order.
		if (tabId.equals(BY_NAME))
			orderBy = "nombre ASC";
		else if (tabId.equals(PROTEINES_TAB))
			orderBy = "proteinasKg DESC";
		else if (tabId.equals(CARBOHIDRATES_TAB))
			orderBy = "carbohidratosKg DESC";
		else if (tabId.equals(FAT_TAB))
			orderBy = "grasasKg DESC";

		loaderMng.restartLoader(Utils.FOOD_LOADER, null, this);
	}

	/**
	 * Caches a row's child views in its tag so bindView looks them up once per inflated row rather
	 * than on every bind.
	 */
	static class ViewHolder {
		TextView nombre;
		TextView calorias;
		TextView proteinas;
		TextView carbohidratos;
		TextView grasas;
		TextView descripcion;
		ImageView button;
	}

	private View.OnClickListener optionsListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// The tapped position becomes listMode directly, relying on FOOD_OPTIONS order
			// matching the MODE constants.
			showDropDownPopup(v, foodOptions,
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							((Button) v).setText(foodOptions[pos]);
							listMode = pos;
							processFilters();
							// popupWindow holds the most recently shown popup, which is the one
							// this listener belongs to.
							popupWindow.dismiss();
						}
					});
		}
	};

	private void showDropDownPopup(View v, String[] data,
			AdapterView.OnItemClickListener clickListener) {
		LayoutInflater layoutInflater = (LayoutInflater) v.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_dropdown, null);

		ListView listView = (ListView) popupView.findViewById(R.id.listPopup);
		listView.setAdapter(new ArrayAdapter<String>(v.getContext(),
				R.layout.dropdown_text, data));
		listView.setOnItemClickListener(clickListener);

		// Measuring with an unspecified spec gives the list's natural width, used as the popup
		// width.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Focusable so the popup receives touches; with the background and outside-touch set
		// below, a tap outside dismisses it.
		popupWindow = new PopupWindow(popupView, popupView.getMeasuredWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setBackgroundDrawable(v.getContext().getResources()
				.getDrawable(R.drawable.popup_filter_grey));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(v);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Column 0 is _id in the loader's projection.
		Cursor c = adapter.getCursor();
		c.moveToPosition(position);
		int idFood = c.getInt(0);
		
		if (isSelectionActivity) {
			FitAppFoodSelectionActivity activity = (FitAppFoodSelectionActivity) getActivity();
			
			Intent i = new Intent();
			i.putExtra("idFoodSelected", idFood);
			// The host's getItemSelected value is passed back alongside the chosen id.
			i.putExtra("foodPositions", activity.getItemSelected());
			activity.setResult(Activity.RESULT_OK, i);
			activity.finish();
			// Called right after finish so the zoom exit replaces the default closing transition.
			activity.overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
		} else {
			Intent i = new Intent(getActivity(), FitAppFoodEatingActivity.class);
			i.putExtra("foodId", idFood);
			startActivity(i);
		}
	}
	
	private class FoodListCursorAdapter extends CursorAdapter {

		private LayoutInflater inflater;

		public FoodListCursorAdapter(Context context, Cursor c) {
			// The flag makes the adapter re-query when the cursor reports a content change.
			super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder holder = (ViewHolder) view.getTag();

			if (holder == null) {
				holder = new ViewHolder();
				holder.nombre = (TextView) view.findViewById(R.id.foodName);
				holder.descripcion = (TextView) view
						.findViewById(R.id.foodDescription);
				holder.calorias = (TextView) view
						.findViewById(R.id.foodCalories);
				holder.proteinas = (TextView) view
						.findViewById(R.id.foodProteins);
				holder.carbohidratos = (TextView) view
						.findViewById(R.id.foodCarbo);
				holder.grasas = (TextView) view.findViewById(R.id.foodFat);
				holder.button = (ImageView) view.findViewById(R.id.foodEatBtn);

				view.setTag(holder);
			}

			// Indexes follow the projection in onCreateLoader: 1 nombre, 2 descripcion, 3
			// proteinasKg, 5 carbohidratosKg, 7 grasasKg, 9 caloriasKg; reordering the projection
			// requires updating these.
			holder.nombre.setText(cursor.getString(1));
			holder.descripcion.setText(cursor.getString(2));
			holder.calorias.setText(getString(R.string.calories) + ": "
					+ cursor.getInt(9));
			holder.proteinas.setText(getString(R.string.proteines) + ": "
					+ cursor.getInt(3));
			holder.carbohidratos.setText(getString(R.string.carbohidrates)
					+ ": " + cursor.getInt(5));
			holder.grasas.setText(getString(R.string.fat) + ": "
					+ cursor.getInt(7));
			
			// Both branches are needed because recycled rows keep the visibility set by their
			// previous bind.
			if (isSelectionActivity)
				holder.button.setVisibility(View.GONE);
			else
				holder.button.setVisibility(View.VISIBLE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.foods_list_item, parent, false);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Column positions here are what bindView and onListItemClick read by index.
		String[] projection = { "_id", "nombre",
				"descripcion", "proteinasKg",
				"proteinasLbs", "carbohidratosKg",
				"carbohidratosLbs", "grasasKg",
				"grasasLbs", "caloriasKg",
				"caloriasLbs", "descripcion",
				"creadoPorUsuario" };

		// The clauses are read only when a loader is created, which is why every change to them is
		// followed by restartLoader.
		return new SQLiteCursorLoader(getActivity(),
				"alimentos", projection, selection, null, null, null,
				orderBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the previous cursor; the loader manages the cursors it
		// delivers.
		adapter.swapCursor(cursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases the cursor.
		adapter.swapCursor(null);
	}
}
