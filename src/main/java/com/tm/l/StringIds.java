package com.tm.l;

import com.evnedex.tmplus.R;

/**
 * String ids of the middle generation, held under the names its classes use.
 */
public final class StringIds {

	public static final int evnedex_speedo_history_unit_ms = R.string.evnedex_speedo_history_unit_ms;

	private StringIds() {
	}
}
