package com.tm.monitoring;

/**
 * One connection setup test as ConnectionSetupMonitor records it and DataStore stores it in the
 * ConnectTest table.
 */
public class ConnectionInfo {
    public long timestamp;
    public String networkName;
    public int networkType;
    /** Serving cell (CellData); stored through toString(). */
    public Object cellData;
    public int signalStrength = -1;
    /** DataCodec.coordsToKey of the fix, 0 without one. */
    public long geoKey;
    public int accuracy = -1;
    public String provider;
    /** The probe's delay. */
    public int probeCount;
    public int probeTotal;
    /** The probe's error code (HttpProbe.buildResult's), 0 for none, -1 without a probe. */
    public int resultCode = -1;
    public int preConnType;
    public int postConnType;
    /** The HTTP status (HttpProbe.buildResult's), -1 without a probe. */
    public int retries;
    public int ttl;
    public String label;
    /** The type that is stored: WIFI while Wi-Fi was the pre-test connection. */
    public int currentNetworkType;

    public long getTimestamp() {
        return timestamp;
    }

    public String getNetworkOperator() {
        return networkName;
    }

    public int getNetworkType() {
        return currentNetworkType;
    }

    public Object getCell() {
        return cellData;
    }

    public long getLocation() {
        return geoKey;
    }

    public int getSignal() {
        return signalStrength;
    }

    public int getDelay() {
        return probeCount;
    }

    public int getResponseCode() {
        return retries;
    }

    public int getErrorCode() {
        return resultCode;
    }

    public int getPreviousNetworkType() {
        return preConnType;
    }
}
