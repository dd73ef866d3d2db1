package com.ralvetia.fitapp;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.ralvetia.fitapp.home.FitAppHomeTabsActivity;
import com.ralvetia.fitapp.home.FitAppSplashActivity;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.util.calendar.CalendarView;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

import kankan.wheel.widget.WheelView;

/**
 * Base of the app's tests: each test starts on a new database and drives the app through its own
 * screens, popups and dialogs, as the user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public abstract class FitAppTestCase {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected FitAppHomeTabsActivity home;

	/** The database helper is a singleton that outlives Robolectric's reset of the app. */
	@Before
	public void resetDatabase() throws Exception {
		TestUtil.resetDatabase();
	}

	protected void saveUser() {
		// A fixed profile, so every test starts from the same user.
		new FitAppUser(30, 180, FitAppUser.Sexo.Hombre).saveUser(app);
	}

	/** Starts the splash as the launcher does and waits until it starts the next screen. */
	protected static Activity startSplash() {
		Activity splash = Robolectric.buildActivity(FitAppSplashActivity.class).setup().get();
		// peek leaves the intent queued, so next() can still take it.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	/** Saves the user and follows the splash (it imports the bundled data) to home, on the Workout tab. */
	protected void startApp() {
		saveUser();
		// Fails unless home is the screen the splash started.
		home = next(startSplash(), FitAppHomeTabsActivity.class);
	}

	/**
	 * Turns the device, or ends the app in the background: home saves its state, is destroyed and
	 * built again from that state sent through a parcel, as Android does. The new home is started,
	 * not yet resumed, which is when Android hands back activity results; resume() shows it.
	 */
	protected ActivityController<FitAppHomeTabsActivity> rebuildHome() {
		// Robolectric keeps the controller that built home in its shadow. Driving that one ends
		// the same instance the test holds.
		ActivityController<FitAppHomeTabsActivity> old = ReflectionHelpers.getField(shadowOf(home), "controller");
		Bundle state = new Bundle();
		// Pause, save, stop and destroy, in that order, as the old home goes away.
		old.pause().saveInstanceState(state).stop().destroy();
		Parcel parcel = Parcel.obtain();
		// The round trip through a parcel makes state that is not parcelable, or that reads back
		// differently, fail here as it would on a device.
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The test's class loader is needed for the app's own Parcelable classes in the state to
		// be found.
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();
		ActivityController<FitAppHomeTabsActivity> controller = Robolectric.buildActivity(FitAppHomeTabsActivity.class,
				home.getIntent()).create(restored).start().restoreInstanceState(restored).postCreate(restored);
		home = controller.get();
		return controller;
	}

	/** Saves the user and starts home on the Workout tab without the splash: no bundled data. */
	protected void startHome() {
		saveUser();
		home = Robolectric.buildActivity(FitAppHomeTabsActivity.class).setup().get();
		// There is no splash to wait for, so only home's own loaders need to settle.
		settle();
	}

	/** Taps home's tab selector and picks the tab in its popup. */
	protected void openTab(int tab) {
		// Tabs are chosen through the selector's popup, as the user does, not set directly.
		home.findViewById(R.id.homeSelector).performClick();
		pickInPopup(tab);
	}

	protected static void click(View view) {
		view.performClick();
		settle();
	}

	protected static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	/** Taps row {@code pos} of a list. */
	protected static void clickRow(ListView list, int pos) {
		// getView builds a fresh row for the click, since the list may not be laid out. The
		// position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		settle();
	}

	/** Picks row {@code pos} of the latest popup's list (tab selector, spinners, editor options). */
	protected static void pickInPopup(int pos) {
		// Only the latest popup, so it must have been opened just before this call.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		clickRow((ListView) popup.getContentView().findViewById(R.id.listPopup), pos);
	}

	/** Picks item {@code pos} of the latest AlertDialog's list (templates, categories, rows to load). */
	protected static void pickInDialog(int pos) {
		clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), pos);
	}

	protected static int alertCount() {
		return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the field and sets the value (from 1) on the wheel of the EnterValueDialog it opens, then OK. */
	protected static void enterValue(View field, int value) {
		field.performClick();
		Dialog dialog = latestDialog();
		((WheelView) dialog.findViewById(R.id.value_enter_wheel)).setCurrentItem(value - 1);
		click(dialog.findViewById(R.id.buttonOk));
	}

	/** Taps the field and sets both wheels of the EnterTimeDialog it opens, then OK. */
	protected static void enterTime(View field, int first, int second) {
		field.performClick();
		Dialog dialog = latestDialog();
		((WheelView) dialog.findViewById(R.id.value_enter_wheel)).setCurrentItem(first);
		((WheelView) dialog.findViewById(R.id.second_value_enter_wheel)).setCurrentItem(second);
		click(dialog.findViewById(R.id.buttonOk));
	}

	protected static void assertFinished(Activity activity) {
		waitFor(activity::isFinishing);
	}

	/** Waits until {@code finished} finishes and hands its result to the activity that started it. */
	protected static void returnResult(Activity starter, Activity finished) {
		assertFinished(finished);
		// The finished activity's own intent lets Robolectric match the result to the request code
		// the starter used.
		shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		settle();
	}

	/** Taps day {@code day} of the month the calendar shows; returns its log list once filled again. */
	protected static ListView clickDay(CalendarView calendar, int day) {
		ListView log = (ListView) calendar.getView().findViewById(R.id.calendarList);
		// The list counts as filled again once the background search sets a new adapter.
		ListAdapter before = log.getAdapter();
		tapDay(calendar, day);
		waitFor(() -> log.getAdapter() != before);
		return log;
	}

	/** Taps day {@code day} of the month the calendar shows; its records are searched in the background. */
	protected static void tapDay(CalendarView calendar, int day) {
		GridView grid = (GridView) calendar.getView().findViewById(R.id.calendar_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			// Matched by the number the cell shows, since a day's place in the grid depends on the
			// month. The first matching cell wins.
			if (String.valueOf(day).equals(text(cell, R.id.date))) {
				grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
				return;
			}
		}
		// A day that is not shown fails at once instead of waiting.
		throw new AssertionError("no day " + day);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static SQLiteDatabase db() {
		return SQLiteDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/** First column of the first row of a query, as a number. */
	protected static int count(String sql, Object... args) {
		// Arguments are bound as strings; SQLite applies the column's affinity when comparing
		// them.
		try (Cursor c = db().rawQuery(sql, strings(args))) {
			// With no row, getInt throws, so use query() when the row may be missing.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** First column of the first row of a query, as a string (null when there is no row). */
	protected static String query(String sql, Object... args) {
		try (Cursor c = db().rawQuery(sql, strings(args))) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static String[] strings(Object[] args) {
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++)
			strings[i] = String.valueOf(args[i]);
		return strings;
	}

	/** Inserts a row of column, value pairs; returns its id. */
	protected static long insert(String table, Object... pairs) {
		ContentValues values = new ContentValues();
		// Pairs go column, then value. An odd count fails on the missing value.
		for (int i = 0; i < pairs.length; i += 2) {
			String key = (String) pairs[i];
			Object v = pairs[i + 1];
			if (v instanceof Integer) values.put(key, (Integer) v);
			else if (v instanceof Long) values.put(key, (Long) v);
			else if (v instanceof Float) values.put(key, (Float) v);
			else values.put(key, (String) v);
		}
		// -1 when the insert fails.
		return db().insert(table, null, values);
	}
}
