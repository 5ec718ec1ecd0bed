/*
 * Turns raw integer codes and objects from Android telephony, battery, location, sensor and
 * process APIs into readable text. Each conversion is a static method with no shared state, so
 * they can be called in any order. Most are a single switch over platform constants with fallback
 * text for unlisted codes, and no method returns null. Signal strength is computed instead:
 * NeighborSignalStrength2String picks the GSM or UMTS scale by network type and hands the raw
 * value to GsmSignalStrength2String or UmtsSignalStrength2String. Cell locations are flattened
 * into '#'-separated numbers for a server string.
 */
package com.tm.util;

import android.app.ActivityManager;
import android.hardware.Sensor;
import android.location.GpsStatus;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

//tools helpful to convert api values into string
public class ToolsApi2String 
{
	/**
	 * Flattens a cell location into '#'-separated numbers for a server. The field count depends on
	 * the subclass, so a reader of the string must know which radio produced it. Null input gives
	 * the literal text "null" instead of throwing, and any subclass other than GSM or CDMA gives
	 * "invalid class".
	 */
	public static String CellLocation2ServerStringS (CellLocation loc)
	{
		String	s;
		
		if (loc == null) s = "null";
		else if (loc instanceof GsmCellLocation)
		{
			GsmCellLocation gloc = (GsmCellLocation)loc;
			// The GSM form has two fields, area code then cell id, so a location with LAC 1234 and
			// CID 5678 becomes "1234#5678". The integers are appended exactly as the getters
			// return them.
			s = gloc.getLac() + "#" + gloc.getCid();
		}
		else if (loc instanceof CdmaCellLocation)
		{
			CdmaCellLocation cloc = (CdmaCellLocation)loc;
			// The CDMA form has five fields in fixed order: system id, network id, base station
			// id, longitude, latitude. The coordinates are appended as the raw integers from the
			// getters, with no unit conversion.
			s = cloc.getSystemId() + "#" + cloc.getNetworkId() + "#" + cloc.getBaseStationId() + "#" + cloc.getBaseStationLongitude() + "#" + cloc.getBaseStationLatitude();
		}
		else s = "invalid class";
		return s;
	}
	
	//
	// 	public static String BatteryPlugged2String (int iBatteryPlugged)
	//
	//	get text for battery_plugged
	//
	public static String BatteryPlugged2String (int iBatteryPlugged)
	{
		String	s;
		
		// Matches the literal codes 0, 1 and 2 rather than named constants, and any other code
		// falls to "invalid value".
		switch (iBatteryPlugged)
		{
		case 0		:	s = "battery"; break;
		case 1		:	s = "AC charger"; break;
		case 2		:	s = "USB port"; break;
		default		:	s = "invalid value"; break;
		}
		return s;
	}
	

	//
	// 	public static String BatteryHealth2String (int iBatteryHealth)
	//
	//	get text for battery_health
	//
	public static String BatteryHealth2String (int iBatteryHealth)
	{
		// The null start is always overwritten, since every case and the default assign s, so this
		// method never returns null.
		String	s = null;
		
		switch (iBatteryHealth)
		{
		case BatteryManager.BATTERY_HEALTH_DEAD				:	s = "dead"; break;
		case BatteryManager.BATTERY_HEALTH_GOOD				:	s = "good"; break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE	:	s = "overvoltage"; break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT		:	s = "overheat"; break;
		case BatteryManager.BATTERY_HEALTH_UNKNOWN			:	s = "unknown"; break;
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:	s = "unspecified failure"; break;
		default		:	s = "invalid value"; break;
		}
		return s;
	}

