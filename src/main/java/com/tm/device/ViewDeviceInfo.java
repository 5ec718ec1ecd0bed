/*
 * Fills a list screen with device information, choosing an adapter and its item ids from intent
 * extras. The content selector defaults to 1. Selector 2 builds the network adapter from the path
 * and interface extras. Selector 3 builds the software adapter, with ids chosen by a subselector.
 * Any other value uses the subselector (default 101) to pick the wireless, location, memory or
 * battery adapter. For location it gathers one last known fix per distinct provider and adds an
 * extra item when a GPS status exists. Any exception is logged and the list is left without an
 * adapter.
 */
package com.tm.device;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;

import com.tm.location.LocationTrace;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.List;

public class ViewDeviceInfo extends ListActivity {

	protected static final String TAG = "RO.Device";

	public static final String APP_START = "ViewDeviceInfoNet_Start";
	
	public static final String EXTRA_PATH = "com.tm.device.path";
	public static final String EXTRA_INTERFACE = "com.tm.device.interface";

	public static final int ID_BATTERY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			Intent parentIntent = getIntent();
			int iSelector = parentIntent.getIntExtra("com.tm.device.tabviewdevice.contentselector", 1);

			List<Integer> myItemList = new ArrayList<Integer>();
			ArrayAdapter<Integer> myArrayAdapter;
			int iSubSelector;

			switch (iSelector) 
			{
				// getStringExtra returns null when an extra is absent, so the network adapter may
				// receive null path or interface values.
				case 2:
					myItemList.add(101);
					myItemList.add(102);
					myArrayAdapter = new ViewDeviceInfoArrayAdapterNetwork(getApplicationContext(),
							R.layout.lv_listview_general,
							myItemList,
							parentIntent.getStringExtra(EXTRA_PATH),
							parentIntent.getStringExtra(EXTRA_INTERFACE));
					break;
				case 3:
					// Subselector 301 yields the single item 101, and 303 yields 104 then 103 in
					// that order. Any other value, including the default 101, yields 102.
					iSubSelector = parentIntent.getIntExtra("com.tm.device.tabviewdevice.contentsubselector", 101);
					switch (iSubSelector) 
					{
						case 301:
							myItemList.add(101);
							break;
						case 303:
							myItemList.add(104);
							myItemList.add(103);
							break;
						default:
							myItemList.add(102);
							break;
					}
					myArrayAdapter = new ViewDeviceInfoArrayAdapterSoftware(getApplicationContext(),
							R.layout.lv_listview_general,
							myItemList);
					break;
					
				default:
					// The default of 101 matches none of the cases below, so an intent without a
					// subselector shows the battery adapter.
					iSubSelector = parentIntent.getIntExtra("com.tm.device.tabviewdevice.contentsubselector", 101);
					switch (iSubSelector) 
					{
						case 102:
							myItemList.add(201);
							myArrayAdapter = new ViewDeviceInfoArrayAdapterWireless(getApplicationContext(),
									R.layout.lv_listview_general,
									myItemList,
									(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
							break;
						case 103:
						{
							// locations and item ids stay parallel: the location at index i
							// belongs to item id 500 + i. providers only records which provider
							// names are already taken.
							List<Location> locations = new ArrayList<Location>();
							List<String> providers = new ArrayList<String>();
							GpsStatus gpsStatus = null;
							try {
								LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
								LocationTrace locTrace = TMCoreMediator.getInstance().getLocationTrace();
								// one item per provider with a known location, ids counting up from 500
								int idx = 500;
								try {
									// For each provider the system's last fix is tried first. Only
									// "network" and "gps" fall back to the location trace when it
									// is null; other providers without a fix add nothing.
									for (String provider : lm.getAllProviders()) {
										try {
											Location loc = lm.getLastKnownLocation(provider);
											if (loc == null) {
												if (provider.equals("network")) {
													loc = locTrace.getLatestLocationNetwork();
												} else if (provider.equals("gps")) {
													loc = locTrace.getLatestLocationGPS();
												}
											}
											// Duplicates are judged by the provider name stored in
											// the fix, not by the loop's provider. For example, if
											// gps and network both yield fixes, the items become
											// 500 and 501; a later provider whose fix names one of
											// those is skipped.
											if (loc != null && !providers.contains(loc.getProvider())) {
												providers.add(loc.getProvider());
												locations.add(loc);
												myItemList.add(idx++);
												LOG.ii(TAG, "prov: " + provider + " " + idx);
											}
										} catch (Exception e) {
										}
									}
								} catch (Exception e) {
								}
								try {
									// Item 101 is appended after all location ids, and only when a
									// GPS status exists. The adapter still receives gpsStatus,
									// which may be null.
									gpsStatus = locTrace.getLatestStatusGPS();
									if (gpsStatus != null) {
										myItemList.add(101);
									}
								} catch (Exception e) {
								}
							} catch (Exception e) {
							}
							// The adapter is built even if every lookup failed, so the list may
							// simply be empty.
							myArrayAdapter = new ViewDeviceInfoArrayAdapterLocation(getApplicationContext(),
									R.layout.lv_listview_general,
									myItemList,
									locations,
									gpsStatus);
							break;
						}
						case 104:
							myItemList.add(101);
							myItemList.add(102);
							myItemList.add(103);
							myArrayAdapter = new ViewDeviceInfoArrayAdapterMemory(getApplicationContext(),
									R.layout.lv_listview_general,
									myItemList);
							break;
						default:
							myItemList.add(ViewDeviceInfoArrayAdapterBattery.ID_BATTERY_MAIN);
							myArrayAdapter = new ViewDeviceInfoArrayAdapterBattery(getApplicationContext(),
									R.layout.lv_listview_general,
									myItemList);
							break;
					}
					break;
			}
			// If anything above threw, this line is never reached and the list has no adapter.
			getListView().setAdapter(myArrayAdapter);
		}
		catch (Exception e) 
		{
			LOG.stackTrace(TAG, e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
