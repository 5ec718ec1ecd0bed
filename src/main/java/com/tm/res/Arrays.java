package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * Resource ids of the middle generation, held under the names its classes use.
 */
public final class Arrays {

	public static final int colors_app_usage_2 = R.array.colors_app_usage_2;
	public static final int evnedex_config_sorting = R.array.evnedex_config_sorting;
	public static final int evnedex_limit_periods = R.array.evnedex_limit_periods;
	public static final int evnedex_notification_icon_size = R.array.evnedex_notification_icon_size;
	public static final int evnedex_notification_icon_style = R.array.evnedex_notification_icon_style;
	public static final int evnedex_notification_style = R.array.evnedex_notification_style;
	public static final int st_pages = R.array.st_pages;

	private Arrays() {
	}
}
