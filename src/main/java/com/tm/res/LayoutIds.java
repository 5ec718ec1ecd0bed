package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * Resource ids of the middle generation, held under the names its classes use.
 */
public final class LayoutIds {

	public static final int activity_netstats = R.layout.activity_netstats;
	public static final int activity_quality_user_feedback = R.layout.activity_quality_user_feedback;
	public static final int dialog_quality_show_ticket = R.layout.dialog_quality_show_ticket;
	public static final int elem_quality_incident_summary = R.layout.elem_quality_incident_summary;
	public static final int activity_netstats_map = R.layout.activity_netstats_map;
	public static final int activity_settings = R.layout.activity_settings_middle;
	public static final int activity_speed_test_mapview = R.layout.activity_speed_test_mapview;
	public static final int dialog_body = R.layout.dialog_body;
	public static final int dialog_single_category = R.layout.dialog_single_category;
	public static final int dialog_netstat_remote_server_info = R.layout.dialog_netstat_remote_server_info;
	public static final int dialog_netstats_configuration = R.layout.dialog_netstats_configuration;
	public static final int dialog_settings_delete_data = R.layout.dialog_settings_delete_data;
	public static final int dialog_settings_enable_backgroundspeed = R.layout.dialog_settings_enable_backgroundspeed;
	public static final int dialog_settings_engineering_speedtest_website_custom = R.layout.dialog_settings_engineering_speedtest_website_custom;
	public static final int dialog_settings_export = R.layout.dialog_settings_export;
	public static final int dialog_settings_faq = R.layout.dialog_settings_faq;
	public static final int dialog_settings_info = R.layout.dialog_settings_info;
	public static final int dialog_settings_list = R.layout.dialog_settings_list;
	public static final int dialog_settings_privacy = R.layout.dialog_settings_privacy;
	public static final int elem_faq_item = R.layout.elem_faq_item;
	public static final int elem_netstats_entry = R.layout.elem_netstats_entry;
	public static final int elem_settings_btn_radio = R.layout.elem_settings_btn_radio;
	public static final int elem_settings_wizzard_custom_spinner = R.layout.elem_settings_wizzard_custom_spinner;
	public static final int elem_settings_wizzard_simple_spinner_item = R.layout.elem_settings_wizzard_simple_spinner_item;
	public static final int activity_app = R.layout.activity_app;
	public static final int activity_app_details = R.layout.activity_app_details;
	public static final int activity_usage_stats_tm61 = R.layout.activity_usage_stats_tm61;
	public static final int dialog_call_inout = R.layout.dialog_call_inout;
	public static final int elem_apps_no_data = R.layout.elem_apps_no_data;
	public static final int elem_apps_top_apps = R.layout.elem_apps_top_apps;
	public static final int elem_apps_usage_details = R.layout.elem_apps_usage_details;
	public static final int elem_netstats_mapview_overlay = R.layout.elem_netstats_mapview_overlay;
	public static final int elem_speedtest_mapview_overlay = R.layout.elem_speedtest_mapview_overlay;
	public static final int elem_speedtest_mapview_overlay_feedback = R.layout.elem_speedtest_mapview_overlay_feedback;
	public static final int picker_day_picker = R.layout.picker_day_picker;
	public static final int picker_number_picker = R.layout.picker_number_picker;
	public static final int picker_unit_picker = R.layout.picker_unit_picker;

	private LayoutIds() {
	}
}
