// Stand-in for achartengine's XYSeriesRenderer (not served): a series' line width and fill.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    float lineWidth = 1;
    final List<FillOutsideLine> fills = new ArrayList<>();

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    public void setFillBelowLine(boolean fill) {
        if (fill && fills.isEmpty()) fills.add(new FillOutsideLine(FillOutsideLine.Type.BELOW));
        if (!fill) fills.clear();
    }

    public void setFillBelowLineColor(int color) {
        for (FillOutsideLine f : fills) f.setColor(color);
    }

    public static class FillOutsideLine {
        public enum Type { BELOW }

        final Type type;
        int color = 0x400000ff;

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
