package com.ralvetia.fitapp.diet;

import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.TestUtil;
import com.ralvetia.fitapp.home.FitAppHomeTabsActivity;
import com.ralvetia.fitapp.home.FitAppSplashActivity;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

import kankan.wheel.widget.WheelView;

/**
 * Starts the app as the launcher does (the splash imports the bundled foods and the example
 * menu, then opens home for the saved user) and switches to the Diet tab through the selector.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public abstract class DietTestBase {

	protected FitAppHomeTabsActivity home;
	protected ViewPager pager;

	@Before
	public void openDietTab() throws Exception {
		// The helper is a static singleton: without this, a test would keep the previous test's
		// database (Robolectric gives each test a fresh data folder, static fields survive)
		Field instance = SQLiteDatabaseHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		new FitAppUser(30, 180, FitAppUser.Sexo.Hombre).saveUser(RuntimeEnvironment.getApplication());
		final Activity splash = Robolectric.buildActivity(FitAppSplashActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		home = TestUtil.next(splash, FitAppHomeTabsActivity.class);
		home.findViewById(R.id.homeSelector).performClick();
		pickInPopup(2); // tab "Menu"
		waitFor(() -> home.findViewById(R.id.viewPager) != null);
		pager = (ViewPager) home.findViewById(R.id.viewPager);
	}

	/** Shows the pager's page and returns its fragment. */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T page(int position) {
		pager.setCurrentItem(position, false);
		settle();
		return (T) ((FitAppMenuPager.MenuPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
	}

	/** Picks an option of the latest popup window (home selector, list modes, editor options). */
	protected static void pickInPopup(int position) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listPopup);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	/** Picks an item of the latest AlertDialog list (templates, foods to load or delete). */
	protected static void pickInAlert(int position) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = alert.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	protected static int alertCount() {
		return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount();
	}

	/** Sets the wheel of the latest value dialog (1..1000) and presses OK. */
	protected static void enterValue(int value) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.value_enter_wheel)).setCurrentItem(value - 1);
		dialog.findViewById(R.id.buttonOk).performClick();
		settle();
	}

	/** Finishes a started activity's round trip: its result goes back to the starter. */
	protected static void returnResult(Activity starter, Activity finished) {
		assertFinished(finished);
		shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		settle();
	}

	protected static void assertFinished(final Activity activity) {
		waitFor(activity::isFinishing);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static SQLiteDatabase db() {
		return SQLiteDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
	}

	/** First column of the first row of a query, as a string (null when there is no row). */
	protected static String query(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = String.valueOf(args[i]);
		Cursor c = db().rawQuery(sql, a);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	protected static int foodId(String name) {
		return Integer.parseInt(query("SELECT _id FROM alimentos WHERE nombre = ?", name));
	}
}
