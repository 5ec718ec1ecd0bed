/*
 * Declares string keys, each made of the com.tm.speedtest prefix and a dotted suffix that echoes
 * its constant name. They are grouped under banners for video and context extras, user feedback,
 * measurements and traffic feedback. The class holds no logic, only the key strings, so renaming a
 * constant leaves the key unchanged, while editing a value changes the key itself.
 */
package com.tm.speedtest;

/**
 * Constant values declaration used in speed test related classes.
 * 
 */
public class SpeedTestConstants {
	// ###################################################################
	// ############################ EXTRA
	// #################################
	// ###################################################################
	public static final String TM_SPEEDTEST_VIDEO_ERROR = "com.tm.speedtest.video.error";
	// video load start timestamp
	public static final String TM_SPEEDTEST_VIDEO_TS_LOAD = "com.tm.speedtest.video.ts.load";
	// video play start timestamp
	public static final String TM_SPEEDTEST_VIDEO_TS_PLAY = "com.tm.speedtest.video.ts.play";
	// video play stall start timestamp
	public static final String TM_SPEEDTEST_VIDEO_TS_STALL = "com.tm.speedtest.video.ts.stall";
	// video play end timestamp
	public static final String TM_SPEEDTEST_VIDEO_TS_PLAYOUT = "com.tm.speedtest.video.ts.playout";

	/**
	 * The context keys place time and location under their own segments of the shared prefix.
	 */
	public static final String TM_SPEEDTEST_TIME_UTC_TIMESTAMP = "com.tm.speedtest.time.timestamp";
	public static final String TM_SPEEDTEST_LOCATION_LATITUDE = "com.tm.speedtest.location.latitude";
	/**
	 * Latitude and longitude differ only in their last segment, so each must keep its own suffix
	 * to stay distinct.
	 */
	public static final String TM_SPEEDTEST_LOCATION_LONGITUDE = "com.tm.speedtest.location.longitude";

	/**
	 * Network info sits directly under .network, apart from the time and location segments.
	 */
	public static final String TM_SPEEDTEST_NETWORK_INFO = "com.tm.speedtest.network.info";

	// ###################################################################
	// ########################## FEEDBACK
	// #################################
	// ###################################################################
	public static final String TM_SPEEDTEST_FEEDBACK_COMMENT = "com.tm.speedtest.feedback.comment";
	/**
	 * Map and picture URLs nest under .feedback, beside the plain comment key, and end in .url.
	 */
	public static final String TM_SPEEDTEST_FEEDBACK_MAP_URL = "com.tm.speedtest.feedback.map.url";
	public static final String TM_SPEEDTEST_FEEDBACK_PICTURE_URL = "com.tm.speedtest.feedback.picture.url";

	// ###################################################################
	// ########################## MEASUREMENTS
	// #################################
	// ###################################################################
	public static final String TM_SPEEDTEST_PING_MEASURE = "com.tm.speedtest.ping.measure";
	/**
	 * These keys differ from the traffic-feedback ones only in the last segment, .measure versus
	 * .feedback.
	 */
	public static final String TM_SPEEDTEST_UL_MEASURE = "com.tm.speedtest.ul.measure";
	public static final String TM_SPEEDTEST_DL_MEASURE = "com.tm.speedtest.dl.measure";

	/** Video codec used to play the video. */
	public static final String TM_SPEEDTEST_VIDEO_CODEC = "com.tm.speedtest.video.codec";

	// ###################################################################
	// ############################ TRAFFIC FEEDBACK
	// #################################
	// ###################################################################
	public static final String TM_SPEEDTEST_PING_FEEDBACK = "com.tm.speedtest.ping.feedback";
	/**
	 * Same ping, ul and dl trio as the measurement keys, ending in .feedback instead of .measure.
	 */
	public static final String TM_SPEEDTEST_UL_FEEDBACK = "com.tm.speedtest.ul.feedback";
	public static final String TM_SPEEDTEST_DL_FEEDBACK = "com.tm.speedtest.dl.feedback";
}
