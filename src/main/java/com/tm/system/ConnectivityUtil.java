package com.tm.system;

import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.cell.CellLocation2;
import com.tm.network.NetworkTypes;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.ConnectivityAccess;
import com.tm.platform.api.NetworkState;

import java.util.List;

/**
 * State of the data connection and of the current network and cell. Every call answers "not
 * connected" or an empty CellLocation2 when the services cannot be reached.
 */
public class ConnectivityUtil {

	private static ConnectivityUtil instance;

	public static synchronized ConnectivityUtil getInstance() {
		if (instance == null) {
			instance = new ConnectivityUtil();
		}
		return instance;
	}

	/**
	 * Name of the network operator the device is registered with.
	 */
	public String getNetworkName() {
		return getCurrentNetwork().getName();
	}

	private static NetworkInfo activeNetwork() {
		try {
			ConnectivityAccess connectivity = ServiceLocator.getConnectivity();
			return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static NetworkState subscription() {
		try {
			return ServiceLocator.getSubscription();
		} catch (Exception e) {
			return null;
		}
	}

	/* connection state */

	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isOnline() {
		return isConnected();
	}

	public static boolean hasActiveConnection() {
		return isConnected();
	}

	public static boolean isDataConnected() {
		return isConnected();
	}

	/**
	 * True while the data goes over a connected mobile network; with isSignalGood (roaming) it
	 * keeps the speed test from running on a roaming mobile connection.
	 */
	public static boolean isNetworkReady() {
		return isMobileConnected();
	}

	/**
	 * True while the radio can carry data, that is while a network is connected.
	 */
	public static boolean isRadioOn() {
		return isConnected();
	}

	/**
	 * @param mobile true asks for a connected mobile network, false for a connected Wi-Fi network,
	 *               whether or not it is the active one
	 */
	public static boolean isNetworkConnected(boolean mobile) {
		int wanted = mobile ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
		for (NetworkInfo info : connectedNetworks()) {
			if (info.getType() == wanted) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when more than one network is connected at the same time, e.g. mobile data beside
	 * Wi-Fi.
	 */
	public static boolean isSecondaryConnected() {
		return connectedNetworks().size() > 1;
	}

	private static List<NetworkInfo> connectedNetworks() {
		List<NetworkInfo> connected = new java.util.ArrayList<>();
		try {
			ConnectivityAccess connectivity = ServiceLocator.getConnectivity();
			Network[] networks = connectivity != null ? connectivity.getAllNetworks() : null;
			if (networks != null) {
				for (Network network : networks) {
					NetworkInfo info = connectivity.getNetworkInfo(network);
					if (info != null && info.isConnected()) {
						connected.add(info);
					}
				}
			}
		} catch (Exception e) {
			// no networks known
		}
		return connected;
	}

	/**
	 * @param connectedOnly true counts the active mobile network only once it is connected
	 */
	public static boolean isMobileConnection(boolean connectedOnly) {
		NetworkInfo info = activeNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& (!connectedOnly || info.isConnected());
	}

	public static boolean isMobileConnection() {
		return isMobileConnection(true);
	}

	public static boolean isMobileConnected() {
		return isMobileConnection(true);
	}

	public static boolean isMobileConnected(boolean connectedOnly) {
		return isMobileConnection(connectedOnly);
	}

	public static boolean isMobileActive() {
		return isMobileConnection(true);
	}

	public static boolean isCellularActive(boolean connectedOnly) {
		return isMobileConnection(connectedOnly);
	}

	public static boolean isMobileNetwork(boolean connectedOnly) {
		return isMobileConnection(connectedOnly);
	}

	public static boolean getNetworkType(boolean connectedOnly) {
		return isMobileConnection(connectedOnly);
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}

	/**
	 * Wi-Fi, or a mobile network of the 3G or 4G class.
	 */
	public static boolean isFastConnection() {
		if (isWifiConnected()) {
			return true;
		}
		if (!isMobileConnected()) {
			return false;
		}
		NetworkTypes.NetworkClass networkClass = NetworkTypes.getNetworkClass(NetworkTypes.getCurrentType());
		return networkClass == NetworkTypes.NetworkClass.CLASS_3G || networkClass == NetworkTypes.NetworkClass.CLASS_4G;
	}

	/**
	 * True while the phone is roaming, the second half of the speed test's roaming check.
	 */
	public static boolean isSignalGood() {
		return isRoaming();
	}

	public static boolean isRoaming() {
		NetworkState state = subscription();
		Boolean roaming = state != null ? state.isRoaming() : null;
		return roaming != null && roaming;
	}

	public static boolean isGsmNetwork() {
		NetworkState state = subscription();
		return state != null && state.getCellLocation() instanceof GsmCellLocation;
	}

	/**
	 * NetworkInfo.State ordinal of the active network, -1 without an active network.
	 */
	public static int getConnectionState() {
		NetworkInfo info = activeNetwork();
		return info != null ? info.getState().ordinal() : -1;
	}

	/**
	 * Dotted address of the Wi-Fi gateway as handed out by DHCP; null when not on Wi-Fi.
	 */
	public static String getGatewayAddress() {
		if (!isWifiConnected()) {
			return null;
		}
		try {
			DhcpInfo dhcpInfo = ServiceLocator.getTelephonyManager().getDhcpInfo();
			if (dhcpInfo == null || dhcpInfo.gateway == 0) {
				return null;
			}
			int gateway = dhcpInfo.gateway;
			return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "."
					+ ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean hasGateway() {
		return getGatewayAddress() != null;
	}

	/* current network and cell */

	/**
	 * The serving cell of the default subscription with its operator code, LAC and CID.
	 */
	public static CellLocation2 getCellLocation() {
		return getCellLocation(subscription());
	}

	public static CellLocation2 getCellLocation(NetworkState state) {
		CellLocation2 cell = new CellLocation2(CellLocation2.Type.CELL);
		if (state == null) {
			return cell;
		}
		try {
			cell.setOperatorCode(state.getNetworkOperator());
			cell.setName(state.getNetworkOperatorName());
			CellLocation location = state.getCellLocation();
			if (location instanceof GsmCellLocation) {
				GsmCellLocation gsm = (GsmCellLocation) location;
				cell.setLacAndCid(gsm.getLac(), gsm.getCid());
			}
		} catch (Exception e) {
			// leaves the values read so far
		}
		return cell;
	}

	public static CellLocation2 getCurrentCellLocation() {
		return getCellLocation();
	}

	public static CellLocation2 getCellLocationInfo() {
		return getCellLocation();
	}

	public static CellLocation2 getGsmCellLocation() {
		return getCellLocation();
	}

	/**
	 * The network operator the default subscription is registered with. Each call gives a new
	 * object.
	 */
	public static CellLocation2 getCurrentNetwork() {
		CellLocation2 network = new CellLocation2(CellLocation2.Type.NETWORK);
		NetworkState state = subscription();
		if (state == null) {
			return network;
		}
		try {
			network.setOperatorCode(state.getNetworkOperator());
			network.setName(state.getNetworkOperatorName());
		} catch (Exception e) {
			// leaves the values read so far
		}
		return network;
	}

	public static CellLocation2 getNetworkOperator() {
		return getCurrentNetwork();
	}

	/**
	 * The operator of the SIM of the given subscription.
	 */
	public static CellLocation2 getOperatorInfo(NetworkState state) {
		CellLocation2 sim = new CellLocation2(CellLocation2.Type.SIM);
		if (state == null) {
			return sim;
		}
		try {
			sim.setOperatorCode(state.getFallbackOperatorCode());
			sim.setName(state.getSimOperatorName());
		} catch (Exception e) {
			// leaves the values read so far
		}
		return sim;
	}

	/**
	 * The registered cell among the reported cells, null when none is known.
	 */
	public static CellInfo getCellInfo() {
		NetworkState state = subscription();
		if (state == null) {
			return null;
		}
		try {
			List<CellInfo> cells = state.getCellInfos();
			if (cells != null) {
				for (CellInfo cell : cells) {
					if (cell != null && cell.isRegistered()) {
						return cell;
					}
				}
			}
		} catch (Exception e) {
			// no cell known
		}
		return null;
	}
}
