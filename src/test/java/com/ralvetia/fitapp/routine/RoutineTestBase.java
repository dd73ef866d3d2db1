package com.ralvetia.fitapp.routine;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.home.FitAppHomeTabsActivity;
import com.ralvetia.fitapp.home.FitAppSplashActivity;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.util.calendar.CalendarView;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

/**
 * Starts the app as a user would: the splash imports the bundled exercises and the example
 * routine, then home opens on the Workout tab (tab 0) with its pager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public abstract class RoutineTestBase {

	protected Context ctx;
	protected FitAppHomeTabsActivity home;
	protected SQLiteDatabase db;
	/** Request code of the activity last followed with {@link #follow}. */
	protected int request;

	@Before
	public void startHome() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// The helper is a singleton that outlives Robolectric's per-test reset of the app
		Field f = SQLiteDatabaseHelper.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		new FitAppUser(30, 180, FitAppUser.Sexo.Hombre).saveUser(ctx);
		final FitAppSplashActivity splash = Robolectric.buildActivity(FitAppSplashActivity.class)
				.setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		home = next(splash, FitAppHomeTabsActivity.class);
		db = SQLiteDatabaseHelper.getInstance(ctx).getWritableDatabase();
	}

	/** Shows page {@code i} of the Workout pager and returns its fragment. */
	protected <T extends Fragment> T page(int i, Class<T> type) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		pager.setCurrentItem(i, false);
		settle();
		return type.cast(((FitAppRoutinePager.RoutinePagerAdapter) pager.getAdapter())
				.getRegisteredFragment(i));
	}

	/** Starts the activity {@code from} asked for, remembering the request code. */
	protected <T extends Activity> T follow(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult r = shadowOf(from).peekNextStartedActivityForResult();
		request = r == null ? -1 : r.requestCode;
		return next(from, type);
	}

	/** Waits until {@code child} finishes and hands its result to {@code caller}. */
	protected void giveResult(Activity caller, final Activity child, int requestCode) {
		waitFor(() -> child.isFinishing());
		shadowOf(caller).callOnActivityResult(requestCode, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		settle();
	}

	/** Picks row {@code pos} of the popup list now shown. */
	protected void pickInPopup(int pos) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listPopup);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		settle();
	}

	/** Picks item {@code pos} of the list dialog now shown. */
	protected void pickInDialog(int pos) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(pos);
		settle();
	}

	/** Writes a PNG of a dialog's window to target/screens/NAME.png. */
	protected void shot(Dialog dialog, String name) throws Exception {
		View root = dialog.getWindow().getDecorView();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(),
				root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		java.io.File file = new java.io.File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		try {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	protected void click(View v) {
		v.performClick();
		settle();
	}

	/** Taps day {@code day} of the month shown by the log calendar; returns its list once filled. */
	protected ListView clickDay(CalendarView calendar, int day) {
		GridView grid = (GridView) calendar.getView().findViewById(R.id.calendar_grid);
		final ListView log = (ListView) calendar.getView().findViewById(R.id.calendarList);
		final android.widget.ListAdapter before = log.getAdapter();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (String.valueOf(day).equals(((TextView) cell.findViewById(R.id.date)).getText().toString())) {
				grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
				waitFor(() -> log.getAdapter() != before);
				return log;
			}
		}
		throw new AssertionError("no day " + day);
	}

	protected int count(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	protected int exerciseId(String name) {
		return count("SELECT _id FROM ejercicios WHERE nombre = ?", name);
	}
}
