/*
 * Specialises a signal-strength bar chart for Wi-Fi. After inflation it sets the no-data text from
 * the Wi-Fi status and shows a loading state if Wi-Fi is connected, and updateSignal adds each
 * RSSI reading as a chart entry.
 */
package com.tm.view;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.tm.ui.IdLabel;
import com.tm.util.DeviceInfo;

public class WifiSignalStrengthView extends SignalStrengthBarChartView {

    public WifiSignalStrengthView(Context context) {
        super(context);
    }

    public WifiSignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WifiSignalStrengthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        String noDataText = DeviceInfo.getWifiStatus(getContext());
        chart.setNoDataText(noDataText);
        if (DeviceInfo.isWifiConnected()) {
            showLoading();
        }
    }

    public void updateSignal(@Nullable WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            return;
        }
        // A null WifiInfo or an absent decorator leaves the chart unchanged; otherwise the RSSI is
        // added under the label "wifi" and refresh() is called.
        if (getDecorator() != null) {
            getDecorator().addEntry(new IdLabel(wifiInfo.getRssi(), "wifi"));
            refresh();
        }
    }
}
