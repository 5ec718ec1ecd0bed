package com.tm.resources;

import com.evnedex.tmplus.R;

/**
 * Layout ids of the middle generation, held under the names its classes use.
 */
public final class LayoutIds {

	public static final int activity_speed_test_history = R.layout.activity_speed_test_history_list;
	public static final int activity_speed_test_summary = R.layout.activity_speed_test_summary;
	public static final int elem_speedtest_history_entry = R.layout.elem_speedtest_history_entry;

	private LayoutIds() {
	}
}
