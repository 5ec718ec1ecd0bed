package com.tm.l;

import com.evnedex.tmplus.R;

/**
 * Colour ids of the middle generation, held under the names its classes use.
 */
public final class Colors {

	public static final int evnedex_cyan = R.color.evnedex_cyan;
	public static final int lightGrey = R.color.lightGrey;

	private Colors() {
	}
}
