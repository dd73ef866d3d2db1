package com.ralvetia.fitapp.measures;

import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.home.FitAppHomeTabsActivity;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

import kankan.wheel.widget.WheelView;

import org.achartengine.GraphicalView;

/** Shared setup of the measures and stats tests: a saved user, an empty database, the home tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public abstract class MeasuresTestBase {

	protected static final long DAY = 24L * 3600 * 1000;
	protected Application app;
	protected FitAppHomeTabsActivity home;

	@Before
	public void savedUserAndEmptyTables() {
		app = RuntimeEnvironment.getApplication();
		new FitAppUser(30, 180, FitAppUser.Sexo.Hombre).saveUser(app);
		// The helper is a singleton that outlives each test: start every test from empty tables
		for (String table : new String[] { "medidas", "menus", "comidas", "alimentosEnComida",
				"alimentosEsporadicos", "alimentos", "rutinas", "ejerciciosRutina",
				"ejerciciosEsporadicos", "ejercicios" }) {
			db().delete(table, null, null);
		}
	}

	protected SQLiteDatabase db() {
		return SQLiteDatabaseHelper.getInstance(app).getWritableDatabase();
	}

	protected long insert(String table, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v instanceof Integer) values.put((String) pairs[i], (Integer) v);
			else if (v instanceof Long) values.put((String) pairs[i], (Long) v);
			else if (v instanceof Float) values.put((String) pairs[i], (Float) v);
			else values.put((String) pairs[i], (String) v);
		}
		return db().insert(table, null, values);
	}

	/**
	 * Starts home and picks the tab in the home selector's popup, as the user does. Home is started
	 * as if recreated on the other tab of this area with its fragment gone (the first tab, Workout,
	 * is another area's), so picking the wanted tab builds that tab's pager fresh.
	 */
	protected void openTab(int index) {
		Bundle state = new Bundle();
		state.putInt("lastTabPosition", index == 1 ? 3 : 1);
		state.putInt("exerciseId", -1);
		home = Robolectric.buildActivity(FitAppHomeTabsActivity.class).setup(state).get();
		settle();
		home.findViewById(R.id.homeSelector).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView tabs = (ListView) popup.getContentView().findViewById(R.id.listPopup);
		tabs.performItemClick(tabs.getAdapter().getView(index, null, tabs), index, index);
		settle();
	}

	protected void showPage(int index) {
		((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(index, false);
		settle();
	}

	/** The pager page of that type in the tab shown now. */
	protected <T extends Fragment> T page(Class<T> type) {
		Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.frame_content);
		for (Fragment f : tab.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		throw new AssertionError(type.getSimpleName() + " is not a page of the tab shown");
	}

	/** The chart shown in a stats page, or null. */
	protected GraphicalView chart(View page) {
		FrameLayout container = (FrameLayout) page.findViewById(R.id.fragment_chart_container);
		return container.getChildCount() == 0 ? null : (GraphicalView) container.getChildAt(0);
	}

	protected String outline(View page) {
		return ((TextView) page.findViewById(R.id.fragment_chart_outline)).getText().toString();
	}

	/** Moves a stats page's seek bar as the user does and waits for the new chart. */
	protected void seek(View page, int progress, String outline) {
		((SeekBar) page.findViewById(R.id.fragment_chart_seek_date)).setProgress(progress);
		waitFor(() -> outline.equals(outline(page)));
	}

	/** Picks a row of the category dialog that the button opened. */
	protected void pick(View button, int which) {
		button.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		settle();
	}

	/** Taps a value cell and sets the value on the EnterValueDialog's wheel, then OK. */
	protected void enterValue(View cell, int value) {
		cell.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.value_enter_wheel)).setCurrentItem(value - 1);
		dialog.findViewById(R.id.buttonOk).performClick();
	}
}
