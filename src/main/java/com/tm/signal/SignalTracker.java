package com.tm.signal;

import android.telephony.CellInfo;

import com.tm.cell.CellSnapshot;
import com.tm.cell.CellSnapshot.SnapshotSource;
import com.tm.network.NetworkTypes;
import com.tm.system.SystemInfo;

import java.util.List;

/**
 * Class to keep the connected signal and the neighboring signals
 */
public class SignalTracker
{
    /**
     * SSC starts enabled and CIC disabled. Together, per network class, they decide which source
     * sets the current signal.
     */
    private TraceEnabledState sscTracker = new TraceEnabledState( true, "SSC" );

    private TraceEnabledState cicTracker = new TraceEnabledState( false, "CIC" );

    private SignalInfo currentSignal = new SignalInfo();

    public SignalInfo getCurrentSignal()
    {
        return currentSignal;
    }

    public void updateSignal( SignalInfo signal )
    {
        recordSignal( signal, sscTracker );

        // check the network type and if allowed, forward the info to the user
        int uix = NetworkTypes.getNetworkClass( NetworkTypes.getCurrentType() ).ordinal();
        // Equivalent to ssc || !cic. processCellInfo uses the complement (!ssc && cic), so for
        // each class exactly one source sets the current signal.
        if( sscTracker.isEnabled( uix ) || ( !sscTracker.isEnabled( uix ) && !cicTracker.isEnabled( uix ) ) )
        {
            setCurrent( signal );
        }
    }

    /**
     * process new cell information structure
     */
    public void updateFromCellInfo( List<CellInfo> list )
    {
        if( list == null )
            return;

        // All snapshots built from one list share a timestamp.
        long timestamp = SystemInfo.getCurrentTimestamp();
        // Cells are processed in list order. When CIC wins, the last cell with a signal becomes
        // current.
        for( CellInfo cell : list )
        {
            CellSnapshot cellSnapshot = new CellSnapshot( timestamp, cell, SnapshotSource.SIGNAL_STRENGTH );
            processCellInfo( cellSnapshot );
        }
    }

    /**
     * update signal and check if reporting
     */
    private void processCellInfo( CellSnapshot cellSnapshot )
    {
        if( cellSnapshot != null )
        {
            SignalInfo signal = cellSnapshot.getSignal();
            int cnwt = NetworkTypes.getCurrentType();

            if( signal != null )
            {
                // Every signal is recorded, whether or not it becomes current.
                recordSignal( signal, cicTracker );
                // check the network type and if allowed, forward the info to the
                // user
                int uix = NetworkTypes.getNetworkClass( cnwt ).ordinal();
                if( !sscTracker.isEnabled( uix ) && cicTracker.isEnabled( uix ) )
                {
                    setCurrent( signal );
                }
            }
        }
    }

    private void setCurrent( SignalInfo signal )
    {
        this.currentSignal = signal;
    }

    /**
     * process signal and add signal to the tracker
     */
    private void recordSignal( SignalInfo signal, TraceEnabledState tracker )
    {
        if( tracker != null )
            tracker.onLevelChanged( signal.getDbm() );
    }
}
