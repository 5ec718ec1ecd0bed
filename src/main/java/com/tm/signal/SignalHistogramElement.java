package com.tm.signal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.cell.CellData;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.ConnectivityAccess;
import com.tm.system.SystemInfo;
import com.tm.util.Logger;
import com.tm.util.CellSnapshot;

/**
 * Utility class to help measuring duration of signal strength samples
 */
public class SignalHistogramElement
{

    private long startTime;

    private long endTime;

    private int networkType;

    private String networkName;

    private SignalInfo signal;

    private ConnectivityAccess networkMonitor;

    // key built from the cell location and the network type
    private String nwTypeKey;

    // indicates that the network type key has changed between the last update and the current one
    private boolean nwTypeChanged = false;

    private final String tag = "RO.SignalStrengthHistogramElement";

    /**
     * Measures one interval: refresh sets start and end to now, and setEndTime extends it.
     */
    SignalHistogramElement()
    {
        this( new SignalInfo() );
    }

    SignalHistogramElement( SignalInfo signalInfo )
    {
        // Must be assigned before refresh, because updateNetworkInfo reads signal to decide "off".
        this.signal = signalInfo;
        // A null location makes the key come from CellSnapshot.getCurrentKey.
        refresh( null );
    }

    void update( CellData cellLocation )
    {
        refresh( cellLocation );
    }

    /**
     * Restarts the interval at now, so the previous duration must be read before update is called.
     */
    private void refresh( CellData cellLocation )
    {
        networkMonitor = ServiceLocator.getConnectivity();
        updateNetworkInfo();
        startTime = SystemInfo.getCurrentTimestamp();
        endTime = startTime;
        // compute the cell network type hash for the given timestamp
        nwTypeKey = computeNwTypeKey( cellLocation );
    }

    public void setSignal( SignalInfo signal )
    {
        this.signal = signal;
    }

    void setEndTime( long endTime )
    {
        this.endTime = endTime;
    }

    String getNwTypeKey()
    {
        return nwTypeKey;
    }

    boolean hasNwTypeChanged()
    {
        return this.nwTypeChanged;
    }

    // compute the cell network type hash for the given timestamp
    // uses CellSnapshot.getCurrentKey if none was provided in input
    private String computeNwTypeKey( CellData cellLocation )
    {
        // Reset on every refresh, so the flag reflects only the latest update.
        nwTypeChanged = false;
        String key = "";

        if( cellLocation == null )
        {
            key = CellSnapshot.getCurrentKey();
        }
        else
        {
            key = CellSnapshot.buildKey( cellLocation.getLocation(), cellLocation.getNetwork().getId(), cellLocation.getNetworkType() );
        }

        Logger.log( tag, "updateCellNwTypeHash: " + key );

        // flag a change only if a key has been set on a previous update
        if( ( nwTypeKey != null ) && !key.equals( nwTypeKey ) )
            nwTypeChanged = true;

        return key;
    }

    public SignalInfo getSignal()
    {
        return signal;
    }

    long getStartTime()
    {
        return startTime;
    }

    long getEndTime()
    {
        return endTime;
    }

    public int getDurationSeconds()
    {
        // Rounded to the nearest second: 1499 ms -> 1, 1500 ms -> 2.
        return ( int ) Math.round( ( endTime - startTime ) / 1000.0 );
    }

    public int getNetworkType()
    {
        return networkType;
    }

    String getNetworkName()
    {
        return networkName;
    }

    private void updateNetworkInfo()
    {
        // Stays -1 and "off" when there is no monitor or no active network.
        networkType = -1;
        networkName = "off";

        if( networkMonitor == null )
            return;

        NetworkInfo mActiveNetwork = networkMonitor.getActiveNetworkInfo();
        if( mActiveNetwork != null )
        {
            int type = mActiveNetwork.getType();
            if( type == ConnectivityManager.TYPE_MOBILE )
            {
                networkType = ConnectivityManager.TYPE_MOBILE;
                networkName = "mobile";
            }
            else
                if( type == ConnectivityManager.TYPE_WIFI )
                {
                    networkType = ConnectivityManager.TYPE_WIFI;
                    networkName = "wifi";
                }

            // the platform may give no subtype name, e.g. for Wi-Fi
            String subType = String.valueOf(mActiveNetwork.getSubtypeName());

            // Any subtype other than "LTE" is labelled " GSM", e.g. "wifi GSM". Types other than
            // mobile and wifi give "off LTE" or "off GSM".
            networkName = networkName + ( ( subType.trim().toUpperCase().equals( "LTE" ) ) ? " LTE" : " GSM" );
        }
        // report the network as off if the signal is invalid
        if( signal != null && signal.isInvalid() )
            networkName = "off";
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object o )
    {
        // null object
        if( o == null )
            return false;

        // compare objects of same type by reference
        if( o == this )
            return true;

        // compare objects by their unique identification
        SignalHistogramElement e = ( SignalHistogramElement ) o;
        // Equal only when both keys are non-empty and equal and the network types match. Two
        // distinct elements with null or empty keys are never equal.
        return ( ( nwTypeKey != null ) && !nwTypeKey.isEmpty() && ( e.nwTypeKey != null ) && !e.nwTypeKey.isEmpty() && nwTypeKey.equals( e.nwTypeKey ) && ( networkType == e.networkType ) );
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int networkTypeKeyHash = ( nwTypeKey != null ) ? nwTypeKey.hashCode() : 0;
        // Built from the same key and type as equals, so equal elements hash alike.
        return networkTypeKeyHash + networkType;
    }
}
