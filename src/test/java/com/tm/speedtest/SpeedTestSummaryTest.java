package com.tm.speedtest;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.monitoring.FreshCore;
import com.tm.monitoring.TMConfigHandler;
import com.tm.monitoring.TMCoreMediator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/**
 * The old speed test's result screen, over the old core, shows one bar a result, also after the
 * user comes back from sharing the result.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestSummaryTest {

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(TMCoreMediator.class, "sME", null);
		FreshCore.drop();
	}

	@Test
	public void returningFromTheShareScreenKeepsOneBarEach() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TMCoreMediator.createInstance(app,
				TMConfigHandler.createInstanceFromFile(app, TMConfigHandler.CONFIG_FILEKEY_DEFAULT)).init();
		Intent results = new Intent(app, ViewSpeedTestSummary_v2.class)
				.putExtra("dl.speed", 12345).putExtra("dl.fb", 10000)
				.putExtra("ul.speed", 850).putExtra("ul.fb", 1000)
				.putExtra("ping.min", 40).putExtra("ping.fb", 50);
		ActivityController<ViewSpeedTestSummary_v2> controller =
				Robolectric.buildActivity(ViewSpeedTestSummary_v2.class, results).setup();
		// the share screen covers the summary, then the user comes back to it
		controller.pause().stop().restart().start().resume();

		ViewSpeedTestSummary_v2 summary = controller.get();
		assertEquals("12.35Mbps", ((TextView) summary.findViewById(R.id.download_value)).getText().toString());
		for (int id : new int[] { R.id.trafficsummaryR, R.id.uploadsummaryR, R.id.pingsummaryR }) {
			assertEquals(1, ((ViewGroup) summary.findViewById(id)).getChildCount());
		}
	}
}
