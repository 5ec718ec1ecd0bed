package com.tm.resources;

import com.evnedex.tmplus.R;

/**
 * Strings of the middle generation's settings dialogs, held under the names its classes use.
 */
public final class ResourceStrings {

	public static final int evnedex_config_period_undefinined = R.string.evnedex_config_period_undefinined;
	public static final int evnedex_wizard_minutes = R.string.evnedex_wizard_minutes;

	private ResourceStrings() {
	}
}
