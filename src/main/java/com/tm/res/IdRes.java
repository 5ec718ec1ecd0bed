package com.tm.res;

import com.evnedex.tmplus.R;

/**
 * Resource ids of the middle generation, held under the names its classes use.
 */
public final class IdRes {

	public static final int anchor_rlt = R.id.anchor_rlt;
	public static final int app_version_long = R.id.app_version_long;
	public static final int areaCode_txt = R.id.areaCode_txt;
	public static final int button_cancel = R.id.button_cancel;
	public static final int button_ok = R.id.button_ok;
	public static final int city_txt = R.id.city_txt;
	public static final int countryCode_txt = R.id.countryCode_txt;
	public static final int countryName_txt = R.id.countryName_txt;
	public static final int dialog_anchor = R.id.dialog_anchor;
	public static final int dialog_delete_all = R.id.dialog_delete_all;
	public static final int dialog_delete_sms = R.id.dialog_delete_sms;
	public static final int dialog_delete_speeds = R.id.dialog_delete_speeds;
	public static final int dialog_delete_traffic = R.id.dialog_delete_traffic;
	public static final int dialog_delete_voice = R.id.dialog_delete_voice;
	public static final int dialog_export_group = R.id.dialog_export_group;
	public static final int dialog_title = R.id.dialog_title;
	public static final int edit_text = R.id.edit_text;
	public static final int email = R.id.email;
	public static final int enable_speed_notification = R.id.enable_speed_notification;
	public static final int evnedex_maps_history_iv = R.id.evnedex_maps_history_iv;
	public static final int evnedex_maps_others = R.id.evnedex_maps_others;
	public static final int evnedex_maps_others_iv = R.id.evnedex_maps_others_iv;
	public static final int export_data = R.id.export_data;
	public static final int export_sms = R.id.export_sms;
	public static final int export_speeds = R.id.export_speeds;
	public static final int export_voice = R.id.export_voice;
	public static final int info_cancel = R.id.info_cancel;
	public static final int info_ok = R.id.info_ok;
	public static final int ip_txt = R.id.ip_txt;
	public static final int latitude_txt = R.id.latitude_txt;
	public static final int layout_root = R.id.layout_root;
	public static final int list = R.id.list;
	public static final int longitude_txt = R.id.longitude_txt;
	public static final int metroCode_txt = R.id.metroCode_txt;
	public static final int notification_style = R.id.notification_style;
	public static final int number_picker = R.id.number_picker;
	public static final int privacy_text = R.id.privacy_text;
	public static final int regionCode_txt = R.id.regionCode_txt;
	public static final int regionName_txt = R.id.regionName_txt;
	public static final int rowArea = R.id.rowArea;
	public static final int rowCity = R.id.rowCity;
	public static final int rowCountryCode = R.id.rowCountryCode;
	public static final int rowCountryName = R.id.rowCountryName;
	public static final int rowIp = R.id.rowIp;
	public static final int rowLat = R.id.rowLat;
	public static final int rowLon = R.id.rowLon;
	public static final int rowMetroCode = R.id.rowMetroCode;
	public static final int rowRegionCode = R.id.rowRegionCode;
	public static final int rowRegionName = R.id.rowRegionName;
	public static final int rowZipCode = R.id.rowZipCode;
	public static final int spinner_netstats_connection = R.id.spinner_netstats_connection;
	public static final int spinner_netstats_refresh_interval = R.id.spinner_netstats_refresh_interval;
	public static final int spinner_notification_icon_size = R.id.spinner_notification_icon_size;
	public static final int spinner_notification_icon_style = R.id.spinner_notification_icon_style;
	public static final int spinner_notification_style = R.id.spinner_notification_style;
	public static final int timing_edittext = R.id.timing_edittext;
	public static final int timing_seekbar = R.id.timing_seekbar;
	public static final int title_info = R.id.title_info;
	public static final int versionInfo = R.id.versionInfo;
	public static final int zipCode_txt = R.id.zipCode_txt;

	private IdRes() {
	}
}
