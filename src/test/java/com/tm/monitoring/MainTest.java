package com.tm.monitoring;

import android.app.Application;

import com.tm.widget.MonitorWidgetConfigure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The oldest generation's entry screen: with the core up, the plus version on a device not stored
 * as rooted asks for the EULA the core has not seen accepted and moves on to the summary screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@After
	public void tearDown() {
		TMCoreMediator.sME = null;
		FreshCore.drop();
	}

	@Test
	public void plusVersionWithoutRootAsksForTheEulaAndMovesOnToTheSummary() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final TMConfiguration plus = TMConfigHandler.createInstanceFromFile(app, TMConfigHandler.CONFIG_FILEKEY_DEFAULT);
		plus.put("core.flag.tmplus", true);
		TMCoreMediator.createInstance(app, plus).init();

		final Main main = Robolectric.buildActivity(Main.class).setup().get();

		// the last started screen comes first
		final ShadowActivity shadow = shadowOf(main);
		assertEquals(ViewManageMonitorSummary.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals(MonitorWidgetConfigure.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
