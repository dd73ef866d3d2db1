/*
 * Checks the body figure page of the Measures tab. With an empty table it shows placeholders.
 * After rows are inserted, it shows the newest row not marked as a target. Each check reopens the
 * page and polls, because the labels are filled after the view appears. Finally the figure is
 * drawn into a bitmap to check the colour of the line under the neck label.
 */
package com.ralvetia.fitapp.measures;

import static com.ralvetia.fitapp.TestUtil.screenshot;
import static com.ralvetia.fitapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import com.ralvetia.fitapp.R;

/** The latest measures on the body figure of the Measures tab. */
public class BodyViewTest extends MeasuresTestBase {

	private View body;

	private void openBody() {
		startHome();
		openTab(1);
		showPage(2);
		// Taken fresh on every call, so the second openBody reads the rebuilt page.
		body = page(FitAppMeasureViewFragment.class).getView();
	}

	@Test
	public void latestMeasuresAreShownOnTheBody() throws Exception {
		openBody();
		waitFor(() -> text(body, R.id.textShoulder).length() > 0);
		assertEquals("Shoulders: ...", text(body, R.id.textShoulder));
		assertEquals("Weight: ...", text(body, R.id.textWeight));
		// Height is not a placeholder even when the table has no rows.
		assertEquals("Height: 180 cm", text(body, R.id.textHeight));

		long now = System.currentTimeMillis();
		// Rows as the measures table writes them: an older one, the latest one and a target
		insert("medidas", "fecha", now - 3 * DAY, "alturaCm", 180f, "pesoKg", 90f, "hombrosCm", 110f, "esTarget", 0);
		// Dated a day ago, this is the newest non-target row, and the only row with a body-fat
		// value.
		insert("medidas", "fecha", now - DAY, "alturaCm", 181f, "pesoKg", 82f, "grasaCorporal", 16,
				"hombrosCm", 121f, "cuelloCm", 41f, "pechoCm", 101f, "brazosCm", 36f, "antebrazoCm", 29f,
				"caderaCm", 96f, "cinturaCm", 86f, "gemeloCm", 39f, "musloCm", 56f, "esTarget", 0);
		// Newer than the others but flagged esTarget 1, so the figure must skip it.
		insert("medidas", "fecha", now, "alturaCm", 170f, "pesoKg", 70f, "hombrosCm", 100f, "esTarget", 1);
		openBody();
		// A shoulder value ending in 121 proves the row from a day ago was picked, not the target
		// (100) or the older row (110).
		waitFor(() -> text(body, R.id.textShoulder).endsWith("121"));
		assertEquals("Weight: 82 Kg", text(body, R.id.textWeight));
		assertEquals("Height: 181 cm", text(body, R.id.textHeight));
		assertEquals("Body fat: 16 %", text(body, R.id.textBodyFat));
		assertEquals("Neck: 41", text(body, R.id.textNeck));
		assertEquals("Chest: 101", text(body, R.id.textChest));
		assertEquals("Arms: 36", text(body, R.id.textArms));
		assertEquals("Forearm: 29", text(body, R.id.textForearm));
		assertEquals("Hip: 96", text(body, R.id.textHip));
		assertEquals("Waist: 86", text(body, R.id.textWaist));
		assertEquals("Calf: 39", text(body, R.id.textCalf));
		assertEquals("Thigh: 56", text(body, R.id.textThigh));
		screenshot(home, "measures_body");

		// The connecting lines are drawn in the body colour from each label's underline
		FitAppBodyMeasureView figure = (FitAppBodyMeasureView) body.findViewById(R.id.measureBodyView);
		Bitmap bitmap = Bitmap.createBitmap(figure.getWidth(), figure.getHeight(), Bitmap.Config.ARGB_8888);
		figure.draw(new Canvas(bitmap));
		TextView neck = (TextView) body.findViewById(R.id.textNeck);
		// Both screen positions are taken so the label's place inside the figure's bitmap is their
		// difference.
		int[] at = new int[2], origin = new int[2];
		neck.getLocationOnScreen(at);
		figure.getLocationOnScreen(origin);
		// Three quarters down the label. A label 40 px high whose top is 200 px into the figure
		// gives y = 200 + 40 - 10 = 230.
		int y = at[1] - origin[1] + neck.getHeight() - neck.getHeight() / 4;
		// OR-ing with 0xFF000000 forces full alpha. A pixel of the body colour's RGB still matches
		// even if it was drawn translucent.
		assertEquals(app.getResources().getColor(R.color.body_theme),
				bitmap.getPixel(at[0] - origin[0] + neck.getWidth() / 2, y) | 0xFF000000);
	}
}
