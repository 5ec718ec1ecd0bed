package com.tm.speedtest;

import java.util.Arrays;

/**
 * Utility class containing some methods for the speed test.
 * 
 */
public class STUtils {

	/**
	 * Parses the ping response and finds the minimum, average, maximum and
	 * standard deviation values.
	 * 
	 * @param pingResp ping response
	 * @param target ping destination URL
	 * @param error error status code
	 * @param errorMsg error status message
	 * @return parsed result
	 */
	public static STPingResult parseValues(String pingResp, String target,
			int error, String errorMsg) {
		// Expects the summary line after "---", e.g. "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2
		// ms", giving min 10.1, avg 12.3, max 15.0 and stddev 1.2.
		STPingResult ping = new STPingResult();
		ping.error = error;
		ping.errorMsg = errorMsg;
		ping.response = pingResp == null ? "" : pingResp;
		ping.url = target == null ? "" : target;
		if (pingResp != null && pingResp.length() != 0) {
			// Finding the index in the pingResp where the string values for the
			// min, avg, max and stddev will be found
			int pos = pingResp.indexOf("---");
			if (pos > 0)
				pos = pingResp.indexOf(" = ");
			if (pos > 0)
				pos += 3;
			int last = pingResp.indexOf(" ", pos);

			// Split for the string values and parse it to double precision
			// values
			if (pos > 0 && last > pos) {
				String[] values = pingResp.substring(pos, last).split("/");
				// Anything other than exactly four fields, or no " = " after the "---" header,
				// leaves min, avg, max and stddev at their defaults and keeps the error that was
				// passed in.
				if (values != null && values.length == 4) {
					try {
						ping.min = Double.parseDouble(values[0]);
						ping.avg = Double.parseDouble(values[1]);
						ping.max = Double.parseDouble(values[2]);
						ping.stddev = Double.parseDouble(values[3]);
					} catch (Exception e) {
						ping.error = STConstants.ERROR_PING_FAILED;
						ping.errorMsg = "Can not parse ping values";
					}
				}
			}
		} else {
			// Only a null or empty response overrides the error that was passed in.
			ping.error = STConstants.ERROR_PING_FAILED;
			ping.errorMsg = "Invalid ping response";
		}
		return ping;
	}

	/**
	 * Parses the ping response to calculate the best ping estimation between 5
	 * ping messages received. The best 3 of 5 means the average of the minimum
	 * 3 RTTs in the 5 ping messages.
	 * 
	 * @param ping ping response
	 * @return ping averages in ms units
	 */
	public static double best3Of5(STPingResult ping) {
		return best3Of5(ping.response);
	}

	/**
	 * Parses the ping response to calculate the best ping estimation between 5
	 * ping messages received. The best 3 of 5 means the average of the minimum
	 * 3 RTTs in the 5 ping messages.
	 * 
	 * @param pingResp ping response
	 * @return ping averages in ms units
	 */
	public static double best3Of5(String pingResp) {
		// The result stays 0 unless exactly five samples were collected. Samples beyond the fifth
		// are skipped.
		double result = 0;
		if (pingResp != null && pingResp.length() != 0) {
			String startPattern = "time=";
			String stopPattern = "ms";
			double[] pings = new double[5];
			int len = pingResp.length();
			int start = 0;
			int idx = 0;
			start = pingResp.indexOf(startPattern, start);
			int stop = pingResp.indexOf(stopPattern, start);
			while (start > 0 && stop > start && stop < len) {
				start += startPattern.length();
				if (stop > start) {
					// For "time=12.3 ms" the text between "time=" and "ms" is "12.3 ", which is
					// trimmed before parsing.
					String delay = pingResp.substring(start, stop);
					if (idx >= 0 && idx < pings.length) {
						try {
							pings[idx] = Double.parseDouble(delay.trim());
						} catch (Exception e) {
						}
						idx++;
					}
				}
				start = pingResp.indexOf(startPattern, start);
				stop = pingResp.indexOf(stopPattern, start);
			}
			if (idx == 5) {
				// The ascending sort puts the three smallest first. For 12, 15, 11, 30, 14 this
				// gives (11+12+14)/3 = 12.33, which is cast to int and returned as 12.0.
				Arrays.sort(pings);
				double sum = 0;
				for (int n = 0; n < 3; n++)
					sum += pings[n];
				result = (int) (sum / (double) 3);
			}
		}
		return result;
	}

}
