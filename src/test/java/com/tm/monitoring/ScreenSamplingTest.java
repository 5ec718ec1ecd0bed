package com.tm.monitoring;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tm.ReadyUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * While the screen is off the engine, as TMApp starts it, takes the indoor/outdoor state from the
 * sensors, samples the background traffic in detail, and reports the battery drain when the
 * screen comes back on. The app's clock follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tm.platform")
public class ScreenSamplingTest {

	@After
	public void dropCore() {
		FreshCore.drop();
		ShadowTrafficStats.restoreDefaults();
	}

	private static void battery(Application app, int level) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		app.sendStickyBroadcast(battery);
		idle(0);
	}

	/**
	 * Lets the time pass in steps of 100 ms; after each step the sampler's own thread runs what is
	 * due by then, so its 200 ms samples keep pace with the clock however fast the machine is.
	 */
	private static void idle(long ms) {
		for (long step = Math.min(ms, 100); ; step = Math.min(ms, 100)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			for (Looper sampler : samplers())
				shadowOf(sampler).idle();
			ms -= step;
			if (ms <= 0)
				return;
		}
	}

	/** The loopers of the engine's background sampling thread, paused: they run only in idle. */
	private static List<Looper> samplers() {
		List<Looper> samplers = new ArrayList<>();
		for (Looper looper : ShadowLooper.getAllLoopers())
			if ("HandlerThread_BackgroundDetailedSampling".equals(looper.getThread().getName()))
				samplers.add(looper);
		return samplers;
	}

	private static void proximity(Sensor sensor, float cm) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{cm})
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	@Test
	public void screenOffTimeIsSampledAndReported() {
		Application app = RuntimeEnvironment.getApplication();
		Sensor near = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(near).setMaximumRange(5f);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(near);
		ReadyUser.ready();
		for (Looper sampler : samplers())
			shadowOf(sampler).pause();
		battery(app, 80);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4711, 815);
		shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
		idle(120000);

		// in the pocket for 4 s, then out for 2 s; 20 s of downloading at 1 MB every 500 ms
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(0);
		proximity(near, 0f);
		idle(4000);
		proximity(near, 5f);
		idle(2000);
		proximity(near, 5f);
		for (int i = 1; i <= 40; i++) {
			ShadowTrafficStats.setTotalRxBytes(1000 * 1000 * i);
			idle(500);
		}
		battery(app, 75);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);

		StringBuilder sb = new StringBuilder();
		CoreMediator.getEngine().appendTrace(sb);
		String report = sb.toString();
		// proximity x time, light x time (no light sensor: -9999), signal x time (none yet: 99), time,
		// proximity range
		Matcher io = Pattern.compile("J\\{t\\{[0-9a-f#]+\\|5}io\\{v\\{1}det\\{0,10000,-59994000,594000,-?\\d+,6000,5}}}").matcher(report);
		assertTrue(report, io.find());
		// 26 s (hex 1a) from screen off to on, battery from 80 to 75
		assertTrue(report, report.contains("|1}bi2{1a|80|75}}"));
		// the download, sampled every 200 ms, in the background traffic report; a sampling session
		// lasts 10 s at most, so the 20 s take more than one, each with a row per interval between
		// the samples up to its boundary
		Matcher bgt = Pattern.compile("e\\{n\\{(\\d+)}.*?name\\{DetailedBGT}dim\\{(\\d+),3}").matcher(report);
		assertTrue(report, report.contains("BGT{bgds{e{n{") && bgt.find());
		do {
			assertEquals(Integer.parseInt(bgt.group(1)) - 1, Integer.parseInt(bgt.group(2)));
		} while (bgt.find());
	}
}
