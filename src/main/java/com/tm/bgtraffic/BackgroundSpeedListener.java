package com.tm.bgtraffic;

/** 
 * This interface should be used to get information about Network speed based on background.
 */
public interface BackgroundSpeedListener 
{
	/**
	 * Receive changes of sorted download speeds in kbit/s
	 * @param value the array with the top speeds
	 */
	public abstract void onDLSpeedChanged( Integer[] value );
	
	/**
	 * Receive changes of sorted upload speeds in kbit/s
	 * @param value the array with the top speeds
	 */
	public abstract void onULSpeedChanged( Integer[] value );
	
	/**
	 * This will indicate, that analysis ended up with valid result and we may cancel our request
	 */
	public abstract void cancelNotification();
}//BackgroundSpeedListener
