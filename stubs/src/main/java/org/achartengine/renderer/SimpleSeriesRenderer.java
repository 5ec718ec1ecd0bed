// Stand-in for achartengine's SimpleSeriesRenderer (not served): colour of one series, with an
// optional vertical gradient between two values.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
    int color = 0xff0000ff;
    boolean gradient;
    double gradientStart, gradientStop;
    int gradientStartColor, gradientStopColor;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setGradientEnabled(boolean enabled) {
        gradient = enabled;
    }

    public void setGradientStart(double value, int color) {
        gradientStart = value;
        gradientStartColor = color;
    }

    public void setGradientStop(double value, int color) {
        gradientStop = value;
        gradientStopColor = color;
    }
}
