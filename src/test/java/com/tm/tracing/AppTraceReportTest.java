package com.tm.tracing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An app's data trace across the report to the server: the report takes the past days' entries
 * out of the trace, and their traffic stays in the day totals the app shows afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTraceReportTest {

	@Test
	public void reportedTrafficOfYesterdayStaysInYesterdaysTotal() {
		final Calendar yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DATE, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		final AppTrace trace = new AppTrace(10001, "com.example.app");
		trace.updateEntry(yesterday.getTimeInMillis(), false, 1000, 2000, true, 0, null);
		trace.updateEntry(yesterday.getTimeInMillis() + 60000, false, 4000, 2500, true, 0, null);

		final StringBuilder report = new StringBuilder();
		trace.toServerDataString(report, 1, RuntimeEnvironment.getApplication().getPackageManager());

		assertTrue(report.toString(), report.toString().contains("day{"));
		final Traffic_Entry total = trace.getTraffic(yesterday);
		assertEquals(3000, total.wifiRxBytes);
		assertEquals(500, total.wifiTxBytes);
	}
}
