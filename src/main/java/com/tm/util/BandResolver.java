/*
 * Turns a radio channel number into a readable band name by looking it up in fixed lists of
 * inclusive channel ranges, one list per radio technology. Each public method walks its list in
 * order and returns the name of the first band that holds the channel. If no band matches, it
 * returns the channel number as text. GSM lookups choose between two lists by network code,
 * because the 1800 and 1900 ranges both start at channel 512.
 */
package com.tm.util;

import java.util.Arrays;
import java.util.List;

public class BandResolver
{
	/**
	 * The two GSM lists differ only in their last entry. For example, channel 600 with network
	 * code 310 gives "GSM 1900", and any other code gives "GSM 1800".
	 */
	private static List<Band> gsmBands = Arrays.asList(Band.GSM, Band.GSM_450, Band.GSM_850, Band.GSM_DCS_1800);
	private static List<Band> gsmPcsBands = Arrays.asList(Band.GSM, Band.GSM_450, Band.GSM_850, Band.GSM_PCS_1900);
	private static List<Band> umtsBands = Arrays.asList(Band.UMTS_IMT, Band.UMTS_900, Band.UMTS_850, Band.UMTS_1700, Band.UMTS_1900);
	private static List<Band> lteBands = Arrays.asList(Band.LTE_2600, Band.LTE_1800, Band.LTE_800, Band.LTE_850, Band.LTE_900, Band.LTE_2100);
	
	enum Band
	{
		// ARFCN CHANNELS are used
		GSM("GSM 900", 0, 124, 890.0, 0),
		GSM_450("GSM 450", 259, 293, 450.6, 259),
		GSM_850("GSM 850", 128, 251, 824.2, 128),
		GSM_DCS_1800("GSM 1800", 512, 885, 1710.2, 512),
		GSM_PCS_1900("GSM 1900", 512, 810, 1850.2, 512),
		
		// UARFCN CHANNELS are used
		UMTS_IMT("UMTS 2000", 10562, 10838, 0, 0),
		UMTS_850("UMTS 850", 4357, 4458, 0, 0),
		UMTS_900("UMTS 900", 2937, 3088, 340, 0),
		UMTS_1700("UMTS 1700", 1537, 1738, 1805, 0),
		UMTS_1900("UMTS 1900", 9662, 9938, 0, 0),
		
		// E-UTRA CHANNELS are used
		LTE_2600("LTE 2600", 2750, 3449, 2620, 2750, 0.1),
		LTE_800("LTE 800", 6150, 6449, 791, 6150, 0.1),
		LTE_850("LTE 850", 2400, 2649, 869, 2400, 0.1),
		LTE_900("LTE 900", 3450, 3799, 925, 3450, 0.1),
		LTE_1800("LTE 1800", 1200, 1949, 1805, 1200, 0.1),
		LTE_2100("LTE 2100", 0, 599, 2110, 0, 0.1);
		
		private final String bandName;
		private final int startChannel;
		private final int endChannel;
		private final double centerFrequency;
		private final int channelOffset;
		/**
		 * Entries built with the five-argument constructor keep this default of 0.2; the
		 * six-argument constructor replaces it, with 0.1 for every LTE entry.
		 */
		private double bandwidthFactor = 0.2;
		
		private Band(String bandName, int startChannel, int endChannel, double centerFrequency, int channelOffset)
		{
			this.bandName = bandName;
			this.startChannel = startChannel;
			this.endChannel = endChannel;
			this.centerFrequency = centerFrequency;
			this.channelOffset = channelOffset;
		}
		
		private Band(String bandName, int startChannel, int endChannel, double centerFrequency, int channelOffset, double bandwidthFactor)
		{
			this(bandName, startChannel, endChannel, centerFrequency, channelOffset);
			this.bandwidthFactor = bandwidthFactor;
		}
		
		boolean containsChannel(int channel)
		{
			// Both ends are inclusive, so channel 124 matches GSM 900 while 125 matches no GSM
			// band.
			return startChannel <= channel && channel <= endChannel;
		}
		
		String getName()
		{
			return bandName;
		}
	}
	
	/** Populate cell band name of GSM cell (incl. band frequency) **/
	public static String getBandName(int arfcn, int networkCode)
	{
		String result = "";
		// Channel 0 is a valid GSM 900 channel, so only negative values return an empty string
		// here.
		if (arfcn >= 0)
		{
			List<Band> bands = usesPcsBands(networkCode) ? gsmPcsBands : gsmBands;
			for (Band band : bands)
			{
				if (band.containsChannel(arfcn))
				{
					result = band.getName();
					break;
				}
			}
			// An empty result here means no band matched; channel 1000, for example, comes back as
			// "1000".
			if (result.isEmpty())
			{
				result = Integer.toString(arfcn);
			}
		}
		return result;
	}
	
	public static String getUmtsBandName(int uarfcn)
	{
		String result = "";
		if (uarfcn > 0)  // 0 means no value
		{
			for (Band band : umtsBands)
			{
				if (band.containsChannel(uarfcn))
				{
					result = band.getName();
					break;
				}
			}
			if (result.isEmpty())
			{
				result = Integer.toString(uarfcn);
			}
		}
		return result;
	}
	
	public static String getLteBandName(int euarfcn)
	{
		String result = "";
		if (euarfcn > 0)  // 0 means no value
		{
			for (Band band : lteBands)
			{
				if (band.containsChannel(euarfcn))
				{
					result = band.getName();
					break;
				}
			}
			if (result.isEmpty())
			{
				result = Integer.toString(euarfcn);
			}
		}
		return result;
	}
	
	private static boolean usesPcsBands(int networkCode)
	{
		// Network codes 310 to 316 select the 1900 list; every other code selects the 1800
		// list.
		return 310 <= networkCode && networkCode <= 316;
	}
}
