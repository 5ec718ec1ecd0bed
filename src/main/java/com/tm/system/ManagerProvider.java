package com.tm.system;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;

import com.tm.platform.ServiceLocator;
import com.tm.platform.api.AudioAccess;
import com.tm.platform.api.LocationAccess;
import com.tm.platform.api.NetworkInfoAccess;
import com.tm.platform.api.NetworkState;
import com.tm.platform.api.PackageAccess;
import com.tm.platform.api.TelephonyManagerAccess;
import com.tm.system.manager.AudioModeSource;
import com.tm.system.manager.CellInfoSnapshot;
import com.tm.system.manager.DisplaySource;
import com.tm.system.manager.PowerSource;
import com.tm.system.manager.SubscriptionInfoProvider;
import com.tm.system.manager.WifiScanProvider;

import java.util.List;

/**
 * The middle generation's access to the system managers: each call goes to the manager wrapper
 * that ServiceLocator holds, or gives null while there is none.
 */
public final class ManagerProvider {

	private ManagerProvider() {
	}

	public static AudioModeSource getAudioManager() {
		final AudioAccess audio = ServiceLocator.getAudio();
		return audio == null ? null : audio::getMode;
	}

	public static DisplaySource getDisplayManager() {
		final PackageAccess displays = ServiceLocator.getPackageInfo();
		return displays == null ? null : displays::getDisplay;
	}

	public static WifiScanProvider getWifiScanProvider() {
		final TelephonyManagerAccess wifi = ServiceLocator.getTelephonyManager();
		return wifi == null ? null : wifi::getScanResults;
	}

	public static PowerSource getPowerManager() {
		final LocationAccess power = ServiceLocator.getLocation();
		if (power == null) {
			return null;
		}
		return new PowerSource() {
			@Override
			public boolean isDeviceIdleMode() {
				return power.isDeviceIdleMode();
			}

			@Override
			public boolean isPowerSaveMode() {
				return power.isPowerSaveMode();
			}
		};
	}

	public static CellInfoSnapshot getTelephonyManager() {
		return getCellInfoSnapshot();
	}

	public static CellInfoSnapshot getCellInfoSnapshot() {
		final NetworkState cells = ServiceLocator.getSubscription();
		if (cells == null) {
			return null;
		}
		return new CellInfoSnapshot() {
			@Override
			public List<CellInfo> getAllCellInfo() {
				return cells.getAllCellInfo();
			}

			@Override
			public CellLocation getCellLocation() {
				return cells.getCellLocation();
			}

			@Override
			public void listen(PhoneStateListener listener, int events) {
				cells.listen(listener, events);
			}
		};
	}

	public static SubscriptionInfoProvider getSubscriptionInfoProvider() {
		final NetworkInfoAccess subscriptions = ServiceLocator.getNetworkInfo();
		if (subscriptions == null) {
			return null;
		}
		return new SubscriptionInfoProvider() {
			@Override
			public void addOnSubscriptionsChangedListener(SubscriptionManager.OnSubscriptionsChangedListener listener) {
				subscriptions.addSubscriptionListener(listener);
			}

			@Override
			public void removeOnSubscriptionsChangedListener(SubscriptionManager.OnSubscriptionsChangedListener listener) {
				subscriptions.removeSubscriptionListener(listener);
			}
		};
	}
}
