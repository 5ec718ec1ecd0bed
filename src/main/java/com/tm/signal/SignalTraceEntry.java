package com.tm.signal;

/**
 * One row of the signal strength table: how often a dBm level was seen in one state (type id 1
 * mobile GSM, 2 mobile LTE, 3 wifi GSM, 4 wifi LTE, 0 off).
 */
public class SignalTraceEntry
{
    private final long date;

    private final int typeId;

    private final int dbmValue;

    private final int count;

    public SignalTraceEntry( long date, int typeId, int dbmValue, int count )
    {
        this.date = date;
        this.typeId = typeId;
        this.dbmValue = dbmValue;
        this.count = count;
    }

    public long getDate()
    {
        return date;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public int getDbmValue()
    {
        return dbmValue;
    }

    public int getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        return "date: " + date + " type: " + typeId + " dBm: " + dbmValue + " count: " + count;
    }
}
