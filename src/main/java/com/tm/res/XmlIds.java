package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * XML resource ids of the middle generation, held under the names its classes use.
 */
public final class XmlIds {

	public static final int preferences_call_gen = R.xml.preferences_call_gen;
	public static final int preferences_engineering = R.xml.preferences_engineering;
	public static final int preferences_friendly_user = R.xml.preferences_friendly_user;
	public static final int preferences_general_tm_61 = R.xml.preferences_general_tm_61;
	public static final int preferences_info_tm_61 = R.xml.preferences_info_tm_61;
	public static final int preferences_tm_61 = R.xml.preferences_tm_61;
	public static final int preferences_tmplus_61 = R.xml.preferences_tmplus_61;

	private XmlIds() {
	}
}
