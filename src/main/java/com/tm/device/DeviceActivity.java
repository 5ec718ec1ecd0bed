/*
 * Shows a device status screen with battery figures and the details of the current network, Wi-Fi
 * or mobile cell, plus a signal strength graph. onCreate inflates the layout and binds the battery
 * views. onResume refreshes the battery text, then uses the shared wifiConnected flag to show one
 * network section, hide the other, bind that section's views, create and register the matching
 * signal meter, and draw a first graph. updateCellInfo and updateWifiInfo rebuild the graph and
 * fill the text fields, so they depend on the views bound in the same branch of onResume. onStop
 * and onDestroy read wifiConnected again to unregister whichever meter onResume registered.
 */
package com.tm.device;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.R;
import com.tm.monitoring.BatteryStats;
import com.tm.monitoring.Monitor;
import com.tm.signal.CellSignalListener;
import com.tm.signal.CellSignalMeter;
import com.tm.signal.WifiSignalListener;
import com.tm.signal.WifiSignalStrengthMeter;
import com.tm.ui.DeviceLocationView;
import com.tm.ui.SignalGraphView;
import com.tm.util.ActivityLauncher;
import com.tm.util.NetworkUtils;

public class DeviceActivity extends Activity
{
	/**
	 * Assigned only in the mobile branch of onResume and read by updateCellInfo for the cell
	 * location, so it stays null while the screen follows Wi-Fi.
	 */
	private TelephonyManager tm;

	/**
	 * The mobile-section views from here down are bound only in the mobile branch of onResume, so
	 * updateCellInfo must not run before that branch has set them.
	 */
	private TextView operator;
	private TextView operatorNum;
	private TextView roaming;
	private TextView operator_sel;
	private TextView lac;
	private TextView lac_title;
	private TextView celId;
	private TextView cid;
	private TextView ext_cid;
	private TextView ext_cid_title;

	/**
	 * Only one of the two meters is created in each onResume, chosen by wifiConnected, and the
	 * other may still be null.
	 */
	CellSignalMeter cellSignalMeter;
	int[] signalLevels;
	RelativeLayout signalGraphLayout;
	ServiceState servicestate;
	private TextView celLon;
	private TextView celLon_title;
	private TextView celLat;
	private TextView celLat_title;
	WifiSignalStrengthMeter wifiSignalMeter;
	/**
	 * Set on every onResume, and later read by onStop and onDestroy to decide which meter to
	 * unregister.
	 */
	boolean wifiConnected;
	TextView networkTitle;
	TextView ssid;
	TextView bssid;
	TextView mac;
	TextView ip;
	TextView speed;
	WifiInfo wifiInfo;

	private TextView Level;

	private TextView Voltage;

	private TextView Temperature;

	private TextView Technology;

	private TextView Status;

	private TextView Connect;

	private TextView Health;

	/**
	 * cellId holds the last GSM cell id that updateCellInfo showed, and the CDMA path leaves it
	 * unchanged.
	 */
	int id = 0, cellId = 0;
	boolean flag = false;
	String MyOperator = "";
	String bssidStr = "";
	/**
	 * Passed as the label to the cell graph, and it is null unless set from outside this class.
	 */
	String graphLabel = null;

