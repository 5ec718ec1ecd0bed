package com.tm.speedtest;

import com.tm.util.MapConfig;

/**
 * This class is the configuration interface of the objects in the 
 * {@code com.tm.speedtest} package.
 * 
 */
public class STConfiguration extends MapConfig {
	/**
	 * Each key names one entry in the underlying map. Renaming a key leaves values saved under the
	 * old name unread, so the getters fall back to their defaults.
	 */
	private static final String KEY_ST_CFG_VER = "tm.core.st.cfgver";
	private static final String KEY_ST_TYPE_NAME = "tm.core.st.typename";

	private static final String KEY_FLAG_GUI_OPTIMIZED = "tm.core.st.flag.guiopt";
	private static final String KEY_FLAG_FEEDBACK = "tm.core.st.flag.feedback";
	private static final String KEY_FLAG_EXIT_ON_ERROR = "tm.core.st.flag.exitonerror";

	/**
	 * The spelling "pinggetway" is the name stored values use. Changing the string alone would
	 * orphan existing entries.
	 */
	private static final String KEY_FLAG_RUN_PING_GETWAY = "tm.core.st.flag.pinggetway";
	private static final String KEY_FLAG_RUN_PING = "tm.core.st.flag.ping";
	private static final String KEY_FLAG_RUN_HTTPPING = "tm.core.st.flag.httping";
	private static final String KEY_FLAG_RUN_UL = "tm.core.st.flag.ul";
	private static final String KEY_FLAG_RUN_DL = "tm.core.st.flag.dl";
	private static final String KEY_FLAG_RUN_WEBDL = "tm.core.st.flag.web";
	private static final String KEY_FLAG_FORCED_WEBDL = "tm.core.st.flag.forcedweb";
	private static final String KEY_FLAG_RUN_VIDEO = "tm.core.st.flag.video";
	private static final String KEY_FLAG_STORE_TO_DB = "tm.core.st.flag.storetodb";
	/**
	 * This key holds an int, unlike the boolean flag keys above. See getPreTaskMaxRange for its
	 * default.
	 */
	private static final String KEY_PRE_TASK_MAX = "tm.core.st.pretask";

	private static final int VAL_PRE_TASK_MAX_DEF = 100000;

	/**
	 * Returns 1 when no version has been stored.
	 */
	public int getSpeedTestCfgVersion() {
		return getInt(KEY_ST_CFG_VER, 1);
	}

	public void setSpeedTestCfgVersion(int version) {
		update(KEY_ST_CFG_VER, version);
	}

	/**
	 * Method used to get the name of the speed test to be performed.
	 * 
	 */
	public String getSpeedTestType() {
		// Defaults to "manual" when no type has been set.
		return getString(KEY_ST_TYPE_NAME, "manual");
	}

	/**
	 * Check if the speed test is optimized for the GUI.
	 * 
	 */
	public boolean isGuiOptimized() {
		// Every flag getter in this class defaults to false. A configuration that never set a flag
		// therefore reads every task as disabled, does not exit on error and does not store
		// results.
		return getBool(KEY_FLAG_GUI_OPTIMIZED, false);
	}

	public void setGuiOptimized(boolean opt) {
		update(KEY_FLAG_GUI_OPTIMIZED, opt);
	}

	/**
	 * Method used to set the name of the speed test to be performed.
	 * 
	 */
	public void setSpeedTestType(String type) {
		update(KEY_ST_TYPE_NAME, type);
	}

	/**
	 * Indicate if the speed test asks for user feedback after speed test has
	 * been deployed.
	 * 
	 */
	public boolean isQueryFeedback() {
		return getBool(KEY_FLAG_FEEDBACK, false);
	}

	/**
	 * Defines if the speed test will show the user feedback fragment after
	 * speed test has been finished.
	 * 
	 */
	public void setQueryFeedback(boolean query) {
		update(KEY_FLAG_FEEDBACK, query);
	}

	/**
	 * Check if speed test will be cancel after task failure.
	 * 
	 */
	public boolean isExitOnError() {
		return getBool(KEY_FLAG_EXIT_ON_ERROR, false);
	}

	/**
	 * Defines if the speed test will exit on any task error.
	 * 
	 * @param exit true if user wants to exit on error, otherwise false
	 */
	public void setExitOnError(boolean exit) {
		update(KEY_FLAG_EXIT_ON_ERROR, exit);
	}

	/**
	 * Set by the configuration class to check if the ping to the default
	 * gateway task will be performed.
	 * 
	 */
	public boolean isRunPingGetway() {
		return getBool(KEY_FLAG_RUN_PING_GETWAY, false);
	}

