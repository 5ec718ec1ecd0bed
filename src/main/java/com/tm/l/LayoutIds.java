package com.tm.l;

import com.evnedex.tmplus.R;

/**
 * Layout ids of the middle generation, held under the names its classes use.
 */
public final class LayoutIds {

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
