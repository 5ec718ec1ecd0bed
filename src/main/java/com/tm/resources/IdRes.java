package com.tm.resources;

import com.evnedex.tmplus.R;

/**
 * Resource ids of the middle generation, held under the names its classes use.
 */
public final class IdRes {

	public static final int download_bar = R.id.download_bar;
	public static final int download_txt_1 = R.id.download_txt_1;
	public static final int download_value = R.id.download_value;
	public static final int evnedex_speedtest_delete = R.id.evnedex_speedtest_delete;
	public static final int evnedex_speedtest_delete_iv = R.id.evnedex_speedtest_delete_iv;
	public static final int evnedex_speedtest_export = R.id.evnedex_speedtest_export;
	public static final int evnedex_speedtest_export_iv = R.id.evnedex_speedtest_export_iv;
	public static final int evnedex_speedtest_history = R.id.evnedex_speedtest_history;
	public static final int evnedex_speedtest_map_iv = R.id.evnedex_speedtest_map_iv;
	public static final int evnedex_speedtest_social = R.id.evnedex_speedtest_social;
	public static final int ping_bar = R.id.ping_bar;
	public static final int ping_txt_1 = R.id.ping_txt_1;
	public static final int ping_value = R.id.ping_value;
	public static final int speedtest_summary_facebook = R.id.speedtest_summary_facebook;
	public static final int speedtest_summary_twitter = R.id.speedtest_summary_twitter;
	public static final int upload_bar = R.id.upload_bar;
	public static final int upload_txt_1 = R.id.upload_txt_1;
	public static final int upload_value = R.id.upload_value;
	public static final int video_bar_loadtime = R.id.video_bar_loadtime;
	public static final int video_bar_stalltime = R.id.video_bar_stalltime;
	public static final int video_loadtime_value = R.id.video_loadtime_value;
	public static final int video_stalltime_value = R.id.video_stalltime_value;
	public static final int video_txt_loadtime = R.id.video_txt_loadtime;
	public static final int video_txt_stalltime = R.id.video_txt_stalltime;
	public static final int videosummarygraph = R.id.videosummarygraph;

	private IdRes() {
	}
}
