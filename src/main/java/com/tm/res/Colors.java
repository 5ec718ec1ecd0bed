package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * Colour ids of the middle generation, held under the names its classes use.
 */
public final class Colors {

	public static final int evnedex_cyan = R.color.evnedex_cyan;
	public static final int lightGrey = R.color.lightGrey;
	public static final int map_circle_red = R.color.map_circle_red;

	private Colors() {
	}
}
