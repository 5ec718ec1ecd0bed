/*
 * Shows mobile signal samples in the inherited bar chart. After inflation it sets the no-data text
 * and shows the spinner if a mobile connection is up; each later sample refreshes the chart, which
 * hides the spinner again.
 */
package com.tm.view;

import android.content.Context;
import android.util.AttributeSet;

import com.evnedex.tmplus.R;
import com.tm.ui.IdLabel;
import com.tm.util.DeviceInfo;

public class MobileSignalStrengthView extends SignalStrengthBarChartView {

    public MobileSignalStrengthView(Context context) {
        super(context);
    }

    public MobileSignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobileSignalStrengthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        chart.setNoDataText(getContext().getResources().getString(R.string.device_mobile_network_no_data));

        if (DeviceInfo.isMobileConnected()) {
            showLoading();
        }
    }

    public void addSample(int dbm, String label) {
        // The decorator exists only once onFinishInflate has run, so samples sent before that are
        // dropped.
        if (getDecorator() != null) {
            getDecorator().addEntry(new IdLabel(dbm, label));
            refresh();
        }
    }

}
