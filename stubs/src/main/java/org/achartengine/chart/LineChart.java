// Stand-in for achartengine's LineChart (not served): only its type name for combined charts.
package org.achartengine.chart;

public class LineChart {
    public static final String TYPE = "Line";
}
