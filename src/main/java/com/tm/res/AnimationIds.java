package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * Animation ids of the middle generation, held under the names its classes use.
 */
public final class AnimationIds {

	public static final int slide_in_left = R.anim.slide_in_left;
	public static final int slide_in_right = R.anim.slide_in_right;
	public static final int slide_out_left = R.anim.slide_out_left;
	public static final int slide_out_right = R.anim.slide_out_right;

	private AnimationIds() {
	}
}
