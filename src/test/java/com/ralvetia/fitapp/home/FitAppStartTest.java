package com.ralvetia.fitapp.home;

import static com.ralvetia.fitapp.TestUtil.next;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.TestUtil;
import com.ralvetia.fitapp.diet.FitAppMenuPager;
import com.ralvetia.fitapp.measures.FitAppMeasurePager;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.routine.FitAppRoutinePager;
import com.ralvetia.fitapp.stats.FitAppStatsPager;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

import kankan.wheel.widget.WheelView;

/** Jobs 1-3: first start, registration and the home tabs. */
@RunWith(RobolectricTestRunner.class)
public class FitAppStartTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		TestUtil.resetDatabase();
	}

	private static int count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private Activity startSplash() {
		final Activity splash = Robolectric.buildActivity(FitAppSplashActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	@Test
	public void firstStartImportsBundledDataAndExamplesThenOpensRegistration() {
		Activity splash = startSplash();
		SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(context).getReadableDatabase();
		assertEquals(8, count(db, "SELECT COUNT(*) FROM ejercicios"));
		assertEquals(8, count(db, "SELECT COUNT(*) FROM alimentos"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM rutinas r JOIN ejerciciosRutina er ON er.idRutina = r._id"
				+ " JOIN ejercicios e ON e._id = er.idEjercicio WHERE r.esPlantilla = 1 AND e.nombre = 'Bench press'"
				+ " AND er.repeticionesProg = '8x8'"));
		assertEquals(3, count(db, "SELECT COUNT(*) FROM menus m JOIN comidas c ON c.idMenu = m._id"
				+ " JOIN alimentosEnComida a ON a.idComida = c._id WHERE m.nombre = 'Example menu'"));
		assertEquals(2, count(db, "SELECT COUNT(*) FROM comidas"));
		next(splash, FitAppUserRegistrationActivity.class);
	}

	@Test
	public void laterStartWithSavedUserOpensHomeWithoutImportingAgain() {
		shadowOf(startSplash()).getNextStartedActivity();
		new FitAppUser(30, 180, FitAppUser.Sexo.Hombre).saveUser(context);
		Activity splash = startSplash();
		assertEquals(8, count(SQLiteDatabaseHelper.getInstance(context).getReadableDatabase(),
				"SELECT COUNT(*) FROM ejercicios"));
		next(splash, FitAppHomeTabsActivity.class);
	}

	private static void pickOnWheel(int index) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.value_enter_wheel)).setCurrentItem(index);
		dialog.findViewById(R.id.buttonOk).performClick();
	}

	@Test
	public void registrationSavesTheUserAndOpensHome() {
		Activity registration = Robolectric.buildActivity(FitAppUserRegistrationActivity.class).setup().get();
		registration.findViewById(R.id.ageEdit).performClick();
		pickOnWheel(29);
		registration.findViewById(R.id.heightEdit).performClick();
		pickOnWheel(174);
		registration.findViewById(R.id.genEdit).performClick();
		ListView genders = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listPopup);
		shadowOf(genders).performItemClick(1);
		registration.findViewById(R.id.registerDone).performClick();

		FitAppUser user = FitAppUser.loadUser(context);
		assertEquals(30, user.getEdad());
		assertEquals(175, user.getAltura());
		assertEquals(FitAppUser.Sexo.Mujer, user.getSexo());
		assertTrue(registration.isFinishing());
		next(registration, FitAppHomeTabsActivity.class);
	}

	@Test
	public void registrationWithAnEmptyValueShowsToastAndStays() {
		Activity registration = Robolectric.buildActivity(FitAppUserRegistrationActivity.class).setup().get();
		registration.findViewById(R.id.ageEdit).performClick();
		pickOnWheel(29);
		registration.findViewById(R.id.registerDone).performClick();
		assertEquals(context.getString(R.string.enter_right_values), ShadowToast.getTextOfLatestToast());
		assertNull(FitAppUser.loadUser(context));
		assertFalse(registration.isFinishing());
	}

	@Test
	public void tabSelectorSwitchesThroughTheFourTabs() {
		new FitAppUser(30, 180, FitAppUser.Sexo.Hombre).saveUser(context);
		FitAppHomeTabsActivity home = Robolectric.buildActivity(FitAppHomeTabsActivity.class).setup().get();
		TestUtil.settle();
		Class<?>[] pagers = { FitAppRoutinePager.class, FitAppMeasurePager.class, FitAppMenuPager.class,
				FitAppStatsPager.class };
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			home.findViewById(R.id.homeSelector).performClick();
			ListView tabs = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
					.getContentView().findViewById(R.id.listPopup);
			shadowOf(tabs).performItemClick(tab);
			TestUtil.settle();
			Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.frame_content);
			assertTrue(pagers[tab].isInstance(shown));
			ViewPager pager = (ViewPager) shown.getView().findViewById(R.id.viewPager);
			assertNotNull(pager.getAdapter());
			assertEquals(3, pager.getAdapter().getCount());
		}
	}
}
