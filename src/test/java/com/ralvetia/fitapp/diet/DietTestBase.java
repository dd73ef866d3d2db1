package com.ralvetia.fitapp.diet;

import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.util.function.Consumer;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import com.ralvetia.fitapp.FitAppTestCase;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.home.FitAppHomeTabsActivity;

/**
 * Starts the app as the launcher does (the splash imports the bundled foods and the example
 * menu, then opens home for the saved user) and switches to the Diet tab through the selector.
 */
public abstract class DietTestBase extends FitAppTestCase {

	protected ViewPager pager;

	@Before
	public void openDietTab() {
		startApp();
		// Tab 2 is the Diet tab.
		openTab(2); // tab "Menu"
		// The Diet pager is shown only after the tab switch has run, so this waits for it.
		waitFor(() -> home.findViewById(R.id.viewPager) != null);
		pager = (ViewPager) home.findViewById(R.id.viewPager);
	}

	/** Turns the device: home saves its state, is destroyed and made again from it. */
	protected void rotate() {
		rotate(null);
	}

	/**
	 * As {@link #rotate()}; {@code beforeResume} runs on the new home once its state is restored and
	 * before it resumes (and lays out its pages), which is when Android hands back activity results.
	 */
	protected void rotate(Consumer<FitAppHomeTabsActivity> beforeResume) {
		// The rebuilt home is restored but not yet resumed, so beforeResume can still act before
		// the resume.
		ActivityController<FitAppHomeTabsActivity> controller = rebuildHome();
		if (beforeResume != null) {
			beforeResume.accept(home);
		}
		controller.resume().visible();
		settle();
		// The new home has a new ViewPager; the old field would point at the destroyed one.
		pager = (ViewPager) home.findViewById(R.id.viewPager);
	}

	/** Shows the pager's page and returns its fragment. */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T page(int position) {
		// Shows the page first, so its fragment exists before it is looked up.
		pager.setCurrentItem(position, false);
		settle();
		return (T) ((FitAppMenuPager.MenuPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
	}

	protected static int foodId(String name) {
		return Integer.parseInt(query("SELECT _id FROM alimentos WHERE nombre = ?", name));
	}
}
