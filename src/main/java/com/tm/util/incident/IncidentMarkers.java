/*
 * Sets a map marker's icon from an incident record. The type picks one of four icon families (0 no
 * coverage, 3 data connection, 2 bad voice, 1 no call). Status 0 selects the plain icon, and any
 * other status selects the resolved variant.
 */
package com.tm.util.incident;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evnedex.tmplus.R;
import com.tm.ui.MetricRecord;

public class IncidentMarkers {

    public static void applyIcon(MarkerOptions opt, MetricRecord record){
        // A null options object or a null record leaves the marker untouched.
        if(opt == null || record == null){
            return;
        }
        BitmapDescriptor icon = null;
        if (record.getType() == 0) {
            if (record.getStatus() == 0) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_quality_marker_no_coverage);
            } else {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_quality_marker_no_coverage_resolved);
            }
        } else if (record.getType() == 3) {
            if (record.getStatus() == 0) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_quality_marker_data_connection);
            } else {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_quality_marker_data_connection_resolved);
            }
        } else if (record.getType() == 2) {
            if (record.getStatus() == 0) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_quality_marker_bad_voice);
            } else {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_quality_marker_bad_voice_resolved);
            }
        } else if (record.getType() == 1) {
            if (record.getStatus() == 0) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_quality_marker_no_call);
            } else {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_quality_marker_no_call_resolved);
            }
        }

        // Types outside 0 to 3 set no icon, so the marker keeps whatever icon the options already
        // had.
        if (icon != null) {
            opt.icon(icon);
        }


    }



}
