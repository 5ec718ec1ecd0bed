package com.tm.speedtest;

import android.content.Context;

import com.tm.util.settings.CsvExporter;

/**
 * Export of the middle generation's speed samples: the app's CSV export of the stored results,
 * which the samples are.
 */
public final class SpeedTestExporter {

	private SpeedTestExporter() {
	}

	public static void export(Context context, SpeedSample[] samples) {
		new CsvExporter(context).exportSpeedTests();
	}
}
