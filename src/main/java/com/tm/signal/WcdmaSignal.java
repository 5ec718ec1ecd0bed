/*
 * Builds a signal sample from a WCDMA cell reading. The base constructor takes the ASU level and
 * dBm, and this one keeps the cell's text. The log detail is the level under code "sg", as for
 * GSM.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthWcdma;

public class WcdmaSignal extends SignalInfo
{

    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR2 )
    public WcdmaSignal( CellSignalStrengthWcdma cell )
    {
        super( cell );
        if( cell != null )
        {
            tag = "WCDMA";
            rawSignal = cell.toString();
        }
    }

    @Override
    void appendDetails( StringBuilder sb )
    {
        sb.append( SignalType.WCDMA.getCode() );
        sb.append( "{" );
        sb.append( gsmLevel );
        sb.append( "}" );
    }

}
