/*
 * Holds one call record (timing, type, hashed and full number, and a classification of the number
 * against the home country) and renders it as a readable log line or as a compact tagged record.
 * The constructor reads the network id and country code from the current subscription, so they
 * reflect the moment the entry is created. Callers may set the end time and same-MSISDN flag later
 * and should call classify before appendTo so the number fields are filled. Otherwise the record
 * carries their initial -1 and empty values.
 */
package com.tm.monitoring.calls;

import com.tm.monitoring.calls.phone.NumberInfo;
import com.tm.monitoring.calls.phone.NumberParser;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.util.DateHelper;
import com.tm.util.Logger;

import java.util.Locale;

public class CallLogEntry
{

	private final String logTag = "RO.CALL.LOG.ENTRY";

	private long timestampInit;
	private long timestampEnd;
	private int durationSeconds;
	private boolean sameMsisdn = false;
	private int callType;
	private long callNumberType = -1L;
	private long callNumberNational = -1L;
	private String hashNumber;
	private String nationalDestinationCode = "";
	private String fullNumber;
	private String localNetworkId = null;
	private String localCountryCode = null;
	private String details = "";


	public CallLogEntry(long timestampInit, int durationSeconds, int callType, String hashNumber, String fullNumber, String details)
	{
		this.timestampInit = timestampInit;
		this.durationSeconds = durationSeconds;
		this.callType = callType;
		this.hashNumber = hashNumber;
		this.fullNumber = fullNumber;
		this.details = details;
		// -1 marks the end time as not set, and buildLog checks for exactly this value.
		this.timestampEnd = -1;

		NetworkState subscription = ServiceLocator.getSubscription();
		this.localNetworkId = subscription.getNetworkId();
		this.localCountryCode = subscription.getCountryCode();
	}


	public long getTimestampInit()
	{
		return timestampInit;
	}


	public int getDuration()
	{
		return durationSeconds;
	}


	public int getCallType()
	{
		return callType;
	}


	String getHashNumber()
	{
		return hashNumber;
	}


	void setTimestampEnd(long timeStamp)
	{
		this.timestampEnd = timeStamp;
	}


	void setSameMsisdn(boolean sameMsisdn)
	{
		this.sameMsisdn = sameMsisdn;
	}


	public void classify()
	{
		Logger.log(logTag, "Is CLE classified? " + isClassified());
		// A missing number, country code or network id leaves the classification fields untouched
		// instead of failing, and a later call can still classify once all three are present.
		if (!isClassified() && fullNumber != null && localCountryCode != null && localNetworkId != null)
		{
			Logger.log(logTag, "classify phone number");
			NumberParser parser = new NumberParser();
			// Upper-casing with Locale.ROOT keeps the region code independent of the device
			// locale.
			NumberInfo numberInfo = parser.parse(fullNumber, localCountryCode.toUpperCase(Locale.ROOT));
			callNumberNational = numberInfo.getScope().getCode();
			callNumberType = numberInfo.getNumberType().getCode();
			nationalDestinationCode = numberInfo.getNumber();
		}
	}


	private boolean isClassified()
	{
		// classification is considered to be done if either value differs from its UNKNOWN code
		return callNumberNational != NumberParser.CallScope.UNKNOWN.getCode() || callNumberType != NumberParser.PhoneType.UNKNOWN.getCode();
	}


	void logEntry(String tag)
	{
		String log = "Timestamp init: " + DateHelper.formatDateTime(this.timestampInit)
				+ " Timestamp end: " + DateHelper.formatDateTime(this.timestampEnd)
				+ " Duration: " + this.durationSeconds + " s"
				+ " Type: " + this.callType
				+ " hash Number: " + this.hashNumber
				+ " IsSameMsisdn: " + this.sameMsisdn
				+ " full Number: " + this.fullNumber
				+ " Call number is national: " + this.callNumberNational
				+ " Call number type: " + this.callNumberType
				+ " National destination code: " + this.nationalDestinationCode;

		Logger.log(tag, log);
	}


	public void appendTo(StringBuilder sb)
	{
		String log = buildLog();
		sb.append(log);
	}


	/**
	 * Example with the end time unset: type 1, 60 s, same flag false, number type 2, scope 1 gives
	 * "CLE{v{2}i{<hexInit>#1#60#0#2#1###<ndc>}<details>}". With the end time set, the tail reads
	 * "#2#1#<hexEnd>#<ndc>".
	 */
	private String buildLog()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CLE{");
		sb.append("v{").append("2").append("}");
		sb.append("i{");
		sb.append(DateHelper.formatHexTime(timestampInit));
		sb.append("#").append(callType);
		sb.append("#").append(durationSeconds);
		sb.append("#").append(sameMsisdn ? "1" : "0");
		sb.append("#").append(callNumberType);
		sb.append("#").append(callNumberNational);
		sb.append("#");
		if (timestampEnd != -1)
		{
			sb.append(DateHelper.formatHexTime(timestampEnd));
		} else
		{
			sb.append("#");
		}
		sb.append("#").append(nationalDestinationCode);
		sb.append("}");
		// Details go after the closing brace of the i block but inside the outer CLE brace, and
		// null details add nothing.
		if (details != null)
		{
			sb.append(details);
		}
		sb.append("}");

		return sb.toString();
	}
}