	//
	// 	public static String BatteryState2String (int iBatteryState)
	//
	//	get text for battery_state
	//
	public static String BatteryState2String (int iBatteryState)
	{
		// Has the same shape as the health mapper: every branch assigns, so the null start never
		// escapes, and unlisted codes read "invalid value".
		String	s = null;
		
		switch (iBatteryState)
		{
		case BatteryManager.BATTERY_STATUS_CHARGING		:	s = "charging"; break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING	:	s = "dis-charging"; break;
		case BatteryManager.BATTERY_STATUS_FULL			:	s = "full"; break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:	s = "not charging"; break;
		case BatteryManager.BATTERY_STATUS_UNKNOWN		:	s = "unknown"; break;
		default : s= "invalid value"; break;
		}
		return s;
	}

	//
	// 	public static String DataActivity2String (int iDataActivity)
	//
	//	get text for data activity
	//
	public static String DataActivity2String (int iDataActivity)
	{
		String	s;
		
		// Data activity, data connection state, call state, phone type and SIM state all follow
		// one pattern: one case per TelephonyManager constant, with the default "invalid value".
		switch (iDataActivity)
		{
		case TelephonyManager.DATA_ACTIVITY_NONE		:	s = "none"; break;
		case TelephonyManager.DATA_ACTIVITY_IN			:	s = "in"; break;
		case TelephonyManager.DATA_ACTIVITY_OUT			:	s = "out"; break;
		case TelephonyManager.DATA_ACTIVITY_INOUT		:	s = "inout"; break;
		case TelephonyManager.DATA_ACTIVITY_DORMANT	:	s = "dormant"; break;
		default		:	s = "invalid value"; break;
		}
		return s;
	}

	//
	// 	public static String DataConnectionState2String (int iDataState)
	//
	// get text for data connection state
	//
	public static String DataConnectionState2String (int iDataState)
	{
		String	s;
		
		switch (iDataState)
		{
		case TelephonyManager.DATA_CONNECTED			:	s = "connected"; break;
		case TelephonyManager.DATA_CONNECTING			:	s = "connecting"; break;
		case TelephonyManager.DATA_DISCONNECTED		:	s = "disconnected"; break;
		case TelephonyManager.DATA_SUSPENDED			:	s = "suspended"; break;
		default		:	s = "invalid value"; break;
		}
		
		return s;
	}

	//
	// 	public static String CallState2String (int iCallState)
	//
	//	get text for call state
	//
	public static String CallState2String (int iCallState)
	{
		String s;
		
		switch (iCallState)
		{
		case TelephonyManager.CALL_STATE_IDLE				:	s = "idle"; break;
		case TelephonyManager.CALL_STATE_RINGING			:	s = "ringing"; break;
		case TelephonyManager.CALL_STATE_OFFHOOK			:	s = "off-hook"; break;
		default		:	s = "invalid value"; break;
		}
		
		return s;
	}

	//
	// 	public static String PhoneType2String (int iPhoneType)
	//
	// get text for phone type
	//
	public static String PhoneType2String (int iPhoneType)
	{
		String	s;
		
		switch (iPhoneType)
		{
		case TelephonyManager.PHONE_TYPE_CDMA	:	s = "CDMA"; break;
		case TelephonyManager.PHONE_TYPE_GSM	:	s = "GSM"; break;
		// PHONE_TYPE_NONE gives "none", which is kept distinct from the "invalid value" fallback
		// used for any phone type not listed here.
		case TelephonyManager.PHONE_TYPE_NONE	:	s = "none"; break;
		default : s = "invalid value"; break;
		}
		
		return s;
	}

	//
	// 	public static String SimState2String (int iSimState)
	//
	// get text for sim state
	//
	public static String SimState2String (int iSimState)
	{
		String s;
		
		switch (iSimState)
		{
		case TelephonyManager.SIM_STATE_ABSENT				:	s = "absent"; break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED		:	s = "network locked"; break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED		:	s = "PIN required"; break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED		:	s = "PUK required"; break;
		case TelephonyManager.SIM_STATE_READY				:	s = "ready"; break;
		case TelephonyManager.SIM_STATE_UNKNOWN			:	s = "unknown"; break;
		default		:	s = "invalid value"; break;
		}
		return s;
	}

