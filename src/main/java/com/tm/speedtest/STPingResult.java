package com.tm.speedtest;

/**
 * The outcome of one ICMP ping run of the oldest speed test: the command's output, its target,
 * an error code (0 when none, else one of STConstants' codes) and the parsed round trip times
 * in ms.
 */
public class STPingResult {
	String url;
	String response;
	int error;
	String errorMsg;
	double min;
	double avg;
	double max;
	double stddev;
}
