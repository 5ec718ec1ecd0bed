/*
 * Maps a value to a 0..1 position between two bounds, either linearly or by base-10 logarithm, and
 * rounds chart bounds outward to 1 or 5 times a power of ten. The throughput and delay floor and
 * ceiling methods pick the bounds that the two position methods then take. Both position methods
 * return -1 when the bounds give no range, and the log one also does so when any input is zero.
 */
package com.tm.gui;

public class ROSTLogScale
{

	double roLinValue2LinScale( double value, double xLin1, double xLin2)
	{
		double xLinVal = value;
		if ( xLin1 == xLin2 ) {
			return -1;
		}

		return (xLinVal- xLin1) / (xLin2-xLin1);
	}
	
	public double roLinValue2LogScale( double value, double xLin1, double xLin2)
	{
		double xLog1, xLog2, xLogVal;
		if ( value == 0 || xLin1 == 0 || xLin2 == 0)	return -1;
		xLog1 = Math.log10(xLin1);
		xLog2 = Math.log10(xLin2);
		xLogVal = Math.log10(value);
		if ( xLog2 == xLog1 ) {
			return -1;
		}
		return (xLogVal - xLog1) / (xLog2-xLog1);
	}
	
	public double roThroughputFloor(double x)
	{
		return internal_logFloor(x);
	}

	public double roThroughputCeil(double x)
	{
		return internal_logCeil(x);
	}
	
	public double roDelayCeil(double x)
	{
		// Delays below 200 snap up to 50, 100 or 200, so 72 gives 100; larger delays use the round
		// log ceiling.
		if ( x < 50 ) {
			return 50;
		}
		if ( x < 100 ) {
			return 100;
		}
		if ( x < 200 ) {
			return 200;
		}
		return internal_logCeil(x);
	}
	
	public double roDelayFloor(double x)
	{
		return 0;
	}

	/**
	 * valueBins are the round mantissas shared by the floor and ceiling scans, and nVals is their
	 * count, which bounds both loops.
	 */
	static int nVals = 4;
	static double valueBins[] = {0d, 1d, 5d, 10d};
	
	double internal_logFloor( double v)
	{
		return internal_logFloorPositive(v);
	}

	double internal_logCeil( double v)
	{
		return internal_logCeilPositive(v);
	}
	
	
	double internal_logFloorPositive( double v)
	{
		double vLogInt;
		double vFrac;
		double vLog;
		if ( v == 0 ) {
			return 0;
		}
		vLog = Math.log10(v);
		vLogInt = trunc(vLog);
		vFrac = v;
		while ( vFrac >= 10 ) {
			vFrac /= 10;
		}
		while ( vFrac < 1 ) {
			vFrac *= 10;
		}
		// The mantissa is at least 1 here, so it drops to 1 or 5: 730 has exponent 2 and mantissa
		// 7.3, which is below bin 10 and becomes 5, giving 500.
		for ( int i = 1; i < nVals; ++i ) {
			if ( vFrac < valueBins[i] ) {
				vFrac = valueBins[i-1];
				break;
			}
		}
		if ( vFrac == 0 ) {
			vLogInt--;
			vFrac = 1;
		}
		return vFrac * Math.pow(10d, vLogInt);
	}

	double internal_logCeilPositive( double v)
	{
		double vLogInt;
		double vFrac;
		double vLog;
		if ( v == 0 ) {
			return 0;
		}
		vLog = Math.log10(v);
		vLogInt = trunc(vLog);
		vFrac = v;
		while ( vFrac >= 10 ) {
			vFrac /= 10;
		}
		while ( vFrac < 1 ) {
			vFrac *= 10;
		}
		// Scanning down, the mantissa rises to the next bin: 730 gives 7.3, which is above 5 and
		// becomes 10, and the check below turns that into 1 times 10^3, so 1000; exactly 1 stays
		// 1.
		for ( int i = nVals - 2; i >= 0; --i ) {
			if ( vFrac > valueBins[i] ) {
				vFrac = valueBins[i+1];
				break;
			}
		}
		if ( vFrac == 10 ) {
			vLogInt++;
			vFrac = 1;
		}
		return vFrac * Math.pow(10d, vLogInt);
	}
	
	private double trunc(double x)
	{
	    return Math.floor(x);
	}
	
}
