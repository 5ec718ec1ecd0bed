/*
 * Builds the location traffic view. Traffic for four location indexes is read from a
 * LocTrafficMediator for the period chosen in preferences, and SummaryBarView draws a summary bar.
 * One row per location is then added with its name, its share of the total and a coloured bar.
 * setViews drives all of this and must run before getScaling returns stored values, because the
 * static percent map is created and refilled in displayingLocations. That map is shared by all
 * instances and replaced on every rendering.
 */
package com.tm.usage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.activities.SettingsActivity;
import com.tm.gui.SummaryBarView;
import com.tm.location.LocTrafficMediator;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.Utils;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UsageLocation {
	/**
	 * ConnectionType values for setViews; any value other than MOBILE takes the Wi-Fi branch.
	 */
	public static final int MOBILE = 0;
	public static final int WIFI = 1;
	/**
	 * Set in setViews from the application context and used later by the settings click listeners.
	 */
	private Context ctx;
	private LocTrafficMediator mLocTraffic;

	private DecimalFormat mformatter;
	/**
	 * Static map from row index to the truncated integer percent drawn for that location.
	 */
	private static SparseIntArray ScalingForLocation;
	
   public UsageLocation() {
	  // Up to two decimals without trailing zeros, with a dot separator on every locale: 33.333
	  // gives "33.33" and 60.0 gives "60".
	  mformatter   = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));	
   }
   
	/**
	 * Returns -1 before any rows have been built; after that, the stored percent, or 100 for an
	 * index that has none, which is every index when the last total was zero.
	 */
	public static int getScaling(int id) {
		Integer res = -1;
		if (ScalingForLocation != null) { 
			res = ScalingForLocation.get(Integer.valueOf(id), Integer.valueOf(100));
		}
		return res;
	}
	public void setViews(RelativeLayout parent, LocTrafficMediator _mLocTraffic, int ConnectionType) {
		ctx = TMCoreMediator.getAppContext();
		mLocTraffic = _mLocTraffic;

		TextView tvCurrentLocation = (TextView) parent.findViewById(R.id.data_current_location);
		Resources res = ctx.getResources();
		String[] period = res.getStringArray(R.array.evnedex_loc_traffic);
	
		// The current-location label reads period before getLocationNames appends suffixes, so it
		// shows the plain name; getState indexes the array.
		tvCurrentLocation.setText("("+ ctx.getString(R.string.evnedex_loc_current_short) +": "+  period[mLocTraffic.getState()] +")");

		String[] locationNames = getLocationNames(period);

		long[] trafficValuesWifi = new long[4];
		long[] trafficValuesMobile = new long[4];
		getTrafficContainer(trafficValuesWifi, trafficValuesMobile);
		long totalBytesMobile = getTotalTrafficMobile();
		long totalBytesWifi = getTotalTrafficWifi();

		LinearLayout rlt = (LinearLayout) parent.findViewById(R.id.summary_bar_location_traffic);
		SummaryBarView sBF = new SummaryBarView();
		if (ConnectionType == MOBILE) {
			sBF.getSummaryLocationBarForMobile(trafficValuesMobile, totalBytesMobile, rlt);
			RelativeLayout ll = (RelativeLayout) parent.findViewById(R.id.locations);
			int[] colorsForSummary = sBF.getColorsForMobileSummary();
			int[] bgcolorsForSummary = sBF.getBackgroundColorsForMobileSummary();
			
			displayingLocations(trafficValuesMobile, totalBytesMobile, locationNames, colorsForSummary, bgcolorsForSummary, ll);
		} else {
			sBF.getSummaryLocationBarForWifi(trafficValuesWifi, totalBytesWifi, rlt);
			RelativeLayout ll = (RelativeLayout) parent.findViewById(R.id.locations);
			int[] colorsForSummary = sBF.getColorsForWifiSummary();
			int[] bgcolorsForSummary = sBF.getBackgroundColorsForWifiSummary();
			 
			displayingLocations(trafficValuesWifi, totalBytesWifi, locationNames, colorsForSummary, bgcolorsForSummary, ll);
		}
	}

	/**
	 * Changes entries 1 and 2 of the passed array in place, appending the configured value in
	 * brackets or a not-configured note, and returns the same array.
	 */
	private String[] getLocationNames(String[] period) {
		if (mLocTraffic.isHOME()) {
			period[1] += " [" + mLocTraffic.getHOME() + "]";
		} else {
			period[1] += " - "+ ctx.getString(R.string.evnedex_loc_not_configured) ;
		}

		if (mLocTraffic.isWORK()) {
			period[2] += " [" + mLocTraffic.getWORK() + "]";
		} else {
			period[2] += " - "+ ctx.getString(R.string.evnedex_loc_not_configured) ;
		}

		return period;
	}

	private void getTrafficContainer(long[] trafficValuesWifi, long[] trafficValuesMobile) {
		// Each getTraffic call reads the aggregation preference again; indexes 0 to 3 fill the
		// matching slots for both connection types.
		Traffic_Entry traffic = getTraffic(0);

		trafficValuesWifi[0] = traffic.wifiRxBytes + traffic.wifiTxBytes;
		trafficValuesMobile[0] = traffic.mobileRxBytes + traffic.mobileTxBytes;
		traffic = getTraffic(1);

		trafficValuesWifi[1] = traffic.wifiRxBytes + traffic.wifiTxBytes;
		trafficValuesMobile[1] = traffic.mobileRxBytes + traffic.mobileTxBytes;

		traffic = getTraffic(2);
		trafficValuesWifi[2] = traffic.wifiRxBytes + traffic.wifiTxBytes;
		trafficValuesMobile[2] = traffic.mobileRxBytes + traffic.mobileTxBytes;

		traffic = getTraffic(3);
		trafficValuesWifi[3] = traffic.wifiRxBytes + traffic.wifiTxBytes;
		trafficValuesMobile[3] = traffic.mobileRxBytes + traffic.mobileTxBytes;

	}

	private long getTotalTrafficWifi() {
		Traffic_Entry traffic = getTraffic(0);
		long totalTraffic = traffic.wifiRxBytes + traffic.wifiTxBytes;

		traffic = getTraffic(1);
		totalTraffic += traffic.wifiRxBytes + traffic.wifiTxBytes;

		traffic = getTraffic(2);
		totalTraffic += traffic.wifiRxBytes + traffic.wifiTxBytes;

		traffic = getTraffic(3);
		totalTraffic += traffic.wifiRxBytes + traffic.wifiTxBytes;

		// When the four locations sum to zero, the SummaryBarView total is used instead, so each
		// location shows 0 % against it; if that total is also zero, no rows are drawn.
		if (totalTraffic == 0) {
			SummaryBarView sBf = new SummaryBarView();
			totalTraffic = sBf.getTotalBytesWifi();
		}
		return totalTraffic;
	}

	private long getTotalTrafficMobile() {
		Traffic_Entry traffic = getTraffic(0);
		long totalTraffic = traffic.mobileRxBytes + traffic.mobileTxBytes;
		traffic = getTraffic(1);
		totalTraffic += traffic.mobileRxBytes + traffic.mobileTxBytes;

		traffic = getTraffic(2);
		totalTraffic += traffic.mobileRxBytes + traffic.mobileTxBytes;

		traffic = getTraffic(3);
		totalTraffic += traffic.mobileRxBytes + traffic.mobileTxBytes;

		if (totalTraffic == 0) {
			SummaryBarView sBf = new SummaryBarView();
			totalTraffic = sBf.getTotalBytesMobile();
		}
		return totalTraffic;
	}

	/**
	 * PREF_TRAFFIC_AGGREGATION "0" (the default) selects the current month, starting on
	 * PREF_STARTDAY_MONTH (default 0). "1" selects today. Any other value selects the week,
	 * starting on PREF_STARTDAY_WEEK plus one, so a stored 0 is passed as 1.
	 */
	private Traffic_Entry getTraffic(int _type) {
		SharedPreferences prefs = LocalPreferences.getSharedPreferences();
		String value = prefs.getString("PREF_TRAFFIC_AGGREGATION", "0");
		Traffic_Entry traffic = new Traffic_Entry();
		if (value.equals("0")) {
			int startday = prefs.getInt("PREF_STARTDAY_MONTH", 0);
			traffic = mLocTraffic.get_currentMonth(startday, _type);
		} else if (value.equals("1")) {
			traffic = mLocTraffic.getTotal_Today(_type);
		} else {
			int startday = prefs.getInt("PREF_STARTDAY_WEEK", 0) + 1;
			traffic = mLocTraffic.getTotal_Week(startday, _type);
		}

		return traffic;
	}

	private void displayingLocations(long[] trafficValues, long totalTraffic, String[] locationNames, int[] colors, int[] bgColors, RelativeLayout ll) {
			// initialisation
			float scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
			// Created on the first call and cleared on later ones, so getScaling reflects only the
			// latest rendering.
			if (ScalingForLocation == null) {
				ScalingForLocation = new SparseIntArray(4);
			} else {
				ScalingForLocation.clear();
			}
		
			
		if (totalTraffic > 0) {
			for (int i = 0; i < trafficValues.length; i++) {
				View view = LayoutInflater.from(ctx).inflate(R.layout.elem_usage_location_bar_entry, ll, false);
				
				addSettings(ll, i, view);
				TextView tv1 = (TextView) view.findViewById(R.id.txt_usage_bar1);
				tv1.setText(locationNames[i]);
	
				TextView tv2 = (TextView) view.findViewById(R.id.txt_usage_bar2);
				// Values {600, 300, 100, 0} with a total of 1000 show "60 % ", "30 % ", "10 % "
				// and "0 % ". The map stores the truncated int, so 33.33 becomes 33.
				double percent = 100d * (double) trafficValues[i] / totalTraffic;
				tv2.setText(mformatter.format(percent) + " % ");
	
				View bar = view.findViewById(R.id.usage_bar_location);
				bar.setBackgroundColor(colors[i]);
				Integer tag = i;
				bar.setTag(tag);
		
				ScalingForLocation.put(tag, Integer.valueOf((int) percent));

				View barBackground = view.findViewById(R.id.usage_bar_background);
				barBackground.setBackgroundColor(bgColors[i]);
	
				view.setId(i+1); // lets the next entry be placed below this one
	
			
				/*
				 * setup the layout params and add the view
				 */
				RelativeLayout.LayoutParams lparams;
				// Labels longer than 40 characters get a row twice the height of the others.
				if (tv1.getText().length()>40) {
					int displayHeigthPx = (int) Utils.getHeightInPx(60);
					lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displayHeigthPx);
				} else {
					int displayHeigthPx = (int) Utils.getHeightInPx(30);
					lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displayHeigthPx);
				}
				// Row i has id i+1, so the rule refers to the previous row's id; the first row has
				// no BELOW rule and sits at the top. Every row gets a top margin of 10 scaled by
				// the display density.
				if (i > 0) {
					lparams.addRule(RelativeLayout.BELOW, view.getId()-1);// rule to position the view below the previous one
					lparams.setMargins(0, (int)(10 * scaledDensity), 0, 0);
					ll.addView(view, lparams);
				} else {
					lparams.setMargins(0, (int)(10 * scaledDensity), 0, 0);
					ll.addView(view, lparams);
				}
			}   // end: for-loop
		} // end: if (totalTraffic > 0) 
	}

	private void addSettings(RelativeLayout ll, int i, View view) {
	
		// Only rows 1 and 2 get a working settings icon, which opens SettingsActivity at the
		// location traffic preference with launch mode 15 or 16; every other row hides it.
		ImageView settings = (ImageView) view.findViewById(R.id.settings);
		
		if (i == 1) {
	
			settings.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent startIntent = new Intent(ctx, SettingsActivity.class);
					startIntent.putExtra(SettingsActivity.sIntentPreferenceGroupExtra, "PREFKEY_TRAFFIC_CATEGORY");
					startIntent.putExtra(SettingsActivity.sIntentPreferenceExtra, "LOCATION_TRAFFIC");
					startIntent.putExtra("LAUNCH_MODE", 15);
					// Needed because ctx is the application context rather than an Activity.
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(startIntent);
				}
			});
	
			
		} else if (i == 2) {
		
			settings.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent startIntent = new Intent(ctx, SettingsActivity.class);
					startIntent.putExtra(SettingsActivity.sIntentPreferenceGroupExtra, "PREFKEY_TRAFFIC_CATEGORY");
					startIntent.putExtra(SettingsActivity.sIntentPreferenceExtra, "LOCATION_TRAFFIC");
					startIntent.putExtra("LAUNCH_MODE", 16);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(startIntent);
				}
			});
			
		} else {
			ImageView settingsImage = (ImageView) view.findViewById(R.id.settings);
			settingsImage.setVisibility(View.GONE);
		}
	}
}
