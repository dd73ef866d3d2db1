/* Stand-in for AChartEngine's GraphicalView: draws each series of the dataset as a line in its
 * renderer's colour, scaled to the data (one y range per scale), on the renderer's background. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Takes the dataset and renderer directly, where the library's constructor takes a chart
     * object; the test reads this stub's dataset field by reflection.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the series lines are drawn, with no axes, labels, grid or legend, which the
        // library's charts draw.
        if (renderer.isApplyBackgroundColor()) canvas.drawColor(renderer.getBackgroundColor());
        int scales = renderer.getScalesCount();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double[] minY = new double[scales], maxY = new double[scales];
        java.util.Arrays.fill(minY, Double.MAX_VALUE);
        java.util.Arrays.fill(maxY, -Double.MAX_VALUE);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            int sc = Math.min(series.getScaleNumber(), scales - 1);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY[sc] = Math.min(minY[sc], series.getY(i));
                maxY[sc] = Math.max(maxY[sc], series.getY(i));
            }
        }
        float pad = 20, w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
        paint.setStyle(Paint.Style.STROKE);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer line = renderer.getSeriesRendererAt(s);
            int sc = Math.min(series.getScaleNumber(), scales - 1);
            double rangeX = Math.max(maxX - minX, 1), rangeY = Math.max(maxY[sc] - minY[sc], 1);
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getLineWidth());
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = pad + (float) ((series.getX(i) - minX) / rangeX * w);
                float y = pad + h - (float) ((series.getY(i) - minY[sc]) / rangeY * h);
                if (i > 0) canvas.drawLine(lastX, lastY, x, y, paint);
                else canvas.drawCircle(x, y, line.getLineWidth(), paint);
                lastX = x;
                lastY = y;
            }
        }
    }
}
