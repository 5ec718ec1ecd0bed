package com.tm;

import com.evnedex.tmplus.R;

/**
 * Styleable arrays of the app's custom views. Index i of an array is the attribute a view reads
 * with index i (see res/values/attrs_view.xml).
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    /** 0 action, 1 message, 2 title. */
    public static final int[] BottomAlertView = R.styleable.BottomAlertView;
    /** 0 button text, 1 message. */
    public static final int[] CardHint = R.styleable.CardHint;
    /** 0 icon, 1 icon tint, 2 title, 3 title colour. */
    public static final int[] UsageCardHeader = R.styleable.UsageCardHeader;
    /** 0 icon, 1 title. */
    public static final int[] UsageCardView = R.styleable.UsageCardView;

    public static final class IconViewStyleable {

        private IconViewStyleable() {
        }

        /** 0 text, 1 label. */
        public static final int[] LabelTextView = R.styleable.LabelTextView;
        /** 0 icon, 1 text, 2 text colour. */
        public static final int[] IconView = R.styleable.IconView;
        /** 0 icon, 1 title. */
        public static final int[] SectionHeader = R.styleable.SectionHeader;
        /** 0 colour, 1 name, 2 value. */
        public static final int[] LegendView = R.styleable.LegendView;
        /** 0 accent, 1 accent light, 2 primary, 3 tick colour. */
        public static final int[] SpeedoCanvas = R.styleable.SpeedoCanvas;
        /** 0 background colour, 1 text colour, 2 divider colour, 3 max value, 4 min value. */
        public static final int[] SignalStrengthBarChartView = R.styleable.SignalStrengthBarChartView;
        /** 0 font name. */
        public static final int[] TypefaceTextView = R.styleable.TypefaceTextView;
    }
}
