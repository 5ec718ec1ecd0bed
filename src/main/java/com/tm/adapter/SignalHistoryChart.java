/*
 * Keeps a rolling history of at most 12 signal readings and draws them as bars measured up from a
 * per-network poor threshold. addEntry accepts only negative readings, updates current/min/max for
 * the listener, switches thresholds by the entry's label (also pushing them to a gradient
 * renderer) and trims the deque. refresh then rebuilds the bar data from the deque and sets the
 * right axis to run from 0 to good minus poor. addEntry does not redraw, so refresh must follow
 * it.
 */
package com.tm.adapter;

import android.content.Context;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evnedex.libs.gui.chart.formatter.DecibelValueFormatter;
import com.evnedex.libs.gui.chart.presenter.AbstractBarChartPresenter;
import com.evnedex.libs.gui.chart.renderer.GradientBarChartRenderer;
import com.tm.ui.IdLabel;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Bar chart presenter with auto-updating thresholds
 */
public class SignalHistoryChart extends AbstractBarChartPresenter {
	/**
	 * Called on every accepted entry with the latest reading and the lowest and highest readings
	 * seen since construction.
	 */
	public interface ValueListener {
		void onValuesChanged(int current, int min, int max);
	}

	private int currentValue = 0;
	private int minValue = Integer.MAX_VALUE;
	private int maxValue = Integer.MIN_VALUE;
	private ValueListener listener;
	
	/**
	 * good and poor come from the constructor, and applyThresholds overwrites them for any label
	 * other than "wifi"; fair starts at 0 and is set only there.
	 */
	private int goodThreshold = 0;
	private int fairThreshold = 0;
	private int poorThreshold = 0;
	private int textColor;

	private ArrayDeque<IdLabel> entries = new ArrayDeque<>(12); 

	public SignalHistoryChart(BarChart chart, 
	                         int goodThreshold, 
	                         int poorThreshold,
	                         int textColor) {
		super(chart);
		this.goodThreshold = goodThreshold;
		this.poorThreshold = poorThreshold;
		this.textColor = textColor;
	}
	
	public void setListener(ValueListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void refresh() {
		Context context = chart.getContext();

		// Convert entries to array since we need indexed access
		IdLabel[] historyArray = entries.toArray(new IdLabel[12]);
		
		// Set up data
		chart.setData(createDataSet(historyArray));
		
		// Configure right axis
		YAxis axis = chart.getAxisRight();
		axis.setEnabled(true);
		
		// Bars measure distance above the poor floor, so the axis spans good minus poor: -50 -
		// (-120) = 70 for the default network thresholds.
		float maxVal = goodThreshold - poorThreshold;
		axis.setAxisMaxValue(maxVal);
		axis.setAxisMinValue(0f);
		
		axis.setTextSize(12.0F);
		axis.setDrawGridLines(false);
		axis.setDrawLabels(true);
		axis.setTextColor(textColor);
		axis.setDrawAxisLine(false);
		            
		axis.setValueFormatter(new DecibelValueFormatter(poorThreshold, context));
		axis.setLabelCount(2, true);
		
		chart.invalidate();
	}

	protected final BarData createDataSet(IdLabel[] historyItem) {
		final ArrayList<String> xValues = new ArrayList<String>();
		int numEntries = historyItem.length;
		for (int index = 0; index < numEntries; index++) {
			xValues.add(Integer.toString(index));
		}

		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		dataSets.add(createBarData(historyItem));

		BarData data = new BarData(xValues, dataSets);
		
		// Captured once per build, so the down-arrow marker goes only on the newest bar, and only
		// when its bar value is positive.
		final int lastEntryPosition = entries.size()-1;
		data.setValueFormatter(new ValueFormatter() {
			
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex,
						ViewPortHandler viewPortHandler) {
				
				if ((entry.getXIndex() == lastEntryPosition) && (value > 0)) {
					return "\u25BC"; // Down arrow for last entry
				}
				return "";
			}
		});
			
		// Set text color
		data.setValueTextColor(textColor);
		data.setValueTextSize(10f);
		data.setDrawValues(true);
		
		return data;
	}
	private BarDataSet createBarData(IdLabel[] historyItem) {
		int numEntries = historyItem.length;
		ArrayList<BarEntry> values = new ArrayList<BarEntry>();
		
		for (int i = 0; i < numEntries; i++) {
			IdLabel it = historyItem[i];
			
			if (it != null) {
				int value = it.getId();
				values.add(new BarEntry(toBarValue(value), i));
			}
		}
		
		return new BarDataSet(values, "");
	}

	/**
	 * A reading of 0 maps to poorThreshold itself; any other reading maps to its distance from
	 * poor, e.g. poor -120 and reading -85 give 35.
	 */
	public float toBarValue(int value) {
		if (value == 0) {
			return poorThreshold;
		}
		
		// Return absolute value for all entries
		return Math.abs(poorThreshold - value);
	}
	
	/**
	 * Thresholds are switched before the entry is stored, so the next refresh already uses the new
	 * network's range.
	 */
	public void addEntry(IdLabel historyItem) {
		if ((entries == null) || isInvalid(historyItem)) {
			return;
		}
		
		final int value = historyItem.getId();
		
		trackValue(value);
		applyThresholds(historyItem.getLabel());
		entries.addLast(historyItem);
		trimEntries();
	}

	private boolean isInvalid(IdLabel historyItem) {
		// Only strictly negative ids are accepted; null items, 0 and positive ids are dropped
		// without updating min, max or the listener.
		return (historyItem == null) || (historyItem.getId() >= 0);
	}

	/**
	 * A null label fails both comparisons and so gets the default set; the thresholds then persist
	 * until an entry with a different label arrives.
	 */
	private void applyThresholds(String type) {
		// WiFi keeps the current thresholds
		if ("lte".equalsIgnoreCase(type)) {
			goodThreshold = -50;
			fairThreshold = -109;
			poorThreshold = -130;
		} else if (!"wifi".equalsIgnoreCase(type)) {
			goodThreshold = -50;
			fairThreshold = -97;
			poorThreshold = -120;
		}

		// Update renderer thresholds if chart exists
		if (chart != null) {
			if (chart.getRenderer() instanceof GradientBarChartRenderer) {
				GradientBarChartRenderer renderer = (GradientBarChartRenderer) chart.getRenderer();
				renderer.updateGradientPositions(
					goodThreshold, // good
					fairThreshold, // fair
					poorThreshold  // poor
				);
			}
		}
	}

	private void trackValue(int value) {
		currentValue = value;
		minValue = Math.min(minValue, value);
		maxValue = Math.max(maxValue, value);
		
		if (listener != null) {
			listener.onValuesChanged(currentValue, minValue, maxValue);
		}
	}

	private void trimEntries() {
		while (entries.size() > 12) {
			entries.removeFirst();
		}
	}
}
