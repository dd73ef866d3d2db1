/*
 * Checks the first and later starts of the splash, registration and the home tab selector, using
 * Robolectric activities. Whether the splash opens registration or home depends on whether a user
 * is saved. The counts compare database rows with the bundled exercises, foods and examples.
 */
package com.ralvetia.fitapp.home;

import static com.ralvetia.fitapp.TestUtil.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.ralvetia.fitapp.FitAppTestCase;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.diet.FitAppMenuPager;
import com.ralvetia.fitapp.measures.FitAppMeasurePager;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.routine.FitAppRoutinePager;
import com.ralvetia.fitapp.stats.FitAppStatsPager;

/** First start, registration and the home tabs. */
public class FitAppStartTest extends FitAppTestCase {

	@Test
	public void firstStartImportsBundledDataAndExamplesThenOpensRegistration() {
		Activity splash = startSplash();
		// 8 bundled exercises and 8 bundled foods.
		assertEquals(8, count("SELECT COUNT(*) FROM ejercicios"));
		assertEquals(8, count("SELECT COUNT(*) FROM alimentos"));
		assertEquals(1, count("SELECT COUNT(*) FROM rutinas r JOIN ejerciciosRutina er ON er.idRutina = r._id"
				+ " JOIN ejercicios e ON e._id = er.idEjercicio WHERE r.esPlantilla = 1 AND e.nombre = 'Bench press'"
				+ " AND er.repeticionesProg = '8x8'"));
		// The example menu spreads 3 dishes over 2 meals, and these are the only meals in the
		// database.
		assertEquals(3, count("SELECT COUNT(*) FROM menus m JOIN comidas c ON c.idMenu = m._id"
				+ " JOIN alimentosEnComida a ON a.idComida = c._id WHERE m.nombre = 'Example menu'"));
		assertEquals(2, count("SELECT COUNT(*) FROM comidas"));
		next(splash, FitAppUserRegistrationActivity.class);
	}

	@Test
	public void laterStartWithSavedUserOpensHomeWithoutImportingAgain() {
		// Consumes the registration intent left by the first start, so next() below reads the
		// second start's intent.
		shadowOf(startSplash()).getNextStartedActivity();
		saveUser();
		Activity splash = startSplash();
		// The count is the same as after the first start, so the second start adds no rows.
		assertEquals(8, count("SELECT COUNT(*) FROM ejercicios"));
		next(splash, FitAppHomeTabsActivity.class);
	}

	@Test
	public void registrationSavesTheUserAndOpensHome() {
		Activity registration = Robolectric.buildActivity(FitAppUserRegistrationActivity.class).setup().get();
		enterValue(registration.findViewById(R.id.ageEdit), 30);
		enterValue(registration.findViewById(R.id.heightEdit), 175);
		registration.findViewById(R.id.genEdit).performClick();
		// Popup row 1 is the option saved as Mujer.
		pickInPopup(1);
		registration.findViewById(R.id.registerDone).performClick();

		FitAppUser user = FitAppUser.loadUser(app);
		assertEquals(30, user.getEdad());
		assertEquals(175, user.getAltura());
		assertEquals(FitAppUser.Sexo.Mujer, user.getSexo());
		assertTrue(registration.isFinishing());
		next(registration, FitAppHomeTabsActivity.class);
	}

	@Test
	public void registrationWithAnEmptyValueShowsToastAndStays() {
		Activity registration = Robolectric.buildActivity(FitAppUserRegistrationActivity.class).setup().get();
		enterValue(registration.findViewById(R.id.ageEdit), 30);
		// Height is left empty.
		registration.findViewById(R.id.registerDone).performClick();
		assertEquals(app.getString(R.string.enter_right_values), ShadowToast.getTextOfLatestToast());
		// No user was saved.
		assertNull(FitAppUser.loadUser(app));
		assertFalse(registration.isFinishing());
	}

	@Test
	public void tabSelectorSwitchesThroughTheFourTabs() {
		startHome();
		Class<?>[] pagers = { FitAppRoutinePager.class, FitAppMeasurePager.class, FitAppMenuPager.class,
				FitAppStatsPager.class };
		// Each tab number indexes the pagers array; the loop ends on 0 to switch back to the first
		// tab after the others.
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			openTab(tab);
			Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.frame_content);
			assertTrue(pagers[tab].isInstance(shown));
			ViewPager pager = (ViewPager) shown.getView().findViewById(R.id.viewPager);
			assertNotNull(pager.getAdapter());
			// Each tab's pager has three pages.
			assertEquals(3, pager.getAdapter().getCount());
		}
	}
}
