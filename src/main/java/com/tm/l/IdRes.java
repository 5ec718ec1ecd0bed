package com.tm.l;

import com.evnedex.tmplus.R;

/**
 * Resource ids of the middle generation, held under the names its classes use.
 */
public final class IdRes {

	public static final int apps_chart_top_apps = R.id.apps_chart_top_apps;
	public static final int apps_chart_type_all = R.id.apps_chart_type_all;
	public static final int apps_chart_type_mobile = R.id.apps_chart_type_mobile;
	public static final int apps_chart_type_wifi = R.id.apps_chart_type_wifi;
	public static final int apps_header = R.id.apps_header;
	public static final int apps_pie_chart_all = R.id.apps_pie_chart_all;
	public static final int apps_pie_chart_all_layout = R.id.apps_pie_chart_all_layout;
	public static final int apps_pie_chart_all_value = R.id.apps_pie_chart_all_value;
	public static final int apps_pie_chart_mobile = R.id.apps_pie_chart_mobile;
	public static final int apps_pie_chart_mobile_layout = R.id.apps_pie_chart_mobile_layout;
	public static final int apps_pie_chart_mobile_value = R.id.apps_pie_chart_mobile_value;
	public static final int apps_pie_chart_wifi = R.id.apps_pie_chart_wifi;
	public static final int apps_pie_chart_wifi_layout = R.id.apps_pie_chart_wifi_layout;
	public static final int apps_pie_chart_wifi_value = R.id.apps_pie_chart_wifi_value;
	public static final int apps_scrollview = R.id.apps_scrollview;
	public static final int chartview1 = R.id.chartview1;
	public static final int chartview2 = R.id.chartview2;
	public static final int chartview3 = R.id.chartview3;
	public static final int chartviewR = R.id.chartviewR;
	public static final int date1 = R.id.date1;
	public static final int date_map = R.id.date_map;
	public static final int daypicker_input = R.id.daypicker_input;
	public static final int delete_icon = R.id.delete_icon;
	public static final int facebook_icon = R.id.facebook_icon;
	public static final int indoor = R.id.indoor;
	public static final int leftlabel = R.id.leftlabel;
	public static final int network1 = R.id.network1;
	public static final int network_map = R.id.network_map;
	public static final int numberpicker_input = R.id.numberpicker_input;
	public static final int outdoor = R.id.outdoor;
	public static final int period_stats_current_value_1 = R.id.period_stats_current_value_1;
	public static final int period_stats_current_value_1_value = R.id.period_stats_current_value_1_value;
	public static final int period_stats_current_value_2 = R.id.period_stats_current_value_2;
	public static final int period_stats_current_value_2_value = R.id.period_stats_current_value_2_value;
	public static final int period_stats_last_value_1_value = R.id.period_stats_last_value_1_value;
	public static final int period_stats_last_value_2 = R.id.period_stats_last_value_2;
	public static final int period_stats_last_value_2_value = R.id.period_stats_last_value_2_value;
	public static final int pingmax_map = R.id.pingmax_map;
	public static final int rightlabel = R.id.rightlabel;
	public static final int row_network = R.id.row_network;
	public static final int speed_map = R.id.speed_map;
	public static final int speed_upload_map = R.id.speed_upload_map;
	public static final int stats_period1_layout = R.id.stats_period1_layout;
	public static final int top_apps_bar = R.id.top_apps_bar;
	public static final int top_apps_icon = R.id.top_apps_icon;
	public static final int top_apps_next_iv = R.id.top_apps_next_iv;
	public static final int top_apps_title = R.id.top_apps_title;
	public static final int top_apps_usage = R.id.top_apps_usage;
	public static final int tv_apps_default = R.id.tv_apps_default;
	public static final int twitter_icon = R.id.twitter_icon;
	public static final int txtPeriod = R.id.txtPeriod;
	public static final int udecrement = R.id.udecrement;
	public static final int uincrement = R.id.uincrement;
	public static final int unitpicker_input = R.id.unitpicker_input;
	public static final int usage_chart_type_1 = R.id.usage_chart_type_1;
	public static final int usage_chart_type_2 = R.id.usage_chart_type_2;
	public static final int usage_day = R.id.usage_day;
	public static final int usage_period = R.id.usage_period;

	private IdRes() {
	}
}
