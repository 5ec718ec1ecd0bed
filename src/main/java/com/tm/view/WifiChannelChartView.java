/*
 * Draws one bar per Wi-Fi channel, showing how many networks were seen on it, for the 2.4 GHz or 5
 * GHz band chosen by a styleable attribute. After inflation it creates a WifiScanData store and a
 * ChannelHandler. Callers feed scan results through onScanResults and start a periodic rescan with
 * restartScan. The handler answers message 502 with a redraw via refreshChart, which passes the
 * band's channel range to showChannels. It answers 501 with a rescan that re-posts itself every 30
 * seconds until stopScan removes both messages.
 */
package com.tm.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.evnedex.libs.gui.chart.charts.XLabelChartView;
import com.evnedex.libs.gui.chart.charts.XLabelLineChartView;
import com.evnedex.libs.gui.chart.style.ChartStyle;
import com.evnedex.tmplus.R;
import com.tm.AppResources;
import com.tm.util.DeviceInfo;
import com.tm.util.IntegerValueFormatter;
import com.tm.util.WifiScanData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WifiChannelChartView extends XLabelChartView {

	private WifiScanData scanner = null;
	private ChannelHandler handler;
	private int gridColor;
	private int labelColor;
	private int barColor;
	private int band;

	public WifiChannelChartView(Context context) {
		this(context, null);
	}

	public WifiChannelChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WifiChannelChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	protected void initView() {
		// In the layout editor no scanner or handler is made, so refreshChart returns at once and
		// only the chart style is applied.
		if (!isInEditMode()) {
			scanner = new WifiScanData();
			handler = new ChannelHandler(this);
			handler.sendEmptyMessage(502);
		}
		setupBarChart(getChart());
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.getTheme()
				.obtainStyledAttributes(attrs, AppResources.Styleables.WifiChannelChartView, 0, 0);

		// Theme colours are the defaults; barColor starts equal to labelColor unless its own
		// attribute is set.
		labelColor = ContextCompat.getColor(context, R.color.secondary_text_light);
		gridColor = ContextCompat.getColor(context, R.color.divider_light);
		barColor = labelColor;

		try {
			// band 0 is the default and matches neither branch in refreshChart, so nothing is
			// drawn unless the attribute is 1 or 2.
			band = typedArray.getInt(1, 0);
			labelColor = typedArray.getInt(2, labelColor);
			gridColor = typedArray.getInt(0, gridColor);
			barColor = typedArray.getInt(3, barColor);
		} finally {
			typedArray.recycle();
		}

	}

	/**
	 * Displays the specified data for a wireless Channel
	 *
	 * @param channels
	 * @param firstChannel
	 * @param lastChannel
	 * @param connectedChannel
	 */
	public void showChannels(
			SparseArray<List<String>> channels,
			int firstChannel,
			int lastChannel,
			int connectedChannel) {
		List<BarEntry> barEntries = new ArrayList<>();
		boolean status = false;
		if (channels != null && channels.size() > 0) {
			// When the connected channel has any network in the map, every bar becomes a two-slot
			// stack, so the stack colours and labels line up across bars.
			if (channels.indexOfKey(connectedChannel) >= 0) {
				status = true;
			}
			for (int i = 0; i < channels.size(); i++) {
				float bss = channels.valueAt(i).size();
				int channel = channels.keyAt(i);
				// The x index is the offset from the first channel: in the 5 GHz range starting at
				// 34, channel 36 lands at index 2.
				int freq = channel - firstChannel;
				BarEntry barEntry;
				if (status) {
					if (channel == connectedChannel) {
						// The connected channel's stack holds 1 for the own network and the rest
						// as others: 4 networks give {1, 3}.
						barEntry = new BarEntry(new float[] {1, bss - 1}, freq);
					} else {
						barEntry = new BarEntry(new float[] {0, bss}, freq);
					}
				} else {
					barEntry = new BarEntry(bss, freq);
				}
				barEntries.add(barEntry);
			}
		}
		BarDataSet barDataSet = new BarDataSet(barEntries, "");

		Resources resources = getContext().getResources();

		if (status) {
			barDataSet.setStackLabels(
					new String[] {
							resources.getString(R.string.device_wireless_network_my_wifi),
							resources.getString(R.string.device_wireless_network_other_wifis)});
			int[] colors = new int[] {R.color.primary_chart, R.color.secondary_chart};
			// This overload treats the ints as colour resource ids and resolves them through the
			// context.
			barDataSet.setColors(colors, getContext());
		} else {
			barDataSet.setLabel(resources.getString(R.string.device_wireless_network_other_wifis));
			barDataSet.setColor(ContextCompat.getColor(getContext(), R.color.secondary_chart));
		}
		barDataSet.setValueFormatter(new IntegerValueFormatter());
		barDataSet.setValueTextColor(barColor);
		barDataSet.setValueTextSize(10f);

		// One label per channel in the inclusive range: 1 to 14 gives 14 labels, and 34 to 165
		// gives 132.
		String[] xVals = new String[lastChannel - firstChannel + 1];

		for (int i = 0; i < xVals.length; i++) {
			xVals[i] = String.valueOf(firstChannel);
			firstChannel++;
		}

		BarData barData = new BarData(xVals);
		barData.addDataSet(barDataSet);

		setData(barData);
		setLabels(thinLabels(barData.getXVals()));
	}

	private List<String> thinLabels(List<String> labels) {
		// Keeps at most 15 labels: 14 labels give step 1 and keep them all, while 132 give step 9
		// and keep indices 0, 9, ..., 126, which is 15 labels.
		int step = (int) Math.ceil(labels.size() / 15.0);
		List<String> reduced = new ArrayList<>();

		for (int i = 0; i < labels.size(); i += step) {
			reduced.add(labels.get(i));
		}
		return reduced;
	}

	protected void setupBarChart(BarChart chart) {
		ChartStyle.applyDefaultStyle(chart);
		chart.setDrawValueAboveBar(true);
		chart.setDescription("");
		chart.setDrawGridBackground(false);
		chart.setDrawBarShadow(false);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);

		ChartStyle.applyOffset(chart, 30f);

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setSpaceBottom(0f);
		leftAxis.setEnabled(false);
		// The hidden left axis still sets the range: starting at 0 with 30 percent headroom leaves
		// room for value labels drawn above the bars.
		leftAxis.setSpaceTop(30f);
		leftAxis.setAxisMinValue(0f);

		XAxis xAxis = chart.getXAxis();
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(false);
		xAxis.setTextColor(labelColor);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

		ChartStyle.applyXAxisStyle(chart);

		chart.setNoDataText(DeviceInfo.getWifiStatus(getContext()));
		chart.getPaint(Chart.PAINT_INFO).setColor(barColor);

		chart.setExtraOffsets(
				XLabelLineChartView.STROKE_WIDTH,
				XLabelLineChartView.STROKE_WIDTH,
				XLabelLineChartView.STROKE_WIDTH,
				XLabelLineChartView.STROKE_WIDTH);
	}

	void refreshChart() {
		if (scanner == null) {
			return;
		}
		// band 1 maps to 2.4 GHz channels 1 to 14, and band 2 to 5 GHz channels 34 to 165.
		if (band == 1) {
			showChannels(
					scanner.getBssids2Ghz(), 1, 14, scanner.getConnectedChannel());
			invalidate();
		} else if (band == 2) {
			showChannels(
					scanner.getBssids5Ghz(), 34, 165, scanner.getConnectedChannel());
			invalidate();
		}
	}

	public void onScanResults(List<ScanResult> scanResults) {
		if (scanner != null) {
			scanner.onScanResults(scanResults);
		}
		if (handler != null) {
			// Results are stored before the redraw message is posted, so refreshChart sees them.
			handler.sendEmptyMessage(502);
		}
	}

	public void onConnectionInfo(WifiInfo wifiInfo) {

	}

	public void restartScan() {
		if (scanner != null) {
			scanner.clearAll();
			scanner.startScan();
			if (handler != null) {
				// Schedules the next rescan; handling 501 calls restartScan again, which gives a
				// 30-second cycle.
				handler.sendEmptyMessageDelayed(501, 30 * 1000);
			}
		}
	}

	public void stopScan() {
		if (handler != null) {
			handler.removeMessages(501);
			handler.removeMessages(502);
		}
		if (scanner != null) {
			scanner.clearAll();
		}
	}

	private static class ChannelHandler extends Handler {
		/**
		 * A weak reference lets the view be collected while messages are still queued, in which
		 * case handleMessage does nothing.
		 */
		private final WeakReference<WifiChannelChartView> viewRef;

		public ChannelHandler(WifiChannelChartView wifiChannelChartView) {
			viewRef = new WeakReference<>(wifiChannelChartView);
		}

		@Override
		public void handleMessage(Message msg) {
			WifiChannelChartView wifiChannelView = viewRef.get();
			if (wifiChannelView != null) {
				if (msg.what == 501) {
					// Drops any other queued 501 before restarting, so only the one posted by
					// restartScan stays pending.
					removeMessages(501);
					wifiChannelView.restartScan();
				} else if (msg.what == 502) {
					wifiChannelView.refreshChart();
					removeMessages(502);
				}
			}
		}
	}
}
