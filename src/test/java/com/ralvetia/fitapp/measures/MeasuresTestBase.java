package com.ralvetia.fitapp.measures;

import static com.ralvetia.fitapp.TestUtil.settle;
import static com.ralvetia.fitapp.TestUtil.waitFor;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.achartengine.GraphicalView;

import com.ralvetia.fitapp.FitAppTestCase;
import com.ralvetia.fitapp.R;

/**
 * Shared pieces of the measures and stats tests, which start home with no bundled data (see
 * {@link #startHome}) and fill the tables themselves.
 */
public abstract class MeasuresTestBase extends FitAppTestCase {

	/**
	 * One day in milliseconds, which is 86,400,000.
	 */
	protected static final long DAY = 24L * 3600 * 1000;

	protected void showPage(int index) {
		((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(index, false);
		settle();
	}

	/** The pager page of that type in the tab shown now. */
	protected <T extends Fragment> T page(Class<T> type) {
		// The pages are child fragments of the tab fragment shown in frame_content.
		Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.frame_content);
		for (Fragment f : tab.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		throw new AssertionError(type.getSimpleName() + " is not a page of the tab shown");
	}

	/** The chart shown in a stats page, or null. */
	protected GraphicalView chart(View page) {
		FrameLayout container = (FrameLayout) page.findViewById(R.id.fragment_chart_container);
		// The first child of the container is taken as the chart.
		return container.getChildCount() == 0 ? null : (GraphicalView) container.getChildAt(0);
	}

	protected String outline(View page) {
		return text(page, R.id.fragment_chart_outline);
	}

	/** Moves a stats page's seek bar as the user does and waits for the new chart. */
	protected void seek(View page, int progress, String outline) {
		((SeekBar) page.findViewById(R.id.fragment_chart_seek_date)).setProgress(progress);
		// The outline text changing to the expected value is taken as the sign that the new chart
		// is in place.
		waitFor(() -> outline.equals(outline(page)));
	}
}
