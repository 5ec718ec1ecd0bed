package com.tm;

import com.evnedex.tmplus.R;

/**
 * Styleable arrays of the app's chart and usage views (see res/values/attrs_view.xml).
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /** 0 progress, 1 summary, 2 title. */
        public static final int[] UsageElement = R.styleable.UsageElement;
        /** 0 label colour, 1 grid colour. */
        public static final int[] UsageBarChart = R.styleable.UsageBarChart;
        /** 0 grid colour, 1 band (1 = 2.4 GHz, 2 = 5 GHz), 2 label colour, 3 bar colour. */
        public static final int[] WifiChannelChartView = R.styleable.WifiChannelChartView;
    }
}
