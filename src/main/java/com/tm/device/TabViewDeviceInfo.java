/*
 * Builds a tabbed screen in which each tab hosts a ViewDeviceInfo activity; the selector and
 * sub-selector extras on each tab's intent tell that activity what to display. The selector read
 * from the launching intent picks the tab set. The network set has one tab for each directory
 * under /sys/class/net/. The software set has three tabs: application, package and locale. Any
 * other value, including a missing one, gives the battery, wireless and location tabs.
 */
package com.tm.device;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.tm.view.R;

import java.io.File;
import java.util.List;

public class TabViewDeviceInfo extends TabActivity {

	/**
	 * Intent extra keys, read here from the launching intent and passed on to each tab's
	 * ViewDeviceInfo intent.
	 */
	public static final String EXTRA_SELECTOR = "com.tm.device.tabviewdevice.contentselector";
	public static final String EXTRA_SUBSELECTOR = "com.tm.device.tabviewdevice.contentsubselector";
	public static final String APP_START = "TabViewDeviceInfoStart";

	/**
	 * Top-level selector values. Any value other than network or software produces the device
	 * tabs.
	 */
	public static final int ID_SELECTOR_DEVICE = 1;
    public static final int ID_SELECTOR_NETWORK = 2;
    public static final int ID_SELECTOR_SOFTWARE = 3;

    /**
     * Sub-selectors are numbered from 101 for device and from 301 for software, so the hundreds
     * digit matches the selector value.
     */
    public static final int ID_SUBSELECTOR_DEVICE_BATTERY = 101;
    public static final int ID_SUBSELECTOR_DEVICE_WIRELESS = 102;
    public static final int ID_SUBSELECTOR_DEVICE_LOCATION = 103;
    public static final int ID_SUBSELECTOR_DEVICE_MEMORY = 104;

    public static final int ID_SUBSELECTOR_SOFTWARE_APPLICATION_INFO = 301;
    public static final int ID_SUBSELECTOR_SOFTWARE_PACKAGE_INFO = 302;
    public static final int ID_SUBSELECTOR_SOFTWARE_LOCALE_INFO = 303;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;            // Resusable TabSpec for each tab

        // A missing extra defaults to the device tabs.
        final int iSelector = getIntent().getIntExtra(EXTRA_SELECTOR, ID_SELECTOR_DEVICE);
        
