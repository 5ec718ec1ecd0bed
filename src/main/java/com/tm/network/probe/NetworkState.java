/*
 * Takes a snapshot of the current connection through capture: type 1 for Wi-Fi or 0 otherwise, a
 * cell value and a network name. The fields start at -1, -1 and an empty name, so a Wi-Fi snapshot
 * keeps cellId at -1 and a mobile one reads no SSID.
 */
package com.tm.network.probe;

import android.net.wifi.WifiInfo;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.network.NetworkTypes;
import com.tm.system.ConnectivityUtil;

public class NetworkState {

	public int getConnectionType() {
		return connectionType;
	}

	public int getCellId() {
		return cellId;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	public void setCellId(int cellId) {
		this.cellId = cellId;
	}

	private int connectionType = -1;
	private int cellId = -1;
	private String networkName = "";

	public static NetworkState capture(boolean useWifi) {

		NetworkState state = new NetworkState();

		state.connectionType = useWifi ? 1 : 0;
		if (useWifi) {
			// The SSID is read only when this permission flag is true. Otherwise the name stays
			// empty.
			boolean canceled = CoreMediator.getPermissions().isWifiSsidEnabled();
			state.networkName = (canceled ? currentSsid() : "");
		} else {
			// On mobile, cellId holds the value of NetworkTypes.getCurrentType() and the name
			// comes from ConnectivityUtil.
			state.cellId = NetworkTypes.getCurrentType();
			state.networkName = ConnectivityUtil.getInstance().getNetworkName();
		}

		return state;
	}

	private static String currentSsid() {

			WifiInfo wifiInfo = ServiceLocator.getTelephonyManager().getConnectionInfo();
			// Both a null WifiInfo and a null SSID lead to an empty string, so callers never get
			// null.
			String ssid = (wifiInfo != null ? wifiInfo.getSSID() : null);
			return (ssid != null ? ssid : "");

	}
}
