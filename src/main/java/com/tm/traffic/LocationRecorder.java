package com.tm.traffic;

import android.location.GpsStatus;
import android.location.Location;

import com.tm.system.ConnectivityUtil;
import com.tm.wifi.Dataset;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a trace of location fixes, each with the serving cell and, for network fixes, the Wi-Fi
 * scan, and writes it as LocT{v{4}[l{...}]*}.
 */
public class LocationRecorder {

    /**
     * A fix is appended when the last one is at least this old...
     */
    private static final long UPDATE_INTERVAL_MS = 55000;
    /**
     * ...or when its accuracy is better than the last one's by this factor.
     */
    private static final int UPDATE_ACCURACY_FACTOR = 2;
    /**
     * Fixes less accurate than this (in metres) are rejected.
     */
    private static final int MIN_ACCURACY = 1000;
    private static final int MAX_LOCATIONS = 300;

    private static final byte PROVIDER_UNKNOWN = 0x0;
    private static final byte PROVIDER_NULL = 0x1;
    private static final byte PROVIDER_NETWORK = 0x2;
    private static final byte PROVIDER_GPS = 0x3;
    private static final byte PROVIDER_PASSIVE = 0x4;

    private final Dataset networks;
    private final List<String> entries = new ArrayList<>();

    private Location latestAppended;
    private Location latestLocation;
    private int lastGpsEvent = -1;

    public LocationRecorder(Dataset networks) {
        this.networks = networks;
    }

    public synchronized void addLocation(Location location) {
        if (location == null) {
            return;
        }

        if (latestLocation == null || location.getTime() >= latestLocation.getTime()) {
            latestLocation = location;
        }

        if (entries.size() >= MAX_LOCATIONS || !location.hasAccuracy()) {
            return;
        }

        float accuracy = location.getAccuracy();
        if (accuracy <= MIN_ACCURACY
                && (latestAppended == null
                || Math.abs(location.getTime() - latestAppended.getTime()) >= UPDATE_INTERVAL_MS
                || accuracy < latestAppended.getAccuracy() / UPDATE_ACCURACY_FACTOR)) {
            entries.add(buildEntry(location));
            latestAppended = location;
        }
    }

    /**
     * Keeps the latest GpsStatus event (GpsStatus.GPS_EVENT_*).
     */
    public void onGpsStatus(int event) {
        lastGpsEvent = event;
    }

    public boolean isGpsActive() {
        return lastGpsEvent == GpsStatus.GPS_EVENT_STARTED
                || lastGpsEvent == GpsStatus.GPS_EVENT_FIRST_FIX
                || lastGpsEvent == GpsStatus.GPS_EVENT_SATELLITE_STATUS;
    }

    public synchronized Location getLatestLocation() {
        return latestLocation;
    }

    public Location getLastLocation() {
        return getLatestLocation();
    }

    public synchronized int size() {
        return entries.size();
    }

    /**
     * Writes nothing when the trace is empty. With clear, the trace starts again afterwards.
     */
    public synchronized void appendTo(StringBuilder sb, boolean clear) {
        if (sb == null || entries.isEmpty()) {
            return;
        }

        sb.append("LocT{v{4}");
        for (String entry : entries) {
            sb.append(entry);
        }
        sb.append("}");

        if (clear) {
            entries.clear();
        }
    }

    /**
     * l{x{lon#lat#time#provider#accuracy[#speed]}c{cell}[wifi]} with the coordinates in hex
     * microdegrees and the time in hex milliseconds.
     */
    private String buildEntry(Location location) {
        StringBuilder sb = new StringBuilder();
        sb.append("l{x{");
        sb.append(Integer.toHexString((int) (location.getLongitude() * 1E6d))).append("#");
        sb.append(Integer.toHexString((int) (location.getLatitude() * 1E6d))).append("#");
        sb.append(Long.toHexString(location.getTime())).append("#");
        sb.append(providerId(location.getProvider()));
        sb.append("#").append((int) location.getAccuracy());
        if (location.hasSpeed()) {
            sb.append("#").append((int) location.getSpeed());
        }
        sb.append("}");

        String cell = ConnectivityUtil.getCellLocation().toLogString();
        if (cell.length() > 0) {
            sb.append("c{").append(cell).append("}");
        }

        if ("network".equals(location.getProvider()) && networks != null) {
            StringBuilder wifi = networks.getSummary();
            if (wifi != null && wifi.length() > 1) {
                sb.append(wifi);
            }
        }
        sb.append("}");
        return sb.toString();
    }

    private static byte providerId(String provider) {
        if (provider == null) {
            return PROVIDER_NULL;
        } else if (provider.equals("network")) {
            return PROVIDER_NETWORK;
        } else if (provider.equals("gps")) {
            return PROVIDER_GPS;
        } else if (provider.equals("passive")) {
            return PROVIDER_PASSIVE;
        }
        return PROVIDER_UNKNOWN;
    }
}
