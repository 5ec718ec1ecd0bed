package com.tm.util.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.evnedex.tmplus.R;
import com.tm.network.NetworkTypes;
import com.tm.speedtest2.model.NetworkType;

/**
 * This class provides marker icons.
 */
public class MarkerIcons {
    /**
     * Get a marker icon for my signal.
     * @param speedTestNetworkType Network type.
     * @return Marker icon or null if not found.
     */
    public static BitmapDescriptor getIcon(Context context, NetworkType speedTestNetworkType) {
        return loadDescriptor(context, getIconRes(speedTestNetworkType));
    }
    /**
     * Get a marker icon for external signal.
     * @param speedTestNetworkType Network type.
     * @return Marker icon or null if not found.
     */
    public static BitmapDescriptor getOthersIcon(Context context, NetworkType speedTestNetworkType) {
        return loadDescriptor(context, getOthersIconRes(speedTestNetworkType));
    }

    /**
     * Get a marker icon resource for my signal.
     * @param speedTestNetworkType Network type.
     * @return Marker icon or -1 if not found.
     */
    @DrawableRes
    private static int getIconRes(NetworkType speedTestNetworkType) {
        // Connection type 1 maps to wifi and 0 to mobile, split by 2G/3G/4G class. Any other type
        // or class leaves -1.
        if (speedTestNetworkType == null)
            return -1;
        int icon = -1;
        switch (speedTestNetworkType.getConnectionType()) {
            case 1: {
                icon = R.drawable.ic_speedtest_marker_my_wifi;
                break;
            }
            case 0: {
                NetworkTypes.NetworkClass networkClass = NetworkTypes.getNetworkClass(speedTestNetworkType.getMobileNetworkType());
                switch (networkClass) {
                    case CLASS_2G:
                        icon = R.drawable.ic_speedtest_marker_my_2g; break;
                    case CLASS_3G:
                        icon = R.drawable.ic_speedtest_marker_my_3g; break;
                    case CLASS_4G:
                        icon = R.drawable.ic_speedtest_marker_my_4g; break;
                }
                break;
            }
        }
        return icon;
    }
    /**
     * Get a marker icon resource for external signal.
     * @param speedTestNetworkType Network type.
     * @return Marker icon or -1 if not found.
     */
    @DrawableRes
    private static int getOthersIconRes(NetworkType speedTestNetworkType) {
        // Unlike getIconRes, mobile types are not split by class.
        if (speedTestNetworkType == null)
            return -1;

        int icon = -1;
        int type = speedTestNetworkType.getConnectionType();
        if (type == 1)
            icon = R.drawable.ic_speedtest_marker_others_wifi;
        else if (type == 0)
            icon = R.drawable.ic_speedtest_marker_others_mobile;
        return icon;
    }

    /**
     * Load marker icon from resource by descriptor.
     * @param context Current context.
     * @param iconResId Icon resource id.
     * @return Marker icon or null if not found.
     */
    private static BitmapDescriptor loadDescriptor(Context context, @DrawableRes int iconResId) {
        // -1 is the "no icon" sentinel from the resource lookups.
        if (iconResId == -1)
            return null;

        BitmapDescriptor descriptor = null;
        Drawable d = context.getResources().getDrawable(iconResId);
        // Only bitmap drawables can be converted. Any other drawable type yields null, as does a
        // missing match.
        if (d != null && d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            Bitmap b = bd.getBitmap();
            descriptor = BitmapDescriptorFactory.fromBitmap(b);
        }
        return descriptor;
    }

}
