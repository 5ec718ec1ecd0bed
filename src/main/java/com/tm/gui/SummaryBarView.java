package com.tm.gui;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.tm.prefs.local.LocalPreferences;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.ToolsTraffic;

/**
 * The stacked bar of the location traffic: one coloured part per location slot (out, home, work,
 * roaming), as wide as its share of the total, in one colour set for mobile and one for Wi-Fi.
 */
public class SummaryBarView {

	private static final int[] MOBILE_COLORS = {Color.rgb(0, 174, 239), Color.rgb(0, 114, 188), Color.rgb(46, 49, 146), Color.rgb(237, 28, 36)};
	private static final int[] WIFI_COLORS = {Color.rgb(247, 148, 29), Color.rgb(198, 156, 109), Color.rgb(140, 98, 57), Color.rgb(141, 198, 63)};

	public void getSummaryLocationBarForMobile(long[] _values, long _total, LinearLayout _bar) {
		fill(_values, _total, _bar, MOBILE_COLORS);
	}

	public void getSummaryLocationBarForWifi(long[] _values, long _total, LinearLayout _bar) {
		fill(_values, _total, _bar, WIFI_COLORS);
	}

	public int[] getColorsForMobileSummary() {
		return MOBILE_COLORS.clone();
	}

	public int[] getBackgroundColorsForMobileSummary() {
		return light(MOBILE_COLORS);
	}

	public int[] getColorsForWifiSummary() {
		return WIFI_COLORS.clone();
	}

	public int[] getBackgroundColorsForWifiSummary() {
		return light(WIFI_COLORS);
	}

	/** Mobile bytes of the traffic aggregation period (month, today or week). */
	public long getTotalBytesMobile() {
		final Traffic_Entry total = getTotal();
		return total.mobileRxBytes + total.mobileTxBytes;
	}

	/** Wi-Fi bytes of the traffic aggregation period. */
	public long getTotalBytesWifi() {
		final Traffic_Entry total = getTotal();
		return total.wifiRxBytes + total.wifiTxBytes;
	}

	private static Traffic_Entry getTotal() {
		final String value = LocalPreferences.getSharedPreferences().getString("PREF_TRAFFIC_AGGREGATION", "0");
		return ToolsTraffic.getTotal("0".equals(value) ? ToolsTraffic.sBillingPeriodMonth
				: "1".equals(value) ? ToolsTraffic.sBillingPeriodDay : ToolsTraffic.sBillingPeriodWeek);
	}

	/** One part per slot with a share of the total; what the slots leave of it stays grey. */
	private static void fill(long[] _values, long _total, LinearLayout _bar, int[] _colors) {
		_bar.removeAllViews();
		_bar.setOrientation(LinearLayout.HORIZONTAL);
		long rest = _total;
		for (int i = 0; i < _values.length && i < _colors.length; i++) {
			addPart(_bar, _values[i], _colors[i]);
			rest -= _values[i];
		}
		addPart(_bar, Math.max(rest, _total > 0 ? 0 : 1), Color.LTGRAY);
	}

	private static void addPart(LinearLayout _bar, long _weight, int _color) {
		if (_weight <= 0) return;
		final View part = new View(_bar.getContext());
		part.setBackgroundColor(_color);
		_bar.addView(part, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, _weight));
	}

	private static int[] light(int[] _colors) {
		final int[] res = new int[_colors.length];
		for (int i = 0; i < _colors.length; i++) {
			res[i] = Color.argb(64, Color.red(_colors[i]), Color.green(_colors[i]), Color.blue(_colors[i]));
		}
		return res;
	}
}
