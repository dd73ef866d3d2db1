/* Stand-in for AChartEngine's XYSeriesRenderer: the colour and width of one series' line. */
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;

    public void setColor(int color) { this.color = color; }

    public int getColor() { return color; }

    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

    public float getLineWidth() { return lineWidth; }
}
