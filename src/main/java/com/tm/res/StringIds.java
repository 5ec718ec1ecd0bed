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

	private StringIds() {
	}
}
