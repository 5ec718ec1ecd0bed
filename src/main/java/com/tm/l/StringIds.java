package com.tm.l;

import com.evnedex.tmplus.R;

/**
 * String ids of the middle generation, held under the names its classes use.
 */
public final class StringIds {

	public static final int evnedex_apps = R.string.evnedex_apps;
	public static final int evnedex_apps_nodataavailable = R.string.evnedex_apps_nodataavailable;
	public static final int evnedex_apps_others = R.string.evnedex_apps_others;
	public static final int evnedex_apps_system_traffic = R.string.evnedex_apps_system_traffic;
	public static final int evnedex_speedo_history_unit_ms = R.string.evnedex_speedo_history_unit_ms;
	public static final int evnedex_usage_days = R.string.evnedex_usage_days;

	private StringIds() {
	}
}
