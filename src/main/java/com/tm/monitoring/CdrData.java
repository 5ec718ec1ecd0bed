/*
 * Mutable holder for one record: a timestamp, a type, a direction and an int value, with plain
 * getters and setters. Equality and hashing use only timestamp, type and direction, so two records
 * that differ only in value compare equal and land in the same hash bucket.
 */
package com.tm.monitoring;

public final class CdrData {
	public long timestamp;
	public int type;
	public int direction;
	public int value;
	
	public CdrData() {}
	
	public CdrData(int type, int direction)
	{
		this.type = type;
		this.direction = direction;
	}
	
	public CdrData(long timestamp, int type, int direction, int bytes)
	{
		this.timestamp = timestamp;
		this.type = type;
		this.direction = direction;
		// The bytes argument is stored as value.
		value = bytes;
	}
	
	public long getTimestamp() 
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp) 
	{
		this.timestamp = timestamp;
	}

	public int getType() 
	{
		return type;
	}

	public void setType(int type) 
	{
		this.type = type;
	}
	
	public int getDirection() 
	{
		return direction;
	}

	public void setDirection(int direction) 
	{
		this.direction = direction;
	}

	public int getValue() 
	{
		return value;
	}

	public void setValue(int value) 
	{
		this.value = value;
	}

	@Override
	public boolean equals(Object o) 
	{
		if (this == o) 
            return true;
        
		if (o == null || getClass() != o.getClass()) 
			return false;

        CdrData cdrData = (CdrData) o;

        return timestamp == cdrData.timestamp && type == cdrData.type && direction == cdrData.direction;
	}

	@Override
	public int hashCode() 
	{
		// Folds the 64-bit timestamp into 32 bits by XORing its high and low halves, then mixes in
		// type and direction with the factor 31, matching the fields equals compares.
		int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + type;
        result = 31 * result + direction;
        return result;
	}
	
	@Override
	public String toString() 
	{
		// Produces text such as CDRData{ts=1000, type=2, dir=1, value=64}.
		final StringBuilder sb = new StringBuilder();
		
		sb.append("CDRData{").
		append("ts=").append(timestamp).
		append(", type=").append(type).
		append(", dir=").append(direction).
		append(", value=").append(value).
		append("}");
		
		return sb.toString();
	}
}