	//
	// 	public static String NeighborSignalStrength2String (int iSignalStrength, int iNetworkType)
	//
	//	get string from neighbour signal strength
	//
	public static String NeighborSignalStrength2String (int iSignalStrength, int iNetworkType)
	{
		String s;
		
		// Picks the decoding scale from the network type, because the same raw number means a
		// different dBm on each. GPRS and EDGE use the GSM scale, while UMTS, HSDPA, HSUPA and
		// HSPA use the UMTS scale. CDMA, EVDO 0/A, 1xRTT and unknown networks give "unknown"
		// without reading the strength. Types not listed, including LTE and HSPA+, give "invalid
		// network type". For example, strength 10 on EDGE gives " -93 dBm" and on UMTS gives
		// "-105.5 dBm".
		switch (iNetworkType)
		{
		case TelephonyManager.NETWORK_TYPE_UNKNOWN: s = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS : s = GsmSignalStrength2String (iSignalStrength);
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE: s = GsmSignalStrength2String (iSignalStrength);
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS: s = UmtsSignalStrength2String (iSignalStrength);
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA: s = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0: s = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A: s = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT: s = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA: s = UmtsSignalStrength2String (iSignalStrength);
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA: s = UmtsSignalStrength2String (iSignalStrength);
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA: s = UmtsSignalStrength2String (iSignalStrength);
			break;
		default	: s = "invalid network type";
			break;
		}
		
		return s;
	}

	//
	// 	public static String ActivityManager_RunningAppProcessInfo_Importance2String (int iImportance)
	//
	//	get text for 'activity manager running app process info importance'
	//
	public static String ActivityManager_RunningAppProcessInfo_Importance2String (int iImportance)
	{
		String	s;
		
		switch (iImportance)
		{
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND	:	s = "background"; break;
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY		:	s = "empty"; break;
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND	:	s = "foreground"; break;
		// The case label is the literal 130, not a named constant. Unlisted importance values fall
		// to "unknown" here rather than "invalid value" as elsewhere.
		case 130 															:	s = "perceptible"; break;
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE		:	s = "service"; break;
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE		:	s = "visible"; break;
		default		:	s = "unknown"; break;
		}
		return s;
	}

	//
	// 	public static String ActivityManager_RunningAppProcessInfo_ImportanceReasonCode2String (int iImportanceReasonCode)
	//
	//	get text from importance reason code value
	//
	public static String ActivityManager_RunningAppProcessInfo_ImportanceReasonCode2String(int iImportanceReasonCode)
	{
		String	s;
	
		// Only three reason codes are named, and any other value reads "invalid value".
		switch (iImportanceReasonCode)
		{
		case ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE	: s = "provider in use"; break;
		case ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE: s = "service in use"; break;
		case ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN: s = "unknown"; break;
		default	: s = "invalid value"; break;
		}
		
		return s;
	}
	
	//
	// 	public static String GsmSignalStrength2String (int iSignalStrength)
	//
	//	get text from distinct gsm neighbour signal strength value
	//
	public static String GsmSignalStrength2String (int iSignalStrength)
	{
		String	s;
		
		// Reads the value on a 0 to 31 scale, with 99 meaning unknown and 0 and 31 as open-ended
		// limits. Anything else, negative or above 31 but not 99, is "value out of range".
		if (iSignalStrength == 99) s = "unknown";
		else if (iSignalStrength == 0) s = "-113 dBm or less";
		else if (iSignalStrength == 31) s = " -51 dBm or greater";
		else if ( (iSignalStrength > 0) && (iSignalStrength < 31) )
		{
			// Two dB per step from -113: value 10 gives 20 - 113 = -93, and the in-range span 1 to
			// 30 maps to -111 through -53.
			int idBm = iSignalStrength * 2 - 113;
			// "% 4d" pads to four characters, so " -93" and "-111" line up, and the text for 31
			// carries its own leading space to match that width. Every in-range result is
			// negative, so the space flag for positive numbers never applies.
			String sSigStrength = String.format("% 4d", idBm);
			s = sSigStrength + " dBm";
		}
		else s = "value out of range";
		
		return s;
	}

