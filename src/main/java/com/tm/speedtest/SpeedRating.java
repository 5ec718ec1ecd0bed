package com.tm.speedtest;

import android.content.Context;
import android.graphics.Color;

import com.evnedex.tmplus.R;
import com.tm.util.NetworkFeedback;
import com.tm.util.TrafficFormat;

/**
 * The middle generation's rating and formatting of speed-test values: a value is rated 0 (worst)
 * to 4 (best) against the feedback of its area (-1 when there is none), as the speed test's
 * feedback does.
 */
public final class SpeedRating {

	public static final int GOOD = 401;
	public static final int AVERAGE = 402;
	public static final int POOR = 403;

	private SpeedRating() {
	}

	public static int rateThroughput(int measure, int feedback) {
		return NetworkFeedback.rateThroughput(measure, feedback);
	}

	public static int ratePing(int measure, int feedback) {
		return NetworkFeedback.ratePing(measure, feedback);
	}

	/**
	 * The sample's download rating as a map category: 401 good (3, 4), 402 average (2), 403 poor
	 * (0, 1), -1 unrated.
	 */
	public static int getRating(SpeedSample sample) {
		final int rate = rateThroughput(sample.getDownloadSpeed(), sample.getDownloadFeedback());
		if (rate < 0) {
			return -1;
		}
		return rate >= 3 ? GOOD : rate == 2 ? AVERAGE : POOR;
	}

	/**
	 * Green, yellow or red for the rating of the value (a ping rated the lower the better), grey
	 * without feedback.
	 */
	public static int getRatingColor(int value, int feedback, boolean isPing) {
		final int rate = isPing ? ratePing(value, feedback) : rateThroughput(value, feedback);
		final Context context = com.tm.monitoring.Monitor.getContext();
		if (rate < 0 || context == null) {
			return Color.GRAY;
		}
		final int color = rate >= 3 ? R.color.feedback_color_green : rate == 2 ? R.color.feedback_color_yellow
				: R.color.feedback_color_red;
		return context.getResources().getColor(color);
	}

	/**
	 * Whether the sample has an ICMP ping.
	 */
	public static boolean hasPing(SpeedSample sample) {
		return sample.getIcmpPingMin() > 0d;
	}

	public static String getNetworkInfo(SpeedSample sample) {
		return sample.getNetworkDetail();
	}

	public static String formatSpeed(Context context, int kByteSec, int digits) {
		return TrafficFormat.formatSpeed(context, kByteSec, digits);
	}

	public static String formatThroughput(Context context, int kByteSec) {
		return TrafficFormat.formatSpeed(context, kByteSec, 2);
	}

	public static String formatBytes(Context context, long bytes, int digits) {
		return TrafficFormat.formatBytes(context, bytes, digits);
	}
}
