/*
 * Holds one shared set of platform accessors (telephony, Wi-Fi, a clock and traffic counters) that
 * other code reads through static getters. A Builder collects any injected implementations, and
 * build fills each missing one with a default, wrapping system services from the given Context. It
 * then stores the result as the shared instance. The getters read that instance, so a build must
 * run before any of them is called.
 */
package com.tm.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tm.util.Clock;
import com.tm.util.IClock;

public final class AndroidRE {
	
	final ITelephonyManager mTelManager;
	final IWifiManager mWifiManager;
	final IClock mclock;
	final ITrafficStats mTrafficStats;
	
	// Shared instance, set once by Builder.build() or replaced by Builder.build_Test()
	static AndroidRE sARE = null;
	
	private static AndroidRE createInstance(Builder _builder) { 
		// Once an instance exists, later build calls return it unchanged and the new builder's
		// values are ignored.
		if (sARE==null){
			sARE = new AndroidRE(_builder);
		}
		return sARE;			
	}
	
	/**
	 * Always replaces the shared instance, so a later test build takes effect.
	 */
	private static AndroidRE createInstance_Test(Builder _builder) { 
		sARE = new AndroidRE(_builder);
		return sARE;			
	}
	
	private AndroidRE(Builder _builder){
	
		this.mTelManager 	= _builder.mTelManager;
		this.mWifiManager	= _builder.mWifiManager;
		this.mclock			= _builder.mclock; 
		this.mTrafficStats	= _builder.mTrafficStats;	
	}
	
	/**
	 * @return the clock
	 */
	public static IClock getClock() {
		// Throws NullPointerException if no build has run yet.
		return sARE.mclock;
	}

	/**
	 * @return the telManager
	 */
	public static ITelephonyManager getTelephonyManager() {
		return sARE.mTelManager;
	}
	
	public static IWifiManager getWifiManager() {
		return sARE.mWifiManager;
	}


	public static ITrafficStats getTrafficStats() {
		return sARE.mTrafficStats;		
	}

	public static class Builder{
		
		private ITelephonyManager mTelManager = null;
		private IWifiManager mWifiManager = null;
		private IClock mclock = null; 
		private ITrafficStats mTrafficStats = null;
			
		public Builder() {
			super();
		}	
		
		public Builder setClock(IClock _clock){
			mclock=_clock;
			return this;
		}
		
		public Builder setWifiManager(IWifiManager _wifimanager) {
			this.mWifiManager = _wifimanager;
			return this;
		}

		public Builder setTelephonyManager(ITelephonyManager _telephonyManager){
			this.mTelManager = _telephonyManager;
			return this;		
		}
		
		public Builder setTrafficStats(ITrafficStats _trafficStats) {
			this.mTrafficStats = _trafficStats;
			return this;	
		}

		public AndroidRE build(Context _ctx){	 

			
			// With a null Context, telephony and Wi-Fi stay null unless set on the builder, while
			// the clock and traffic stats are always defaulted.
			if (mTelManager==null && _ctx!=null){
				final TelephonyManager tmanager = (TelephonyManager) _ctx.getSystemService( Context.TELEPHONY_SERVICE );
				
				mTelManager= new TelephonyManagerRO(tmanager);
			}
			
			if (mWifiManager==null && _ctx!=null){
				final WifiManager wmanager = (WifiManager) _ctx.getSystemService( Context.WIFI_SERVICE);
				
				mWifiManager= new WifiManagerRO(wmanager);
			}
			

			if (mclock==null){
				mclock = new Clock();
			}

			if (mTrafficStats==null)
				mTrafficStats = new TrafficStatsRO();
			
			
			// Builder fields are filled in place, so reusing the same builder keeps these
			// defaults.
			return AndroidRE.createInstance(this);

		} 
		
		/**
		 * Same defaulting as build, but the result always replaces the shared instance.
		 */
		public AndroidRE build_Test(Context _ctx){	 
		
			
			if (mTelManager==null && _ctx!=null){
				final TelephonyManager tmanager = (TelephonyManager) _ctx.getSystemService( Context.TELEPHONY_SERVICE );
				
				mTelManager= new TelephonyManagerRO(tmanager);
			}
			
			if (mWifiManager==null && _ctx!=null){
				final WifiManager wmanager = (WifiManager) _ctx.getSystemService( Context.WIFI_SERVICE);
				
				mWifiManager= new WifiManagerRO(wmanager);
			}

			if (mclock==null){
				mclock = new Clock();
			}

			if (mTrafficStats==null)
				mTrafficStats = new TrafficStatsRO();
			
			
			return AndroidRE.createInstance_Test(this);

		} 
	}
}
