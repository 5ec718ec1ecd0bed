package com.tm.signal;

import com.tm.util.DateHelper;
import com.tm.system.SystemInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * helper class for updating and evaluating the returns
 */

public class SignalHistogram
{

    // the histogram of signal strength values left in dBm and count of samples
    // at the
    // respective dbm counts
    HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>( 32 );

    // points to the absolute date currently
    private int dayBucket = DateHelper.getDayOfYear( SystemInfo.getCurrentTimestamp() );

    /**
     * Time of the last add, not the latest time seen.
     */
    private long lastTime;

    /**
     * simply adds a count to the current histogram
     */
    public void addCount( int dbm, int samples, long timestamp )
    {
        Integer current = counts.get( dbm );
        lastTime = timestamp;
        if( current != null )
        {
            current = current + samples;
            counts.put( dbm, current );
        }
        else
        {
            current = samples;
            counts.put( dbm, current );
        }
    }

    /**
     * adds an element to the activity histogram
     */
    public void addElement( SignalHistogramElement element )
    {
        if( element == null || element.getSignal() == null )
            return;

        // only add up to current day
        if( isDifferentDay( element.getEndTime() ) )
            return;

        Integer dbm = element.getSignal().getDbm();

        if( element.getSignal().isInvalid() )
            dbm = -1; // one is plenty for invalid

        Integer current = counts.get( dbm );

        lastTime = element.getEndTime();
        // Whole seconds. A zero-length element still creates its key with 0.
        int toAdd = element.getDurationSeconds();

        if( current != null )
        {
            current = current + toAdd;
            counts.put( dbm, current );
        }
        else
        {
            current = toAdd;
            counts.put( dbm, current );
        }
    }

    void appendTo( StringBuilder sb )
    {
        sb.append( "dt{" );
        sb.append( DateHelper.formatHexTime( lastTime ) );
        sb.append( "}" );

        // HashMap order, not sorted by dBm.
        Iterator<Entry<Integer, Integer>> it = counts.entrySet().iterator();
        Entry<Integer, Integer> current;

        while( it.hasNext() )
        {
            current = it.next();
            sb.append( "e{" );
            sb.append( current.getKey() );
            sb.append( "|" );
            sb.append( current.getValue() );
            sb.append( "}" );
        }
    }

    /**
     * Codes: 3 means under 300 total; 5 means one bucket >95% and >1800 total; 0 means one bucket
     * >95% and 300..1800 total; 1 otherwise. Example: 1000 total with 960 in one bucket is 96%,
     * giving 0.
     */
    int getQuality()
    {
        if( counts == null )
            return 2;

        Collection<Integer> vs = counts.values();
        double totals = 0;
        for( Integer count : vs )
        {
            totals += count;
        }

        if( totals < 300 ) // 5 minutes
            return 3;

        for( Integer count : vs )
        {
            double percentage_of_total = count * 100.0 / totals;
            if( ( totals > 0 ) && ( percentage_of_total > 95 ) ) // all the same
            {
                if( totals > 1800.0 ) // half an hour
                    return 5;
                else
                    return 0;
            }
        }
        return 1;
    }

    boolean isDifferentDay( long time )
    {
        // Compares day-of-year only.
        return ( dayBucket != DateHelper.getDayOfYear( time ) );
    }
}
