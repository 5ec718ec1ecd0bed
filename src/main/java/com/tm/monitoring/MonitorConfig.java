package com.tm.monitoring;

import android.content.Context;

/**
 * The middle generation's view of the client configuration: the core's config with the flags
 * only this generation reads.
 */
public class MonitorConfig {

	private final CoreConfig coreConfig;

	MonitorConfig(CoreConfig coreConfig) {
		this.coreConfig = coreConfig;
	}

	/**
	 * Loads the embedded configuration asset, overlaid with the cached remote one.
	 */
	public static MonitorConfig load(Context context, String configName) throws Exception {
		return new MonitorConfig(ConfigLoader.loadEmbeddedConfig(context, configName));
	}

	CoreConfig getCoreConfig() {
		return coreConfig;
	}

	public boolean isQuestionnaireUploadEnabled() {
		return coreConfig != null && coreConfig.get("core.flag.questionnaire", false);
	}

	/**
	 * The RO service's tasks run unless the client config turned the SDK off.
	 */
	public boolean isEnabled() {
		return coreConfig != null && !coreConfig.isDisabled();
	}
}
