package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * Drawable ids of the middle generation, held under the names its classes use.
 */
public final class DrawableIds {

	public static final int gradient_network_1 = R.drawable.gradient_network_1;
	public static final int gradient_voice_1 = R.drawable.gradient_voice_1;
	public static final int ic_other_apps = R.drawable.ic_other_apps;
	public static final int icon = R.drawable.ic_android;
	public static final int icon_map_satellite = R.drawable.icon_map_satellite;
	public static final int marker_default = R.drawable.marker_default;
	public static final int marker_default_wifi = R.drawable.marker_default_wifi;
	public static final int marker_green = R.drawable.marker_green;
	public static final int marker_green_wifi = R.drawable.marker_green_wifi;
	public static final int marker_quality_data_no_connection_resolved_v3 = R.drawable.marker_quality_data_no_connection_resolved_v3;
	public static final int marker_quality_data_no_connection_v3 = R.drawable.marker_quality_data_no_connection_v3;
	public static final int marker_quality_no_coverage_resolved_v3 = R.drawable.marker_quality_no_coverage_resolved_v3;
	public static final int marker_quality_no_coverage_v3 = R.drawable.marker_quality_no_coverage_v3;
	public static final int marker_quality_summary = R.drawable.marker_quality_summary;
	public static final int marker_quality_voice_bad_quality_resolved_v3 = R.drawable.marker_quality_voice_bad_quality_resolved_v3;
	public static final int marker_quality_voice_bad_quality_v3 = R.drawable.marker_quality_voice_bad_quality_v3;
	public static final int marker_quality_voice_no_call_resolved_v3 = R.drawable.marker_quality_voice_no_call_resolved_v3;
	public static final int marker_quality_voice_no_call_v3 = R.drawable.marker_quality_voice_no_call_v3;
	public static final int marker_red = R.drawable.marker_red;
	public static final int marker_red_wifi = R.drawable.marker_red_wifi;
	public static final int marker_yellow = R.drawable.marker_yellow;
	public static final int marker_yellow_wifi = R.drawable.marker_yellow_wifi;

	private DrawableIds() {
	}
}
