package com.tm.stlib;

import java.util.Date;

/**
 * Base test result. Fields are package-private and filled from within com.tm.stlib.
 */
public class ROSTTaskResult {

	boolean valid;
	long timestamp;
	ROEnvironment environmentStart;
	ROEnvironment environmentEnd;

	/**
	 * 
	 * @return true if the result is valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * 
	 * @return timestamp when the Task was executed
	 */
	public long getTimestamp() {
		// Milliseconds since the epoch, as toString passes it to java.util.Date.
		return timestamp;
	}

	/**
	 * 
	 * @return Network Information at the beginning of the test
	 */
	public ROEnvironment getEnvironmentStart() {
		return environmentStart;
	}

	/**
	 * 
	 * @return Network Information at the end of the Task
	 */
	public ROEnvironment getEnvironmentEnd() {
		return environmentEnd;
	}
	
	@Override
	public String toString(){
		StringBuilder out_ = new StringBuilder();
		
		out_.append("timestamp: ").append( new Date(timestamp));
		out_.append("\n").append("valid: ").append(valid);
		// A missing environment prints as "N/A" instead of throwing.
		out_.append("\n").append("Env start: \n").append(environmentStart != null ? environmentStart.toString() : "N/A");
		out_.append("\n").append("Env end: \n").append(environmentEnd != null ? environmentEnd.toString() : "N/A");

		return out_.toString();
	}
}
