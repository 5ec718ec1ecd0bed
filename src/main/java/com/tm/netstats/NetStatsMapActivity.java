/*
 * Shows the device's current connections as markers on a map. On each onResume, and on each
 * refresh press after clearing markers, loadRecords filters the four connection tables by the
 * stored connection selection, attaches an app name and icon to each record, keeps the list in a
 * field and starts a remote lookup of ip, latitude and longitude. The result reaches handleMessage
 * through the activity's Handler, which matches each returned ip to a stored record and places
 * those records as markers. Lifecycle calls are forwarded to the MapController created in
 * onCreate.
 */
package com.tm.netstats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.google.android.maps.MapActivity;
import com.tm.map.MapController;
import com.tm.map.MapLayer;
import com.tm.map.MapMarkerOptions;
import com.tm.map.MapUtils;
import com.tm.prefs.local.LocalPreferences;
import com.tm.res.DrawableIds;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.location.DeviceLocationView;
import com.tm.usage.UsageFormat;
import com.tm.usage.UsageRecord;
import com.tm.util.ActivityLauncher;
import com.tm.util.DialogBuilder;
import com.tm.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class NetStatsMapActivity extends MapActivity implements Handler.Callback {

	/**
	 * Passed to RemoteInfoTask so lookup results arrive in handleMessage on the thread that
	 * created it in onCreate.
	 */
	private Handler handler;
	/**
	 * Set by loadRecords and read when a lookup result is matched; each load replaces it.
	 */
	private List records;
	private MapController mapController;

	private void showNoInfoDialog() {
		DialogBuilder dialog = new DialogBuilder();
		dialog.setTitle("Remote server information");
		dialog.setMessage("No information available for the requested ip!");
		dialog.setStyle(DialogHelper.getDialogStyle());
		DialogHelper.showInfoDialog(this, dialog);
	}

	/**
	 * With no controller nothing is read or requested.
	 */
	private void loadRecords(final MapController mapController) {
		if (mapController != null) {
			List tcp = UsageFormat.readConnections("tcp");
			List tcp6 = UsageFormat.readConnections("tcp6");
			List udp = UsageFormat.readConnections("udp");
			List udp6 = UsageFormat.readConnections("udp6");
			final List records = new ArrayList();
			final int type = LocalPreferences.getNetStatsConnectionSelection();
			if (type != 0) {
				addRecords(records, tcp, type);
				addRecords(records, tcp6, type);
				addRecords(records, udp, type);
				addRecords(records, udp6, type);
			} else {
				records.addAll(tcp);
				records.addAll(tcp6);
				records.addAll(udp);
				records.addAll(udp6);
			}
			final Context context = getApplicationContext();
			PackageManager packageManager = context.getPackageManager();
			for (Object record2 : records) {
				final UsageRecord record = (UsageRecord) record2;
				int uid = record.getUid();
				// Each record starts with the app's own icon and an empty name, which stay if the
				// uid's package cannot be resolved.
				Drawable icon = getResources().getDrawable(DrawableIds.icon);
				String appName = "";
				String packageName = "";
				// uids up to 12 are shown as the system
				if (uid > 12) {
					// Any lookup failure is swallowed, leaving the defaults for that record.
					try {
						packageName = packageManager.getNameForUid(uid);
						if (packageName != null) {
							ApplicationInfo appInfo = null;
							try {
								appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
							} catch (PackageManager.NameNotFoundException e) {
							}
							if (appInfo != null) {
								icon = packageManager.getApplicationIcon(appInfo);
								appName = packageManager.getApplicationLabel(appInfo).toString();
							}
						} else {
							// For example uid 10057 with no package gives "uid: 10057 (unknown
							// process)".
							appName = "uid: " + uid + " (unknown process)";
						}
					} catch (Exception e) {
					}
				} else {
					appName = "System";
					packageName = "";
				}
				record.setPackageName(packageName);
				record.setAppName(appName);
				record.setIcon(icon);
			}
			// Stored before the request starts so handleMessage matches results against this exact
			// list.
			this.records = records;
			final String[] propertiesToGet = { "ip", "lat", "lon" };
			new RemoteInfoTask(records, propertiesToGet, handler).execute();
		}
	}

	/**
	 * Same filter as the list activity: type 1 keeps states below 4, type 2 keeps 4 and above, and
	 * null or empty sources are skipped.
	 */
	private static void addRecords(final List records, final List orgRecords, final int type) {
		if (orgRecords != null && orgRecords.size() > 0) {
			for (Object orgRecord : orgRecords) {
				UsageRecord record = (UsageRecord) orgRecord;
				int state = record.getState();
				if (type == 1 && state < 4) {
					records.add(record);
				} else if (type == 2 && state >= 4) {
					records.add(record);
				}
			}
		}
	}

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
		// Shows the waiting progress dialog.
		case 100:
			DialogBuilder startSpinnerDialog = new DialogBuilder();
			startSpinnerDialog.setTitle(getString(StringIds.evnedex_speedo_wait_for_feedback));
			startSpinnerDialog.setProgressStyle(DialogHelper.getDialogStyle());
			DialogHelper.showProgressDialog(this, startSpinnerDialog);
			break;
		// Only this message places markers; an empty feedback string, a missing bundle or an
		// exception shows the no-information dialog.
		case 200:
			DialogHelper.dismissProgressDialog();
			try {
				Bundle dataBundle = msg.getData();
				if (dataBundle != null) {
					String feedback = dataBundle.getString("FEEDBACK_CONTENT");
					if (feedback != null && feedback.length() > 0) {
						List records = this.records;
						List matchingRecords = new ArrayList();
						List infos = RemoteServerInfo.parse(feedback);
						if (infos != null) {
							// find the matching record
							for (Object info1 : infos) {
								RemoteServerInfo info = (RemoteServerInfo) info1;
								for (Object record2 : records) {
									UsageRecord record = (UsageRecord) record2;
									String infoIp = UsageFormat.formatAddress(record.getRemoteAddress());
									if (infoIp.startsWith("::ffff:")) {
										infoIp = infoIp.replace("::ffff:", "");
									}
									// Each returned entry marks at most the first matching record;
									// later records with the same address are not placed for that
									// entry.
									if (infoIp.equals(info.ip)) {
										// An offset from MapUtils is added to each returned
										// coordinate before the record is placed.
										record.setLatitude(info.latitude + MapUtils.getOffsetLat(0, 100));
										record.setLongitude(info.longitude + MapUtils.getOffsetLon(0, 100));
										matchingRecords.add(record);
										break;
									}
								}
							}
							MapMarkerOptions options = new MapMarkerOptions();
							options.setMode(2);
							// The controller receives the matching list even when it is empty.
							mapController.showMarkers(matchingRecords, DrawableIds.icon, options);
						}
					} else {
						showNoInfoDialog();
					}
				} else {
					showNoInfoDialog();
				}
			} catch (Exception e) {
				showNoInfoDialog();
			}
			break;
		default:
			break;
		}
		return false;
	}

    @Override
	protected boolean isRouteDisplayed() {
		return false;
	}

    @Override
    public void onBackPressed() {
        // Back first closes an open layer menu and only leaves the activity when none is shown.
        if (mapController != null && mapController.isLayerMenuShown()) {
            mapController.hideLayerMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activity_netstats_map);
		handler = new Handler(this);
		this.mapController = new MapController(this);
		mapController.init();
        MapController mapController = this.mapController;
		if (mapController != null) {
			mapController.setMapMode(4);
			mapController.hideLayerMenu();
            List items = new ArrayList();
			// satellite view option
            MapLayer mapLayer = new MapLayer();
			mapLayer.setTitle(getString(StringIds.evnedex_device_view_location_gps_satellite));
            mapLayer.setIcon(DrawableIds.icon_map_satellite);
			// The layer list holds just this satellite entry.
			mapLayer.setListener(new SatelliteLayerListener(this, mapController));
			items.add(mapLayer);
			mapController.setLayers(items);
		}
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		mapController.destroy();
	}

    @Override
	public void onLowMemory() {
		super.onLowMemory();
		mapController.lowMemory();
	}

    @Override
	public void onPause() {
		super.onPause();
		mapController.pause();
	}

    @Override
	protected void onResume() {
		super.onResume();
		DeviceLocationView.getInstance(this).refresh();
		mapController.resume();
		// Reloads records and starts a new lookup on every resume.
		loadRecords(mapController);
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapController.saveState();
	}

	public void refreshNetStats(View v) {
        if (mapController != null) {
            // Clears existing markers before reloading so old markers do not remain beside the new
            // ones.
            mapController.clearMarkers();
            loadRecords(mapController);
        }
	}

	public void showListView(View v) {
        ActivityLauncher.start(this, NetStatsActivity.class);
		// Finishing after starting the list means the two screens replace each other rather than
		// stacking.
		finish();
	}
}
