package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * View ids of the middle generation's incident map, held under the names its classes use.
 */
public final class ViewIds {

	public static final int begin_value = R.id.begin_value;
	public static final int expire_txt = R.id.expire_txt;
	public static final int expire_value = R.id.expire_value;
	public static final int info_cancel = R.id.info_cancel;
	public static final int info_ok = R.id.info_ok;
	public static final int layout_root = R.id.layout_root;
	public static final int location_value = R.id.location_value;
	public static final int my_incidents = R.id.my_incidents;
	public static final int new_failure = R.id.new_failure;
	public static final int provider_value = R.id.provider_value;
	public static final int state_txt = R.id.state_txt;
	public static final int state_value = R.id.state_value;
	public static final int title = R.id.title;
	public static final int txtHeadline = R.id.txtHeadline;
	public static final int type_txt = R.id.type_txt;

	private ViewIds() {
	}
}
