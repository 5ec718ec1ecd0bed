/*
 * Builds a signal sample from a GSM cell reading. The base constructor takes the ASU level and
 * dBm, and this one marks the sample as GSM and keeps the cell's text.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthGsm;

class GsmSignal extends SignalInfo
{
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
    GsmSignal( CellSignalStrengthGsm cell )
    {
        super( cell );
        if( cell != null )
        {
            this.tag = "GSM";
            gsmFlag = true;
            rawSignal = cell.toString();
        }
    }

    @Override
    void appendDetails( StringBuilder sb )
    {
        // The detail part is the ASU level under the shared code "sg", for example sg{20}.
        sb.append( SignalType.GSM.getCode() );
        sb.append( "{" );
        sb.append( gsmLevel );
        sb.append( "}" );
    }
}
