/*
 * Helpers for showing speed test results: rating a value against its average, choosing a matching
 * background color, naming the network, formatting rates, and passing on map overlay offsets.
 * getRanking and getBackgroundColor use the same 80% and 120% bands, with the direction reversed
 * for ping.
 */
package com.tm.speedtest;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.tm.gui.MapViewOverlay;
import com.tm.monitoring.TMCoreMediator;

public class SpeedTestUtils {

	/**
	 * A measure at or above 120% of the average is high, one below 80% is low, and anything
	 * between ranks 1. For speeds high gives 3 and low gives 0; for ping it is the reverse. For
	 * example, with average 1000, a measure of 1250 reaches 1200, giving 3 for a speed and 0 for
	 * ping. A measure of 700 is below 800, giving 0 and 3. An average of 0 gives -1.
	 */
	static int getRanking(int measure, int average, boolean isPing){
		int nRanking = -1;
		if(average != 0){
			if (isPing){
				if( measure >= (average*1.2)){
					nRanking = 0;
				}
				else if( measure < (average*0.8)){
					nRanking = 3;
				}
				else{
					nRanking = 1;
				}
			}else{
				if( measure >= (average*1.2)){
					nRanking = 3;
				}
				else if( measure < (average*0.8)){
					nRanking = 0;
				}
				else{
					nRanking = 1;
				}
			}
		}
		return nRanking;
	}
	
	/**
	 * Uses the same bands as getRanking: a high speed gets the same color as a low ping, and the
	 * middle band has its own color. An average of 0 leaves the color transparent.
	 */
	static int getBackgroundColor(int measure,int average, boolean isPing){
		int nColor = TMCoreMediator.getAppContext().getResources().getColor(android.R.color.transparent);
		if(average != 0){
			if (isPing){
				if( measure >= (average*1.2)){
					nColor = Color.parseColor("#cf1b1b");
				}
				else if( measure < (average*0.8)){
					nColor = Color.parseColor("#62bd3e");
				}
				else{
					nColor = Color.parseColor("#e8d635");
				}
			}else{
				if( measure >= (average*1.2)){
					nColor = Color.parseColor("#62bd3e");
				}
				else if( measure < (average*0.8)){
					nColor = Color.parseColor("#cf1b1b");
				}
				else{
					nColor = Color.parseColor("#e8d635");
				}
			}
		}
		return nColor;
	}
	
	
	/**
	 * Only a mobile entry with a non-empty detail is rewritten. It becomes the live operator name,
	 * or the entry's network when none is available, followed by the detail in brackets; for
	 * example, operator X and detail LTE give "X (LTE)". A failure getting the telephony service
	 * is reported to TMCoreMediator.
	 */
	static String getNetworkOperator(SpeedtestEntry entry){
		String strNetwork = entry.getNetwork();
		if (entry.getNetworkDetail()!=null && entry.getNetworkDetail().length()>0 && entry.getNetwork().contains("mobile")){
			 String sNwName =  entry.getNetwork();
			 TelephonyManager tm = null;
			try
			{
				tm = (TelephonyManager)TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			}
			catch(Exception e)
			{
				TMCoreMediator.getInstance();
				TMCoreMediator.onException(e);
			
			}
			 if (null != tm){
				String sTmp = tm.getNetworkOperatorName();
				if (sTmp != null && sTmp.length() > 0)
	                sNwName = sTmp;
			 }
			strNetwork  = sNwName + " (" + entry.getNetworkDetail() + ")";
		}
		return strNetwork;
	}
	
	/**
	 * The name of the mobile network the phone is on now, "" when it has none.
	 */
	static String getNetworkOperator() {
		TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm == null ? null : tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}

	/**
	*measure value in kbps or Mbps
	*/
	public static String getmeasurevalue(float nmeasurevaluedisplay) {
		// For example, 850 gives "850.0kbps", and 2500 becomes 2.5, giving "2.5Mbps".
		String nFormatedmeasurevalue = "";
		if (nmeasurevaluedisplay < 1000) {
			nFormatedmeasurevalue = nmeasurevaluedisplay + "kbps";

		} else if (nmeasurevaluedisplay >= 1000) {

			nFormatedmeasurevalue = roundScale2(nmeasurevaluedisplay / 1000)
					+ "Mbps";
		}

		return nFormatedmeasurevalue;
	}

	/**
	 * round scale with 2 values after decimal point
	 */
	private static double roundScale2(double d) {
		// Math.rint rounds to the nearest integer, with halves going to the even neighbour.
		return Math.rint(d * 100) / 100;
	}

	/** Vertical offset of a result bubble on the map: the map overlays' offset for this screen. */
	static int getDisplayDensity() {
		return MapViewOverlay.getOverlayOffset();
	}

	/** Offsets of the share bar beside a result bubble: the map overlays' offsets for this screen. */
	static int[] getDisplayDensityForFeedback() {
		return MapViewOverlay.getOverlayOffsetForFeedback();
	}
}
