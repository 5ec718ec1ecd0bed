package com.tm.monitoring;

import com.tm.limit.Limit;
import com.tm.model.Place;

/**
 * The home and work places as the location preferences read them: the places that
 * {@link MonitoringManager} keeps, named by their Wi-Fi network.
 */
public final class LocationStore {

    private final MonitoringManager monitor;

    private LocationStore(MonitoringManager monitor) {
        this.monitor = monitor;
    }

    /**
     * @return the store, or null while monitoring is not set up
     */
    public static LocationStore getInstance() {
        MonitoringManager monitor = MonitoringManager.getInstance();
        return monitor != null ? new LocationStore(monitor) : null;
    }

    public boolean hasPlace(Place.PlaceType type) {
        return monitor.isLocationConfigured(toLocation(type));
    }

    public Place getPlace(Place.PlaceType type) {
        return new Place(monitor.getLocationInfo(toLocation(type)).wifiName);
    }

    private static Limit.Location2 toLocation(Place.PlaceType type) {
        return type == Place.PlaceType.HOME ? Limit.Location2.HOME : Limit.Location2.WORK;
    }
}
