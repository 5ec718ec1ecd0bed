package com.tm.resources;

import com.evnedex.tmplus.R;

/**
 * View ids of the middle generation's settings dialogs, held under the names its classes use.
 */
public final class ResourceIds {

	public static final int dialog_timing_layout = R.id.dialog_timing_layout;
	public static final int takt_1_edittext = R.id.takt_1_edittext;
	public static final int takt_2_edittext = R.id.takt_2_edittext;

	private ResourceIds() {
	}
}
