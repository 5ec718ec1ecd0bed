package com.tm.l;

import com.evnedex.tmplus.R;

/**
 * Array ids of the middle generation, held under the names its classes use.
 */
public final class Arrays {

	public static final int colors_app_usage_2 = R.array.colors_app_usage_2;
	public static final int evnedex_limit_periods = R.array.evnedex_limit_periods;

	private Arrays() {
	}
}
