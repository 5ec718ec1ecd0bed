/*
 * Wraps a network measurement as a map cluster item, fixing its position from the station's
 * latitude and longitude at construction and carrying a highlighted flag that selects the others
 * marker icon.
 */
package com.tm.util.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.tm.speedtest2.model.NetworkType;

public class MapClusterItem implements ClusterItem {

    private final LatLng position;
    private final NetworkType station;
    private final boolean highlighted;

    public MapClusterItem(NetworkType station, boolean highlighted) {
        position = new LatLng(station.getLatitude(), station.getLongitude());
        this.station = station;
        this.highlighted = highlighted;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public NetworkType getStation() {
        return station;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
