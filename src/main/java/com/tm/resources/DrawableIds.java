package com.tm.resources;

import com.evnedex.tmplus.R;

/**
 * Drawable ids of the middle generation, held under the names its classes use.
 */
public final class DrawableIds {

	public static final int result_0 = R.drawable.result_0;
	public static final int result_1 = R.drawable.result_1;
	public static final int result_2 = R.drawable.result_2;
	public static final int result_3 = R.drawable.result_3;
	public static final int result_4 = R.drawable.result_4;
	public static final int result_5 = R.drawable.result_5;

	private DrawableIds() {
	}
}
