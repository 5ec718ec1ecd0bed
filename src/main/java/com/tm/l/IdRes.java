package com.tm.l;

import com.evnedex.tmplus.R;

/**
 * Resource ids of the middle generation, held under the names its classes use.
 */
public final class IdRes {

	public static final int daypicker_input = R.id.daypicker_input;
	public static final int indoor = R.id.indoor;
	public static final int numberpicker_input = R.id.numberpicker_input;
	public static final int outdoor = R.id.outdoor;
	public static final int udecrement = R.id.udecrement;
	public static final int uincrement = R.id.uincrement;
	public static final int unitpicker_input = R.id.unitpicker_input;

	private IdRes() {
	}
}
