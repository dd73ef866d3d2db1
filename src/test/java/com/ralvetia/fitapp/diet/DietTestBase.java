package com.ralvetia.fitapp.diet;

import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Before;

import com.ralvetia.fitapp.FitAppTestCase;
import com.ralvetia.fitapp.R;

/**
 * Starts the app as the launcher does (the splash imports the bundled foods and the example
 * menu, then opens home for the saved user) and switches to the Diet tab through the selector.
 */
public abstract class DietTestBase extends FitAppTestCase {

	protected ViewPager pager;

	@Before
	public void openDietTab() {
		startApp();
		openTab(2); // tab "Menu"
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

	protected static int foodId(String name) {
		return Integer.parseInt(query("SELECT _id FROM alimentos WHERE nombre = ?", name));
	}
}