	/**
	 * Redraws the cell graph from signalLevels, then fills the operator and cell fields, but only
	 * when Monitor has a ServiceState, otherwise only the graph changes.
	 */
	final void updateCellInfo(int[] signalLevels)
	{
		signalGraphLayout = (RelativeLayout) findViewById(R.id.signalStrengthGraph);
		try
		{
			// Clears the previous graph so repeated updates replace it rather than stack views,
			// and any exception from the clear is ignored.
			signalGraphLayout.removeAllViews();
		}
		catch (Exception e)
		{

		}
		signalGraphLayout.addView(SignalGraphView.createCellGraph(this, signalLevels, graphLabel));

		servicestate = Monitor.getInstance().getServiceState();
		if (servicestate != null)
		{
			operator.setText(servicestate.getOperatorAlphaLong());
			operatorNum.setText(servicestate.getOperatorNumeric());
			String isRoaming = servicestate.getRoaming() ? "yes" : "no";
			roaming.setText(isRoaming);
			String manual_sel = servicestate.getIsManualSelection() ? "manual" : "automatic";
			operator_sel.setText(manual_sel);
			// Relies on tm from the mobile branch of onResume, and the result picks one of three
			// cases: none, GSM or CDMA.
			CellLocation cellLocation = tm.getCellLocation();
			// With no location the three cell fields read N/A, and the CDMA latitude and longitude
			// rows are left as they were.
			if (cellLocation == null)
			{
				lac.setText("N/A");
				cid.setText("N/A");
				ext_cid.setText("N/A");

			}
			else
				if (cellLocation instanceof GsmCellLocation)
				{
					GsmCellLocation location = (GsmCellLocation) cellLocation;
					// CellLocationInfo derives the displayed cell id and extended cell id from the
					// raw location.
					CellLocationInfo cli = new CellLocationInfo(cellLocation);

					lac.setText(String.valueOf(location.getLac()));
					cid.setText(String.valueOf(cli.cellId));
					this.cellId = cli.cellId;
					// A negative extended id leaves ext_cid with whatever text it already had.
					if (cli.extendedCellId >= 0)
					{
						ext_cid.setText(String.valueOf(cli.extendedCellId));
					}
				}
				else
					if (cellLocation instanceof CdmaCellLocation)
					{
						CdmaCellLocation location = (CdmaCellLocation) cellLocation;
						// For CDMA the three rows are relabelled: the LAC row shows the base
						// station id, the cell id row the network id, and the extended row the
						// system id.
						this.lac_title.setText(R.string.evnedex_device_view_wireless_BaseStationId);
						lac.setText(String.valueOf(location.getBaseStationId()));
						this.celId.setText(R.string.evnedex_device_view_wireless_NetworkId);
						cid.setText(String.valueOf(location.getNetworkId()));
						this.ext_cid_title.setText(R.string.evnedex_device_view_wireless_SystemId);
						ext_cid.setText(String.valueOf(location.getSystemId()));

						// Integer.MAX_VALUE marks an unavailable coordinate
						String latitudeTxt = getApplicationContext().getString(R.string.evnedex_general_unknown);
						int latitude = location.getBaseStationLatitude();
						if (latitude != Integer.MAX_VALUE)
						{
							latitudeTxt = String.valueOf(latitude);
						}
						// The coordinate rows are made visible only in this CDMA branch, each
						// showing the value or the unknown string.
						this.celLat_title.setVisibility(View.VISIBLE);
						this.celLat_title.setText(getApplicationContext().getString(
								R.string.evnedex_device_view_wireless_BaseStationLatitude));
						this.celLat.setVisibility(View.VISIBLE);
						this.celLat.setText(latitudeTxt);

						String longitudeTxt = getApplicationContext().getString(R.string.evnedex_general_unknown);
						int longitude = location.getBaseStationLongitude();
						if (longitude != Integer.MAX_VALUE)
						{
							longitudeTxt = String.valueOf(longitude);
						}
						this.celLon_title.setVisibility(View.VISIBLE);
						this.celLon_title.setText(getApplicationContext().getString(
								R.string.evnedex_device_view_wireless_BaseStationLongitude));
						this.celLon.setVisibility(View.VISIBLE);
						this.celLon.setText(longitudeTxt);
					}
		}
	}

	/**
	 * Redraws the Wi-Fi graph from signalLevels, then fills the Wi-Fi fields only when info is
	 * non-null, keeping the last BSSID in bssidStr.
	 */
	final void updateWifiInfo(int[] signalLevels, WifiInfo info)
	{
		signalGraphLayout = (RelativeLayout) findViewById(R.id.signalStrengthGraph);
		try
		{
			signalGraphLayout.removeAllViews();
		}
		catch (Exception e)
		{

		}
		signalGraphLayout.addView(SignalGraphView.createWifiGraph(this, signalLevels));

		if (info != null)
		{
			bssidStr = info.getBSSID();
			ssid.setText(info.getSSID());
			bssid.setText(info.getBSSID());
			mac.setText(info.getMacAddress());
			// the address is stored with its first octet in the lowest byte
			int ipValue = info.getIpAddress();
			// Each shift brings one byte down and & 0xff keeps it, which also drops sign bits from
			// >>. For example 0x0100A8C0 gives 192.168.0.1.
			ip.setText(String.format("%d.%d.%d.%d", (ipValue & 0xff), (ipValue >> 8 & 0xff), (ipValue >> 16 & 0xff),
					(ipValue >> 24 & 0xff)));
			// The link speed number is followed by a space and the localized Mbps unit.
			speed.setText((info.getLinkSpeed() + " ") + getString(R.string.evnedex_speedo_history_unit_mbps));
		}
	}