	//
	// 	public static String UmtsSignalStrength2String (int iSignalStrength)
	//
	//	get text from distinct umts neighbour signal strength value
	//
	public static String UmtsSignalStrength2String (int iSignalStrength)
	{
		String	s;
		
		// value in range is shown as (value - 115) with ".5" appended, i.e. value - 115.5 dBm
		
		if (iSignalStrength == 99) s = "unknown";
		else if (iSignalStrength == -5) s = "-120dBm or less";
		else if (iSignalStrength == 91) s = "-25dBm or greater";
		else if ( (iSignalStrength > -5 ) && (iSignalStrength < 91))
		{
			// One dB per step: value 10 gives 10 - 115 = -105, which becomes "-105.5 dBm". The
			// in-range span -4 to 90 maps to -119 through -25, and -25 is padded to " -25.5 dBm"
			// by the format.
			int idBm = iSignalStrength - 115;
			String sSigStrength = String.format("% 4d" , idBm); 
			s = sSigStrength + ".5 dBm";
		}
		else s = "value out of range";
		
		return s;
	}
	
	//
	// 	public static String GsmBER2String (int iBER)
	//
	//	get string from gsm bit error rate value
	//
	public static String GsmBER2String (int iBER)
	{
		String s;
		
		// Maps each of the steps 0 to 7 to a bit-error-rate band plus an assumed representative
		// rate, with the band limits doubling at each step. Any other value, including 99, reads
		// "value out of range".
		switch (iBER)
		{
		case 0: s = "BER < 0.2% (assumed: 0.14%)"; break;
		case 1: s = "0.2% < BER < 0.4% (assumed: 0.28%)"; break;
		case 2: s = "0.4% < BER < 0.8% (assumed: 0.57%)"; break;
		case 3: s = "0.8% < BER < 1.6% (assumed: 1.13%)"; break;
		case 4: s = "1.6% < BER < 3.2% (assumed: 2.26%)"; break;
		case 5: s = "3.2% < BER < 6.4% (assumed: 4.53%)"; break;
		case 6: s = "6.4% < BER < 12.8% (assumed: 9.05%)"; break;
		case 7: s = "12.8% < BER (assumed: 18.10%)"; break;
		default: s = "value out of range"; break;
		}
		return s;
	}

	//
	// 	public static String ServiceState2String (int iServiceState)
	//
	//	get text for service state
	//
	public static String ServiceState2String (int iServiceState)
	{
		String s;
		
		// Unlisted states read "unknown" here rather than "invalid value", the fallback most other
		// mappers use.
		switch (iServiceState)
		{
		case ServiceState.STATE_EMERGENCY_ONLY	:	s = "emergency only"; break;
		case ServiceState.STATE_IN_SERVICE		:	s = "in service"; break;
		case ServiceState.STATE_OUT_OF_SERVICE	:	s = "out of service"; break;
		case ServiceState.STATE_POWER_OFF		:	s = "power off"; break;
		default									:	s = "unknown"; break;
		}
		
		return s;
	}

