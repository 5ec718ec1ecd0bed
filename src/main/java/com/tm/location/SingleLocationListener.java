package com.tm.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.util.ToolsApi;

public class SingleLocationListener implements LocationListener {
   
    private final Context context;
    private Location received;

    public SingleLocationListener(final Context context) {
        this.context = context;
    }

    public Location getLocation() {
        return received;
    }

    public void request(final String provider) 
    {
        received = null;
        try {
            final LocationManager man = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if ( (man != null) && (man.isProviderEnabled(provider)) )
                man.requestLocationUpdates(provider, 0, 0, this);
        } catch (Exception e) {}
    }
    
    public void remove() 
    {            
       try {
           final LocationManager man = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if ( (man != null) )
                man.removeUpdates(this);
        } catch (Exception e) {}
    }

    @Override
    public void onLocationChanged(Location location) 
    {
        location = ToolsApi.checkLocationIsConfigured(location.getProvider(),location);
        if (location != null)
        {
            received = location;
            final TMMonitor mon = TMCoreMediator.getMonitor();
            if (mon != null)
            {
                final LocationTrace trace = mon.getLocationTrace();
                if (trace != null)
                    trace.addLocation(location);
            }
            remove();            
        }
    }

    @Override
    public void onProviderDisabled(final String provider) {}

    @Override
    public void onProviderEnabled(final String provider) {}

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {}

}
