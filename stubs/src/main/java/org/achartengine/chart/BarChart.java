// Stand-in for achartengine's BarChart (not served): only its type name for combined charts.
package org.achartengine.chart;

public class BarChart {
    public static final String TYPE = "Bar";
}
