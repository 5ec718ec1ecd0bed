package com.tm.speedtest;

import android.content.Context;

/**
 * Export of the middle generation's speed history, as the settings' export does it.
 */
final class HistoryExporter {

	private HistoryExporter() {
	}

	static void export(Context context, SpeedSample[] samples) {
		SpeedTestExporter.export(context, samples);
	}
}
