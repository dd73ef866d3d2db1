/* Stand-in for AChartEngine's GraphicalView with a cubic line chart: draws each series as a
 * smoothed line in its renderer's colour, with axes, y tick labels, axis titles and a legend. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final float smoothness;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            float smoothness) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.smoothness = smoothness;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        int w = getWidth(), h = getHeight(), scales = r.getScalesCount();
        int[] m = r.getMargins();
        // Data ranges: x over all series, y per scale; empty series are skipped.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double[] minY = new double[scales], maxY = new double[scales];
        boolean[] used = new boolean[scales];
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
                used[sc] = true;
            }
        }
        if (minX > maxX) { minX = 0; maxX = 1; } else if (minX == maxX) { minX -= 1; maxX += 1; }
        for (int sc = 0; sc < scales; sc++) {
            if (!used[sc]) { minY[sc] = 0; maxY[sc] = 1; } else if (minY[sc] == maxY[sc]) { minY[sc] -= 1; maxY[sc] += 1; }
            double pad = (maxY[sc] - minY[sc]) * 0.05; // keeps the lines off the plot's edges
            minY[sc] -= pad;
            maxY[sc] += pad;
        }
        boolean rightAxis = scales > 1 && used[1];
        // Layout: margins, then room for the y title, y labels, x labels, x title and legend.
        paint.setTypeface(Typeface.create(r.getTextTypefaceName(), r.getTextTypefaceStyle()));
        float labelSize = r.getLabelsTextSize(), titleSize = r.getAxisTitleTextSize(), legendSize = r.getLegendTextSize();
        paint.setTextSize(labelSize);
        float labelW0 = labelWidth(minY[0], maxY[0]) + 6, labelW1 = rightAxis ? labelWidth(minY[1], maxY[1]) + 6 : 0;
        boolean hasYTitle = r.getYTitle() != null && r.getYTitle().length() > 0;
        boolean hasXTitle = r.getXTitle() != null && r.getXTitle().length() > 0;
        float legendH = dataset.getSeriesCount() > 0 ? legendSize * 1.6f : 0;
        float xLabelH = r.getXLabels() > 0 ? labelSize * 1.4f : 0, xTitleH = hasXTitle ? titleSize * 1.5f : 0;
        RectF plot = new RectF(m[1] + (hasYTitle ? titleSize * 1.5f : 0) + labelW0, m[0] + labelSize / 2,
                w - m[3] - labelW1, h - m[2] - legendH - xTitleH - xLabelH);
        if (plot.width() <= 0 || plot.height() <= 0) return;
        if (r.isApplyBackgroundColor()) {
            canvas.drawColor(r.getMarginsColor());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }
        // Y ticks, labels and grid per scale.
        for (int sc = 0; sc < (rightAxis ? 2 : 1); sc++) {
            double step = niceStep(minY[sc], maxY[sc], r.getYLabels());
            paint.setTextAlign(sc == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (double v = Math.ceil(minY[sc] / step) * step; step > 0 && v <= maxY[sc] + step / 1e6; v += step) {
                float y = (float) (plot.bottom - (v - minY[sc]) / (maxY[sc] - minY[sc]) * plot.height());
                if (sc == 0 && r.isShowGrid()) {
                    paint.setColor(r.getGridColor());
                    canvas.drawLine(plot.left, y, plot.right, y, paint);
                }
                paint.setColor(r.getYLabelsColor(sc));
                canvas.drawText(format(v, step), sc == 0 ? plot.left - 4 : plot.right + 4, y + labelSize / 3, paint);
            }
        }
        if (r.getXLabels() > 0) {
            double step = niceStep(minX, maxX, r.getXLabels());
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(r.getLabelsColor());
            for (double v = Math.ceil(minX / step) * step; step > 0 && v <= maxX + step / 1e6; v += step) {
                float x = (float) (plot.left + (v - minX) / (maxX - minX) * plot.width());
                canvas.drawText(format(v, step), x, plot.bottom + labelSize * 1.2f, paint);
            }
        }
        // Axes.
        paint.setColor(r.getAxesColor());
        paint.setStrokeWidth(1);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        if (rightAxis) canvas.drawLine(plot.right, plot.top, plot.right, plot.bottom, paint);
        // Axis titles.
        paint.setColor(r.getLabelsColor());
        paint.setTextSize(titleSize);
        paint.setTextAlign(Paint.Align.CENTER);
        if (hasXTitle) canvas.drawText(r.getXTitle(), plot.centerX(), plot.bottom + xLabelH + titleSize * 1.2f, paint);
        if (hasYTitle) {
            float x = m[1] + titleSize, y = plot.centerY();
            canvas.save();
            canvas.rotate(-90, x, y);
            canvas.drawText(r.getYTitle(), x, y, paint);
            canvas.restore();
        }
        // Series lines and the legend along the bottom.
        paint.setTextSize(legendSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float legendX = m[1], legendY = h - m[2] - legendSize * 0.4f;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            int count = r.getSeriesRendererCount();
            XYSeriesRenderer sr = count > 0 ? r.getSeriesRendererAt(Math.min(s, count - 1)) : new XYSeriesRenderer();
            int sc = Math.min(series.getScaleNumber(), scales - 1);
            int n = series.getItemCount();
            float[] px = new float[n], py = new float[n];
            for (int i = 0; i < n; i++) {
                px[i] = (float) (plot.left + (series.getX(i) - minX) / (maxX - minX) * plot.width());
                py[i] = (float) (plot.bottom - (series.getY(i) - minY[sc]) / (maxY[sc] - minY[sc]) * plot.height());
            }
            paint.setColor(sr.getColor());
            paint.setStrokeWidth(sr.getLineWidth());
            if (n == 1) {
                canvas.drawCircle(px[0], py[0], Math.max(2, sr.getLineWidth()), paint);
            } else if (n > 1) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(cubicPath(px, py), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.drawLine(legendX, legendY - legendSize / 3, legendX + 20, legendY - legendSize / 3, paint);
            paint.setColor(r.getLabelsColor());
            String title = series.getTitle() == null ? "" : series.getTitle();
            canvas.drawText(title, legendX + 26, legendY, paint);
            legendX += 26 + paint.measureText(title) + 16;
        }
    }

    /** A smooth curve through the points: each segment is a cubic whose control points follow
     * the neighbouring points, scaled by the smoothness. */
    private Path cubicPath(float[] x, float[] y) {
        Path path = new Path();
        path.moveTo(x[0], y[0]);
        int n = x.length;
        for (int i = 0; i < n - 1; i++) {
            int prev = Math.max(0, i - 1), next = Math.min(n - 1, i + 2);
            float c1x = x[i] + (x[i + 1] - x[prev]) * smoothness / 2, c1y = y[i] + (y[i + 1] - y[prev]) * smoothness / 2;
            float c2x = x[i + 1] - (x[next] - x[i]) * smoothness / 2, c2y = y[i + 1] - (y[next] - y[i]) * smoothness / 2;
            path.cubicTo(c1x, c1y, c2x, c2y, x[i + 1], y[i + 1]);
        }
        return path;
    }

    private float labelWidth(double min, double max) {
        double step = niceStep(min, max, renderer.getYLabels());
        return Math.max(paint.measureText(format(min, step)), paint.measureText(format(max, step)));
    }

    /** A round tick step (1, 2 or 5 times a power of ten) giving about count ticks; 0 for none. */
    private static double niceStep(double min, double max, int count) {
        if (count <= 0 || max <= min) return 0;
        double rough = (max - min) / count, mag = Math.pow(10, Math.floor(Math.log10(rough))), f = rough / mag;
        return mag * (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10);
    }

    private static String format(double v, double step) {
        if (step >= 1 || step == 0) return String.valueOf(Math.round(v));
        int decimals = (int) Math.ceil(-Math.log10(step));
        return String.format(java.util.Locale.US, "%." + decimals + "f", v);
    }
}
