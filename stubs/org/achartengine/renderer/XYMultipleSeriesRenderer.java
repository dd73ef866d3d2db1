/* Stand-in for AChartEngine's XYMultipleSeriesRenderer: keeps the per-series renderers and the
 * chart settings the app sets; the stand-in GraphicalView draws with the background colour. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private final int scales;
    private final int[] yLabelsColor;
    private final Paint.Align[] yAxisAlign, yLabelsAlign;
    private String xTitle, yTitle, typefaceName;
    private int textStyle, backgroundColor = Color.BLACK, marginsColor, gridColor, labelsColor, axesColor;
    private int xLabels, yLabels;
    private int[] margins;
    private boolean applyBackgroundColor, showGrid, fitLegend, panX, panY, zoomX, zoomY, zoomButtonsVisible;
    private float axisTitleTextSize, chartTitleTextSize, labelsTextSize, legendTextSize;
    private Paint.Align xLabelsAlign;

    public XYMultipleSeriesRenderer() { this(1); }

    public XYMultipleSeriesRenderer(int scaleNumber) {
        scales = scaleNumber;
        yLabelsColor = new int[scaleNumber];
        yAxisAlign = new Paint.Align[scaleNumber];
        yLabelsAlign = new Paint.Align[scaleNumber];
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public int getScalesCount() { return scales; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }

    /**
     * These settings are only stored and nothing in this stub reads them, while the library's
     * charts draw titles, grid, labels and axes with them.
     */
    public void setXTitle(String title) { xTitle = title; }
    public void setYTitle(String title) { yTitle = title; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public void setGridColor(int color) { gridColor = color; }
    public void setFitLegend(boolean fit) { fitLegend = fit; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public void setAxesColor(int color) { axesColor = color; }
    public void setYLabelsColor(int scale, int color) { yLabelsColor[scale] = color; }
    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign[0] = align; }
    public void setYLabelsAlign(Paint.Align align, int scale) { yLabelsAlign[scale] = align; }
    public void setYAxisAlign(Paint.Align align, int scale) { yAxisAlign[scale] = align; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
    public void setTextTypeface(String name, int style) { typefaceName = name; textStyle = style; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public void setXLabels(int count) { xLabels = count; }
    public void setYLabels(int count) { yLabels = count; }
    public void setMargins(int[] margins) { this.margins = margins; }
}
