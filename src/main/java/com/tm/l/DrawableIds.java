package com.tm.l;

import com.evnedex.tmplus.R;

/**
 * Drawable ids of the middle generation, held under the names its classes use.
 */
public final class DrawableIds {

	public static final int ic_other_apps = R.drawable.ic_other_apps;

	private DrawableIds() {
	}
}
