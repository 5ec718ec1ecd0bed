package com.tm.resources;

import com.evnedex.tmplus.R;

/**
 * String ids of the middle generation, held under the names its classes use.
 */
public final class StringIds {

	public static final int evnedex_general_warning_hint = R.string.evnedex_general_warning_hint;
	public static final int evnedex_gui_statstmspeedtestsummary_rate1 = R.string.evnedex_gui_statstmspeedtestsummary_rate1;
	public static final int evnedex_gui_statstmspeedtestsummary_rate2 = R.string.evnedex_gui_statstmspeedtestsummary_rate2;
	public static final int evnedex_gui_statstmspeedtestsummary_rate3 = R.string.evnedex_gui_statstmspeedtestsummary_rate3;
	public static final int evnedex_gui_statstmspeedtestsummary_rate4 = R.string.evnedex_gui_statstmspeedtestsummary_rate4;
	public static final int evnedex_gui_statstmspeedtestsummary_rate5 = R.string.evnedex_gui_statstmspeedtestsummary_rate5;
	public static final int evnedex_gui_statstmspeedtestsummary_video_rate1 = R.string.evnedex_gui_statstmspeedtestsummary_video_rate1;
	public static final int evnedex_gui_statstmspeedtestsummary_video_rate2 = R.string.evnedex_gui_statstmspeedtestsummary_video_rate2;
	public static final int evnedex_gui_statstmspeedtestsummary_video_rate3 = R.string.evnedex_gui_statstmspeedtestsummary_video_rate3;
	public static final int evnedex_gui_statstmspeedtestsummary_video_rate4 = R.string.evnedex_gui_statstmspeedtestsummary_video_rate4;
	public static final int evnedex_gui_statstmspeedtestsummary_video_rate5 = R.string.evnedex_gui_statstmspeedtestsummary_video_rate5;
	public static final int evnedex_speedo_feedback_download = R.string.evnedex_speedo_feedback_download;
	public static final int evnedex_speedo_feedback_ping = R.string.evnedex_speedo_feedback_ping;
	public static final int evnedex_speedo_feedback_upload = R.string.evnedex_speedo_feedback_upload;
	public static final int evnedex_speedo_feedback_video_load_time = R.string.evnedex_speedo_feedback_video_load_time;
	public static final int evnedex_speedo_feedback_video_stall_time = R.string.evnedex_speedo_feedback_video_stall_time;
	public static final int evnedex_speedo_history_clear_confirm = R.string.evnedex_speedo_history_clear_confirm;
	public static final int evnedex_speedo_history_unit_ms = R.string.evnedex_speedo_history_unit_ms;

	private StringIds() {
	}
}
