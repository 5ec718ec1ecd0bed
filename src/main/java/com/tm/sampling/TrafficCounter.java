/*
 * Pairs rx and tx counts; exceeds is true only when this sum is strictly larger.
 */
package com.tm.sampling;

public class TrafficCounter
{
	int	rxCount;
	int	txCount;


	boolean exceeds(TrafficCounter other)
	{
		return rxCount + txCount > other.rxCount + other.txCount;
	}
}
