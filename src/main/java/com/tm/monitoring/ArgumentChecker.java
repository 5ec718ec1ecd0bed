/*
 * Static argument checks run before limits, history requests and locations are stored; each check
 * collects its problems and throws one IllegalArgumentException.
 */
package com.tm.monitoring;

import android.net.wifi.WifiInfo;

import com.tm.limit.Limit.Location2;

import java.util.Collection;

public class ArgumentChecker {

	/**
	 * A null collection passes; four or more elements throw.
	 */
	static void checkElements(Collection<?> elements) {
		if (elements != null && elements.size() > 3) {
			throw new IllegalArgumentException("The list of elements can only contain a " +
					"maximum number of 3 members. Current number of " + elements + " is " + elements.size());
		}
	}

	static void checkTimestamps(long start, long stop) {
		String errors = "";
		
		// Messages accumulate so one exception reports every problem; start=0 and stop=0 yield all
		// three messages.
		if(start <= 0) {
			errors += "start timestamp have to be in a positive range; ";
		}
		
		if(stop <= 0) {
			errors += "stop timestamp have to be in a positive range; ";
		}
		
		if(stop <= start) {
			errors += "stop timestamp should be bigger than the start timestamp; ";
		}
		
		// Any appended message makes the length exceed 1.
		if(errors.length() > 1) {
			throw new IllegalArgumentException("Invalid timestamps " + errors);
		}
	}

	public static void checkLocation(Location2 location, WifiInfo wifi) {
		String errors = "";
		
		// Only HOME and WORK pass; null or ROAMING is rejected.
		if (location == null || location != Location2.HOME && location != Location2.WORK){
			errors += "set a valid type - LocationType.WORK or LocationType.HOME or only applicable; ";
		}
		
		if(wifi == null) {
			errors += "the WifiInfo should not be null; ";
		}
		
		if(errors.length() > 1) {
			throw new IllegalArgumentException("Invalid parameter " + errors);
		}
	}
}
