/*
 * Builds a signal sample from an LTE cell reading. dBm comes from the "rsrp" entry in the cell's
 * text when that value passes a range check; otherwise the value from the base constructor stays.
 * The log detail is the raw text itself.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthLte;

class LteSignal extends SignalInfo
{
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
    LteSignal( CellSignalStrengthLte cell )
    {
        super( cell );
        if( cell != null )
        {
            this.tag = "LTE";
            rawSignal = cell.toString();
            // The parsed value is kept only if it is not 99 and its magnitude is between 31 and
            // 199. For example, "rsrp=-105" yields -105 and is kept. A missing key yields 99,
            // which leaves dbm as super(cell) set it.
            int dbmValue = findRsrp( "rsrp" );
            int check = Math.abs( dbmValue );
            if( ( dbmValue != 99 ) && ( check > 30 ) && ( check < 200 ) )
                dbm = dbmValue;
        }
    }

    @Override
    void appendDetails( StringBuilder sb )
    {
        sb.append( SignalType.LTE.getCode() );
        sb.append( "{" );
        sb.append( rawSignal );
        sb.append( "}" );
    }

    /**
     * Splits the text on spaces and reads the first token that contains the key and splits into
     * exactly two parts on "="; a positive value is negated, so "rsrp=105" gives -105. With no
     * text, no key, or no such token, it returns 99.
     */
    private int findRsrp( String searchKey )
    {
        if( ( rawSignal == null ) || ( searchKey == null ) )
            return 99;

        if( !rawSignal.contains( searchKey ) )
            return 99;

        String[] rsp = rawSignal.split( " " );
        if( rsp == null )
            return 99;

        Integer value = 99;

        for( String str : rsp )
        {
            if( str == null )
                continue;

            if( str.contains( searchKey ) )
            {
                String[] rspec = str.split( "=" );

                if( ( rspec == null ) || ( rspec.length != 2 ) )
                    continue;

                value = Integer.parseInt( rspec[1] );
                if( value > 0 )
                    value *= -1;
                break;
            }

        }
        return value;
    }
}
