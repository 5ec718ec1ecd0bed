/*
 * Collects network-environment data while an instance lives. Construction reads the stored
 * opt-in/out preference and starts the listeners only when it is set and not opted out: it
 * registers a Wi-Fi dataset, builds a signal-strength histogram and a location trace fed by both,
 * and subscribes to passive location updates and GPS status events. Those callbacks are forwarded
 * to the trace, and ternminate undoes the registrations.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tm.location.LocationTrace;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.signal.SignalStrengthHistogram;
import com.tm.util.ToolsApi;
import com.tm.wifi.Dataset;

/**
 * Class responsible for the sniffing of the NET. Controls evaluation of GPS &
 * Wifi.
 * 
 * 
 */
public class STEnviroment implements LocationListener, GpsStatus.Listener {

	private SignalStrengthHistogram histogram;
	private Dataset wifi;
	LocationTrace loctrace;
	Location location;
	/**
	 * True only when start() was attempted; ternminate checks it, so an instance built without
	 * opt-in never touches the unset histogram or location manager.
	 */
	boolean activateListener;

	/**
	 * Constructor, start a new instance and setup required listeners
	 * 
	 */
	public STEnviroment() {
		init();
	}

	private void init() {
		Boolean optInOut = LocalPreferences.getOptInOut();
		// A null preference leaves activateListener false, so nothing starts and ternminate does
		// nothing; a stored true means opted out.
		if (optInOut != null) { // not set
			activateListener = !optInOut;
			if (activateListener) {
				start();
			}
		}
	}

	private void start() {
		try {
			wifi = Dataset.getInstance();
			TMCoreMediator.registerWifi(wifi);
			histogram = new SignalStrengthHistogram();
			loctrace = new LocationTrace(histogram, wifi);

			LocationManager myLocMgr = (LocationManager) TMCoreMediator
					.getAppContext().getSystemService(Context.LOCATION_SERVICE);
			// Passive updates arrive at most about once a minute from fixes requested elsewhere,
			// with no distance threshold.
			long minTimeMilliSec = 60000; // 1min
			float minDistance = 0;

			myLocMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
					minTimeMilliSec, minDistance, this);
			myLocMgr.addGpsStatusListener(this);
			histogram.startListener();

		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}
	}

	public void ternminate() {
		if (activateListener) {
			try {
				histogram.stopListener();
				TMCoreMediator.unregisterWifi(wifi);
				LocationManager myLocMgr = (LocationManager) TMCoreMediator
						.getAppContext().getSystemService(
								Context.LOCATION_SERVICE);
				myLocMgr.removeGpsStatusListener(this);
				myLocMgr.removeUpdates(this);
			} catch (Exception e) {
				TMCoreMediator.onException(e);
			}
		}
	}

	// ##########################################################################
	// ############################## LOCATION
	// ##################################
	// ##########################################################################

	/**
	 * LOCATION CHANGED
	 * 
	 */
	@Override
	public void onLocationChanged(Location newLocation) {
		// A null result from checkLocationIsConfigured drops the update, so neither the last
		// location nor the trace changes.
		newLocation = ToolsApi.checkLocationIsConfigured(newLocation.getProvider(),
				newLocation);
		if (newLocation != null) {
			this.location = newLocation;
			loctrace.addLocation(newLocation);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onGpsStatusChanged(int event) {
		loctrace.onGpsStatusChanged(event);
	}

}
