package com.tm.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.monitoring.battery.BatteryStates;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.view.LabelTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device screen shows the battery, Wi-Fi, cell, location and signal values that the platform
 * reports, and its charts draw them (target/device.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceActivityTest {

	private static final long HOUR = 3600_000L;

	@After
	public void tearDown() {
		FreshCore.drop();
	}

	@Test
	public void showsAndChartsTheDeviceValues() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// battery history of the last hours, in the engine's own store
		long now = System.currentTimeMillis();
		TreeMap<Long, BatteryTraceEntry> history = new TreeMap<>();
		int[] levels = {100, 92, 81, 70, 58, 47, 60, 79};
		for (int i = 0; i < levels.length; i++) {
			long ts = now - (levels.length - i) * 3 * HOUR;
			history.put(ts, new BatteryTraceEntry(ts, levels[i], BatteryManager.BATTERY_STATUS_DISCHARGING, 4000, 250, 1,
					BatteryStates.DozeMode.INACTIVE, BatteryStates.PowerSaveMode.INACTIVE, BatteryStates.BatteryOptimization.INACTIVE));
		}
		CoreMediator.getUtilities().saveBatteryTrace2(history, 35);
		ReadyUser.ready();

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 73).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TEMPERATURE, 285)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
		app.sendStickyBroadcast(battery);
		CoreMediator.getEngine().getBackgroundMonitor().onBatteryChanged(battery);
		shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
				.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -450000);

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ServiceState state = new ServiceState();
		state.setOperatorName("Test Mobile", "TMob", "26201");
		shadowOf(telephony).setServiceState(state);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		shadowOf(telephony).setAllCellInfo(Arrays.asList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("262").setMnc("01").setLac(4711).setCid(815).setArfcn(62).build())
				.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build()).build()));

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setRssi(-52);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ScanResult home = new WifiScanResultBuilder().setSsid("\"home\"").setBssid("00:11:22:33:44:55").setFrequency(2437).setRssi(-52).build();
		ScanResult next = new WifiScanResultBuilder().setSsid("\"next\"").setBssid("00:11:22:33:44:66").setFrequency(2412).setRssi(-80).build();
		ScanResult fast = new WifiScanResultBuilder().setSsid("\"fast\"").setBssid("00:11:22:33:44:77").setFrequency(5180).setRssi(-67).build();
		shadowOf(wifi).setScanResults(Arrays.asList(home, next, fast));

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.52);
		location.setLongitude(13.405);
		location.setAccuracy(12f);
		location.setTime(now);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		// the battery history for the rundown chart is read on a background task
		FreshCore.awaitBackgroundWork();
		ShadowLooper.idleMainLooper();
		for (int dbm : new int[] {-85, -93, -77}) {
			shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.<CellSignalStrength>asList(
					CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build())).build());
			shadowOf(info).setRssi(dbm + 30);
			app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, dbm + 30));
			ShadowLooper.idleMainLooper();
		}

		assertEquals("Test Mobile", text(activity, R.id.operator));
		assertEquals("4711", text(activity, R.id.lac));
		assertEquals("815", text(activity, R.id.cid));
		assertEquals("GSM 900", text(activity, R.id.device_frequency));
		assertEquals("-77 dBm", text(activity, R.id.latestMobileSignalStrength));
		assertEquals("-93 to -77 dBm", text(activity, R.id.minMaxMobileSignalStrength));
		assertEquals("00:11:22:33:44:55", text(activity, R.id.wifiBssid));
		assertEquals("-47 dBm", text(activity, R.id.latestWifiSignalStrength));
		assertEquals("52.520000", text(activity, R.id.locationLatitude));
		assertEquals("73%", text(activity, R.id.batteryLevel));
		assertEquals("4.123 V", text(activity, R.id.batteryVoltage));
		assertEquals("Discharging", text(activity, R.id.batteryStatus));

		assertEquals("-0.45 A", text(activity, R.id.batteryCurrent));
		// the refresh loop reads the current again every 2 seconds
		shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
				.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -900000);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("-0.9 A", text(activity, R.id.batteryCurrent));

		// bars as high as the signal above the chart's floor: -120 dBm for GSM, -100 dBm for Wi-Fi
		List<Integer> mobile = bars(activity.findViewById(R.id.signalStrengthBarChart));
		assertEquals(3, mobile.size());
		assertEquals(35f / 43f, (float) mobile.get(0) / mobile.get(2), 0.03f);
		assertEquals(27f / 43f, (float) mobile.get(1) / mobile.get(2), 0.03f);
		List<Integer> wifiBars = bars(activity.findViewById(R.id.signalStrengthWifiBarChart));
		assertEquals(3, wifiBars.size());
		assertEquals(45f / 53f, (float) wifiBars.get(0) / wifiBars.get(2), 0.03f);
		// one network each on channels 1 and 6, one on 5 GHz
		assertEquals(2, bars(activity.findViewById(R.id.wifiChannel24)).size());
		assertEquals(1, bars(activity.findViewById(R.id.wifiChannel5)).size());
		// the rundown is one line across the chart
		assertEquals(1, bars(activity.findViewById(R.id.batteryRundown)).size());
		draw(((ScrollView) activity.findViewById(R.id.scrollRoot)).getChildAt(0), "target/device.png");
	}

	@Test
	public void wifiAddressWithALastPartAbove127IsShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.200"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("192.168.1.200", text(activity, R.id.wifiIP));
	}

	@Test
	public void usGsmCellOnAShared1800And1900ChannelIsGsm1900() {
		ReadyUser.ready();
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		shadowOf(telephony).setAllCellInfo(Arrays.asList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(4711).setCid(815).setArfcn(600).build())
				.build()));
		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("GSM 1900", text(activity, R.id.device_frequency));
	}

	@Test
	public void tapOnTheLocationOpensItInAMapsApp() {
		Application app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();
		ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class).setup();
		DeviceActivity activity = controller.get();
		View section = (View) activity.findViewById(R.id.locationLatitude).getParent();
		section.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.device_error_location_unavailable),
				((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

		// a fix and a maps app; the screen reads the fix when it is shown again
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.52);
		location.setLongitude(13.405);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.52,13.405")).setPackage("com.google.android.apps.maps");
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "com.google.android.apps.maps";
		maps.activityInfo.name = "com.google.android.maps.MapsActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(geo, maps);
		controller.pause().resume();
		section.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("geo:52.52,13.405", started.getDataString());
	}

	/** Height in pixels of each run of columns that hold coloured (not grey) pixels, left to right. */
	private static List<Integer> bars(View chart) throws Exception {
		Bitmap bitmap = draw(chart, null);
		List<Integer> bars = new ArrayList<>();
		int height = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			int count = 0;
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int c = bitmap.getPixel(x, y);
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60) {
					count++;
				}
			}
			if (count > 0) {
				height = Math.max(height, count);
			} else if (height > 0) {
				bars.add(height);
				height = 0;
			}
		}
		if (height > 0) {
			bars.add(height);
		}
		return bars;
	}

	private static Bitmap draw(View view, String png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		if (png != null) {
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return bitmap;
	}

	private static String text(DeviceActivity activity, int id) {
		return ((LabelTextView) activity.findViewById(id)).getText().toString();
	}
}