	/**
	 * Used by the configuration class to set the speed test to perform ping to
	 * the default gateway task.
	 * 
	 */
	public void setRunPingGetway(boolean runPingGetway) {
		update(KEY_FLAG_RUN_PING_GETWAY, runPingGetway);
	}

	/**
	 * Set by the configuration class to check if the video test will be
	 * performed.
	 * 
	 */
	public boolean isRunVideo() {
		return getBool(KEY_FLAG_RUN_VIDEO, false);
	}

	/**
	 * Used by the configuration class to set the speed test to perform the
	 * video test.
	 * 
	 */
	public void setRunVideo(boolean runVideo) {
		update(KEY_FLAG_RUN_VIDEO, runVideo);
	}

	/**
	 * Set by the configuration class to check if the web downlink test will be
	 * performed.
	 * 
	 */
	public boolean isRunWebDL() {
		return getBool(KEY_FLAG_RUN_WEBDL, false);
	}

	/**
	 * Used by the configuration class to set the speed test to perform the web
	 * downlink test.
	 * 
	 */
	public void setRunWebDL(boolean runWebDL) {
		update(KEY_FLAG_RUN_WEBDL, runWebDL);
	}

	/**
	 * Set by the configuration class to check if the ping task will be
	 * performed.
	 * 
	 */
	public boolean isRunPing() {
		return getBool(KEY_FLAG_RUN_PING, false);
	}

	/**
	 * Used by the configuration class to set the speed test to perform the ping
	 * test.
	 * 
	 */
	public void setRunPing(boolean runPing) {
		update(KEY_FLAG_RUN_PING, runPing);
	}

	/**
	 * Set by the configuration class to check if the HTTP ping task will be
	 * performed.
	 * 
	 */
	public boolean isRunHttpPing() {
		return getBool(KEY_FLAG_RUN_HTTPPING, false);
	}

	/**
	 * Used by the configuration class to set the speed test to perform the HTTP
	 * ping test.
	 * 
	 */
	public void setRunHttpPing(boolean runHttpPing) {
		update(KEY_FLAG_RUN_HTTPPING, runHttpPing);
	}

	/**
	 * Set by the configuration class to check if the uplink data transfer task
	 * will be performed.
	 * 
	 */
	public boolean isRunUL() {
		return getBool(KEY_FLAG_RUN_UL, false);
	}

	/**
	 * Used by the configuration class to set the speed test to perform the
	 * uplink data transfer test.
	 * 
	 */
	public void setRunUL(boolean runUL) {
		update(KEY_FLAG_RUN_UL, runUL);
	}

	/**
	 * Set by the configuration class to check if the downlink data transfer
	 * task will be performed.
	 * 
	 */
	public boolean isRunDL() {
		return getBool(KEY_FLAG_RUN_DL, false);
	}

	/**
	 * Used by the configuration class to set the speed test to perform the
	 * downlink data transfer test.
	 * 
	 */
	public void setRunDL(boolean runDL) {
		update(KEY_FLAG_RUN_DL, runDL);
	}

	/**
	 * Set by the configuration class to check if the manual web downlink test
	 * will be forced.
	 * 
	 */
	public boolean isForcedWebDL() {
		// This flag is independent of isRunWebDL. The two are stored under separate keys, and
		// neither setter touches the other.
		return getBool(KEY_FLAG_FORCED_WEBDL, false);
	}

	/**
	 * Used by the configuration class to set the speed test to force the
	 * performance of the manual web downlink test.
	 * 
	 */
	public void setForcedWebDL(boolean forced) {
		update(KEY_FLAG_FORCED_WEBDL, forced);
	}

	/**
	 * Set by the configuration class to indicate whether to store the speed
	 * test results to the data base or not.
	 * 
	 */
	public boolean isStoreToDB() {
		return getBool(KEY_FLAG_STORE_TO_DB, false);
	}

	/**
	 * Used by the configuration class to set if the speed test results will be
	 * stored or not.
	 * 
	 */
	public void setStoreToDB(boolean storeToDB) {
		update(KEY_FLAG_STORE_TO_DB, storeToDB);
	}

	/**
	 * No range check is done here. Any int, including zero or negative values, is stored as given.
	 */
	public void setPreTaskMaxRange(int value) {
		update(KEY_PRE_TASK_MAX, value);
	}

	public int getPreTaskMaxRange() {
		// Falls back to VAL_PRE_TASK_MAX_DEF, 100000, when no value has been stored.
		return getInt(KEY_PRE_TASK_MAX, VAL_PRE_TASK_MAX_DEF);
	}
}
