/* Stand-in for AChartEngine's XYMultipleSeriesRenderer: keeps the per-series renderers and the
 * chart settings the app sets; the stand-in GraphicalView reads the ones it draws with. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private final int[] yLabelsColor;
    private final Paint.Align[] yAxisAlign, yLabelsAlign;
    private String xTitle = "", yTitle = "", typefaceName;
    private int textStyle, backgroundColor = Color.BLACK, marginsColor = Color.BLACK;
    private int gridColor = Color.GRAY, labelsColor = Color.LTGRAY, axesColor = Color.LTGRAY;
    private int xLabels = 5, yLabels = 5;
    private int[] margins = { 20, 30, 10, 20 };
    private boolean applyBackgroundColor, showGrid, fitLegend;
    private boolean panX = true, panY = true, zoomX = true, zoomY = true, zoomButtonsVisible;
    private float axisTitleTextSize = 12, chartTitleTextSize = 15, labelsTextSize = 10, legendTextSize = 12;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;

    public XYMultipleSeriesRenderer() { this(1); }

    public XYMultipleSeriesRenderer(int scaleNumber) {
        int n = Math.max(1, scaleNumber);
        yLabelsColor = new int[n];
        yAxisAlign = new Paint.Align[n];
        yLabelsAlign = new Paint.Align[n];
        for (int i = 0; i < n; i++) {
            yLabelsColor[i] = Color.LTGRAY;
            yAxisAlign[i] = i == 0 ? Paint.Align.LEFT : Paint.Align.RIGHT;
            yLabelsAlign[i] = Paint.Align.CENTER;
        }
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public int getScalesCount() { return yLabelsColor.length; }

    public void setXTitle(String title) { xTitle = title; }
    public String getXTitle() { return xTitle; }
    public void setYTitle(String title) { yTitle = title; }
    public String getYTitle() { return yTitle; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public boolean isShowGrid() { return showGrid; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void setFitLegend(boolean fit) { fitLegend = fit; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public int getLabelsColor() { return labelsColor; }
    public void setAxesColor(int color) { axesColor = color; }
    public int getAxesColor() { return axesColor; }
    public void setYLabelsColor(int scale, int color) { if (scale < yLabelsColor.length) yLabelsColor[scale] = color; }
    public int getYLabelsColor(int scale) { return yLabelsColor[scale]; }
    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public void setYLabelsAlign(Paint.Align align) { setYLabelsAlign(align, 0); }
    public void setYLabelsAlign(Paint.Align align, int scale) { if (scale < yLabelsAlign.length) yLabelsAlign[scale] = align; }
    public void setYAxisAlign(Paint.Align align, int scale) { if (scale < yAxisAlign.length) yAxisAlign[scale] = align; }
    public Paint.Align getYAxisAlign(int scale) { return yAxisAlign[scale]; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
    /** Only this (String, int) form exists: the app passes a null name with a style. */
    public void setTextTypeface(String name, int style) { typefaceName = name; textStyle = style; }
    public String getTextTypefaceName() { return typefaceName; }
    public int getTextTypefaceStyle() { return textStyle; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public float getLegendTextSize() { return legendTextSize; }
    public void setXLabels(int count) { xLabels = count; }
    public int getXLabels() { return xLabels; }
    public void setYLabels(int count) { yLabels = count; }
    public int getYLabels() { return yLabels; }
    /** {top, left, bottom, right} in pixels. */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }
}
