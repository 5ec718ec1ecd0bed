package com.tm.util;

import org.json.JSONObject;

/**
 * Interface for stream data items that can be configured and de-serialized.
 */
public interface Settable
{
	/**
	 * Sets the timestamp of the stream data item
	 * 
	 * @param timestamp  data stream entry timestamp
	 */
	void setTimestamp(long timestamp);
	
	/**
	 * Give the stream item a name
	 * 
	 * @param name  data stream item name
	 */
	void setName(String name);
	
	/**
	 * Sets the duration of this stream item
	 * @param duration  duration in ms
	 */
	void setDuration(long duration);
	
	/**
	 * Assign json object members
	 * 
	 * @param json  the data to be de-serialized
	 */
	void setJson(JSONObject json);
	
	/**
	 * Resets the stream item for later re-use
	 */
	void reset();
}
