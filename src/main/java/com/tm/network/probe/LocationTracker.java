/*
 * Listens for passive location updates and GPS status changes and forwards them to a
 * LocationRecorder built over the shared Dataset instance. Listening starts in the constructor
 * only when the preference is present and false. stop undoes it by releasing the Dataset and
 * removing both listeners. The callbacks report exceptions to CoreMediator instead of throwing
 * them.
 */
package com.tm.network.probe;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.tm.storage.prefs.Prefs;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.WifiAccess;
import com.tm.system.CountryCodes;
import com.tm.traffic.LocationRecorder;
import com.tm.wifi.Dataset;

public class LocationTracker implements GpsStatus.Listener, LocationListener {

	private LocationRecorder collector;
	private Dataset monitor;
	private boolean passiveActive;

	public LocationTracker() {
		initialize();
	}

	private void initialize() {
		// A null preference leaves passiveActive false, so nothing is registered and stop does
		// nothing.
		Boolean active = Prefs.getPassiveLocationDisabled();
		if (active != null) {
			passiveActive = !active.booleanValue();
			if (passiveActive) {
				startPassiveListening();
			}
		}
	}

	private void startPassiveListening() {
		try {
			monitor = Dataset.getInstance();
			collector = new LocationRecorder(monitor);
			WifiAccess wifiAccess = ServiceLocator.getWifi();
			// Uses the passive provider with updates at most every 60 seconds and no minimum
			// distance. This object acts as both the location listener and the GPS status
			// listener.
			wifiAccess.requestLocationUpdates("passive", 60000L, 0.0F, this);
			wifiAccess.addGpsStatusListener((GpsStatus.Listener) this);
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	public void stop() {
		if (!passiveActive) {
			return;
		}
		try {
			// The Dataset is released before the wifiAccess null check, so the release still
			// happens when the listeners cannot be removed.
			Dataset.getInstance().release();
			WifiAccess wifiAccess = ServiceLocator.getWifi();
			if (wifiAccess == null) {
				return;
			}
			wifiAccess.removeGpsStatusListener(this);
			wifiAccess.removeUpdates((LocationListener) this);
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	public boolean isPassiveActive() {
		return passiveActive;
	}

	public LocationRecorder getCollector() {
		return collector;
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			// A location is kept only when its provider passes CountryCodes.isSupportedProvider
			// and a recorder exists.
			boolean hasCoords = location != null && CountryCodes.isSupportedProvider(location.getProvider());
			if (hasCoords && collector != null) {
				collector.addLocation(location);
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}

	@Override
	public void onProviderEnabled(String s) {
	}

	@Override
	public void onProviderDisabled(String s) {
	}

	@Override
	public void onGpsStatusChanged(int status) {
		try {
			// If starting failed, collector is null here, and the resulting exception is reported
			// to CoreMediator like any other.
			collector.onGpsStatus(status);
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}
}
