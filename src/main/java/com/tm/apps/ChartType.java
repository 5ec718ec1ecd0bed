package com.tm.apps;

/**
 * The pie charts of the apps screen, in the order a swipe goes through them.
 */
enum ChartType {
	ALL,
	MOBILE,
	WIFI
}
