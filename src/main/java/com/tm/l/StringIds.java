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
	public static final int evnedex_usage_data = R.string.evnedex_usage_data;
	public static final int evnedex_usage_days = R.string.evnedex_usage_days;
	public static final int evnedex_usage_incoming = R.string.evnedex_usage_incoming;
	public static final int evnedex_usage_mobile = R.string.evnedex_usage_mobile;
	public static final int evnedex_usage_outgoing = R.string.evnedex_usage_outgoing;
	public static final int evnedex_usage_received = R.string.evnedex_usage_received;
	public static final int evnedex_usage_roaming = R.string.evnedex_usage_roaming;
	public static final int evnedex_usage_sent = R.string.evnedex_usage_sent;
	public static final int evnedex_usage_voice = R.string.evnedex_usage_voice;
	public static final int evnedex_usage_wifi = R.string.evnedex_usage_wifi;
	public static final int evnedex_wizard_sms = R.string.evnedex_wizard_sms;

	private StringIds() {
	}
}
