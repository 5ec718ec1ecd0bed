package com.tm.traffic;

import com.tm.monitoring.CoreMediator;
import com.tm.util.DateHelper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Hands the cell samples of a tracker (time of a cell change and the hash of the new cell) to the
 * pending upload message, under the tracker's tag: "cs{time|hash;time|hash;...}".
 */
public class SampleSaveTask {

	private final String tag;

	public SampleSaveTask(String tag) {
		this.tag = tag;
	}

	public void save(TreeMap<Long, Integer> samples) {
		if (samples == null || samples.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder("cs{");
		for (Map.Entry<Long, Integer> sample : samples.entrySet()) {
			sb.append(DateHelper.formatHexTime(sample.getKey())).append('|').append(sample.getValue()).append(';');
		}
		sb.append('}');
		CoreMediator.getInstance().sendReport(tag, sb.toString());
	}
}
