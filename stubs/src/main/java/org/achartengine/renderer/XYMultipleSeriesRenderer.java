// Stand-in for achartengine's XYMultipleSeriesRenderer (not served): axes, labels and margins of
// a chart and the renderers of its series. Only what the app sets; GraphicalView draws from it.
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private double[] drawn;
    final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    final TreeMap<Double, String> yLabels = new TreeMap<>(), xLabels = new TreeMap<>();
    double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN, barSpacing;
    int[] margins = {20, 30, 10, 20};
    int marginsColor, axesColor = 0xffcccccc, labelsColor = 0xffcccccc, yLabelsColor = 0xffcccccc;
    float labelsTextSize = 10, titleTextSize = 15;
    boolean showGrid, showAxes = true, showLabels = true, showCustomTextGrid;
    String title = "";
    Paint.Align yAlign = Paint.Align.LEFT;

    public void addSeriesRenderer(SimpleSeriesRenderer r) { renderers.add(r); }
    public void addSeriesRenderer(int i, SimpleSeriesRenderer r) { renderers.add(i, r); }
    public SimpleSeriesRenderer getSeriesRendererAt(int i) { return renderers.get(i); }
    public void addYTextLabel(double y, String text) { yLabels.put(y, text); }
    public void addXTextLabel(double x, String text) { xLabels.put(x, text); }
    public void setXAxisMin(double v) { xMin = v; }
    public void setXAxisMax(double v) { xMax = v; }
    public void setYAxisMin(double v) { yMin = v; }
    public void setYAxisMax(double v) { yMax = v; }
    public void setBarSpacing(double v) { barSpacing = v; }
    public void setMargins(int[] m) { margins = m; }
    public void setMarginsColor(int c) { marginsColor = c; }
    public void setAxesColor(int c) { axesColor = c; }
    public void setLabelsColor(int c) { labelsColor = c; }
    public void setXLabelsColor(int c) { labelsColor = c; }
    public void setYLabelsColor(int axis, int c) { yLabelsColor = c; }
    public void setLabelsTextSize(float s) { labelsTextSize = s; }
    public void setChartTitleTextSize(float s) { titleTextSize = s; }
    public void setChartTitle(String t) { title = t; }
    public void setShowGrid(boolean b) { showGrid = b; }
    public void setShowCustomTextGrid(boolean b) { showCustomTextGrid = b; }
    public void setShowAxes(boolean b) { showAxes = b; }
    public void setShowLabels(boolean b) { showLabels = b; }
    public void setYLabelsAlign(Paint.Align a) { yAlign = a; }
    // Settings that only the library's own interaction or legend used; the stand-in draws no
    // legend, no automatic labels and does not zoom or pan.
    public void setXLabelsAlign(Paint.Align a) { }
    public void setXLabels(int n) { }
    public void setYLabels(int n) { }
    public void setShowLegend(boolean b) { }
    public void setZoomEnabled(boolean x, boolean y) { }
    public void setZoomButtonsVisible(boolean b) { }
    public void setPanEnabled(boolean x, boolean y) { }
    public void setClickEnabled(boolean b) { }
    public void setAntialiasing(boolean b) { }
    public void setInScroll(boolean b) { }
    public void setTextTypeface(String name, int style) { }

    /** The chart value {x, y} at a point of the last drawn area. */
    public double[] toRealPoint(float px, float py) {
        if (drawn == null) return new double[] {0, 0};
        return new double[] {drawn[0] + (px - drawn[4]) * (drawn[1] - drawn[0]) / (drawn[5] - drawn[4]),
                drawn[2] + (drawn[7] - py) * (drawn[3] - drawn[2]) / (drawn[7] - drawn[6])};
    }

    /** Draws the series into a w x h area: bars or lines by type, fills, text labels, axes. */
    public void draw(Canvas c, int w, int h, XYMultipleSeriesDataset data, String[] types) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (marginsColor != 0) c.drawColor(marginsColor);
        double x0 = xMin, x1 = xMax, y0 = yMin, y1 = yMax;
        for (int s = 0; s < data.getSeriesCount(); s++) {
            XYSeries ser = data.getSeriesAt(s);
            for (int i = 0; i < ser.getItemCount(); i++) {
                if (Double.isNaN(xMin)) x0 = Double.isNaN(x0) ? ser.getX(i) : Math.min(x0, ser.getX(i));
                if (Double.isNaN(xMax)) x1 = Double.isNaN(x1) ? ser.getX(i) : Math.max(x1, ser.getX(i));
                if (Double.isNaN(yMin)) y0 = Double.isNaN(y0) ? ser.getY(i) : Math.min(y0, ser.getY(i));
                if (Double.isNaN(yMax)) y1 = Double.isNaN(y1) ? ser.getY(i) : Math.max(y1, ser.getY(i));
            }
        }
        if (Double.isNaN(x0) || x1 <= x0) { x0 = 0; x1 = 1; }
        if (Double.isNaN(y0) || y1 <= y0) { y0 = 0; y1 = 1; }
        float left = margins[1], top = margins[0], right = w - margins[3], bottom = h - margins[2];
        float sx = (float) ((right - left) / (x1 - x0)), sy = (float) ((bottom - top) / (y1 - y0));
        drawn = new double[] {x0, x1, y0, y1, left, right, top, bottom};
        for (int s = 0; s < data.getSeriesCount() && s < renderers.size(); s++) {
            XYSeries ser = data.getSeriesAt(s);
            SimpleSeriesRenderer r = renderers.get(s);
            p.setColor(r.color);
            boolean bar = types != null && s < types.length && "Bar".equals(types[s]);
            float half = Math.max(1f, sx * (float) (1 - barSpacing) / 2f);
            float px = 0, py = 0;
            for (int i = 0; i < ser.getItemCount(); i++) {
                float x = left + (float) (ser.getX(i) - x0) * sx, y = bottom - (float) (ser.getY(i) - y0) * sy;
                if (bar) {
                    c.drawRect(x - half, Math.min(y, bottom), x + half, bottom, p);
                } else if (i > 0) {
                    if (r instanceof XYSeriesRenderer) {
                        XYSeriesRenderer xr = (XYSeriesRenderer) r;
                        p.setStrokeWidth(xr.lineWidth);
                        for (XYSeriesRenderer.FillOutsideLine f : xr.fills) {
                            Paint fp = new Paint(p);
                            fp.setColor(f.color);
                            android.graphics.Path path = new android.graphics.Path();
                            path.moveTo(px, bottom); path.lineTo(px, py); path.lineTo(x, y); path.lineTo(x, bottom);
                            c.drawPath(path, fp);
                        }
                    }
                    c.drawLine(px, py, x, y, p);
                }
                px = x; py = y;
            }
        }
        p.setStrokeWidth(1);
        if (showAxes) {
            p.setColor(axesColor);
            c.drawLine(left, bottom, right, bottom, p);
            c.drawLine(left, top, left, bottom, p);
        }
        if (!showLabels) return;
        p.setTextSize(labelsTextSize);
        p.setColor(yLabelsColor);
        p.setTextAlign(yAlign);
        for (java.util.Map.Entry<Double, String> e : yLabels.entrySet()) {
            float y = bottom - (float) (e.getKey() - y0) * sy;
            c.drawText(e.getValue(), yAlign == Paint.Align.LEFT ? left : right, y, p);
            if (showCustomTextGrid) c.drawLine(left, y, right, y, p);
        }
        p.setColor(labelsColor);
        p.setTextAlign(Paint.Align.CENTER);
        for (java.util.Map.Entry<Double, String> e : xLabels.entrySet()) {
            c.drawText(e.getValue(), left + (float) (e.getKey() - x0) * sx, h - 2, p);
        }
        p.setTextSize(titleTextSize);
        c.drawText(title, w / 2f, titleTextSize, p);
    }
}