	//
	// 	public static String NetworkType2String (int iNetworktype)
	//
	// get text for network type
	//
	public static String NetworkType2String (int iNetworktype)
	{
		String  s;
		
		// Unlike the other mappers, the fallback appends the raw code, so an unlisted value 99
		// reads "invalid network type 99" and new types stay identifiable in output.
		switch (iNetworktype)
		{
		case TelephonyManager.NETWORK_TYPE_1xRTT	:	s = "1xRTT"; break;
		case TelephonyManager.NETWORK_TYPE_CDMA	:	s = "CDMA"; break;
		case TelephonyManager.NETWORK_TYPE_EDGE	:	s = "EDGE"; break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0	:	s = "EVDO 0"; break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A	:	s = "EVDO A"; break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B	:	s = "EVDO B"; break;
		case TelephonyManager.NETWORK_TYPE_GPRS	:	s = "GPRS"; break;
		case TelephonyManager.NETWORK_TYPE_HSDPA	:	s = "HSDPA"; break;
		case TelephonyManager.NETWORK_TYPE_HSPA	:	s = "HSPA"; break;
		case TelephonyManager.NETWORK_TYPE_HSUPA	:	s = "HSUPA"; break;
		case TelephonyManager.NETWORK_TYPE_IDEN	:	s = "IDEN"; break;
		case TelephonyManager.NETWORK_TYPE_LTE	:	s = "LTE"; break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:	s = "HSPA+"; break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:s = "eHRPD"; break;
		case TelephonyManager.NETWORK_TYPE_UMTS	:	s = "UMTS"; break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN	:	s = "unknown"; break;
		default		:	s = "invalid network type " + iNetworktype; break;
		}
		
		return s;
	}

	//
	// 	public static String LocationStatus2String (int iLocationStatus)
	//
	//	get text for location status
	//
	public static String LocationStatus2String (int iLocationStatus)
	{
		String s;
		
		// Three provider statuses are named, and anything else reads "invalid location status".
		switch (iLocationStatus)
		{
		case LocationProvider.AVAILABLE									: s = "available"; break;
		case LocationProvider.OUT_OF_SERVICE								: s = "out of service"; break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE			: s = "temporarily unavailable"; break;
		default																				: s = "invalid location status"; break;
		}
		
		return s;
	}

	//
	//	public static String GpsStatusEvent2String (int iGpsStatusEvent)
	//
	//	get text for distinct gps status event
	//
	public static String GpsStatusEvent2String (int iGpsStatusEvent)
	{
		String s;
		
		// Four GPS event codes are named, and others read "invalid GPS status event".
		switch (iGpsStatusEvent)
		{
		case GpsStatus.GPS_EVENT_FIRST_FIX												: s = "GPS first fix"; break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS								:	s = "GPS satellite status"; break;
		case GpsStatus.GPS_EVENT_STARTED													:	s = "GPS started"; break;
		case GpsStatus.GPS_EVENT_STOPPED													:	s = "GPS stopped"; break;
		default																									: s = "invalid GPS status event"; break;
		}
		
		return s;
	}

	//
	//	public static String SensorType2String (int iType)
	//
	public static String SensorType2String (int iType)
	{
		String	s;
		// Listed types return the constant's own name, while others return "TYPE " followed by the
		// number, so a value 42 gives "TYPE 42". The Integer cast boxes the int only to call
		// toString.
		switch (iType)
		{
		case Sensor.TYPE_ACCELEROMETER	:	s = "TYPE_ACCELEROMETER"; break;
		case Sensor.TYPE_GYROSCOPE	:	s = "TYPE_GYROSCOPE"; break;
		case Sensor.TYPE_LIGHT	:	s = "TYPE_LIGHT"; break;
		case Sensor.TYPE_MAGNETIC_FIELD	:	s = "TYPE_MAGNETIC_FIELD"; break;
		case Sensor.TYPE_ORIENTATION	:	s = "TYPE_ORIENTATION"; break;
		case Sensor.TYPE_PRESSURE	:	s = "TYPE_PRESSURE"; break;
		case Sensor.TYPE_PROXIMITY	:	s = "TYPE_PROXIMITY"; break;
		case Sensor.TYPE_TEMPERATURE	:	s = "TYPE_TEMPERATURE"; break;
		default	:	s = "TYPE " + ((Integer)iType).toString(); break;
	}
	return s;
	}
	
}
