package com.tm;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * For tests of measurements: Robolectric's clock (SystemClock, which the measurements read) stands
 * still unless the main looper is idled. This runs the main looper with that clock following the
 * real time, as on a device, until the condition holds or the time is up.
 */
public final class RealTime {

	private RealTime() {
	}

	public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long start = System.currentTimeMillis();
		long last = start;
		// frames follow the clock instead of moving it on
		ShadowChoreographer.setPaused(true);
		try {
			while (!done.getAsBoolean()) {
				long now = System.currentTimeMillis();
				if (now - start > timeoutMs)
					return false;
				ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
				last = now;
				Thread.sleep(5);
			}
			return true;
		} finally {
			ShadowChoreographer.setPaused(false);
			// the frame that was due meanwhile
			ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
		}
	}
}
