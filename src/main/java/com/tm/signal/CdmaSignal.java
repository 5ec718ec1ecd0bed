/*
 * Builds a signal sample from a CDMA cell reading and writes it into the log line. The base
 * constructor sets the ASU level and dBm. This one adds the CDMA and EVDO readings, which keep
 * their default of -1 when the cell is null.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthCdma;

class CdmaSignal extends SignalInfo
{

    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
    CdmaSignal( CellSignalStrengthCdma cell )
    {
        super( cell );
        if( cell != null )
        {
            this.tag = "CDMA";
            rawSignal = cell.toString();
            evdoDbm = cell.getEvdoDbm();
            evdoEcio = cell.getEvdoEcio();
            evdoSnr = cell.getEvdoSnr();
            cdmaDbm = cell.getCdmaDbm();
            cdmaEcio = cell.getCdmaEcio();
        }
    }

    @Override
    void appendDetails( StringBuilder sb )
    {

        // The detail part is code "s1" followed by "{cdmaDbm#evdoDbm}", for example s1{-85#-90}.
        sb.append( SignalType.CDMA.getCode() );
        sb.append( "{" );
        sb.append( cdmaDbm );
        sb.append( "#" );
        sb.append( evdoDbm );
        sb.append( "}" );

    }

}
