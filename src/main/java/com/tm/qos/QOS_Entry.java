/*
 * Holds four durations in seconds, one for each service condition: in service, emergency only, out
 * of service and powered off. The accessors read and write each one, and copy overwrites all four
 * with another entry's values.
 */
package com.tm.qos;

public class QOS_Entry
{
	int mEmergency_only_sec;
	int mIn_service_sec;
	int mOutof_service_sec;
	int mPowerOff_sec;
	
	public void setIn_service_sec(int _In_service_sec)
	{
		mIn_service_sec = _In_service_sec;
	}
	
	public void setEmergency_only_sec(int _Emergency_only_sec)
	{
		mEmergency_only_sec = _Emergency_only_sec;
	}
	
	public void setOutof_service_sec(int _Outof_service_sec)
	{
		mOutof_service_sec = _Outof_service_sec;
	}
	
	public void setPowerOff_sec(int _PowerOff_sec)
	{
		mPowerOff_sec = _PowerOff_sec;
	}
	
	public int getIn_service_sec()
	{
		return mIn_service_sec;
	}
	
	public int getEmergency_only_sec()
	{
		return mEmergency_only_sec;
	}
	
	public int getOutof_service_sec()
	{
		return mOutof_service_sec;
	}
	
	public int getPowerOff_sec()
	{
		return mPowerOff_sec;
	}
	
	public void copy(QOS_Entry _entry)
	{
		// Reads the other entry's fields directly, so _entry must not be null.
		mEmergency_only_sec = _entry.mEmergency_only_sec;
		mIn_service_sec = _entry.mIn_service_sec;
		mOutof_service_sec = _entry.mOutof_service_sec;
		mPowerOff_sec = _entry.mPowerOff_sec;
	}
}
