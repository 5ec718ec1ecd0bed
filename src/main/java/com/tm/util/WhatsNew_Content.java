/*
 * Builds the fixed, ordered list of What's New entries that the adapter shows. The constructor
 * fills the list at once from the application context and string resources. The list order is the
 * display order, newest version first. Only the first entry of each version group gets a section
 * name, which getAppName forms from the app name and version. The TM Plus configuration adds one
 * extra 5.3 entry and moves the 5.3 header onto it.
 */
package com.tm.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.tm.activities.QualityActivity;
import com.tm.activities.SettingsActivity;
import com.tm.monitoring.TMCoreMediator;
import com.tm.speedtest.HistoryMapView;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.List;

public class WhatsNew_Content {
	
	Context ctx;
	List<WhatsNew_Entry> mEntries;
	/**
	 * Scratch reference reassigned for each entry before it is added to mEntries.
	 */
	WhatsNew_Entry mEntry;
	
	public WhatsNew_Content()
	{
		init();
	}
	
	private void init()
	{
		ctx = TMCoreMediator.getAppContext();
		Resources res = ctx.getResources();
		//TMPlus Version?
		boolean isTMPlus = TMCoreMediator.getTMConfiguration().isTMPlus();
		mEntries = new ArrayList<WhatsNew_Entry>();
		
		// Version 5.4
		mEntry = new WhatsNew_Entry();
		mEntry.setSectionName(getAppName("5.4"));
		mEntry.setImageResource(R.drawable.screenshot_whats_new_5_4_whats_new_360_600);
		mEntry.setTitle(res.getString(R.string.evnedex_whats_new_5_4_whats_new_view_title));
		mEntry.setSummary(res.getString(R.string.evnedex_whats_new_5_4_whats_new_view_summary));
		mEntry.setAction(new Intent(ctx, SettingsActivity.class));
		mEntries.add(mEntry);

		mEntry = new WhatsNew_Entry();
		mEntry.setTitle(res.getString(R.string.evnedex_whats_new_5_4_speed_notification_title));
		mEntry.setSummary(res.getString(R.string.evnedex_whats_new_5_4_speed_notification_summary));
		Intent startIntent = new Intent(ctx, SettingsActivity.class);
		// The Settings screen receives a launch mode and the preference group to open, so the tap
		// lands on the speed test category.
		startIntent.putExtra("LAUNCH_MODE", 17);
		startIntent.putExtra(SettingsActivity.sIntentPreferenceGroupExtra, "PREFKEY_SPEEDTEST_CATEGORY");	
		mEntry.setAction(startIntent);
		mEntries.add(mEntry);

		// Only TM Plus gets the network monitor entry, which then carries the 5.3 section header.
		if (isTMPlus)
		{
			// Version 5.3
			mEntry = new WhatsNew_Entry();
			mEntry.setSectionName(getAppName("5.3"));
			mEntry.setImageResource(R.drawable.screenshot_whats_new_5_3_incidents_360_600);
			mEntry.setTitle(res.getString(R.string.evnedex_whats_new_5_3_netmonitor_title));
			mEntry.setSummary(res.getString(R.string.evnedex_whats_new_5_3_netmonitor_summary));
			mEntry.setAction(new Intent(ctx, QualityActivity.class));
			mEntries.add(mEntry);			
		}

		mEntry = new WhatsNew_Entry();
		// Without TM Plus the maps entry is first in the 5.3 group, so it takes the header
		// instead.
		if (!isTMPlus)
			mEntry.setSectionName(getAppName("5.3"));

		mEntry.setImageResource(R.drawable.screenshot_whats_new_5_3_mapview_360_600);
		mEntry.setTitle(res.getString(R.string.evnedex_whats_new_5_3_maps_title));
		mEntry.setSummary(res.getString(R.string.evnedex_whats_new_5_3_maps_summary));
		mEntry.setAction(new Intent(ctx, HistoryMapView.class));
		mEntries.add(mEntry);

		// No image and no action, so the adapter hides the thumbnail and the arrow for this entry.
		mEntry = new WhatsNew_Entry();
		mEntry.setTitle(res.getString(R.string.evnedex_whats_new_5_3_bugfix_title));
		mEntry.setSummary(res.getString(R.string.evnedex_whats_new_5_3_bugfix_entries));
		mEntries.add(mEntry);


		/** new items should be added to the top of the list !! **/
	}
	
	/**
	 * Appends " v" and the version to app_name, or to app_plus_name on TM Plus; for example, "5.4"
	 * gives the chosen name followed by " v5.4".
	 */
	private String getAppName(String version)
	{
		String appName = ctx.getResources().getString(R.string.app_name)+" v"+version;
		if (TMCoreMediator.getTMConfiguration().isTMPlus())
		{
			appName = ctx.getResources().getString(R.string.app_plus_name)+" v"+version;
		}	
		return appName;
	}
	
	/**
	 * Returns the list built in init itself, not a copy.
	 */
	public List<WhatsNew_Entry> getEntries()
	{
		return mEntries;
	}
}
