/*
 * Renders map clusters whose circle color shifts with their size, and draws single items with
 * network-type marker icons, using the highlighted flag to pick the others icon set.
 */
package com.tm.util.cluster;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

/**
 * This class provides colored clusters.
 */
public class ColoredClusterRenderer extends IconClusterRenderer<MapClusterItem> {

    private final boolean useAltHue;
    private final Context context;
    public ColoredClusterRenderer(Context context, GoogleMap map, ClusterManager<MapClusterItem> clusterManager, boolean useAltHue) {
        super(context, map, clusterManager);
        this.context = context;
        this.useAltHue = useAltHue;
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Groups of one or two items are drawn as separate markers.
        return cluster.getSize() >= 3;
    }

    @Override
    protected int getColor(int size) {

        // The hue falls quadratically from multiplier at size 0 to 0 at size 300 and above: size
        // 150 gives newHeat 150, heat 22500, ratio 0.25, and hue 82.5 with 330 or 55 with 220.
        float multiplier;
        if (useAltHue)
            multiplier = 220;
        else
            multiplier = 330;

        float maxHue = 300;
        float maxValue = 300f * 300f;

        float clusterSize = Math.min(size, maxHue);
        float newHeat = maxHue - clusterSize;

        // Clusters size ratio on heat-map.
        float heat = newHeat * newHeat;

        // Compute new hue.
        float hue = heat / maxValue * multiplier;

        return Color.HSVToColor(new float[]{hue, 1f, 0.6f});
    }

    @Override
    protected void onBeforeClusterItemRendered(MapClusterItem item, MarkerOptions markerOptions) {
        apply(item, markerOptions);
    }
    protected void apply(MapClusterItem item, MarkerOptions markerOptions) {
        // The base setup runs first so that the icon chosen here replaces its default.
        super.onBeforeClusterItemRendered(item, markerOptions);

        BitmapDescriptor descriptor =
                item.isHighlighted()        ?
              MarkerIcons.getOthersIcon(context, item.getStation()) :
                      MarkerIcons.getIcon(context, item.getStation());

        markerOptions.icon(descriptor);
    }
}