        switch (iSelector) {
        	case ID_SELECTOR_NETWORK:
    	        setTitle(R.string.evnedex_interface_status);
        		// One tab for each directory returned. The interface name serves as both tag and
        		// label, and the absolute path is passed so the child view knows which directory
        		// to use. If no directories are found, no tabs are added.
        		final List<File> myFiles = ToolsDeviceTrafficCounter.getDirectories("/sys/class/net/");
        		for (File f : myFiles) {
        			String sInterface = f.getName();
        	        String sPath = f.getAbsolutePath();
        			Intent intent = new Intent().setClass(this, com.tm.device.ViewDeviceInfo.class);
        			intent.putExtra(EXTRA_SELECTOR, iSelector);
        			intent.putExtra("com.tm.device.path", sPath);
        			intent.putExtra("com.tm.device.interface", sInterface);
        	        spec = tabHost.newTabSpec(sInterface).setIndicator(sInterface, getResources().getDrawable(android.R.drawable.ic_dialog_info)).setContent(intent);
        			tabHost.addTab(spec);
        		}
        	break;
        	
        	case ID_SELECTOR_SOFTWARE:
        		setTitle("Applications and Packages");
                // The three tabs differ only in sub-selector and label; sKey serves as both the
                // tab tag and the indicator text.
                String sKey = "ApplicationInfo";
    	        Intent intent = new Intent().setClass(this, com.tm.device.ViewDeviceInfo.class);
    			intent.putExtra(EXTRA_SELECTOR, ID_SELECTOR_SOFTWARE);
    			intent.putExtra(EXTRA_SUBSELECTOR, ID_SUBSELECTOR_SOFTWARE_APPLICATION_INFO);
    	        spec = tabHost.newTabSpec(sKey).setIndicator(sKey, getResources().getDrawable(android.R.drawable.star_big_off)).setContent(intent);
    			tabHost.addTab(spec);
    			
                sKey = "PackageInfo";
    	        intent = new Intent().setClass(this, com.tm.device.ViewDeviceInfo.class);
    			intent.putExtra(EXTRA_SELECTOR, ID_SELECTOR_SOFTWARE);
    			intent.putExtra(EXTRA_SUBSELECTOR, ID_SUBSELECTOR_SOFTWARE_PACKAGE_INFO);
    	        spec = tabHost.newTabSpec(sKey).setIndicator(sKey, getResources().getDrawable(android.R.drawable.star_big_off)).setContent(intent);
    			tabHost.addTab(spec);

                sKey = "LocaleInfo";
    	        intent = new Intent().setClass(this, com.tm.device.ViewDeviceInfo.class);
    			intent.putExtra(EXTRA_SELECTOR, ID_SELECTOR_SOFTWARE);
    			intent.putExtra(EXTRA_SUBSELECTOR, ID_SUBSELECTOR_SOFTWARE_LOCALE_INFO);
    	        spec = tabHost.newTabSpec(sKey).setIndicator(sKey, getResources().getDrawable(android.R.drawable.star_big_off)).setContent(intent);
    			tabHost.addTab(spec);
        	break;

        	default:
    	        // Also reached for unknown selector values; tab labels come from string resources,
    	        // so they follow the device language.
    	        setTitle(R.string.evnedex_device_status);
                sKey = getResources().getString(R.string.evnedex_device_tabicon_battery);
    	        intent = new Intent().setClass(this, com.tm.device.ViewDeviceInfo.class);
    			intent.putExtra(EXTRA_SELECTOR, ID_SELECTOR_DEVICE);
    			intent.putExtra(EXTRA_SUBSELECTOR, ID_SUBSELECTOR_DEVICE_BATTERY);
    	        spec = tabHost.newTabSpec(sKey).setIndicator(sKey, getResources().getDrawable(R.drawable.stat_sys_battery_charge_anim4)).setContent(intent);
    			tabHost.addTab(spec);
    		
                sKey = getResources().getString(R.string.evnedex_device_tabicon_wireless);
    	        intent = new Intent().setClass(this, com.tm.device.ViewDeviceInfo.class);
    			intent.putExtra(EXTRA_SELECTOR, ID_SELECTOR_DEVICE);
    			intent.putExtra(EXTRA_SUBSELECTOR, ID_SUBSELECTOR_DEVICE_WIRELESS);
    	        spec = tabHost.newTabSpec(sKey).setIndicator(sKey, getResources().getDrawable(R.drawable.stat_sys_signal_3)).setContent(intent);
    			tabHost.addTab(spec);
    				
                sKey = getResources().getString(R.string.evnedex_device_tabicon_location);
    	        intent = new Intent().setClass(this, com.tm.device.ViewDeviceInfo.class);
    			intent.putExtra(EXTRA_SELECTOR, ID_SELECTOR_DEVICE);
    			intent.putExtra(EXTRA_SUBSELECTOR, ID_SUBSELECTOR_DEVICE_LOCATION);
    	        spec = tabHost.newTabSpec(sKey).setIndicator(sKey, getResources().getDrawable(android.R.drawable.star_big_off)).setContent(intent);
    			tabHost.addTab(spec);
    		}
        }
    /**
     * Returns a placeholder TextView that names the tag; the tabs built in onCreate take their
     * content from intents instead.
     */
    public View createTabContent(String tag) {
        final TextView tv = new TextView(this);
        tv.setText("Content for tab with tag " + tag);
        return tv;
    }
}