	/**
	 * Both listeners are built with this activity when the instance is created, and onResume
	 * installs one of them through the meter class's static setListener.
	 */
	private final CellSignalListener cellListener = new CellSignalListenerImpl(this);
	private final WifiSignalListener wifiListener = new WifiSignalListenerImpl(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call in this class.
		setContentView(R.layout.activity_device);
		ActivityLauncher.init();
		DeviceLocationView locationView = DeviceLocationView.getInstance(this);
		locationView.refresh();
		networkTitle = (TextView) findViewById(R.id.network_title);
		// Battery views are bound once here because the battery section does not depend on the
		// network type, and onResume only updates their text.
		Level = (TextView) findViewById(R.id.txtLevel);
		Voltage = (TextView) findViewById(R.id.txtVoltage);
		Temperature = (TextView) findViewById(R.id.txtTemperature);
		Technology = (TextView) findViewById(R.id.txtTechnology);
		Status = (TextView) findViewById(R.id.txtStatus);
		Connect = (TextView) findViewById(R.id.txtConnect);
		Health = (TextView) findViewById(R.id.txtHealth);
	}

	@Override
	public void onDestroy()
	{
		// Unregisters the meter picked by wifiConnected, and any exception is caught, for example
		// when the meter was never created.
		super.onDestroy();
		try
		{
			if (wifiConnected)
			{
				wifiSignalMeter.unregister();
			}
			else
			{
				cellSignalMeter.unregister();
			}
		}
		catch (Exception e)
		{

			e.toString();
		}

		String tagEnd = this.getClass().getSimpleName() + ".onDestroy() ended";

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Battery values are shown as read, with a percent sign, volts or degrees Celsius
		// appended.
		Level.setText(String.valueOf(BatteryStats.getLevel()) + "%");
		Voltage.setText(String.valueOf(BatteryStats.getVoltage()) + " V");
		Temperature.setText(String.valueOf(BatteryStats.getTemperature()) + " \u00B0C");
		Technology.setText(BatteryStats.getTechnology());

		// Each known BatteryManager status maps to its own string, and any other code shows the
		// invalid text.
		switch (BatteryStats.getStatus())
		{
		case BatteryManager.BATTERY_STATUS_CHARGING:
			Status.setText(getResources().getString(
					R.string.evnedex_device_view_battery_status_charging));
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			Status.setText(getResources().getString(
					R.string.evnedex_device_view_battery_status_discharging));
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			Status.setText(getResources().getString(
					R.string.evnedex_device_view_battery_status_full));
			break;
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			Status.setText(getResources().getString(
					R.string.evnedex_device_view_battery_status_unknown));
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			Status.setText(getResources().getString(
					R.string.evnedex_device_view_battery_status_notcharging));
			break;
		default:
			Status.setText(getResources().getString(
					R.string.evnedex_device_view_battery_status_invalid));
			break;
		}

		// Zero shows the unplugged text; AC and USB get their own strings, and any other non-zero
		// value, such as a combination of flags, shows the invalid text.
		int plugged = BatteryStats.getPlugged();
		if (plugged != 0)
		{
			switch (plugged)
			{
			case 0:
				Connect.setText(getResources().getString(
						R.string.evnedex_device_view_battery_plugged_battery));
				break;
			case BatteryManager.BATTERY_PLUGGED_AC:
				Connect.setText(getResources().getString(
						R.string.evnedex_device_view_battery_plugged_accharger));
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				Connect.setText(getResources().getString(
						R.string.evnedex_device_view_battery_plugged_usb));
				break;
			default:
				Connect.setText(getResources().getString(
						R.string.evnedex_device_view_battery_plugged_invalid));
				break;
			}
		}
		else
		{
			Connect.setText(getString(R.string.evnedex_device_view_battery_plugged_unplugged));
		}

		// Each listed BatteryManager health code has its own string, and any other code, including
		// ones not listed here, shows the invalid text.
		switch (BatteryStats.getHealth())
		{
		case BatteryManager.BATTERY_HEALTH_GOOD:
			Health.setText(getResources().getString(
					R.string.evnedex_device_view_battery_health_good));
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			Health.setText(getResources().getString(
					R.string.evnedex_device_view_battery_health_overheat));
			break;
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			Health.setText(getResources().getString(
					R.string.evnedex_device_view_battery_health_unknown));
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			Health.setText(getResources().getString(
					R.string.evnedex_device_view_battery_health_dead));
			break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			Health.setText(getResources().getString(
					R.string.evnedex_device_view_battery_health_overvoltage));
			break;
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			Health.setText(getResources().getString(
					R.string.evnedex_device_view_battery_health_unspecific));
			break;
		default:
			Health.setText(getResources().getString(R.string.evnedex_device_view_battery_health_invalid));
			break;
		}

		DeviceLocationSection.bind(findViewById(R.id.device_location));

		// This decision fixes which section is shown, which views are bound and which meter is
		// used until the next onResume.
		wifiConnected = NetworkUtils.isWifiConnected();
		if (wifiConnected)
		{
			String title = getString(R.string.evnedex_device_view_wireless_wireless_network) + " ("
					+ getString(R.string.evnedex_general_wifi) + ")";
			networkTitle.setText(title);
			RelativeLayout relativeLayoutReg = (RelativeLayout) findViewById(R.id.txtMobile);
			// The mobile section is hidden here and the Wi-Fi section is shown.
			relativeLayoutReg.setVisibility(View.GONE);
			findViewById(R.id.txtWifi).setVisibility(View.VISIBLE);
			this.ssid = (TextView) findViewById(R.id.txtSSID);
			this.bssid = (TextView) findViewById(R.id.txtBSSID);
			this.mac = (TextView) findViewById(R.id.txtMAC);
			this.ip = (TextView) findViewById(R.id.txtIp);
			this.speed = (TextView) findViewById(R.id.txtSpeed);

			// A new meter is created on each resume, and the static setListener points the meter
			// class at this activity's listener.
			wifiSignalMeter = new WifiSignalStrengthMeter();
			WifiSignalStrengthMeter.setListener(wifiListener);
		}
		else
		{
			String title = getString(R.string.evnedex_device_view_wireless_wireless_network) + " ("
					+ getString(R.string.evnedex_general_mobile) + ")";
			networkTitle.setText(title);
			RelativeLayout relativeLayoutWifi = (RelativeLayout) findViewById(R.id.txtWifi);
			relativeLayoutWifi.setVisibility(View.GONE);
			findViewById(R.id.txtMobile).setVisibility(View.VISIBLE);
			this.operator = (TextView) findViewById(R.id.txtoperator);
			this.operatorNum = (TextView) findViewById(R.id.txtoperatornum);
			this.roaming = (TextView) findViewById(R.id.txtroaming);
			this.operator_sel = (TextView) findViewById(R.id.txtoperator_selection);
			this.lac = (TextView) findViewById(R.id.txtlac);
			this.cid = (TextView) findViewById(R.id.txtcellId);
			this.ext_cid = (TextView) findViewById(R.id.txtcellIdext);
			this.lac_title = (TextView) findViewById(R.id.lac);
			this.celId = (TextView) findViewById(R.id.cellId);
			this.ext_cid_title = (TextView) findViewById(R.id.cellIdext);
			this.celLon_title = (TextView) findViewById(R.id.cdmaLon);
			this.celLon = (TextView) findViewById(R.id.txtcdmaLon);
			this.celLat_title = (TextView) findViewById(R.id.cdmaLat);
			this.celLat = (TextView) findViewById(R.id.txtcdmaLat);

			// tm is fetched after the meter is set up, but before updateCellInfo reads the cell
			// location in the try block below.
			cellSignalMeter = new CellSignalMeter();
			CellSignalMeter.setListener(cellListener);
			tm = Monitor.getTelephonyManager();
		}
		try
		{
			// A fresh array of 50 zeros gives the first graph a flat line before any reading
			// arrives, and each resume starts it over.
			signalLevels = new int[50];
			if (wifiConnected)
			{
				// The meter is registered before the first update, and any failure in either step
				// is caught so the screen still opens.
				wifiSignalMeter.register();
				updateWifiInfo(signalLevels, wifiInfo);
			}
			else
			{
				cellSignalMeter.register();
				updateCellInfo(signalLevels);

			}
		}
		catch (Exception e)
		{
			e.toString();
		}
	}

	@Override
	protected void onStop()
	{
		// Unregisters the meter that onResume registered, so each resume and stop pair adds and
		// then removes one registration, and exceptions are caught as in onDestroy.
		super.onStop();
		try
		{
			if (wifiConnected)
			{
				wifiSignalMeter.unregister();
			}
			else
			{
				cellSignalMeter.unregister();
			}
		}
		catch (Exception e)
		{
			e.toString();
		}
	}
}
