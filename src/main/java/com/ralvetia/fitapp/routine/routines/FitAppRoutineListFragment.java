/*
 * Shows the current week, Monday to Sunday, as an expandable list: each day is a group holding the
 * non-template routine dated that day, and that routine's exercises are its children. Two cursor
 * loaders feed it. The template loader fills the pick list, and the user-routine loader places
 * dated routines on days, after which a background task loads each routine's exercises. Assigning
 * a template runs a chain of tasks: remove the old routine, read the template's exercises, insert
 * a new routine, then insert the copied exercises. The seven-entry mData array is the shared state
 * read by the adapter and written by the loaders, listeners and tasks.
 */
package com.ralvetia.fitapp.routine.routines;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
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
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.routine.ExerciseOnRoutine;
import com.ralvetia.fitapp.routine.exercises.FitAppExercisePerformActivity;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.loader.SQLiteCursorLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FitAppRoutineListFragment extends Fragment implements
		OnGroupClickListener, OnChildClickListener, OnGroupExpandListener, OnGroupCollapseListener, LoaderCallbacks<Cursor> {

	/**
	 * Bundle key for the group that was expanded when state was saved; -1 is stored when none was.
	 */
	private static final String CURRENTGROUP_TAG = "currentGroup";

	/**
	 * Index of the last group toggled through performGroupClick, or -1 if none; used to save and
	 * restore the expanded group.
	 */
	private int mLastClickedGroup = -1;
	private RoutinesListAdapter mAdapter;
	private ExpandableListView mListView;
	/**
	 * One entry per weekday; index 0 is Monday and index 6 is Sunday, filled by
	 * processCurrentWeek.
	 */
	private RoutineData[] mData;
	/**
	 * Template names shown in the assign dialog, with a trailing "none" entry; rebuilt each time
	 * the template loader finishes.
	 */
	private ArrayAdapter<String> routAdapter;
	/**
	 * Template cursor kept open so a pick in the dialog can be mapped back to a row by position.
	 */
	private Cursor routineCursor;
	private LoaderManager loaderMng;

	/**
	 * Units preference parsed from a string setting; compared against Utils.UNITS_KG_CM to choose
	 * the kg or lbs weight columns.
	 */
	private int unitsMode;

	private final OnClickListener mButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// The group position is stored on the edit button's tag by getGroupView.
			final int groupPosition = (Integer) view.getTag();
			// A day that already has a routine asks for confirmation before the template list
			// appears; the dialog cannot be dismissed by back or an outside touch, so only the two
			// buttons close it.
			if (mData[groupPosition].id != -1) {
				final Dialog dialog = new Dialog(
						getActivity(), R.style.FittingDialogTheme);
				dialog.setContentView(R.layout.assign_info_dialog);
				dialog.setCancelable(false);

				// set the custom dialog components - text, image and button
				Button okButton = (Button) dialog.findViewById(R.id.buttonOk);
				okButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						showRoutinesList(groupPosition);
					}
				});

				Button cancelButton = (Button) dialog.findViewById(R.id.buttonCancel);
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			} else
				showRoutinesList(groupPosition);
		}
	};

	private final OnClickListener addRoutineListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Started from the activity, so the request code is delivered to the activity's
			// onActivityResult.
			getActivity().startActivityForResult(new Intent(getActivity(),
					FitAppRoutineEditorActivity.class),
					Utils.NEW_ROUTINE_REQUEST);

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Exactly seven days; processCurrentWeek must run before any loader can call
		// searchForRoutinesOnWeek, which reads these entries.
		mData = new RoutineData[7];

		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Maps Calendar.DAY_OF_WEEK (Sunday=1, Monday=2 … Saturday=7) to a Monday-based index.
		// Tuesday gives 3 - 2 = 1, and Sunday is special-cased to 6.
		int dayRelative = dayOfWeek == Calendar.SUNDAY ? 6 : Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

		processCurrentWeek(dayRelative);

		loaderMng = getLoaderManager();
		// Both loaders report to onLoadFinished; the user-routine result needs mData, which was
		// built just above.
		loaderMng.initLoader(Utils.USER_ROUTINES_LOADER, null, this);
		loaderMng.initLoader(Utils.ROUTINES_LOADER, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		
		// The preference is stored as a string, so a missing value falls back to "0" before
		// parsing.
		unitsMode = Integer.valueOf(prefs.getString(
				getString(R.string.preference_units_key), "0"));

		// Same Monday-based index as in onCreate; this is the group highlighted as today.
		int dayHighlighted = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 6 : Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		// With no saved state, mLastClickedGroup stays -1. With saved state, a stored -1 means
		// nothing was expanded, and a bundle without the key falls back to today.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(CURRENTGROUP_TAG)) {
				mLastClickedGroup = savedInstanceState.getInt(CURRENTGROUP_TAG);
				// mData was rebuilt in onCreate with every group collapsed, so the restored
				// group's flag is set again here.
				if (mLastClickedGroup != -1)
					mData[mLastClickedGroup].isExpanded = true;
			} else
				mLastClickedGroup = dayHighlighted;
		}

		mAdapter = new RoutinesListAdapter(getActivity());
		mAdapter.setHighlightedGroup(dayHighlighted);

		// mListView is assigned in onCreateView, which runs before this method.
		mListView.setAdapter(mAdapter);
		mListView.smoothScrollToPosition(dayHighlighted);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.routine_exp_listview, container, false);

		Button addRoutine = (Button) view.findViewById(R.id.addRoutineBtn);
		addRoutine.setOnClickListener(addRoutineListener);

		mListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
		mListView.setOnGroupClickListener(this);
		mListView.setOnChildClickListener(this);
		// Group and child indicators are removed, so expansion is shown only by the custom group
		// and child layouts.
		mListView.setGroupIndicator(null);
		mListView.setChildIndicator(null);
		mListView.setVerticalFadingEdgeEnabled(false);
		mListView.setDividerHeight(0);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The group is saved only while it is still expanded, so a group that was toggled closed
		// restores as -1.
		outState.putInt(CURRENTGROUP_TAG, mLastClickedGroup == -1 ? -1
				: mData[mLastClickedGroup].isExpanded ? mLastClickedGroup : -1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// New templates, restored backups and CSV imports can change both templates and dated
		// routines, so both loaders restart.
		if (requestCode == Utils.NEW_ROUTINE_REQUEST || requestCode == Utils.BACKUP_PICK_REQUEST 
				|| requestCode == Utils.EX_CSV_PICK_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				loaderMng.restartLoader(Utils.ROUTINES_LOADER, null, this);
				loaderMng.restartLoader(Utils.USER_ROUTINES_LOADER, null, this);
			}
		} else if (requestCode == Utils.EXERCISE_PERFORM_REQUEST) {
			// After an exercise is performed only the user routines reload, which refreshes each
			// day's exercises and their completed state.
			if (resultCode == Activity.RESULT_OK)
			loaderMng.restartLoader(Utils.USER_ROUTINES_LOADER, null, this);
		}
	}

	/**
	 * Builds the seven day labels and timestamps. todayDay is the Monday-based index of today and
	 * selects the "today" and "yesterday" labels.
	 */
	private void processCurrentWeek(int todayDay) {

		Calendar calendarAux = Calendar.getInstance();
		int diaActual = calendarAux.get(Calendar.DAY_OF_WEEK);

		// Movemos el calendario tantos días atras hasta llegar a lunes

		for (int i = diaActual; i != Calendar.MONDAY; i = calendarAux
				.get(Calendar.DAY_OF_WEEK))
			calendarAux.add(Calendar.DATE, -1);

		// The text from R.string.of is inserted as a quoted literal. In the special format the
		// weekday is replaced by a literal '#', which is swapped for a word after formatting.
		final String DATE_FORMAT_DEFAULT = "E',' d '"+ getString(R.string.of) + "' MMMM";
		final String DATE_FORMAT_SPECIAL = "'#,' d '"+ getString(R.string.of) + "' MMMM";
		SimpleDateFormat default_formatter = new SimpleDateFormat(DATE_FORMAT_DEFAULT,
				Locale.getDefault());
		SimpleDateFormat special_formatter = new SimpleDateFormat(DATE_FORMAT_SPECIAL,
				Locale.getDefault());

		// Iteramos por los 7 días y añadimos los datos
		// En el caso de día de hoy o ayer, le ponemos una descripcion especial
		for (int i = 0; i < mData.length; i++) {
			mData[i] = new RoutineData();
			Date date = calendarAux.getTime();
			String dateStr;
			if (i == todayDay)
				dateStr = special_formatter.format(date).replace("#", getString(R.string.today));
			else if (i == todayDay - 1)
				dateStr = special_formatter.format(date).replace("#", getString(R.string.yesterday));
			else
				dateStr = default_formatter.format(date);

			mData[i].routineDate = dateStr;
			// The millis of this day are later matched by isInWeek and saved as the "fecha" column
			// when a routine is assigned.
			mData[i].routineTime = calendarAux.getTimeInMillis();

			calendarAux.add(Calendar.DATE, 1);
		}
	}

	/**
	 * Each dated routine is placed on the weekday whose date matches its "fecha" column. Routines
	 * outside this week are skipped. If two routines fall on the same day, the later row in the
	 * cursor wins. Every day is emptied first, so a day whose routine is gone shows none.
	 */
	private void searchForRoutinesOnWeek(Cursor cursor) {
		for (int i = 0; i < mData.length; i++) {
			mData[i].id = -1;
			mData[i].name = "";
			mData[i].children = null;
		}
		// The cleared days are shown at once; exercises for the routines found below arrive later
		// from the background tasks.
		mAdapter.notifyDataSetChanged();
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			// Column 2 is "fecha", following the user-routine loader's projection of _id, nombre,
			// fecha.
			long timeInMs = cursor.getLong(2);
			int dayIndex = isInWeek(timeInMs);
			if (dayIndex != -1) {
				mData[dayIndex].id = cursor.getInt(0);
				mData[dayIndex].name = cursor.getString(1);
				// Loads the exercises in the background without inserting anything; onPostExecute
				// stores them as this day's children.
				new GetExercisesOnRoutine(false).execute(cursor.getInt(0), dayIndex);
					
			}
			cursor.moveToNext();
		}
	}

	/**
	 * Returns the index of the day whose date, month and year equal those of timeInMs, or -1 if
	 * none does. Time of day is ignored, so a routine dated Wednesday 20:00 matches mData[2] even
	 * though that entry holds a different clock time.
	 */
	private int isInWeek(long timeInMs) {
		Calendar calendarAux = Calendar.getInstance(Locale.getDefault());
		Calendar calendarToCompare = Calendar.getInstance(Locale.getDefault());
		calendarToCompare.setTimeInMillis(timeInMs);
		for (int i = 0; i < mData.length; i++) {
			calendarAux.setTimeInMillis(mData[i].routineTime);
			if (calendarAux.get(Calendar.DATE) == calendarToCompare
					.get(Calendar.DATE)
					&& calendarAux.get(Calendar.MONTH) == calendarToCompare
							.get(Calendar.MONTH)
					&& calendarAux.get(Calendar.YEAR) == calendarToCompare
							.get(Calendar.YEAR))
				return i;
		}
		return -1;
	}

	private void showRoutinesList(final int groupPosition) {
		// Nothing is shown until the template loader has built routAdapter; once built, it always
		// holds at least the "none" entry.
		if (routAdapter != null && routAdapter.isEmpty() == false)
		new AlertDialog.Builder(
				getActivity()).setAdapter(routAdapter,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int item) {
						// Entries below the last map to template cursor rows by position. The last
						// entry is the appended "none".
						if (item < routAdapter.getCount() - 1) {
							routineCursor.moveToPosition(item);
							// The template's name is set first, because the insert chain later
							// saves this name as the new routine's name.
							mData[groupPosition].name = routineCursor
									.getString(1);
							// A day that already has a routine has it deleted first, and
							// RemoveRoutineTask(true) then continues with the template copy. An
							// empty day starts the copy directly.
							if (mData[groupPosition].id != -1)
								new RemoveRoutineTask(true).execute(
										routineCursor.getInt(0),
										groupPosition);
							else
								new GetExercisesOnRoutine(true).execute(
										routineCursor.getInt(0),
										groupPosition);

						} else if (mData[groupPosition].children != null)
							new RemoveRoutineTask(false).execute(-1,
									groupPosition);
					}
				}).create().show();
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Only groups with exercises can be expanded or collapsed
		if (mData[groupPosition].children != null)
			performGroupClick(groupPosition, false);
		// Always consumes the click, so the list never toggles a group itself; expansion is
		// controlled only by performGroupClick.
		return true;
	}
	
	/**
	 * Works like an accordion: every other group is collapsed, and the clicked group is toggled.
	 * With editing true it is always expanded. For example, if group 2 is open, a normal click on
	 * 2 closes it, while an edit on 2 keeps it open.
	 */
	private void performGroupClick(int groupPosition, boolean editing) {
		mListView.smoothScrollToPosition(groupPosition);
		// If the clicked item is already expanded, the user wants to hide the
		// item. We do this simply by collapsing all groups.
		for (int i = 0; i < mData.length; i++)
			if (i != groupPosition) {
				mData[i].isExpanded = false;
				mListView.collapseGroup(i);
			} else {
				if (mData[i].isExpanded && editing == false) {
					mData[i].isExpanded = false;
					mListView.collapseGroup(i);
				} else {
					mData[i].isExpanded = true;
					mListView.expandGroup(i);
				}
			}
		mLastClickedGroup = groupPosition;
		mListView.getChildAt(groupPosition);
	}

	@Override
	public void onGroupCollapse(int groupPosition) {

	}

	@Override
	public void onGroupExpand(int groupPosition) {

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The extra carries two ids under the key "routineId": index 0 is the day's routine id and
		// index 1 is the exercise id.
		int[] routineIds = new int[2];
		routineIds[0] = mData[groupPosition].id;
		routineIds[1] = mData[groupPosition].children[childPosition].getIdEx();
		Intent i = new Intent(getActivity(),
				FitAppExercisePerformActivity.class);
		i.putExtra("routineId", routineIds);
		getActivity().startActivityForResult(i,
				Utils.EXERCISE_PERFORM_REQUEST);
		return true;
	}

	/**
	 * Cached views of a day row, kept in the row's tag so recycled views skip findViewById.
	 */
	static class RoutineHolder {
		View indicator;
		TextView textDate;
		TextView textName;
		ImageView buttonEdit;
	}

	/**
	 * Cached views of an exercise row, including the two shadow views that frame a group's
	 * children.
	 */
	static class ExerciseHolder {
		View indicator;
		TextView textName;
		TextView textDescription;
		ImageView buttonExecute;
		View shadowTop;
		View shadowBottom;
	}

	/**
	 * State of one weekday. id -1 means no routine is assigned. children is null when no exercises
	 * have been loaded, and getChildrenCount treats that as zero.
	 */
	private class RoutineData {

		public int id = -1;
		public String name;
		public String routineDate;
		/**
		 * Millisecond time on this day, at the clock time processCurrentWeek ran.
		 */
		public long routineTime;
		public boolean isExpanded = false;
		public ExerciseOnRoutine[] children;
	}

	private class RoutinesListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;

		/**
		 * Index of the group drawn with the coloured indicator; set to today's index in
		 * onActivityCreated.
		 */
		private int mHighlightedGroup = -1;

		public final void setHighlightedGroup(int groupPosition) {
			mHighlightedGroup = groupPosition;
		}

		private RoutinesListAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mData[groupPosition].children[childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which hasStableIds declares stable.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final ExerciseHolder holder;
			View view = convertView;

			// If currentView is null than we need to inflate a new one.
			if (view == null || !(view.getTag() instanceof ExerciseHolder)) {
				view = inflater.inflate(R.layout.item_exercise, null);
				holder = new ExerciseHolder();
				holder.indicator = view
						.findViewById(R.id.item_exercise_indicator);
				holder.textName = (TextView) view
						.findViewById(R.id.item_exercise_textName);
				holder.textDescription = (TextView) view
						.findViewById(R.id.item_exercise_textDescription);
				holder.buttonExecute = (ImageView) view
						.findViewById(R.id.item_exercise_buttonExecute);
				holder.shadowTop = view.findViewById(R.id.childTopShadow);
				holder.shadowBottom = view.findViewById(R.id.childBottomShadow);
				view.setTag(holder);
			} else {
				// Otherwise we can reuse the currentView
				holder = (ExerciseHolder) view.getTag();
			}

			
			// The first child gets the top shadow and the last child gets the bottom shadow, and a
			// single child gets both. With three children: child 0 has top only, child 1 has
			// neither, child 2 has bottom only.
			if (childPosition == 0 && !isLastChild) {
				holder.shadowTop.setVisibility(View.VISIBLE);
				holder.shadowBottom.setVisibility(View.GONE);
			} else if (childPosition != 0 && isLastChild) {
				holder.shadowTop.setVisibility(View.GONE);
				holder.shadowBottom.setVisibility(View.VISIBLE);
			} else if (childPosition == 0 && isLastChild) {
				holder.shadowTop.setVisibility(View.VISIBLE);
				holder.shadowBottom.setVisibility(View.VISIBLE);
			} else {
				holder.shadowTop.setVisibility(View.GONE);
				holder.shadowBottom.setVisibility(View.GONE);
			}
			

			final ExerciseOnRoutine theExercise = mData[groupPosition].children[childPosition];
			// Completed exercises show the continue icon; others show the start icon.
			if (theExercise.isCompleted())
				holder.buttonExecute.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_action_continue_exercise));
			else
				holder.buttonExecute.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_start_exercise));
			holder.textName.setText(theExercise.getName());
			holder.textDescription.setText(theExercise.getAsSpannable(getActivity(), true),
					BufferType.SPANNABLE);

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mData[groupPosition].children != null ? mData[groupPosition].children.length
					: 0;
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
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final RoutineHolder holder;
			View view = convertView;

			// If currentView is null than we need to inflate a new one.
			if (view == null || !(view.getTag() instanceof RoutineHolder)) {

				view = inflater.inflate(R.layout.item_rutine, null);
				holder = new RoutineHolder();
				holder.indicator = view
						.findViewById(R.id.item_rutine_indicator);
				holder.textDate = (TextView) view
						.findViewById(R.id.item_rutine_textDate);
				holder.textName = (TextView) view
						.findViewById(R.id.item_rutine_textName);
				holder.buttonEdit = (ImageView) view
						.findViewById(R.id.item_rutine_buttonEdit);
				// The listener is attached once at inflation; the tag set below tells it which
				// group was pressed.
				holder.buttonEdit.setOnClickListener(mButtonClickListener);
				view.setTag(holder);
			} else {
				// Otherwise we can reuse the currentView
				holder = (RoutineHolder) view.getTag();
			}
			final RoutineData dayData = mData[groupPosition];
			holder.indicator
					.setBackgroundResource(groupPosition == mHighlightedGroup ? R.color.blue_solid
							: android.R.color.transparent);

			holder.textDate.setText(dayData.routineDate);
			holder.textName.setText(dayData.name);
			holder.buttonEdit.setTag(groupPosition);
			// Days without a routine show the assign icon, and days with one show the edit icon.
			if (dayData.id == -1)
				holder.buttonEdit.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_rutine_set));
			else
				holder.buttonEdit
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_rutine_edit));

			return view;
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

	/**
	 * Reads one routine's exercises with params {routineId, groupPosition}. With insertAfter false
	 * it only fills the day's children. With true the routine is a template, and after loading it
	 * saves a new dated routine and copies these exercises into it.
	 */
	private class GetExercisesOnRoutine extends AsyncTask<Integer, Void, ExerciseOnRoutine[]> {
		private int groupPosition;
		private boolean insertAfter;

		public GetExercisesOnRoutine(boolean insert) {
			insertAfter = insert;
		}

		@Override
		protected ExerciseOnRoutine[] doInBackground(Integer... params) {
			int routineSelected = params[0];
			groupPosition = params[1];

			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
					getActivity()).getReadableDatabase();
			// Column order matters: processExercisesOnRoutine reads these by index, from 0
			// idEjercicio to 9 tiempoReal.
			String[] projection = { "idEjercicio",
					"numSetsProg",
					"repeticionesProg",
					"pesoProgKg",
					"pesoProgLbs",
					"tiempoProg",
					"repeticionesReal",
					"pesoRealKg",
					"pesoRealLbs",
					"tiempoReal" };
			Cursor cursor = db.query("ejerciciosRutina",
					projection, "idRutina"
							+ " = " + routineSelected, null, null, null, null);
			cursor.moveToFirst();

			String[] exProjection = {
					"_id",
					"nombre",
					"idTipoEjercicio" };
			// Reads the whole exercise catalogue, and searchForExercise scans it once for each
			// routine exercise to find its name and type.
			Cursor exCursor = db.query("ejercicios",
					exProjection, null, null, null, null, null);

			ExerciseOnRoutine[] array = new ExerciseOnRoutine[cursor.getCount()];
			processExercisesOnRoutine(cursor, exCursor, array);

			cursor.close();
			exCursor.close();
			return array;
		}

		@Override
		protected void onPostExecute(ExerciseOnRoutine[] result) {
			// Runs on the UI thread and replaces the day's children, so the list shows the loaded
			// exercises.
			mData[groupPosition].children = result;
			mAdapter.notifyDataSetChanged();
			if (insertAfter) {
				// Expands the edited day even if it was already open.
				performGroupClick(groupPosition, true);
				ContentValues initialValues = new ContentValues();
				// fecha is set to the day's routineTime and esPlantilla to 0, so the new row
				// matches the user-routine loader's filter.
				initialValues.put("nombre",
						mData[groupPosition].name);
				initialValues.put("fecha",
						mData[groupPosition].routineTime);
				initialValues.put(
						"esPlantilla", 0);

				Log.d(getActivity().getClassLoader().getClass().getSimpleName(),
						"Ejercicios obtenidos, insertamos rutina desde cero");
				new InsertRoutineTask(groupPosition).execute(initialValues);
			}
		}

		/**
		 * Linear scan of the catalogue for the row whose _id equals the exercise id. Without a
		 * match, the name and type stay as the constructor left them.
		 */
		protected void searchForExercise(Cursor exerciseCursor, ExerciseOnRoutine exercise) {
			if (exerciseCursor != null) {
				exerciseCursor.moveToFirst();
				for (int i = 0; i < exerciseCursor.getCount(); i++) {
					if (exerciseCursor.getInt(0) == exercise.getIdEx()) {
						exercise.setName(exerciseCursor.getString(1));
						exercise.setType(exerciseCursor.getInt(2));
						break;
					}
					exerciseCursor.moveToNext();
				}
			}
		}

		private void processExercisesOnRoutine(Cursor cursor, Cursor exerciseCursor, ExerciseOnRoutine[] array) {
			// Iteramos todos los ejercicios
			for (int i = 0; i < array.length; i++) {

				ExerciseOnRoutine exercise = new ExerciseOnRoutine("");

				exercise.setIdEx(cursor.getInt(0));
				searchForExercise(exerciseCursor, exercise);

				// The type decides which columns are read. A type that matches no case gets no
				// sets or times but is still added.
				int type = exercise.getType();

				int sets;
				String[] setsArray;
				switch (type) {
				case ExerciseOnRoutine.TYPE_REPS_WEIGHT: // weight and reps
					sets = cursor.getInt(1);
					exercise.initSetsProg(sets);
					exercise.initSetsReal(sets);
					setsArray = new String[2];
					setsArray[0] = cursor.getString(2);
					// The programmed weight comes from the kg or lbs column, depending on the
					// units preference; index 7 or 8 below does the same for the real weight.
					setsArray[1] = unitsMode == Utils.UNITS_KG_CM ? cursor.getString(3) : cursor.getString(4);
					exercise.setsProgFromString(setsArray);
					setsArray[0] = cursor.getString(6);
					setsArray[1] = unitsMode == Utils.UNITS_KG_CM ? cursor.getString(7) : cursor.getString(8);
					exercise.setsRealFromString(setsArray);

					break;
				case ExerciseOnRoutine.TYPE_ONLY_REPS: // reps only
					sets = cursor.getInt(1);
					exercise.initSetsProg(sets);
					exercise.initSetsReal(sets);
					setsArray = new String[1];
					setsArray[0] = cursor.getString(2);
					exercise.setsProgFromString(setsArray);
					setsArray[0] = cursor.getString(6);
					exercise.setsRealFromString(setsArray);
					break;
				case ExerciseOnRoutine.TYPE_TIME: // time
					exercise.setTimeProg(cursor.getLong(5));
					exercise.setTimeReal(cursor.getLong(9));
					break;
				}

				// Each exercise is marked configured and displayed, whatever its type.
				exercise.setConfigured(true);
				exercise.setDisplayed(true);

				array[i] = exercise;

				// The routine cursor moves in step with the array index; it was placed on its
				// first row in doInBackground.
				cursor.moveToNext();
			}
		}
	}

	private class InsertRoutineTask extends
			AsyncTask<ContentValues, Void, Integer> {

		private int groupPosition;

		public InsertRoutineTask(int position) {
			groupPosition = position;
		}

		@Override
		protected Integer doInBackground(ContentValues... params) {

			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(
					getActivity()).getWritableDatabase();

			// SQLiteDatabase.insert returns -1 on failure and the new row id otherwise. The same
			// -1 is returned if an exception is caught.
			int result = -1;
			db.beginTransaction();
			try {
				result = (int) db.insert("rutinas",
						null, params[0]);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d(getClass().getSimpleName(), "Error insertando rutina");
			} finally {
				db.endTransaction();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == -1)
				Toast.makeText(
						getActivity(),
						R.string.error_save_routine, Toast.LENGTH_SHORT)
						.show();
			else {
				Log.d(getActivity().getClassLoader().getClass().getSimpleName(),
						"Rutina insertada OK");
				// Only the group position is passed on; the next task finds the routine id itself.
				new InsertExercisesOnRoutineTask().execute(groupPosition);
			}
		}
	}

	/**
	 * Copies the day's in-memory exercises into ejerciciosRutina under the routine just created,
	 * all within one transaction. Returns 1 on success and -1 if anything throws, which rolls back
	 * every insert.
	 */
	private class InsertExercisesOnRoutineTask extends AsyncTask<Integer, Void, Integer> {

		private int groupPosition;

		@Override
		protected Integer doInBackground(Integer... params) {

			groupPosition = params[0];

			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getActivity()).getWritableDatabase();

			db.beginTransaction();
			try {
				String[] projection = { "_id" };
				Cursor c = db.query("rutinas",
						projection, null, null, null, null, null);
				// The routine id is taken from the last row of an unordered query of rutinas, not
				// from the insert result.
				c.moveToLast();

				int idRoutine = c.getInt(0);
				c.close();

				// The day now refers to the stored routine, so a later edit shows the confirmation
				// and deletes this id.
				mData[groupPosition].id = idRoutine;

				ContentValues content = new ContentValues();
				// Each exercise reuses one ContentValues object, cleared first so columns from a
				// previous type do not carry over.
				for (ExerciseOnRoutine ex : mData[groupPosition].children) {
					content.clear();
					content.put("idRutina",
							idRoutine);
					content.put("idEjercicio",
							ex.getIdEx());
					switch (ex.getType()) {
					case ExerciseOnRoutine.TYPE_REPS_WEIGHT: // weight and reps
						content.put("numSetsProg",
								ex.getSetsProg().length);
						content.put("repeticionesProg",
								ex.repsProgToString());
						content.put("repeticionesReal",
								ex.repsRealToString());
						// Both weight columns are always written. The in-memory weights are in the
						// user's units, so one column stores them directly and the other stores
						// the converted value.
						if (unitsMode == Utils.UNITS_KG_CM) {
							content.put("pesoProgKg",
									ex.weightProgToString());
							content.put(
									"pesoProgLbs",
									ex.weightProgToLbsString());
							content.put("pesoRealKg",
									ex.weightRealToString());
							content.put(
									"pesoRealLbs",
									ex.weightRealToLbsString());
						} else {
							content.put("pesoProgKg",
									ex.weightProgToKgString());
							content.put(
									"pesoProgLbs",
									ex.weightProgToString());
							content.put("pesoRealKg",
									ex.weightRealToKgString());
							content.put(
									"pesoRealLbs",
									ex.weightRealToString());
						}
						break;
					case ExerciseOnRoutine.TYPE_ONLY_REPS: // reps only
						content.put("numSetsProg",
								ex.getSetsProg().length);
						content.put("repeticionesProg",
								ex.repsProgToString());
						content.put("repeticionesReal",
								ex.repsRealToString());
						break;
					case ExerciseOnRoutine.TYPE_TIME: // time
						content.put("tiempoProg",
								ex.getTimeProg());
						content.put("tiempoReal",
								ex.getTimeReal());
						break;
					}

					db.insert("ejerciciosRutina",
							null, content);
				}
				db.setTransactionSuccessful();
				// Returning inside try still runs finally, and because the transaction was marked
				// successful, endTransaction commits it.
				return 1;
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(),
						"Error insertando rutina", e);
			} finally {
				db.endTransaction();
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == -1)
				Toast.makeText(
						getActivity(),
						R.string.error_save_routine, Toast.LENGTH_SHORT)
						.show();
			else {
				Log.d(getActivity().getClassLoader().getClass().getSimpleName(),
						"Ejercicios de rutina insertados OK");
			}
		}

	}

	/**
	 * Deletes the day's routine and its exercise rows with params {templateId, groupPosition}.
	 * With insertAfter true the template copy follows; with false the day is cleared on screen.
	 */
	private class RemoveRoutineTask extends
			AsyncTask<Integer, Void, Integer> {
		private boolean insertAfter;
		private int routToInsert;
		private int groupPosition;

		public RemoveRoutineTask(boolean insert) {
			insertAfter = insert;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			routToInsert = params[0];
			groupPosition = params[1];

			// The id is read from mData at run time, before any replacement routine is created.
			int idRoutineSelected = mData[groupPosition].id;

			SQLiteDatabase db = SQLiteDatabaseHelper
					.getInstance(getActivity()).getWritableDatabase();
			int routinesDeleted = 0;
			int exercisesDeleted = 0;
			db.beginTransaction();
			try {

				routinesDeleted = db.delete("rutinas",
						"_id" + " = "
								+ idRoutineSelected, null);
				Log.d(getActivity().getClassLoader().getClass().getSimpleName(),
						routinesDeleted + " rutinas eliminadas");
				exercisesDeleted = db.delete(
						"ejerciciosRutina",
						"idRutina" + " = "
								+ idRoutineSelected, null);
				Log.d(getActivity().getClassLoader().getClass().getSimpleName(),
						exercisesDeleted + " ejercicios eliminados");

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d(getActivity().getClassLoader().getClass().getSimpleName(),
						"Error eliminando la rutina");
			} finally {
				db.endTransaction();
			}

			// Returns the total rows deleted from both tables. A routine with no exercises gives
			// 1, and 0 leaves the day unchanged in onPostExecute.
			return routinesDeleted + exercisesDeleted;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != 0 && insertAfter) {
				Log.d(getActivity().getClassLoader().getClass().getSimpleName(),
						"Rutina eliminada, insertamos ahora");
				// Continues the replace chain: the template's exercises are read and then saved
				// under a new routine.
				new GetExercisesOnRoutine(true).execute(routToInsert,
						groupPosition);
			} else if (result != 0) {
				mData[groupPosition].id = -1;
				mData[groupPosition].children = null;
				mData[groupPosition].name = "";

				// performGroupClick with editing false toggles an open group closed, so the
				// now-empty day is collapsed.
				if (mData[groupPosition].isExpanded)
					performGroupClick(groupPosition, false);

				mAdapter.notifyDataSetChanged();

				Log.d(getActivity().getClassLoader().getClass().getSimpleName(),
						"Rutina eliminada correctamente");
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		SQLiteCursorLoader mCursorLoader = null;
		switch (id) {
		// Templates are rows flagged esPlantilla = 1; only id and name are needed for the pick
		// list.
		case Utils.ROUTINES_LOADER: //Cargamos las rutinas plantillas
			String[] projectionTemplate = {
					"_id",
					"nombre" };
			mCursorLoader = new SQLiteCursorLoader(getActivity(),
					"rutinas", projectionTemplate,
					"esPlantilla"+" = 1", null,
					null, null, null);
			break;

		// Dated user routines; the column order _id, nombre, fecha is what searchForRoutinesOnWeek
		// reads by index.
		case Utils.USER_ROUTINES_LOADER: //Cargamos las rutinas no-plantilla
			String[] projection = {
					"_id",
					"nombre",
					"fecha" };
			mCursorLoader = new SQLiteCursorLoader(getActivity(),
					"rutinas", projection,
					"esPlantilla"+" = 0", null,
					null, null, null);
			break;

		default:
			break;
		}
		// An unknown id returns null.
		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ArrayList<String> list;
		switch (loader.getId()) {
		case Utils.ROUTINES_LOADER:
			// The cursor is kept so showRoutinesList can move to the row at a picked position.
			routineCursor = cursor;
			cursor.moveToFirst();
			list = new ArrayList<String>(cursor.getCount());
			for (int i = 0; i < cursor.getCount(); i++) {
				list.add(cursor.getString(1));
				cursor.moveToNext();
			}
			// "none" goes last, so item i matches cursor row i for every earlier entry;
			// showRoutinesList relies on this.
			list.add(getString(R.string.none));
			routAdapter = new ArrayAdapter<String>(getActivity(), R.layout.load_list_text, list);
			break;
		
		case Utils.USER_ROUTINES_LOADER:
			// Reassigns every weekday from the fresh cursor; this notifies mAdapter, so it needs
			// onActivityCreated to have built the adapter.
			searchForRoutinesOnWeek(cursor);
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
}
