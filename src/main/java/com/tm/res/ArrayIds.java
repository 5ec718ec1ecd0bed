package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * Array ids of the middle generation, held under the names its classes use.
 */
public final class ArrayIds {

	public static final int evnedex_netstats_selection = R.array.evnedex_netstats_selection;
	public static final int evnedex_netstats_update_interval = R.array.evnedex_netstats_update_interval;
	public static final int evnedex_quality_incident_states = R.array.evnedex_quality_incident_states;
	public static final int evnedex_quality_incident_types = R.array.evnedex_quality_incident_types;

	private ArrayIds() {
	}
}
