package com.ralvetia.fitapp.routine.exercises;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;

import java.util.List;

/**
 * List of exercises read from the "ejercicios" table through loader 2. It is filtered by muscle
 * group, exercise type and list mode, or by name search. The rows either open the trainer or,
 * inside FitAppExerciseSelectionActivity, return the chosen exercise id.
 */
public class FitAppExerciseListFragment extends ListFragment implements
		LoaderCallbacks<Cursor> {

	private ExercisesListCursorAdapter adapter;

	private EditText searchEdit;
	private Button groupFilter;

	/** Valor de la lista donde se almacenarán los IDs de los filtros de la tabla */
	private int[] filterSelected;
	/** Ventana de filtro de busqueda */
	private ViewFlipper filterFlipper;
	/** Ventana de filtro actualmente mostrada o no */
	private boolean filterDisplayed;
	/** Ventana de búsqueda actualmente mostrada o no */
	private boolean searching;

	/** Modo en el cual se debe mostrar la lista */
	private int listMode;
	/** Animación entrada hacia la izquierda */
	private Animation slideLIn;
	/** Animación salida hacia la izquierda */
	private Animation slideLOut;
	/** Animación entrada hacia la derecha */
	private Animation slideRIn;
	/** Animación salida hacia la derecha */
	private Animation slideROut;

	/** Opciones de tipo de ejercicio a mostrar */
	private final static int[] EXERCISE_OPTIONS = new int[] {
			R.string.filter_all_option, R.string.filter_custom_option,
			R.string.filter_def_option };
	/** Array de cadenas donde se guardan las opciones del selector */
	private final String[] exerciseOptions = new String[EXERCISE_OPTIONS.length];

	/** Tipos de ejercicio a mostrar */
	private final static int[] EXERCISE_TYPES = new int[] { R.string.all,
			R.string.ex_type_reps_weight, R.string.ex_type_reps,
			R.string.ex_type_cardio };
	/** Array de cadenas donde se guardan los tipos de ejercicio */
	private String[] exerciseTypes = new String[EXERCISE_TYPES.length];

	/** Grupos musculares a mostrar */
	private final static int[] MUSCLE_GROUPS = new int[] { R.string.none,
			R.string.shoulder_group, R.string.back_group, R.string.chest_group,
			R.string.triceps_group, R.string.forearm_group, R.string.biceps_group, R.string.abdominal_group,
			R.string.buttocks_group, R.string.upper_leg_group, R.string.lower_leg_group };
	/** Array de cadenas donde se guardan los grupos musculares */
	private String[] muscleGroups = new String[MUSCLE_GROUPS.length];

	/** Modo en el cual la lista debe mostrar todos los ejercicios */
	private static final int MODE_ALL = 0;
	/** Modo en el cual la lista debe mostrar solo ejercicios definidos por el usuario */
	private static final int MODE_CUSTOM = 1;
	/** Modo en el cual la lista debe mostrar solo ejercicios definidos por defecto */
	private static final int MODE_DEFAULT = 2;

	/** Texto con las propiedades de selección de los ejercicios */
	private String selection;

	/** Ventana emergente en la que se muestran listas desplegables */
	private PopupWindow popupWindow;
	/** Diálogo donde se muestra el cuerpo humano para seleccionar el selecciona el grupo muscular */
	private Dialog bodyDialog;

	private boolean isSelectionActivity = false;
	
	private LoaderManager loaderMng;
	
	/**
	 * Listener del botón Opción que muestra un menú desplegable con las
	 * diferentes opciones de ejercicio.
	 */
	private OnClickListener optionsListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Mostrar la ventana desplegable de selección de las opciones
			showDropDownPopup(v, exerciseOptions, new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					((Button)v).setText(exerciseOptions[pos]);
					// The popup position is used directly as the mode. This works because
					// EXERCISE_OPTIONS is ordered as MODE_ALL, MODE_CUSTOM, MODE_DEFAULT.
					listMode = pos;
					processFilters();
					popupWindow.dismiss();
				}
			});
		}
	};

	/**
	 * Listener del botón de Filtrar por grupo muscular muestra el cuerpo humano
	 * para que el usuario seleccione el grupo muscular de filtro deseado.
	 */
	private OnClickListener filterGroupListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Mostrar el cuerpo humano con el diálogo
			FitAppBodyView view = new FitAppBodyView(getActivity());
			List<Button> bodyParts = view.getBodyParts();
			for (Button part : bodyParts) {
				part.setOnClickListener(bodyPartListener);
			}
			bodyDialog = new Dialog(getActivity(), R.style.BodyDialogTheme);
			bodyDialog.setContentView(view);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(bodyDialog.getWindow().getAttributes());
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			bodyDialog.show();
			// The attributes are applied after show(), once the dialog window exists with its
			// theme values. Only the width changes to full screen.
			bodyDialog.getWindow().setAttributes(lp);
		}
	};

	/**
	 * Listener del botón de Filtrar por tipo de ejercicio muestra una ventana
	 * emergente donde se muestran las diferentes opciones y seleccionar la
	 * apropiada.
	 */
	private OnClickListener filterTypeListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			showDropDownPopup(v, exerciseTypes, new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					((Button)v).setText(exerciseTypes[pos]);
					// The position in exerciseTypes is stored as-is and later compared with
					// idTipoEjercicio. Position 0 ("all") therefore removes the type filter.
					filterSelected[1] = pos;
					processFilters();
					popupWindow.dismiss();
					popupWindow = null;
				}
			});
		}
	};

	/**
	 * Listener de las partes del cuerpo que filtra los ejercicios según el
	 * grupo muscular seleccionado.
	 */
	private OnClickListener bodyPartListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recuperar el valor del tag que indica el grupo muscular
			int pos = (Integer) v.getTag();
			filterSelected[0] = pos;
			processFilters();
			bodyDialog.dismiss();
			bodyDialog = null;
			// Runs after dismiss, reading the value stored above, so the button label matches the
			// applied filter.
			groupFilter.setText(muscleGroups[filterSelected[0]]);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cargar el arry de opciones de tipo de ejercicios y tipos de ejercicio
		int i;
		for (i = 0; i < EXERCISE_OPTIONS.length; i++) {
			exerciseOptions[i] = getString(EXERCISE_OPTIONS[i]);
		}
		for (i = 0; i < EXERCISE_TYPES.length; i++) {
			exerciseTypes[i] = getString(EXERCISE_TYPES[i]);
		}
		for (i = 0; i < MUSCLE_GROUPS.length; i++) {
			muscleGroups[i] = getString(MUSCLE_GROUPS[i]);
		}
		// Recuperar las propiedades o bien crearlas si no existen
		if (savedInstanceState != null) {
			// Index 0 holds the muscle group and index 1 the exercise type. Both are positions in
			// muscleGroups and exerciseTypes, and 0 means no filter.
			filterSelected = savedInstanceState.getIntArray("filtros");
			selection = savedInstanceState.getString("seleccion");
			listMode = savedInstanceState.getInt("modoLista");
		} else {
			// Starts with no group filter, no type filter and all exercises, matching the
			// "eliminado = 0" selection below.
			filterSelected = new int[2];
			filterSelected[0] = 0;
			filterSelected[1] = 0;
			selection = "eliminado = 0";
			listMode = MODE_ALL;
		}
		
		// Inicializar y configurar el loader de la lista
		loaderMng = getLoaderManager();
		// Loader id 2 is the same id that every restartLoader call uses. onCreateLoader reads the
		// selection field, so selection must be set before this call. That is why the filters are
		// restored or defaulted above.
		loaderMng.initLoader(Utils.EXERCISES_LOADER, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Averiguar si es llamado desde el selector de ejercicios
		if (getActivity() instanceof FitAppExerciseSelectionActivity) {
			isSelectionActivity = true;
		}
		// Crear un adapter para la lista
		adapter = new ExercisesListCursorAdapter(getActivity(), null);
		getListView().setAdapter(adapter);
		// Cargar las animaciones
		slideLIn = AnimationUtils
				.loadAnimation(getActivity(), R.anim.in_from_left);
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
		// Cargar la vista
		View view = inflater.inflate(R.layout.exercises_list, container, false);
		// Inicializar botones y elementos de la vista
		searchEdit = (EditText) view.findViewById(R.id.searchEdit);
		// Configurar variables de filtros si se ha modificado al cambiar el
		// tamaño
		if (savedInstanceState != null) {
			searching = savedInstanceState.getBoolean("buscando");
			filterDisplayed = savedInstanceState.getBoolean("filtrando");
			searchEdit.setText(savedInstanceState.getString("busqueda"));
		} else {
			searching = false;
			filterDisplayed = false;
		}
		filterFlipper = (ViewFlipper) view
				.findViewById(R.id.filterLayoutFlipper);
		// Configurar el botón de despegable de filtros
		final Button showFilters = (Button) view.findViewById(R.id.filterToggle);
		showFilters.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mostrar u ocultas los filtros
				if (filterDisplayed) {
					// Preparar animación
					Animation flipAnimation = AnimationUtils.loadAnimation(
							v.getContext(), R.anim.scrollup_out);
					// Fill-after keeps the flipper at the end frame of the slide until it is
					// hidden.
					flipAnimation.setFillAfter(true);
					flipAnimation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// Nada
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
							// Nada
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							// The flipper is hidden only when the animation ends. Setting GONE
							// earlier would cut the slide-up short.
							filterFlipper.setVisibility(View.GONE);
						}
					});
					// Iniciar la animación
					filterFlipper.clearAnimation();
					filterFlipper.startAnimation(flipAnimation);
					filterDisplayed = false;
					showFilters.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.arrow_down_white), null, null, null);
				} else {
					// Preparar la animación
					Animation flipAnimation = AnimationUtils.loadAnimation(
							v.getContext(), R.anim.scrolldown_in);
					flipAnimation.setFillAfter(true);
					// Iniciar la animación
					filterFlipper.clearAnimation();
					// It must be visible before the animation starts, or the slide-down would not
					// be drawn.
					filterFlipper.setVisibility(View.VISIBLE);
					filterFlipper.startAnimation(flipAnimation);
					filterDisplayed = true;
					showFilters.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.arrow_right_white), null, null, null);
				}
			}
		});
		
		// Añadir un Listener de modificación de texto al EditText de búsqueda
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Buscar en la lista
				searchExercises(s.toString());
			}
		});
		// Configurar los botones de búsqueda
		ImageView search = (ImageView) view.findViewById(R.id.exerciseSearch);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searching = true;
				filterFlipper.setInAnimation(slideRIn);
				filterFlipper.setOutAnimation(slideLOut);
				filterFlipper.showNext();
				searchEdit.requestFocus();
			}
		});
		ImageView close = (ImageView) view.findViewById(R.id.searchClose);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searching = false;
				filterFlipper.setInAnimation(slideLIn);
				filterFlipper.setOutAnimation(slideROut);
				filterFlipper.showPrevious();
			}
		});
		// Configurar el filtro de grupos musculares
		groupFilter = (Button) view.findViewById(R.id.exerciseGroupFilter);
		groupFilter.setOnClickListener(filterGroupListener);
		// Relies on filterSelected having been set in onCreate, which runs before onCreateView.
		groupFilter.setText(muscleGroups[filterSelected[0]]);
		// Configurar el botón de añadir ejercicio
		Button addButton = (Button) view.findViewById(R.id.exerciseAdd);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mostrar la pantalla de edición de ejercicios
				Intent intent = new Intent(getActivity(),
						FitAppExerciseEditorActivity.class);
				// Started from the activity with request code 4, so the result reaches the
				// activity first. Code 4 is one of the codes onActivityResult here treats as a
				// data change.
				getActivity().startActivityForResult(intent, Utils.NEW_EXERCISE_REQUEST);
			}
		});
		// Configurar el botón de modo
		Button optionsButton = (Button) view.findViewById(R.id.exerciseOptions);
		optionsButton.setOnClickListener(optionsListener);
		optionsButton.setText(exerciseOptions[listMode]);
		// Configurar el filtro de tipos de ejercicios
		Button typeFilterButton = (Button) view
				.findViewById(R.id.exerciseTypeFilter);
		typeFilterButton.setOnClickListener(filterTypeListener);
		typeFilterButton.setText(exerciseTypes[filterSelected[1]]);
		// Configurar la visibilidad de los filtros
		if (filterDisplayed) {
			filterFlipper.setVisibility(View.VISIBLE);
			showFilters.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.arrow_right_white), null, null, null);
			// The flipper is recreated showing its first child. showNext brings back the search
			// child when the user was searching before the view was rebuilt.
			if(searching){
				filterFlipper.showNext();
			}
		} else {
			filterFlipper.setVisibility(View.GONE);
			showFilters.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.arrow_down_white), null, null, null);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Guardar las propiedades de filtros
		outState.putIntArray("filtros", filterSelected);
		outState.putString("seleccion", selection);
		outState.putInt("modoLista", listMode);
		// Guardar los datos del despegable y edittext de búsqueda
		outState.putBoolean("buscando", searching);
		outState.putBoolean("filtrando", filterDisplayed);
		// The search text is saved apart from selection. Restoring it with setText in onCreateView
		// fires afterTextChanged, which runs the search again.
		outState.putString("busqueda", searchEdit.getText().toString());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Recuperar la información del ejercicio correspondiente y mostrarla en
		// el entrenador
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(position);
		// Column 0 is "_id", the first entry of the projection in onCreateLoader.
		int idEx = cursor.getInt(0);
		// Comrpoabar si es una actividad para seleccionar ejercicios.
		if (isSelectionActivity) {
			FitAppExerciseSelectionActivity activity = (FitAppExerciseSelectionActivity) getActivity();
			Intent intent = new Intent();
			intent.putExtra("exerciseSelected", idEx);
			// Passes back which item the selection activity was filling, so the caller can place
			// the exercise.
			intent.putExtra("viewSelected",
					activity.getItemSelected());
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else {
			// Ejercucar la activity del entrenador
			Intent intent = new Intent(getActivity(),
					FitAppExercisePerformActivity.class);
			intent.putExtra("exerciseId", idEx);
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Request codes 4, 8 and 9 mean the exercise data may have changed. The loader is
		// restarted with the current selection, keeping the active filters.
		if((requestCode == Utils.NEW_EXERCISE_REQUEST || requestCode == Utils.BACKUP_PICK_REQUEST || requestCode == Utils.EX_CSV_PICK_REQUEST) && resultCode == Activity.RESULT_OK){
			// Se ha realizado una actualización por lo que se actualiza la lista
			loaderMng.restartLoader(Utils.EXERCISES_LOADER, null, this);
		}
	}

	/**
	 * Método que crea el filtro de búsqueda y actualiza la lista de ejercicios
	 * 
	 * @param query
	 *            El criterio de búsqueda
	 */
	public void searchExercises(String query) {
		// Escapar las comillas simples para no romper la sentencia SQL
		selection = "eliminado = 0 AND nombre LIKE '%"
				+ query.replace("'", "''") + "%'";
		// This replaces the whole selection with the name condition, so the group, type and mode
		// filters are not part of a search query. Example: the text O'Neil becomes "nombre LIKE
		// '%O''Neil%'".
		loaderMng.restartLoader(Utils.EXERCISES_LOADER, null, this);
	}

	/**
	 * Método que construye la selección de ejercicios a partir de los filtros
	 * de grupo muscular, tipo de ejercicio y modo de lista, y reinicia el
	 * loader para refrescar la lista.
	 */
	protected void processFilters() {
		// Inicializar el string
		selection = null;
		// Comprobar si hay algún filtro aplicado
		if (filterSelected[0] != 0
				&& filterSelected[1] != 0) {
			// Example: group 3, type 2 and MODE_CUSTOM give "eliminado = 0 AND idGrupoMuscular = 3
			// AND idTipoEjercicio = 2 AND creadoPorUsuario = 1".
			selection = "eliminado = 0 AND idGrupoMuscular = "
					+ filterSelected[0] + " AND idTipoEjercicio = "
					+ filterSelected[1];
		} else if (filterSelected[0] != 0) {
			selection = "eliminado = 0 AND idGrupoMuscular = "
					+ filterSelected[0];
		} else if (filterSelected[1] != 0) {
			selection = "eliminado = 0 AND idTipoEjercicio = "
					+ filterSelected[1];
		}
	
		// Comprobar en qué modo aplicar la búsqueda
		if (selection != null && listMode != MODE_ALL) {
			// A mode other than MODE_ALL needs a joining AND, because the switch below only
			// appends the creadoPorUsuario condition.
			selection += " AND ";
		} else if (selection == null && listMode != MODE_ALL) {
			// With no group or type filter, the mode condition still needs the deleted-rows guard
			// in front of it.
			selection = "eliminado = 0 AND ";
		}
	
		switch (listMode) {
		case MODE_CUSTOM:
			selection += "creadoPorUsuario" + " = 1";
			break;
		case MODE_DEFAULT:
			selection += "creadoPorUsuario" + " = 0";
			break;
		}
	
		// Only reached when both filters are 0 and the mode is MODE_ALL, since every other path
		// has already built a string.
		if (selection == null) {
			selection = "eliminado = 0";
		}
		// Reiniciar el Loader para que busque los datos contemplando los ltimos cambios
		loaderMng.restartLoader(Utils.EXERCISES_LOADER, null, this);
	}

	/**
	 * Método que muestra una ventana emergente con un menú desplegable de
	 * opciones y asigna un callback listener cuando pseude una opción.
	 * 
	 * @param v
	 *            La vista donde deberá desplegarse el listado
	 * @param data
	 *            Los datos a mostrar en el listado
	 * @param listener
	 *            El listener que debe escuchar el listado (Sobreescribir el
	 *            método onItemClick)
	 */
	private void showDropDownPopup(View v, String[] data,
			OnItemClickListener listener) {
		LayoutInflater inflater = (LayoutInflater) v.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_dropdown, null);
		ListView listView = (ListView) popupView.findViewById(R.id.listPopup);
		listView.setAdapter(new ArrayAdapter<String>(v.getContext(),
				R.layout.dropdown_text, data));
		listView.setOnItemClickListener(listener);
		// Measuring with unspecified sizes gives the width the content needs, and the popup is
		// created with that width.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// A focusable popup receives the list clicks. Together with outside touch, tapping
		// elsewhere closes it.
		popupWindow = new PopupWindow(popupView,
				popupView.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.popup_filter_grey));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(v);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[] { "_id",
				"nombre", 
				"descripcion", 
				"idGrupoMuscular", 
				"idTipoEjercicio",
				"creadoPorUsuario" };
		// Preparar un SQLiteCursorLoader con la selección indicada
		return new SQLiteCursorLoader(getActivity(),
				"ejercicios", projection, selection,
				null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Sustituir el cursor en el adapter
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Restablecer el cursor del adapter
		adapter.swapCursor(null);
	}

	private class ExercisesListCursorAdapter extends CursorAdapter {

		private LayoutInflater inflater;

		public ExercisesListCursorAdapter(Context context, Cursor cursor) {
			// With this flag the adapter registers a content observer on the cursor it holds.
			super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A recycled view already carries its ViewHolder, so the lookups run only once per
			// inflated row.
			ViewHolder holder = (ViewHolder) view.getTag();
			if(holder == null){
				holder = new ViewHolder();
				holder.nombre = (TextView) view.findViewById(R.id.exerciseName);
				holder.descripcion = (TextView) view.findViewById(R.id.exerciseDescription);
				holder.button = (ImageView) view.findViewById(R.id.exercisePerform);
				
				view.setTag(holder);
			}
			// Columns 1 and 2 are "nombre" and "descripcion" in the projection order.
			holder.nombre.setText(cursor.getString(1));
			holder.descripcion.setText(cursor.getString(2));
			// The perform icon is hidden when picking an exercise, since a row click there returns
			// a result instead of opening the trainer.
			if(isSelectionActivity){
				holder.button.setVisibility(View.GONE);
			} else {
				holder.button.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.exercise_list_item, parent, false);
		}
	}

	static class ViewHolder {
		TextView nombre;
		TextView descripcion;
		ImageView button;
	}
}
