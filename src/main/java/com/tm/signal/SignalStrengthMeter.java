/*
 * Listens for signal updates from the location tracker and passes a dBm value and a network-type
 * name to a callback. register and unregister add and remove this object as a listener. Only
 * samples whose services include DATA are forwarded, and cell-info and cell-location events are
 * ignored. The callback is held weakly, so once it has been collected, updates are only logged.
 */
package com.tm.signal;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.cell.CellSnapshot.ServiceType;
import com.tm.listener.CellListener;
import com.tm.monitoring.CoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.NetworkType;
import com.tm.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Wrapper class for signal strength
 */
public class SignalStrengthMeter implements CellListener
{
    /**
     * Held weakly, so the meter does not keep the callback reachable.
     */
    private WeakReference<SignalCallback> listenerRef = null;

    public interface SignalCallback
    {
        void onSignalChanged( int signalLevel, String networkTypeName );
    }

    public SignalStrengthMeter(SignalCallback listener)
    {
        listenerRef = new WeakReference<SignalCallback>( listener );
    }

    public void register()
    {
        CoreMediator.getInstance().getLocationTracker().addListener( this );
        Logger.log( "RO.MobileSignalStrengthMeter", "Registered Signal Strength Listener " );
    }

    public void unregister()
    {
        CoreMediator.getInstance().getLocationTracker().removeListener( this );
        Logger.log( "RO.MobileSignalStrengthMeter", "Deregistered Signal Strength Listener " );
    }

    @Override
    public void onSignalStrengthChanged( SignalInfo signal )
    {
        if( signal.supports( ServiceType.DATA ) )
        {
            updateSignal( signal.getDbm(), signal.getNetworkType() );
        }
    }

    @Override
    public void onCellInfoChanged( CellSnapshot cellSnapshot )
    {
    }

    @Override
    public void onCellLocationChanged( CellData cellLocation )
    {
    }

    private void updateSignal( int signalStrength, int networkType )
    {
        // An invalid reading (99) reaches the callback as 0, and any other value is passed
        // unchanged, for example -85.
        int signalStrengthValueUsedForLevel = 0;

        if( signalStrength != 99 )
            signalStrengthValueUsedForLevel = signalStrength;

        NetworkType type = NetworkType.fromValue( networkType );
        String networkTypeName = "UNKNOWN";
        // eHRPD, iDEN and unknown types are named "UNKNOWN"; every other type takes its name from
        // NetworkTypes.
        switch( type )
        {
            case EHRPD:
            case IDEN:
            case UNKNOWN:
                networkTypeName = "UNKNOWN";
                break;
            default:
                networkTypeName = NetworkTypes.getTypeName( type );
                break;
        }

        // A cleared reference skips the callback, but the log line below still runs.
        SignalCallback ml = listenerRef.get();
        if( ml != null )
            ml.onSignalChanged( signalStrengthValueUsedForLevel, networkTypeName );

        Logger.log( "RO.MobileSignalStrengthMeter", "Signal Strength: " + ( ( signalStrength == 99 ) ? "INVALID" : signalStrength + " dBm" ) );
    }
}
