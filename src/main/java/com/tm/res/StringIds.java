package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * Resource ids of the middle generation, held under the names its classes use.
 */
public final class StringIds {

	public static final int app_descrip = R.string.app_descrip;
	public static final int app_plus_descrip = R.string.app_plus_descrip;
	public static final int evnedex_config_delete_feedback = R.string.evnedex_config_delete_feedback;
	public static final int urlgoogleplay = R.string.urlgoogleplay;
	public static final int urlgoogleplay_tm = R.string.urlgoogleplay_tm;
	public static final int evnedex_device_view_location_gps_satellite = R.string.evnedex_device_view_location_gps_satellite;
	public static final int evnedex_export_data_subject = R.string.evnedex_export_data_subject;
	public static final int evnedex_export_data_text = R.string.evnedex_export_data_text;
	public static final int evnedex_export_sms_subject = R.string.evnedex_export_sms_subject;
	public static final int evnedex_export_sms_text = R.string.evnedex_export_sms_text;
	public static final int evnedex_export_voice_subject = R.string.evnedex_export_voice_subject;
	public static final int evnedex_export_voice_text = R.string.evnedex_export_voice_text;
	public static final int evnedex_gui_statstmspeedtestsummary_no_feedback_available = R.string.evnedex_gui_statstmspeedtestsummary_no_feedback_available;
	public static final int evnedex_speed_notif_dialog_start_speed = R.string.evnedex_speed_notif_dialog_start_speed;
	public static final int evnedex_speedo_map_selection_all = R.string.evnedex_speedo_map_selection_all;
	public static final int evnedex_speedo_wait_for_feedback = R.string.evnedex_speedo_wait_for_feedback;
	public static final int evnedex_speedo_alert_no_feedback_text = R.string.evnedex_speedo_alert_no_feedback_text;
	public static final int evnedex_quality_incident_map_title = R.string.evnedex_quality_incident_map_title;
	public static final int evnedex_quality_map_all_incidents = R.string.evnedex_quality_map_all_incidents;
	public static final int evnedex_quality_my_incidents = R.string.evnedex_quality_my_incidents;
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
