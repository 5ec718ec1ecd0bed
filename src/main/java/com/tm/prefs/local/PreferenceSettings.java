/*
 * Builds and runs a settings screen for traffic limits, which on the TMPlus configuration also
 * covers voice, SMS, engineering and friendly-user settings, all kept in one private
 * SharedPreferences file. onCreate inflates the XML sections, binds their preferences to fields,
 * may open a limit sub-screen named by the launching intent, hides the collapsible entries and
 * attaches click toggles that show or hide them. onResume writes summaries and row layouts from
 * the stored values and registers this activity as change listener. Each change callback updates
 * what its key affects, asks the monitor to re-check that limit and rebuilds the section headers.
 * Fields for the TMPlus-only sections stay null otherwise, so every use of them sits behind the
 * same configuration check.
 */
package com.tm.prefs.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMSms;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity is also its own preference-change listener. It registers in onResume and
 * unregisters only in onDestroy, so it keeps receiving callbacks while paused or stopped.
 */
public class PreferenceSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Values of the LAUNCH_MODE intent extra, read in openChildPrefs. Values 1 to 4 open a traffic
	 * limit sub-screen; LAUNCH_DEFAULT, or any value no branch matches, leaves the top-level
	 * screen as it is.
	 */
	public static final int LAUNCH_DEFAULT = 0;
	public static final int LAUNCH_MONTH = 1;
	public static final int LAUNCH_WEEK = 2;
	public static final int LAUNCH_DAY = 3;
	public static final int LAUNCH_CUSTOM = 4;
	/**
	 * Intent extra key. A caller puts one of the LAUNCH_* ints under it, and a missing extra reads
	 * as LAUNCH_DEFAULT.
	 */
	public static final String LAUNCH_MODE = "LAUNCH_MODE";
	
	/**
	 * Voice counterparts 5 to 8; the screens they name are inflated only on the TMPlus
	 * configuration.
	 */
	public static final int LAUNCH_MONTH_VOICE = 5;
	public static final int LAUNCH_WEEK_VOICE = 6;
	public static final int LAUNCH_DAY_VOICE = 7;
	public static final int LAUNCH_CUSTOM_VOICE = 8;
	
	/**
	 * SMS counterparts 9 to 12, under the same TMPlus condition as the voice values.
	 */
	public static final int LAUNCH_MONTH_SMS = 9;
	public static final int LAUNCH_WEEK_SMS = 10;
	public static final int LAUNCH_DAY_SMS = 11;
	public static final int LAUNCH_CUSTOM_SMS = 12;
	
	private static final String TAG = "PreferenceSettings";
	/**
	 * Monitor last fetched by a check*Limit method. It is fetched again from TMCoreMediator on
	 * every check, and while it is null no check runs.
	 */
	TMMonitor monitor;
	TMSms tmSms;
	/**
	 * Handle on the same file the PreferenceManager is pointed at in addPreferences. Reads here
	 * therefore see what the preference widgets persist, and the change listener is registered on
	 * this handle.
	 */
	SharedPreferences mSharedPrefs;
  	
	/**
	 * Visibility state of each collapsible block. True means the block's entries are currently
	 * removed from their group, so the next click on the header adds them back. initViews sets
	 * these to true after it hides the entries.
	 */
	boolean bTogglePlanTraffic;
	boolean bToggleViewTraffic;
	boolean bToggleTrafficPlanVoice;
	boolean bToggleTrafficViewVoice;
	
	/**
	 * Voice and SMS toggle flags, with the same true-means-hidden rule; initViews sets them only
	 * on TMPlus.
	 */
	boolean bTogglePlanVoice;
	boolean bToggleViewVoice;
	boolean bTogglePlanSMS;
	boolean bToggleViewSMS;
	/**
	 * The fields below are filled by key lookups in the link* methods and cast to the declared
	 * class. Each key in the XML must use a matching preference type, or the cast throws
	 * ClassCastException. A key missing from the inflated tree leaves its field null.
	 */
	private ConfigurationDialogSMS mStartDaySMS;
	private ConfigurationDialogSMS mStartWeekSMS;
	ConfigurationDialogVoice mStartDayVoice;
	private ConfigurationDialogSMS mStartDay_Custom_SMS;
	private ConfigurationDialogSMS mSMSLimit_Month;
	private ConfigurationDialogSMS mSMSLimit_Week;
	private ConfigurationDialogSMS mSMSLimit_Custom;
	private ConfigurationDialogSMS mSMSLimit_Day;
	private PreferenceScreen mPlanSMS;
	private PreferenceScreen mMonthLimitSMS;
	private PreferenceScreen mDayLimitSMS;
	private PreferenceScreen mSetSMS;
	private PreferenceScreen mViewSMS;
	private Preference mClearDataSMS;
	Preference mExportSMS;
	private PreferenceScreen mWeekLimitSMS;
	private PreferenceScreen mCustomLimitSMS;
	ConfigurationDialogVoice mStartWeekVoice;
	private ConfigurationDialogSMS mNumberDay_Custom_SMS;
	private Preference mMonth_limitreached_SMS;
	private Preference mWeek_limitreached_SMS;
	private Preference mDay_limitreached_SMS;
	private Preference mCustom_limitreached_SMS;
	private ListPreference mAggregationPeriodSMS;
	/**
	 * Traffic dialogs for start days, custom day count and the four limits. Their summaries are
	 * written from stored ints and longs in setTrafficSummaries and in the change handler.
	 */
	ConfigurationDialog mStartDay;
	ConfigurationDialog mStartWeek;
	ConfigurationDialog mStartDay_Custom;
	ConfigurationDialog mNumberDay_Custom;
	PreferenceScreen mPlanTraffic;
	PreferenceScreen mMonthLimit;
	PreferenceScreen mDayLimit;
	PreferenceScreen mSetTraffic;
	PreferenceScreen mViewTraffic;
	Preference mClearDataTraffic;
	Preference mExportTraffic;
	PreferenceScreen mWeekLimit;
	PreferenceScreen mCustomLimit;
	
	PreferenceScreen mPlanVoice;
	PreferenceScreen mMonthLimitVoice;
	PreferenceScreen mDayLimitVoice;
	PreferenceScreen mSetVoice;
	PreferenceScreen mViewVoice;
	Preference mClearDataVoice;
	Preference mExportVoice;
	PreferenceScreen mWeekLimitVoice;
	PreferenceScreen mCustomLimitVoice;
	ConfigurationDialogVoice mNumberDay_Custom_Voice;
	ConfigurationDialog mTrafficLimit_Month;
	ConfigurationDialog mTrafficLimit_Day;
	ConfigurationDialog mTrafficLimit_Week;
	ConfigurationDialog mTrafficLimit_Custom;
	ConfigurationDialogVoice mVoiceLimit_Month;
	ConfigurationDialogVoice mVoiceLimit_Day;
	ConfigurationDialogVoice mVoiceLimit_Week;
	ConfigurationDialogVoice mVoiceLimit_Custom;
	/**
	 * Limit-reached rows. Each summary shows the stored timestamp of the matching limit,
	 * formatted, and the set*Limit methods enable a row only while its limit is enabled.
	 */
	Preference mMonth_limitreached_voice;
	Preference mWeek_limitreached_voice;
	Preference mDay_limitreached_voice;
	Preference mCustom_limitreached_voice;
	Preference mMonth_limitreached;
	Preference mWeek_limitreached;
	Preference mDay_limitreached;
	ConfigurationDialogVoice mStartDay_Custom_Voice;
	Preference mCustom_limitreached;
	/**
	 * List preferences that store their choice as a string index into a resource array. The
	 * summary code parses that string with Integer.parseInt and uses it as an index.
	 */
	ListPreference mAggregationPeriod;
	ListPreference mTrafficSort;
	ListPreference mAggregationPeriodVoice;
	/**
	 * Voice entry whose summary is two LocalPreferences values joined by a slash. It is hidden and
	 * shown together with the voice plan block.
	 */
	Preference mTiming;
	Preference mUserName;
	CheckBoxPreference mAuthentication;
	/**
	 * Engineering entries kept in fields so that setEngineeringPrefs can add them back after
	 * removeAll has emptied their group.
	 */
	Preference mSpeedtestInterval;
	Preference mSpeedtestReferencePage;
	Preference mEnableSpeedtest;
	Preference mEnableWebsitetest;
	Preference mEnableVideoTest;
	Preference mEnableManualVideoTest;
	Preference mEnableVideoHQ;
		
  
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. Preferences must be inflated before any findPreference lookup,
        // and the fields must be bound before openChildPrefs, initViews and the toggles
        // dereference them.
        super.onCreate(savedInstanceState);
        
        Context ctx = getApplicationContext();
        
        // Visual setup of the preference list: transparent cache hint, no dividers and a custom
        // selector drawable.
        getListView().setCacheColorHint(getResources().getColor(android.R.color.transparent));
        getListView().setDividerHeight(0);
        getListView().setSelector(getResources().getDrawable(R.drawable.item_selector));
        
        // Inflates the XML sections into the file named in addPreferences. This must come first,
        // because every lookup below searches this tree.
        addPreferences();
        
        // Opens the same file by name. The name must stay equal to the one in addPreferences, or
        // summaries would read a different store from the one the widgets write.
        mSharedPrefs = ctx.getSharedPreferences("com.evnedex.trafficmonitor.prefs", Context.MODE_PRIVATE);
        
    	linkPreferenceScreens();
        
    	// Runs before initViews removes entries from their groups, while every target screen is
    	// still attached to the tree.
    	openChildPrefs();
        
        // Hides the collapsible entries and sets the toggle flags to true. The toggles attached
        // next assume that starting state.
        initViews();
        
        addTrafficPlanToggle();
        addTrafficViewToggle();
        
        // The voice and SMS fields are bound only under this same check in linkPreferenceScreens,
        // so the toggles for them must stay inside it.
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
        
	        addVoicePlanToggle();
	        addVoiceViewToggle();
	        
	        addSMSPlanToggle();
	        addSMSViewToggle();
        }
    }

	/**
	 * Binds fields section by section: traffic always, the rest only on TMPlus, matching which XML
	 * files addPreferences inflated.
	 */
	private void linkPreferenceScreens() {
		linkPreferencesTrafficSection();
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
	        linkPreferencesVoiceSection();
	        linkPreferencesSMSSection();
	        linkPreferencesFriendlyUserSection();
	        linkPreferencesEngineeringSection();
        }
	}

	/**
	 * Plain Preference lookups through the activity, which searches the whole hierarchy, so no
	 * cast is needed.
	 */
	private void linkPreferencesEngineeringSection() {
		mSpeedtestInterval = findPreference("KEY_SPEEDTEST_TRIGGER");
		mSpeedtestReferencePage = findPreference("KEY_SPEEDTEST_REFERENCEPAGE");
		mEnableSpeedtest = findPreference("PREF_SET_ENABLE_SPEEDTEST");
		mEnableWebsitetest = findPreference("PREF_SET_ENABLE_WEBSITETEST");
		mEnableVideoTest = findPreference("PREF_SET_ENABLE_VIDEOTEST");
		mEnableManualVideoTest = findPreference("PREF_SET_ENABLE_MANUAL_VIDEOTEST");
		mEnableVideoHQ = findPreference("PREF_SET_VIDEO_HQ");
	}
		
	/**
	 * The enable key must name a CheckBoxPreference, since setFriendlyUserPrefs calls setChecked
	 * on it.
	 */
	private void linkPreferencesFriendlyUserSection() {
		mUserName = findPreference("PREFKEY_CUSTOMER_SET_DOMAIN");
		mAuthentication = (CheckBoxPreference) findPreference("PREFKEY_CUSTOMER_ENABLE");
	}

	/**
	 * Voice lookups go through the root screen. PreferenceGroup.findPreference also searches
	 * nested groups, so entries inside categories are found too.
	 */
	private void linkPreferencesVoiceSection() {
		mPlanVoice = (PreferenceScreen) this.getPreferenceScreen().findPreference("PLAN_VOICE");
		mMonthLimitVoice = (PreferenceScreen) this.getPreferenceScreen().findPreference("MONTH_LIMIT_SCREEN_VOICE");
		mStartDayVoice = (ConfigurationDialogVoice) this.getPreferenceScreen().findPreference("PREF_STARTDAY_MONTH_VOICE");
		mVoiceLimit_Month = (ConfigurationDialogVoice) this.getPreferenceScreen().findPreference("PREF_VOICELIMIT_MONTH");
		mMonth_limitreached_voice = findPreference("PREF_VOICELIMIT_MONTH_REACHED");
		mDayLimitVoice = (PreferenceScreen) this.getPreferenceScreen().findPreference("DAY_LIMIT_SCREEN_VOICE");
		mVoiceLimit_Day = (ConfigurationDialogVoice) this.getPreferenceScreen().findPreference("PREF_VOICELIMIT_DAY");
		mDay_limitreached_voice = findPreference("PREF_VOICELIMIT_DAY_REACHED");
		mStartWeekVoice = (ConfigurationDialogVoice) this.getPreferenceScreen().findPreference("PREF_STARTDAY_WEEK_VOICE");
		mWeekLimitVoice = (PreferenceScreen) this.getPreferenceScreen().findPreference("WEEK_LIMIT_SCREEN_VOICE");
		mVoiceLimit_Week = (ConfigurationDialogVoice) this.getPreferenceScreen().findPreference("PREF_VOICELIMIT_WEEK");
		mWeek_limitreached_voice = findPreference("PREF_VOICELIMIT_WEEK_REACHED");
		mStartDay_Custom_Voice = (ConfigurationDialogVoice) this.getPreferenceScreen().findPreference("PREF_STARTDAY_CUSTOM_VOICE");
		mNumberDay_Custom_Voice = (ConfigurationDialogVoice) this.getPreferenceScreen().findPreference("PREF_NUMBERDAY_CUSTOM_VOICE");
		mCustomLimitVoice = (PreferenceScreen) this.getPreferenceScreen().findPreference("CUSTOM_LIMIT_SCREEN_VOICE");
		mVoiceLimit_Custom = (ConfigurationDialogVoice) this.getPreferenceScreen().findPreference("PREF_VOICELIMIT_CUSTOM");
		mCustom_limitreached_voice = findPreference("PREF_VOICELIMIT_CUSTOM_REACHED");
		mSetVoice = (PreferenceScreen) this.getPreferenceScreen().findPreference("SET_VOICE_SCREEN");
		mExportVoice = this.getPreferenceScreen().findPreference("EXPORT_TRAFFIC_VOICE");
		mClearDataVoice = this.getPreferenceScreen().findPreference("CLEAR_VOICE_DATA");
		mViewVoice = (PreferenceScreen) this.getPreferenceScreen().findPreference("VIEW_VOICE");
		mAggregationPeriodVoice = (ListPreference) this.getPreferenceScreen().findPreference("PREF_VOICE_AGGREGATION");
		// Bound here with the voice section, and shown or hidden together with the voice plan
		// block.
		mTiming = findPreference("PREF_SET_TIMING_INTERVAL");
	}
	
	/**
	 * SMS lookups mirror the voice ones key for key with an _SMS suffix, but the dialogs here are
	 * ConfigurationDialogSMS.
	 */
	private void linkPreferencesSMSSection()
	{
		mPlanSMS = (PreferenceScreen) this.getPreferenceScreen().findPreference("PLAN_SMS");
		mMonthLimitSMS = (PreferenceScreen) this.getPreferenceScreen().findPreference("MONTH_LIMIT_SCREEN_SMS");
		mStartDaySMS = (ConfigurationDialogSMS) this.getPreferenceScreen().findPreference("PREF_STARTDAY_MONTH_SMS");
		mSMSLimit_Month = (ConfigurationDialogSMS) this.getPreferenceScreen().findPreference("PREF_SMSLIMIT_MONTH");
		mMonth_limitreached_SMS = findPreference("PREF_SMSLIMIT_MONTH_REACHED");
		mDayLimitSMS = (PreferenceScreen) this.getPreferenceScreen().findPreference("DAY_LIMIT_SCREEN_SMS");
		mSMSLimit_Day = (ConfigurationDialogSMS) this.getPreferenceScreen().findPreference("PREF_SMSLIMIT_DAY");
		mDay_limitreached_SMS = findPreference("PREF_SMSLIMIT_DAY_REACHED");
		mStartWeekSMS = (ConfigurationDialogSMS) this.getPreferenceScreen().findPreference("PREF_STARTDAY_WEEK_SMS");
		mWeekLimitSMS = (PreferenceScreen) this.getPreferenceScreen().findPreference("WEEK_LIMIT_SCREEN_SMS");
		mSMSLimit_Week = (ConfigurationDialogSMS) this.getPreferenceScreen().findPreference("PREF_SMSLIMIT_WEEK");
		mWeek_limitreached_SMS = findPreference("PREF_SMSLIMIT_WEEK_REACHED");
		mStartDay_Custom_SMS = (ConfigurationDialogSMS) this.getPreferenceScreen().findPreference("PREF_STARTDAY_CUSTOM_SMS");
		mNumberDay_Custom_SMS = (ConfigurationDialogSMS) this.getPreferenceScreen().findPreference("PREF_NUMBERDAY_CUSTOM_SMS");
		mCustomLimitSMS = (PreferenceScreen) this.getPreferenceScreen().findPreference("CUSTOM_LIMIT_SCREEN_SMS");
		mSMSLimit_Custom = (ConfigurationDialogSMS) this.getPreferenceScreen().findPreference("PREF_SMSLIMIT_CUSTOM");
		mCustom_limitreached_SMS = findPreference("PREF_SMSLIMIT_CUSTOM_REACHED");
		mSetSMS = (PreferenceScreen) this.getPreferenceScreen().findPreference("SET_SMS_SCREEN");
		mExportSMS = this.getPreferenceScreen().findPreference("EXPORT_TRAFFIC_SMS");
		mClearDataSMS = this.getPreferenceScreen().findPreference("CLEAR_SMS_DATA");
		mViewSMS = (PreferenceScreen) this.getPreferenceScreen().findPreference("VIEW_SMS");
		mAggregationPeriodSMS = (ListPreference) this.getPreferenceScreen().findPreference("PREF_SMS_AGGREGATION");
		}
	
	/**
	 * Traffic lookups. PREF_TRAFFIC_SORT exists only in this section, so only traffic has a second
	 * list in its view block.
	 */
	private void linkPreferencesTrafficSection() {
		mPlanTraffic = (PreferenceScreen) this.getPreferenceScreen().findPreference("PLAN_TRAFFIC");
		mMonthLimit = (PreferenceScreen) this.getPreferenceScreen().findPreference("MONTH_LIMIT_SCREEN");
		mStartDay = (ConfigurationDialog) this.getPreferenceScreen().findPreference("PREF_STARTDAY_MONTH");
		mTrafficLimit_Month = (ConfigurationDialog) this.getPreferenceScreen().findPreference("PREF_TRAFFICLIMIT_MONTH");
		mMonth_limitreached =  findPreference("PREF_TRAFFICLIMIT_MONTH_REACHED");
		mDayLimit = (PreferenceScreen) this.getPreferenceScreen().findPreference("DAY_LIMIT_SCREEN");
		mTrafficLimit_Day = (ConfigurationDialog) this.getPreferenceScreen().findPreference("PREF_TRAFFICLIMIT_DAY");
		mDay_limitreached =  findPreference("PREF_TRAFFICLIMIT_DAY_REACHED");
		mStartWeek = (ConfigurationDialog) this.getPreferenceScreen().findPreference("PREF_STARTDAY_WEEK");
		mWeekLimit = (PreferenceScreen) this.getPreferenceScreen().findPreference("WEEK_LIMIT_SCREEN");
		mTrafficLimit_Week = (ConfigurationDialog) this.getPreferenceScreen().findPreference("PREF_TRAFFICLIMIT_WEEK");
		mWeek_limitreached =  findPreference("PREF_TRAFFICLIMIT_WEEK_REACHED");
		mStartDay_Custom = (ConfigurationDialog) this.getPreferenceScreen().findPreference("PREF_STARTDAY_CUSTOM");
		mNumberDay_Custom = (ConfigurationDialog) this.getPreferenceScreen().findPreference("PREF_NUMBERDAY_CUSTOM");
		mCustomLimit = (PreferenceScreen) this.getPreferenceScreen().findPreference("CUSTOM_LIMIT_SCREEN");
		mTrafficLimit_Custom = (ConfigurationDialog) this.getPreferenceScreen().findPreference("PREF_TRAFFICLIMIT_CUSTOM");
		mCustom_limitreached =  findPreference("PREF_TRAFFICLIMIT_CUSTOM_REACHED");
		mSetTraffic = (PreferenceScreen) this.getPreferenceScreen().findPreference("SET_TRAFFIC_SCREEN");
		mExportTraffic = this.getPreferenceScreen().findPreference("EXPORT_TRAFFIC_DATA");
		mClearDataTraffic = this.getPreferenceScreen().findPreference("CLEAR_TRAFFIC_DATA");
		mViewTraffic = (PreferenceScreen) this.getPreferenceScreen().findPreference("VIEW_TRAFFIC");
		mAggregationPeriod = (ListPreference) this.getPreferenceScreen().findPreference("PREF_TRAFFIC_AGGREGATION");
		mTrafficSort = (ListPreference) this.getPreferenceScreen().findPreference("PREF_TRAFFIC_SORT");
	}

	/**
	 * Opens one limit sub-screen directly by simulating a click on the root screen's list. The
	 * position passed is the child's order plus a fixed offset for its section: 1 for traffic, 13
	 * for voice, 25 for SMS. Moving or adding entries in the XML files changes which row a given
	 * position reaches, so these offsets must be kept in step with the layout.
	 */
	private void openChildPrefs() {
		// A missing extra gives LAUNCH_DEFAULT, which matches no branch below, so nothing is
		// opened.
		int start_mode = getIntent().getIntExtra(LAUNCH_MODE, LAUNCH_DEFAULT);
		LOG.dd("PreferenceSettings.startmode", ""+start_mode);
		// Worked example: with LAUNCH_MONTH and MONTH_LIMIT_SCREEN at order 2, position 3 is
		// clicked.
		if (start_mode == LAUNCH_MONTH) {
			PreferenceScreen screen = getPreferenceScreen();
			screen.onItemClick(null, null, screen.findPreference("MONTH_LIMIT_SCREEN").getOrder()+1, 0);
        	} else if (start_mode == LAUNCH_DAY) {
        	PreferenceScreen screen = getPreferenceScreen();
			screen.onItemClick(null, null, screen.findPreference("DAY_LIMIT_SCREEN").getOrder()+1, 0);
        	} else if (start_mode == LAUNCH_WEEK) {
        	PreferenceScreen screen = getPreferenceScreen();
			screen.onItemClick(null, null, screen.findPreference("WEEK_LIMIT_SCREEN").getOrder()+1, 0);
        	} else if (start_mode == LAUNCH_CUSTOM) {
        	PreferenceScreen screen = getPreferenceScreen();
			screen.onItemClick(null, null, screen.findPreference("CUSTOM_LIMIT_SCREEN").getOrder()+1, 0);
        	} else if (start_mode == LAUNCH_MONTH_VOICE) {
        		PreferenceScreen screen = getPreferenceScreen();
    			// Voice screens use offset 13 instead of 1. LAUNCH_WEEK_VOICE with a screen order
    			// of 4 clicks position 17.
    			screen.onItemClick(null, null, screen.findPreference("MONTH_LIMIT_SCREEN_VOICE").getOrder()+13, 0);
            	} else if (start_mode == LAUNCH_WEEK_VOICE) {
            	PreferenceScreen screen = getPreferenceScreen();
    			screen.onItemClick(null, null, screen.findPreference("WEEK_LIMIT_SCREEN_VOICE").getOrder()+13, 0);
            	} else if (start_mode == LAUNCH_DAY_VOICE) {
            	PreferenceScreen screen = getPreferenceScreen();
    			screen.onItemClick(null, null, screen.findPreference("DAY_LIMIT_SCREEN_VOICE").getOrder()+13, 0);
            	} else if (start_mode == LAUNCH_CUSTOM_VOICE) {
            	PreferenceScreen screen = getPreferenceScreen();
    			screen.onItemClick(null, null, screen.findPreference("CUSTOM_LIMIT_SCREEN_VOICE").getOrder()+13, 0);
            	}  else if (start_mode == LAUNCH_MONTH_SMS) {
            		PreferenceScreen screen = getPreferenceScreen();
        			// SMS screens use offset 25. The parent and view passed are null, so only the
        			// position chooses the row.
        			screen.onItemClick(null, null, screen.findPreference("MONTH_LIMIT_SCREEN_SMS").getOrder()+25, 0);
                	} else if (start_mode == LAUNCH_WEEK_SMS) {
                	PreferenceScreen screen = getPreferenceScreen();
        			screen.onItemClick(null, null, screen.findPreference("WEEK_LIMIT_SCREEN_SMS").getOrder()+25, 0);
                	} else if (start_mode == LAUNCH_DAY_SMS) {
                	PreferenceScreen screen = getPreferenceScreen();
        			screen.onItemClick(null, null, screen.findPreference("DAY_LIMIT_SCREEN_SMS").getOrder()+25, 0);
                	} else if (start_mode == LAUNCH_CUSTOM_SMS) {
                	PreferenceScreen screen = getPreferenceScreen();
        			screen.onItemClick(null, null, screen.findPreference("CUSTOM_LIMIT_SCREEN_SMS").getOrder()+25, 0);
                	}
	}

	/**
	 * Points the manager at the private file before any section is inflated, so the preferences
	 * loaded below read and persist their values there.
	 */
	private void addPreferences() {
        PreferenceManager pref = this.getPreferenceManager();
        pref.setSharedPreferencesName("com.evnedex.trafficmonitor.prefs");
        pref.setSharedPreferencesMode(MODE_PRIVATE);
        
        // Sections are appended in this order, which fixes their order on the root screen and with
        // it the row positions that openChildPrefs clicks.
        addPreferencesFromResource(R.xml.preferences_traffic);
        
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
        	addPreferencesFromResource(R.xml.preferences_voice);
        	addPreferencesFromResource(R.xml.preferences_sms);
        }

        // The speedtest, QoS and general sections load on every configuration.
        addPreferencesFromResource(R.xml.preferences_speedtest);
        addPreferencesFromResource(R.xml.preferences_qos);
	    
        addPreferencesFromResource(R.xml.preferences_general);
		
        // The engineering and friendly-user sections exist only on TMPlus. setEngineeringPrefs and
        // setFriendlyUserPrefs look up their groups, so they must stay behind the same check.
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
        	addPreferencesFromResource(R.xml.preferences_engineering);
    	    addPreferencesFromResource(R.xml.preferences_friendly_user);
        }
	}

	/**
	 * Attaches a click listener to the traffic view header. It moves the aggregation and sort
	 * lists in and out of the traffic group.
	 */
	private void addTrafficViewToggle() {
		mViewTraffic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// When the flag is true the entries are hidden, so this branch restores them and
				// clears the flag. The else branch hides them and sets the flag. Clicks alternate,
				// starting from the hidden state that initViews leaves.
				if (bToggleViewTraffic) {
					PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC");
					traffic.addPreference(mAggregationPeriod);
					traffic.addPreference(mTrafficSort);
					bToggleViewTraffic = false;
				} else {
					PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC");
					traffic.removePreference(mAggregationPeriod);
					traffic.removePreference(mTrafficSort);
					bToggleViewTraffic = true;
				}
				// Returning false leaves the click unconsumed, so the framework's normal click
				// handling for the header still runs after the toggle.
				return false;
			}
		});
	}

	/**
	 * The plan header shows or hides the four limit screens together with the set, export and
	 * clear entries, using the same flag rule as the view toggle.
	 */
	private void addTrafficPlanToggle() {
		mPlanTraffic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (bTogglePlanTraffic) {
					PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC");
					traffic.addPreference(mMonthLimit);
					traffic.addPreference(mWeekLimit);
					traffic.addPreference(mDayLimit);
					traffic.addPreference(mCustomLimit);
					traffic.addPreference(mSetTraffic);
					traffic.addPreference(mExportTraffic);
					traffic.addPreference(mClearDataTraffic);
					bTogglePlanTraffic = false;
				} else {
					PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC");
					traffic.removePreference(mMonthLimit);
					traffic.removePreference(mWeekLimit);
					traffic.removePreference(mDayLimit);
					traffic.removePreference(mCustomLimit);
					traffic.removePreference(mSetTraffic);
					traffic.removePreference(mExportTraffic);
					traffic.removePreference(mClearDataTraffic);
					bTogglePlanTraffic = true;
				}
				return false;
			}
		});
	}

	/**
	 * The voice view block holds only the aggregation list, since voice has no sort choice.
	 */
	private void addVoiceViewToggle() {
		mViewVoice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (bToggleViewVoice) {
					PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE");
					voice.addPreference(mAggregationPeriodVoice);
					bToggleViewVoice = false;
				} else {
					PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE");
					voice.removePreference(mAggregationPeriodVoice);
					bToggleViewVoice = true;
				}
				return false;
			}
		});
	}

	/**
	 * The voice plan block also carries mTiming, which initViews hides with the rest. When entries
	 * are added, keep this list and initViews in step.
	 */
	private void addVoicePlanToggle() {
		mPlanVoice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (bTogglePlanVoice) {
					PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE");
					voice.addPreference(mMonthLimitVoice);
					voice.addPreference(mWeekLimitVoice);
					voice.addPreference(mDayLimitVoice);
					voice.addPreference(mCustomLimitVoice);
					voice.addPreference(mSetVoice);
					voice.addPreference(mExportVoice);
					voice.addPreference(mClearDataVoice);
					voice.addPreference(mTiming);
					bTogglePlanVoice = false;
				} else {
					PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE");
					voice.removePreference(mMonthLimitVoice);
					voice.removePreference(mWeekLimitVoice);
					voice.removePreference(mDayLimitVoice);
					voice.removePreference(mCustomLimitVoice);
					voice.removePreference(mSetVoice);
					voice.removePreference(mExportVoice);
					voice.removePreference(mClearDataVoice);
					voice.removePreference(mTiming);
					bTogglePlanVoice = true;
				}
				return false;
			}
		});
	}

	/**
	 * The SMS view block holds only its aggregation list, like voice.
	 */
	private void addSMSViewToggle() {
		mViewSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (bToggleViewSMS) {
					PreferenceGroup sms = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS");
					sms.addPreference(mAggregationPeriodSMS);
					bToggleViewSMS = false;
				} else {
					PreferenceGroup sms = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS");
					sms.removePreference(mAggregationPeriodSMS);
					bToggleViewSMS = true;
				}
				return false;
			}
		});
	}

	/**
	 * The SMS plan block matches traffic's seven entries and has no timing entry.
	 */
	private void addSMSPlanToggle() {
		mPlanSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (bTogglePlanSMS) {
					PreferenceGroup SMS = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS");
					SMS.addPreference(mMonthLimitSMS);
					SMS.addPreference(mWeekLimitSMS);
					SMS.addPreference(mDayLimitSMS);
					SMS.addPreference(mCustomLimitSMS);
					SMS.addPreference(mSetSMS);
					SMS.addPreference(mExportSMS);
					SMS.addPreference(mClearDataSMS);
					bTogglePlanSMS = false;
				} else {
					PreferenceGroup SMS = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS");
					SMS.removePreference(mMonthLimitSMS);
					SMS.removePreference(mWeekLimitSMS);
					SMS.removePreference(mDayLimitSMS);
					SMS.removePreference(mCustomLimitSMS);
					SMS.removePreference(mSetSMS);
					SMS.removePreference(mExportSMS);
					SMS.removePreference(mClearDataSMS);
					bTogglePlanSMS = true;
				}
				return false;
			}
		});
	}

	/**
	 * Puts every collapsible block into its hidden state and records that in the toggle flags. The
	 * removals and the flags must agree, or the first click would remove entries that are already
	 * hidden instead of showing them.
	 */
	private void initViews() {
		PreferenceGroup traffic = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_TRAFFIC");
		traffic.removePreference(mMonthLimit);
		traffic.removePreference(mWeekLimit);
		traffic.removePreference(mDayLimit);
		traffic.removePreference(mCustomLimit);
		traffic.removePreference(mSetTraffic);
		traffic.removePreference(mExportTraffic);
		traffic.removePreference(mClearDataTraffic);
		traffic.removePreference(mAggregationPeriod);
		traffic.removePreference(mTrafficSort);
		// Both traffic flags say hidden, matching the nine removals above.
		bTogglePlanTraffic = true;
		bToggleViewTraffic = true;
		
		// The voice and SMS groups exist only on TMPlus, as do the engineering and friendly-user
		// groups set up at the end of this block.
		if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
			PreferenceGroup voice = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_VOICE");
			voice.removePreference(mMonthLimitVoice);
			voice.removePreference(mWeekLimitVoice);
			voice.removePreference(mDayLimitVoice);
			voice.removePreference(mCustomLimitVoice);
			voice.removePreference(mSetVoice);
			voice.removePreference(mExportVoice);
			voice.removePreference(mClearDataVoice);
			voice.removePreference(mTiming);
			voice.removePreference(mAggregationPeriodVoice);
			bTogglePlanVoice = true;
			bToggleViewVoice = true;
			
			PreferenceGroup sms = (PreferenceGroup) getPreferenceScreen().findPreference("PREFKEY_SMS");
			sms.removePreference(mMonthLimitSMS);
			sms.removePreference(mWeekLimitSMS);
			sms.removePreference(mDayLimitSMS);
			sms.removePreference(mCustomLimitSMS);
			sms.removePreference(mSetSMS);
			sms.removePreference(mExportSMS);
			sms.removePreference(mClearDataSMS);
			sms.removePreference(mAggregationPeriodSMS);
			bTogglePlanSMS = true;
			bToggleViewSMS = true;
			
			// First pass of both dynamic sections. onResume and onPause run them again, so later
			// changes to LocalPreferences show up.
			setEngineeringPrefs();
			setFriendlyUserPrefs();
		}
	}

	/**
	 * Shows the engineering group only when the configuration allows engineering mode and the
	 * stored LocalPreferences state is non-zero. Otherwise it empties the group, blanks its header
	 * and resets stored speedtest settings.
	 */
	private void setEngineeringPrefs() {
		if (TMCoreMediator.getTMConfiguration().isEngineeringMode() && LocalPreferences.getEngineeringModeState() != 0) {
			// Entries are added back on every call of this branch. They are held in fields because
			// removeAll in the other branch detaches them from the group.
			PreferenceGroup engineering = (PreferenceGroup) findPreference("PREFKEY_ENGINEERING");
			engineering.setLayoutResource(R.layout.preference_theme_category);
			
			engineering.addPreference(mSpeedtestInterval);
			engineering.addPreference(mSpeedtestReferencePage);
			engineering.addPreference(mEnableSpeedtest);
			engineering.addPreference(mEnableWebsitetest);
			engineering.addPreference(mEnableVideoTest);
			engineering.addPreference(mEnableManualVideoTest);
			engineering.addPreference(mEnableVideoHQ);
			
			// Title and layout change together. This branch uses the titled category layout; the
			// other uses the empty layout and a blank title, so the emptied group shows no header
			// text.
			engineering.setTitle("Engineering");
			updateEngineeringModeSummaries();
		} else {
			PreferenceGroup engineering = (PreferenceGroup) findPreference("PREFKEY_ENGINEERING");
			engineering.removeAll();
			engineering.setTitle("");
			engineering.setLayoutResource(R.layout.preference_theme_category_empty);
			
			// The trigger and the reference page are reset to 0 together, but only while the
			// trigger is non-zero. A zero trigger with a non-zero page is left as it is.
			if (LocalPreferences.getSpeedtestTrigger() != 0) {
				LocalPreferences.updateSpeedtestTrigger(0);
				LocalPreferences.updateSpeedtestReferencePage(0);
			}
		}
	}
	
	/**
	 * Shows the trigger as its raw number and the reference page as an entry of the st_pages
	 * array. The page index is first copied from the preference file into LocalPreferences
	 * whenever the two differ.
	 */
	private void updateEngineeringModeSummaries() {
		mSpeedtestInterval.setSummary(""+LocalPreferences.getSpeedtestTrigger());
		
		try {
			Resources res = getResources();
			String [] period = res.getStringArray(R.array.st_pages);
			
			// The list stores its choice as a string, and an absent value reads as "0". A value
			// that is not a number is caught below, which leaves the summary unchanged.
			int index = Integer.parseInt((mSharedPrefs.getString("KEY_SPEEDTEST_REFERENCEPAGE", ""+0)));
			
			// Syncs LocalPreferences to the choice just read from the file, writing only when the
			// value differs.
			if(LocalPreferences.getSpeedtestReferencePage() != index) 	
				LocalPreferences.updateSpeedtestReferencePage(index);
			
			// The summary reads the index back from LocalPreferences after the sync. An index
			// outside st_pages throws ArrayIndexOutOfBoundsException, which neither catch below
			// handles.
			mSpeedtestReferencePage.setSummary(period[LocalPreferences.getSpeedtestReferencePage()]);
		} catch (NumberFormatException nfe) {
			LOG.stackTrace(TAG, nfe);
		} catch (Resources.NotFoundException nfe) {
			LOG.stackTrace(TAG, nfe);
		}
	}

	/**
	 * The friendly-user section follows LocalPreferences. A zero mode state hides the group and
	 * clears the enable flag and the domain. Otherwise the entries are shown, and the user name is
	 * editable only while the enable flag is set.
	 */
	private void setFriendlyUserPrefs() {
		if (LocalPreferences.getFriendlyUserModeState() == 0L) {
			// setChecked persists the new value. Once onResume has registered the listener, this
			// also arrives as a PREFKEY_CUSTOMER_ENABLE change and copies the new value into the
			// LocalPreferences flag there. The flag is also cleared here directly.
			if(LocalPreferences.getCustomerEnable()) {
				mAuthentication.setChecked(false);
				LocalPreferences.updateCustomerEnable(false);
			}
			
			// The domain is cleared only when it is non-empty, so an already empty domain causes
			// no write.
			if(LocalPreferences.getCustomerDomain().length() != 0)
				LocalPreferences.updateCustomerDomain("");
			
			PreferenceGroup friendlyUser = (PreferenceGroup) findPreference("PREFKEY_FRIENDLYUSERMODE");
			friendlyUser.removePreference(mUserName);
			friendlyUser.removePreference(mAuthentication);
			
			friendlyUser.setTitle("");
			friendlyUser.setLayoutResource(R.layout.preference_theme_category_empty);
		} else {
			PreferenceGroup friendlyUser = (PreferenceGroup) findPreference("PREFKEY_FRIENDLYUSERMODE");
			friendlyUser.setLayoutResource(R.layout.preference_theme_category);
			friendlyUser.addPreference(mUserName);
			friendlyUser.addPreference(mAuthentication);
			
			friendlyUser.setTitle("Friendly User Mode");
			
			// Authentication off: any stored domain is cleared before the summary is drawn, so the
			// user name shows the placeholder and is disabled.
			if(!LocalPreferences.getCustomerEnable()) {
				if(LocalPreferences.getCustomerDomain().length() != 0) {
					LocalPreferences.updateCustomerDomain("");
				}
				
				updateFriendlyUserModeSummaries();
				mUserName.setEnabled(false);
			} else {
				// Authentication on: the domain is set to the device id only when the user name is
				// currently disabled, which means the previous pass took the off branch. Later
				// passes keep whatever domain is stored, including user edits.
				if(!mUserName.isEnabled()) {
					mUserName.setEnabled(true);
					LocalPreferences.updateCustomerDomain(LocalPreferences.getDeviceId());
				}
				
				updateFriendlyUserModeSummaries();
			}
		}
	}

	/**
	 * Shows the stored domain as the user-name summary, or a single space when the domain is
	 * empty.
	 */
	private void updateFriendlyUserModeSummaries() {
		try {
			// The catches below only log; neither exception type is thrown by any call in this
			// block itself.
			if(LocalPreferences.getCustomerDomain().length() == 0) {
				mUserName.setSummary(" ");
			} else {
				mUserName.setSummary(LocalPreferences.getCustomerDomain());
			}
		} catch (NumberFormatException nfe) {
			LOG.stackTrace(TAG, nfe);
		} catch (Resources.NotFoundException nfe) {
			LOG.stackTrace(TAG, nfe);
		}
	}

	/**
	 * Refresh order on resume: section summaries and row layouts first, then the dynamic sections,
	 * then listener registration, then the per-limit redraw.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        Resources res = getResources();

        // Writes every traffic summary from the stored values before any listener is attached.
        setTrafficSummaries(res);
        setBackgroundColorsTraffic();
        
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
	        setVoiceSummaries(res);
	        setBackgroundColorsVoice();
	        setSMSSummaries(res);
	        setBackgroundColorsSMS();
	        setFriendlyUserPrefs();
	        setEngineeringPrefs();
        }
        
        // Registered on every resume. The SharedPreferences listener registry holds each listener
        // once, so registering again adds no second callback.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        
        // Each set*Limit call also rebuilds its whole section's summaries, so the earlier
        // set*Summaries work is repeated once per limit here.
        setTrafficLimit_Month();
        setTrafficLimit_Day();
        setTrafficLimit_Week();
        setTrafficLimit_Custom();
        
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
	        setVoiceLimit_Month();
	        setVoiceLimit_Day();
	        setVoiceLimit_Week();
	        setVoiceLimit_Custom();
	        setSMSLimit_Month();
	        setSMSLimit_Day();
	        setSMSLimit_Week();
	        setSMSLimit_Custom();
        }
    }
    
	/**
	 * Row layouts for the four voice limit screens. Index 0, the month screen, uses the
	 * upper-bound layouts and the others use middle-bound ones. All four arrays must stay parallel
	 * to the screens array.
	 */
	private void setBackgroundColorsVoice() {
    	PreferenceScreen[] screens = { mMonthLimitVoice, mWeekLimitVoice, mDayLimitVoice, mCustomLimitVoice };
    	String[] preferences = { "PREF_VOICELIMIT_MONTH_REACHED", "PREF_VOICELIMIT_WEEK_REACHED", "PREF_VOICELIMIT_DAY_REACHED", "PREF_VOICELIMIT_CUSTOM_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_upper_bound, R.layout.preferences_theme_white_middle_bound , R.layout.preferences_theme_white_middle_bound, R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_upper_bound, R.layout.preferences_theme_red_middle_bound , R.layout.preferences_theme_red_middle_bound, R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
	}

	/**
	 * SMS rows follow the same month-first layout rule as voice.
	 */
	private void setBackgroundColorsSMS() {
    	PreferenceScreen[] screens = { mMonthLimitSMS, mWeekLimitSMS, mDayLimitSMS, mCustomLimitSMS };
    	String[] preferences = { "PREF_SMSLIMIT_MONTH_REACHED", "PREF_SMSLIMIT_WEEK_REACHED", "PREF_SMSLIMIT_DAY_REACHED", "PREF_SMSLIMIT_CUSTOM_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_upper_bound, R.layout.preferences_theme_white_middle_bound , R.layout.preferences_theme_white_middle_bound, R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_upper_bound, R.layout.preferences_theme_red_middle_bound , R.layout.preferences_theme_red_middle_bound, R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
	}

	/**
	 * Traffic rows follow the same rule. Each reached key is read as an int here, while the limit
	 * values themselves are stored as longs.
	 */
	private void setBackgroundColorsTraffic() {
    	PreferenceScreen[] screens = { mMonthLimit, mWeekLimit, mDayLimit, mCustomLimit };
    	String[] preferences = { "PREF_TRAFFICLIMIT_MONTH_REACHED", "PREF_TRAFFICLIMIT_WEEK_REACHED", "PREF_TRAFFICLIMIT_DAY_REACHED", "PREF_TRAFFICLIMIT_CUSTOM_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_upper_bound, R.layout.preferences_theme_white_middle_bound , R.layout.preferences_theme_white_middle_bound, R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_upper_bound, R.layout.preferences_theme_red_middle_bound , R.layout.preferences_theme_red_middle_bound, R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
	}

	/**
	 * Writes every voice summary from stored values. The plan header lists only the enabled
	 * limits, each as value, " min " and period name. For example, month 300 and custom 50 over 10
	 * days, both enabled, give "300 min <month>; 50 min 10d; ". Here an absent enabled flag counts
	 * as off.
	 */
	private void setVoiceSummaries(Resources res) {
		String strSummary = "";
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false)) {
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
			strSummary = voice_limit + " min " + res.getString(R.string.evnedex_config_aggregation_period_month) +"; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false)) {
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0);
			strSummary = strSummary + voice_limit + " min " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; "  ;
		}
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false)) {
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
			strSummary = strSummary + voice_limit + " min " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false)) {
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
			// The custom entry shows its day count followed by "d" instead of a period name, read
			// from the int PREF_NUMBERDAY_CUSTOM_VOICE.
			strSummary = strSummary + voice_limit + " min " + new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0)).toString() + "d; ";
		}
		mPlanVoice.setSummary(strSummary);
		
		// Start days are stored as ints and shown as plain numbers; an absent value shows "0".
		mStartDayVoice.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_MONTH_VOICE", 0)).toString());
		long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
		mVoiceLimit_Month.setSummary(voice_limit + " min");
		
		// -1 marks an absent timestamp. Any stored value of 0 or more is shown with
		// SimpleDateFormat's default pattern for the default locale; otherwise a fixed resource
		// string is shown.
		long limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH_TIMESTAMP", -1);
        if (limitmonth_timestamp>-1) {
        	Date timestamp = new Date(limitmonth_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mMonth_limitreached_voice.setSummary(fm.format(timestamp));
        } else {
        	mMonth_limitreached_voice.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
		mVoiceLimit_Day.setSummary(voice_limit + " min");
		
		long limitday_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY_TIMESTAMP", -1);
        if (limitday_timestamp>-1) {
        	Date timestamp = new Date(limitday_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mDay_limitreached_voice.setSummary(fm.format(timestamp));
        } else {
        	mDay_limitreached_voice.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        // The week start is shown as a day name through addDayToSummary. An int outside 0 to 6
        // gives null.
        mStartWeekVoice.setSummary(addDayToSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_WEEK_VOICE", 0)).longValue()));
        voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0);
		mVoiceLimit_Week.setSummary(voice_limit + " min");
		
		long limitweek_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK_TIMESTAMP", -1);
        if (limitweek_timestamp>-1) {
        	Date timestamp = new Date(limitweek_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mWeek_limitreached_voice.setSummary(fm.format(timestamp));
        } else {
        	mWeek_limitreached_voice.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        mStartDay_Custom_Voice.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_VOICE", 0)).toString());
        mNumberDay_Custom_Voice.setSummary(new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0)).toString());
        voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
		mVoiceLimit_Custom.setSummary(voice_limit + " min");
		
		long limitcustom_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM_TIMESTAMP", -1);
        if (limitcustom_timestamp>-1) {
        	Date timestamp = new Date(limitcustom_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mCustom_limitreached_voice.setSummary(fm.format(timestamp));
        } else {
        	mCustom_limitreached_voice.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        String [] period = res.getStringArray(R.array.evnedex_config_aggregation_period);
        // The aggregation choice is stored as a string index into
        // evnedex_config_aggregation_period, "0" when absent. It must be a valid index into that
        // array.
        int index = Integer.parseInt((mSharedPrefs.getString("PREF_VOICE_AGGREGATION", ""+0)));
        mAggregationPeriodVoice.setSummary(period[index]);
        strSummary = period[index];
        
        mViewVoice.setSummary(strSummary);
        
        // Same text as the one written in setVoiceSummariesOnSharedPreferenceChanged; the two must
        // change together.
        mTiming.setSummary(new StringBuilder().append(LocalPreferences.getTaktFirst()).append("/").append(LocalPreferences.getTaktNext()).toString());
    }

	/**
	 * SMS counterpart of setVoiceSummaries. Counts are shown without a unit, so a month limit of
	 * 200, enabled, gives "200  <month>; " with two spaces.
	 */
	private void setSMSSummaries(Resources res) {
		String strSummary = "";
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false)) {
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
			strSummary = SMS_limit + "  " + res.getString(R.string.evnedex_config_aggregation_period_month) +"; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false)) {
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0);
			strSummary = strSummary + SMS_limit + "  " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; "  ;
		}
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", false)) {
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
			strSummary = strSummary + SMS_limit + "  " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false)) {
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
			strSummary = strSummary + SMS_limit + "  " + new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0)).toString() + "d; ";
		}
		mPlanSMS.setSummary(strSummary);
		
		mStartDaySMS.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_MONTH_SMS", 0)).toString());
		long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
		// Limit dialogs show the bare count followed by one space.
		mSMSLimit_Month.setSummary(SMS_limit + " ");
		
		long limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH_TIMESTAMP", -1);
        if (limitmonth_timestamp>-1) {
        	Date timestamp = new Date(limitmonth_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mMonth_limitreached_SMS.setSummary(fm.format(timestamp));
        } else {
        	mMonth_limitreached_SMS.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
		mSMSLimit_Day.setSummary(SMS_limit + " ");
		
		long limitday_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY_TIMESTAMP", -1);
        if (limitday_timestamp>-1) {
        	Date timestamp = new Date(limitday_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mDay_limitreached_SMS.setSummary(fm.format(timestamp));
        } else {
        	mDay_limitreached_SMS.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        mStartWeekSMS.setSummary(addDayToSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_WEEK_SMS", 0)).longValue()));
        SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0);
		mSMSLimit_Week.setSummary(SMS_limit + " ");
		
		long limitweek_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK_TIMESTAMP", -1);
        if (limitweek_timestamp>-1) {
        	Date timestamp = new Date(limitweek_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mWeek_limitreached_SMS.setSummary(fm.format(timestamp));
        } else {
        	mWeek_limitreached_SMS.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        mStartDay_Custom_SMS.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_SMS", 0)).toString());
        mNumberDay_Custom_SMS.setSummary(new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0)).toString());
        SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
		mSMSLimit_Custom.setSummary(SMS_limit + " ");
		
		long limitcustom_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM_TIMESTAMP", -1);
        if (limitcustom_timestamp>-1) {
        	Date timestamp = new Date(limitcustom_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mCustom_limitreached_SMS.setSummary(fm.format(timestamp));
        } else {
        	mCustom_limitreached_SMS.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        String [] period = res.getStringArray(R.array.evnedex_config_aggregation_period);
        // Same index rule as the voice aggregation list: absent means "0", and a non-number or
        // out-of-range value throws, with nothing here catching it.
        int index = Integer.parseInt((mSharedPrefs.getString("PREF_SMS_AGGREGATION", ""+0)));
        mAggregationPeriodSMS.setSummary(period[index]);
        strSummary = period[index];
        
        mViewSMS.setSummary(strSummary);
    }

	/**
	 * Traffic summaries. Limits are formatted by Tools.getTraffic_Limit, and the view header joins
	 * the aggregation and sort choices, each followed by "; ".
	 */
	private void setTrafficSummaries(Resources res) {
		String strSummary = "";
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false)) {
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
			strSummary = Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_month) +"; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false)) {
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);
			strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; "  ;
		}
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false)) {
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
			strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false)) {
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
			strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0)).toString() + "d; ";
		}
		mPlanTraffic.setSummary(strSummary);
		
		mStartDay.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 0)).toString());
		long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
		mTrafficLimit_Month.setSummary(Tools.getTraffic_Limit(traffic_limit));
		
		long limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP", -1);
        if (limitmonth_timestamp>-1) {
        	Date timestamp = new Date(limitmonth_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mMonth_limitreached.setSummary(fm.format(timestamp));
        } else {
        	mMonth_limitreached.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
		mTrafficLimit_Day.setSummary(Tools.getTraffic_Limit(traffic_limit));
		
		long limitday_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY_TIMESTAMP", -1);
        if (limitday_timestamp>-1) {
        	Date timestamp = new Date(limitday_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mDay_limitreached.setSummary(fm.format(timestamp));
        } else {
        	mDay_limitreached.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        mStartWeek.setSummary(addDayToSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 0)).longValue()));
        traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);
		mTrafficLimit_Week.setSummary(Tools.getTraffic_Limit(traffic_limit));
		
		long limitweek_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP", -1);
        if (limitweek_timestamp>-1) {
        	Date timestamp = new Date(limitweek_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mWeek_limitreached.setSummary(fm.format(timestamp));
        } else {
        	mWeek_limitreached.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        mStartDay_Custom.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 0)).toString());
        mNumberDay_Custom.setSummary(new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0)).toString());
        traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
		mTrafficLimit_Custom.setSummary(Tools.getTraffic_Limit(traffic_limit));
		
		long limitcustom_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP", -1);
        if (limitcustom_timestamp>-1) {
        	Date timestamp = new Date(limitcustom_timestamp);
        	SimpleDateFormat fm = new SimpleDateFormat();
        	mCustom_limitreached.setSummary(fm.format(timestamp));
        } else {
        	mCustom_limitreached.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
        }
        
        String [] period = res.getStringArray(R.array.evnedex_config_aggregation_period);
        // Aggregation index: absent means "0", and the index must fall inside
        // evnedex_config_aggregation_period.
        int index = Integer.parseInt((mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", ""+0)));
        mAggregationPeriod.setSummary(period[index]);
        strSummary = period[index] + "; ";
        
        period = res.getStringArray(R.array.evnedex_config_sorting);
        // Sorting defaults to index 1, unlike the aggregation lists, which default to 0.
        index = Integer.parseInt((mSharedPrefs.getString("PREF_TRAFFIC_SORT", ""+1)));
        mTrafficSort.setSummary(period[index]);
        strSummary = strSummary + period[index] + "; ";
        
        mViewTraffic.setSummary(strSummary);
    }

	/**
	 * Runs the engineering and friendly-user setup again when the screen is left, so the
	 * LocalPreferences resets they perform also happen at that point.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
	        setEngineeringPrefs();
	        setFriendlyUserPrefs();
        }
    }

	/**
	 * Adds nothing beyond the superclass.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Detaches the listener registered in onResume. Until this point it stays attached, even while
	 * the activity is paused or stopped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Hands each changed key to every section handler. A handler ignores keys it does not know but
	 * still rebuilds its section headers, so any key change refreshes the plan and view summaries
	 * of all active sections.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Resources res = getResources();
        LOG.dd(TAG, key);
        
        setTrafficSummariesOnSharedPreferenceChanged(key, res);
        
        if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
	        setVoiceSummariesOnSharedPreferenceChanged(key, res);
	        setSMSSummariesOnSharedPreferenceChanged(key, res);
	        setEngineeringSummariesOnSharedPreferenceChanged(key);
	        setFriendlyUserSummariesOnSharedPreferenceChanged(key);
        }
	}
	
	/**
	 * Key-specific updates for voice. Limit, start-day and enabled keys redraw the matching row,
	 * ask the monitor to re-check that period, then redraw the limit screen. Reached keys redraw
	 * their timestamp row, and the aggregation key updates its summary and notifies
	 * TMCoreMediator.
	 */
	private void setVoiceSummariesOnSharedPreferenceChanged(String key, Resources res) {
		// Check first, redraw second: the limit screen is rebuilt from whatever the preferences
		// hold once the monitor check has returned.
		if (key.equals("PREF_STARTDAY_MONTH_VOICE")) {
    		mStartDayVoice.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_MONTH_VOICE", 0)).toString());
    		checkMonthLimit_Voice();
    		setVoiceLimit_Month();
    	} else if (key.equals("PREF_VOICELIMIT_MONTH")) {
    		long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
    		mVoiceLimit_Month.setSummary(voice_limit + " min");
    		checkMonthLimit_Voice();
    		setVoiceLimit_Month();
    	} else if (key.equals("PREF_VOICELIMIT_DAY")) {
    		long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
    		mVoiceLimit_Day.setSummary(voice_limit + " min");
    		checkDayLimit_Voice();
    		setVoiceLimit_Day();
    	} else if (key.equals("PREF_STARTDAY_WEEK_VOICE")) {
    		mStartWeekVoice.setSummary(addDayToSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_WEEK_VOICE", 0)).longValue()));
    		checkWeekLimit_Voice();
    		setVoiceLimit_Week();
    	} else if (key.equals("PREF_VOICELIMIT_WEEK")) {
    		long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0);
    		mVoiceLimit_Week.setSummary(voice_limit + " min");
    		checkWeekLimit_Voice();
    		setVoiceLimit_Week();
    	} else if (key.equals("PREF_STARTDAY_CUSTOM_VOICE")) {
    		mStartDay_Custom_Voice.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_VOICE", 0)).toString());
    		checkCustomLimit_Voice();
    		setVoiceLimit_Custom();
    	} else if (key.equals("PREF_NUMBERDAY_CUSTOM_VOICE")) {
    		mNumberDay_Custom_Voice.setSummary(new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0)).toString());
    		checkCustomLimit_Voice();
    		setVoiceLimit_Custom();
    	} else if (key.equals("PREF_VOICELIMIT_CUSTOM")) {
    		long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
    		mVoiceLimit_Custom.setSummary(voice_limit + " min");
    		checkCustomLimit_Voice();
    		setVoiceLimit_Custom();
    	} else  if (key.equals("PREF_VOICELIMIT_CUSTOM_ENABLED")) {
    		checkCustomLimit_Voice();
    		setVoiceLimit_Custom();
		} else  if (key.equals("PREF_VOICELIMIT_MONTH_ENABLED")) {
    		checkMonthLimit_Voice();
    		setVoiceLimit_Month();
		} else  if (key.equals("PREF_VOICELIMIT_DAY_ENABLED")) {
    		checkDayLimit_Voice();
    		setVoiceLimit_Day();
		} else  if (key.equals("PREF_VOICELIMIT_WEEK_ENABLED")) {
    		checkWeekLimit_Voice();
    		setVoiceLimit_Week();
		} else if (key.equals("PREF_VOICELIMIT_MONTH_REACHED")) {
			long limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH_TIMESTAMP", -1);
	        if (limitmonth_timestamp>-1) {
	        	Date timestamp = new Date(limitmonth_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mMonth_limitreached_voice.setSummary(fm.format(timestamp));
	        } else {
	        	mMonth_limitreached_voice.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_VOICELIMIT_DAY_REACHED")) {
			long limitday_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY_TIMESTAMP", -1);
	        if (limitday_timestamp>-1) {
	        	Date timestamp = new Date(limitday_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mDay_limitreached_voice.setSummary(fm.format(timestamp));
	        } else {
	        	mDay_limitreached_voice.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_VOICELIMIT_WEEK_REACHED")) {
			long limitday_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK_TIMESTAMP", -1);
	        if (limitday_timestamp>-1) {
	        	Date timestamp = new Date(limitday_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mWeek_limitreached_voice.setSummary(fm.format(timestamp));
	        } else {
	        	mWeek_limitreached_voice.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_VOICELIMIT_CUSTOM_REACHED")) {
			long limitday_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM_TIMESTAMP", -1);
	        if (limitday_timestamp>-1) {
	        	Date timestamp = new Date(limitday_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mCustom_limitreached_voice.setSummary(fm.format(timestamp));
	        } else {
	        	mCustom_limitreached_voice.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_VOICE_AGGREGATION")) {
    		String [] period = res.getStringArray(R.array.evnedex_config_aggregation_period);
    		int index = Integer.parseInt((mSharedPrefs.getString("PREF_VOICE_AGGREGATION", ""+0)));
            mAggregationPeriodVoice.setSummary(period[index]);
    		TMCoreMediator.getInstance().onCallChanged();
		}
		
		// Rebuilt after every key. This mirrors setVoiceSummaries; " min" + " " gives the same
		// text as " min ".
		String strSummary = "";
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false)) {
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
			strSummary = voice_limit + " min" + " " + res.getString(R.string.evnedex_config_aggregation_period_month) +"; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false)) {
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0);
			strSummary = strSummary + voice_limit + " min" + " " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; "  ;
		}
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false)) {
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
			strSummary = strSummary + voice_limit + " min" + " " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false)) {
			long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
			strSummary = strSummary + voice_limit + " min" + " " + new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0)).toString() + "d; ";
		}
		mPlanVoice.setSummary(strSummary);
		
		String [] period = res.getStringArray(R.array.evnedex_config_aggregation_period);
		int index = Integer.parseInt((mSharedPrefs.getString("PREF_VOICE_AGGREGATION", ""+0)));
        strSummary = period[index];
        mViewVoice.setSummary(strSummary);
        
        mTiming.setSummary(new StringBuilder().append(LocalPreferences.getTaktFirst()).append("/").append(LocalPreferences.getTaktNext()).toString());
    }

	/**
	 * SMS twin of the voice handler. Its aggregation branch calls onSMSChanged instead.
	 */
	private void setSMSSummariesOnSharedPreferenceChanged(String key, Resources res) {
		if (key.equals("PREF_STARTDAY_MONTH_SMS")) {
    		mStartDaySMS.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_MONTH_SMS", 0)).toString());
    		checkMonthLimit_SMS();
    		setSMSLimit_Month();
    	} else if (key.equals("PREF_SMSLIMIT_MONTH")) {
    		long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
    		mSMSLimit_Month.setSummary(SMS_limit + " ");
    		checkMonthLimit_SMS();
    		setSMSLimit_Month();
    	} else if (key.equals("PREF_SMSLIMIT_DAY")) {
    		long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
    		mSMSLimit_Day.setSummary(SMS_limit + " ");
    		checkDayLimit_SMS();
    		setSMSLimit_Day();
    	} else if (key.equals("PREF_STARTDAY_WEEK_SMS")) {
    		mStartWeekSMS.setSummary(addDayToSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_WEEK_SMS", 0)).longValue()));
    		checkWeekLimit_SMS();
    		setSMSLimit_Week();
    	} else if (key.equals("PREF_SMSLIMIT_WEEK")) {
    		long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0);
    		mSMSLimit_Week.setSummary(SMS_limit + " ");
    		checkWeekLimit_SMS();
    		setSMSLimit_Week();
    	} else if (key.equals("PREF_STARTDAY_CUSTOM_SMS")) {
    		mStartDay_Custom_SMS.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_SMS", 0)).toString());
    		checkCustomLimit_SMS();
    		setSMSLimit_Custom();
    	} else if (key.equals("PREF_NUMBERDAY_CUSTOM_SMS")) {
    		mNumberDay_Custom_SMS.setSummary(new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0)).toString());
    		checkCustomLimit_SMS();
    		setSMSLimit_Custom();
    	} else if (key.equals("PREF_SMSLIMIT_CUSTOM")) {
    		long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
    		mSMSLimit_Custom.setSummary(SMS_limit + " ");
    		checkCustomLimit_SMS();
    		setSMSLimit_Custom();
    	} else  if (key.equals("PREF_SMSLIMIT_CUSTOM_ENABLED")) {
    		checkCustomLimit_SMS();
    		setSMSLimit_Custom();
		} else  if (key.equals("PREF_SMSLIMIT_MONTH_ENABLED")) {
    		checkMonthLimit_SMS();
    		setSMSLimit_Month();
		} else  if (key.equals("PREF_SMSLIMIT_DAY_ENABLED")) {
    		checkDayLimit_SMS();
    		setSMSLimit_Day();
		} else  if (key.equals("PREF_SMSLIMIT_WEEK_ENABLED")) {
    		checkWeekLimit_SMS();
    		setSMSLimit_Week();
		} else if (key.equals("PREF_SMSLIMIT_MONTH_REACHED")) {
			long limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH_TIMESTAMP", -1);
	        if (limitmonth_timestamp>-1) {
	        	Date timestamp = new Date(limitmonth_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mMonth_limitreached_SMS.setSummary(fm.format(timestamp));
	        } else {
	        	mMonth_limitreached_SMS.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_SMSLIMIT_DAY_REACHED")) {
			long limitday_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY_TIMESTAMP", -1);
	        if (limitday_timestamp>-1) {
	        	Date timestamp = new Date(limitday_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mDay_limitreached_SMS.setSummary(fm.format(timestamp));
	        } else {
	        	mDay_limitreached_SMS.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_SMSLIMIT_WEEK_REACHED")) {
			long limitday_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK_TIMESTAMP", -1);
	        if (limitday_timestamp>-1) {
	        	Date timestamp = new Date(limitday_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mWeek_limitreached_SMS.setSummary(fm.format(timestamp));
	        } else {
	        	mWeek_limitreached_SMS.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_SMSLIMIT_CUSTOM_REACHED")) {
			long limitday_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM_TIMESTAMP", -1);
	        if (limitday_timestamp>-1) {
	        	Date timestamp = new Date(limitday_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mCustom_limitreached_SMS.setSummary(fm.format(timestamp));
	        } else {
	        	mCustom_limitreached_SMS.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_SMS_AGGREGATION")) {
    		String [] period = res.getStringArray(R.array.evnedex_config_aggregation_period);
    		int index = Integer.parseInt((mSharedPrefs.getString("PREF_SMS_AGGREGATION", ""+0)));
            mAggregationPeriodSMS.setSummary(period[index]);
    		TMCoreMediator.getInstance().onSMSChanged();
		} 
		// The header uses " " + " ", matching the double space that setSMSSummaries writes.
		String strSummary = "";
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false)) {
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
			strSummary = SMS_limit + " " + " " + res.getString(R.string.evnedex_config_aggregation_period_month) +"; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false)) {
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0);
			strSummary = strSummary + SMS_limit + " " + " " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; "  ;
		}
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", false)) {
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
			strSummary = strSummary + SMS_limit + " " + " " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false)) {
			long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
			strSummary = strSummary + SMS_limit + " " + " " + new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0)).toString() + "d; ";
		}
		mPlanSMS.setSummary(strSummary);
		
		String [] period = res.getStringArray(R.array.evnedex_config_aggregation_period);
		int index = Integer.parseInt((mSharedPrefs.getString("PREF_SMS_AGGREGATION", ""+0)));
        strSummary = period[index];
        mViewSMS.setSummary(strSummary);
        
    }

	/**
	 * Asks the monitor for an SMS month check only while that limit is enabled. Here an absent
	 * flag counts as on, unlike the summary builders, where it counts as off. A null monitor skips
	 * the check without any message.
	 */
	private void checkMonthLimit_SMS() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.SMS_checkLimitMonth();
		}
	}
	
	/**
	 * Same pattern for the SMS week limit, calling the monitor's week check.
	 */
	private void checkWeekLimit_SMS() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.SMS_checkLimitWeek();
		}
	}
	
	private void checkDayLimit_SMS() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.SMS_checkLimitDay();
		}
	}
	
	private void checkCustomLimit_SMS() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.SMS_checkLimitCustom();
		}
	}
	
	/**
	 * The voice checks follow the same pattern, each calling the monitor method for its own
	 * period.
	 */
	private void checkMonthLimit_Voice() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.Voice_checkLimitMonth();
		}
	}
	
	private void checkWeekLimit_Voice() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.Voice_checkLimitWeek();
		}
	}
	
	private void checkDayLimit_Voice() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.Voice_checkLimitDay();
		}
	}
	
	private void checkCustomLimit_Voice() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.Voice_checkLimitCustom();
		}
	}
	
	/**
	 * The traffic checks follow it too. These four are called only from
	 * setTrafficSummariesOnSharedPreferenceChanged.
	 */
	private void checkMonthLimit_Traffic() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.Traffic_checkLimitMonth();
		}
	}
	
	private void checkWeekLimit_Traffic() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.Traffic_checkLimitWeek();
		}
	}
	
	private void checkDayLimit_Traffic() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.Traffic_checkLimitDay();
		}
	}
	
	private void checkCustomLimit_Traffic() {
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", true);
		if (enabled) {
			monitor = TMCoreMediator.getMonitor();
	        if (monitor != null) monitor.Traffic_checkLimitCustom();
		}
	}
	
	private void setFriendlyUserSummariesOnSharedPreferenceChanged(String key) {
		if (key.equals("PREFKEY_CUSTOMER_ENABLE")) {
    		// The stored checkbox value is copied into the LocalPreferences flag, so the checkbox
    		// and the flag stay in step.
    		LocalPreferences.updateCustomerEnable(mSharedPrefs.getBoolean("PREFKEY_CUSTOMER_ENABLE", false));
    	}
		
		// Both the mode switch and the authentication checkbox re-run the whole friendly-user
		// setup, after the flag above has been updated.
		if(key.equals("KEY_ENABLE_FRIENDLYUSER_MODE") || key.equals("PREFKEY_CUSTOMER_ENABLE")) {
			setFriendlyUserPrefs();
    	} else if (key.equals("PREFKEY_CUSTOMER_SET_DOMAIN")) {
    		// A domain edit only needs the summary redrawn, not the full section setup.
    		updateFriendlyUserModeSummaries();
    	}
	}
    
	/**
	 * The mode key re-runs the show/hide logic. The two speedtest keys redraw their summaries,
	 * which can also copy the page index into LocalPreferences.
	 */
	private void setEngineeringSummariesOnSharedPreferenceChanged(String key) {
		if(key.equals("KEY_ENABLE_ENGINEERING_MODE")) {
			setEngineeringPrefs();
		} else if (key.equals("KEY_SPEEDTEST_TRIGGER") || key.equals("KEY_SPEEDTEST_REFERENCEPAGE")) {
			updateEngineeringModeSummaries();
		}
	}

	/**
	 * Traffic handler with the same structure as the voice one. It runs on every configuration,
	 * while the voice and SMS handlers need TMPlus.
	 */
	private void setTrafficSummariesOnSharedPreferenceChanged(String key, Resources res) {
		if (key.equals("PREF_STARTDAY_MONTH")) {
    		mStartDay.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 0)).toString());
    		checkMonthLimit_Traffic();
    		setTrafficLimit_Month();
    	} else if (key.equals("PREF_TRAFFICLIMIT_MONTH")) {
    		long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
    		mTrafficLimit_Month.setSummary(Tools.getTraffic_Limit(traffic_limit));
    		checkMonthLimit_Traffic();
    		setTrafficLimit_Month();
    	} else if (key.equals("PREF_TRAFFICLIMIT_DAY")) {
    		long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
    		mTrafficLimit_Day.setSummary(Tools.getTraffic_Limit(traffic_limit));
    		checkDayLimit_Traffic();
    		setTrafficLimit_Day();
    	} else if (key.equals("PREF_STARTDAY_WEEK")) {
    		mStartWeek.setSummary(addDayToSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 0)).longValue()));
    		checkWeekLimit_Traffic();
    		setTrafficLimit_Week();
    	} else if (key.equals("PREF_TRAFFICLIMIT_WEEK")) {
    		long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);
    		mTrafficLimit_Week.setSummary(Tools.getTraffic_Limit(traffic_limit));
    		checkWeekLimit_Traffic();
    		setTrafficLimit_Week();
    	} else if (key.equals("PREF_STARTDAY_CUSTOM")) {
    		mStartDay_Custom.setSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 0)).toString());
    		checkCustomLimit_Traffic();
    		setTrafficLimit_Custom();
    	} else if (key.equals("PREF_NUMBERDAY_CUSTOM")) {
    		mNumberDay_Custom.setSummary(new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0)).toString());
    		checkCustomLimit_Traffic();
    		setTrafficLimit_Custom();
    	} else if (key.equals("PREF_TRAFFICLIMIT_CUSTOM")) {
    		long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
    		mTrafficLimit_Custom.setSummary(Tools.getTraffic_Limit(traffic_limit));
    		checkCustomLimit_Traffic();
    		setTrafficLimit_Custom();
    	} else  if (key.equals("PREF_TRAFFICLIMIT_CUSTOM_ENABLED")) {
    		checkCustomLimit_Traffic();
    		setTrafficLimit_Custom();
		} else  if (key.equals("PREF_TRAFFICLIMIT_MONTH_ENABLED")) {
    		checkMonthLimit_Traffic();
    		setTrafficLimit_Month();
		} else  if (key.equals("PREF_TRAFFICLIMIT_DAY_ENABLED")) {
    		checkDayLimit_Traffic();
    		setTrafficLimit_Day();
		} else  if (key.equals("PREF_TRAFFICLIMIT_WEEK_ENABLED")) {
    		checkWeekLimit_Traffic();
    		setTrafficLimit_Week();
		} else if (key.equals("PREF_TRAFFICLIMIT_MONTH_REACHED")) {
			long limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP", -1);
	        if (limitmonth_timestamp>-1) {
	        	Date timestamp = new Date(limitmonth_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mMonth_limitreached.setSummary(fm.format(timestamp));
	        } else {
	        	mMonth_limitreached.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_TRAFFICLIMIT_DAY_REACHED")) {
			long limitday_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY_TIMESTAMP", -1);
	        if (limitday_timestamp>-1) {
	        	Date timestamp = new Date(limitday_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mDay_limitreached.setSummary(fm.format(timestamp));
	        } else {
	        	mDay_limitreached.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_TRAFFICLIMIT_WEEK_REACHED")) {
			long limitday_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP", -1);
	        if (limitday_timestamp>-1) {
	        	Date timestamp = new Date(limitday_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mWeek_limitreached.setSummary(fm.format(timestamp));
	        } else {
	        	mWeek_limitreached.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_TRAFFICLIMIT_CUSTOM_REACHED")) {
			long limitday_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP", -1);
	        if (limitday_timestamp>-1) {
	        	Date timestamp = new Date(limitday_timestamp);
	        	SimpleDateFormat fm = new SimpleDateFormat();
	        	mCustom_limitreached.setSummary(fm.format(timestamp));
	        } else {
	        	mCustom_limitreached.setSummary(res.getString(R.string.evnedex_config_trafficlimit_reached_s));
	        }
		} else if (key.equals("PREF_TRAFFIC_AGGREGATION")) {
    		String [] period = res.getStringArray(R.array.evnedex_config_aggregation_period);
    		int index = Integer.parseInt((mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", ""+0)));
            mAggregationPeriod.setSummary(period[index]);
    		TMCoreMediator.getInstance().onTrafficAggregationChanged();
		} else if (key.equals("PREF_TRAFFIC_SORT")) {
    		String [] period = res.getStringArray(R.array.evnedex_config_sorting);
    		int index = Integer.parseInt((mSharedPrefs.getString("PREF_TRAFFIC_SORT", ""+1)));
            mTrafficSort.setSummary(period[index]);
    		TMCoreMediator.getInstance().onTrafficSortChanged();
		} 
		// Header rebuild after any key, producing the same text that setTrafficSummaries writes.
		String strSummary = "";
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false)) {
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
			strSummary = Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_month) +"; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false)) {
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);
			strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_week) + "; "  ;
		}
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false)) {
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
			strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + res.getString(R.string.evnedex_config_aggregation_period_day) + "; " ;
		}
		if (mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false)) {
			long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
			strSummary = strSummary + Tools.getTraffic_Limit(traffic_limit) + " " + new Long(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0)).toString() + "d; ";
		}
		mPlanTraffic.setSummary(strSummary);
		
		String [] period = res.getStringArray(R.array.evnedex_config_aggregation_period);
		int index = Integer.parseInt((mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", ""+0)));
        strSummary = period[index] + "; ";
        period = res.getStringArray(R.array.evnedex_config_sorting);
        index = Integer.parseInt((mSharedPrefs.getString("PREF_TRAFFIC_SORT", ""+1)));
        strSummary = strSummary + period[index] + "; ";
        mViewTraffic.setSummary(strSummary);
    }

    /**
     * Redraws the month limit screen. The summary shows the formatted limit and the enabled or
     * disabled text, plus the start day while enabled. The reached row is enabled only together
     * with the limit. The method then rewrites all traffic summaries and sets the row layout from
     * the reached key.
     */
    private void setTrafficLimit_Month() {
        long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
        // Here an absent flag counts as enabled.
        boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
        	mMonthLimit.setSummary(Tools.getTraffic_Limit(traffic_limit) + "   " + period + ";  " +res.getString(R.string.evnedex_traffic_alarm_start) + " - "  + mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 0));
        	mMonth_limitreached.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mMonthLimit.setSummary(Tools.getTraffic_Limit(traffic_limit) + "   " + period);
            mMonth_limitreached.setEnabled(false);
        }
        // Rewrites every traffic summary, including the plan header, which lists this limit only
        // when its flag is stored as true.
        setTrafficSummaries(res);
        // Single-element arrays make setBackgroundColors handle this one screen. Month keeps the
        // upper-bound layouts it gets in setBackgroundColorsTraffic.
        PreferenceScreen[] screens = { mMonthLimit };
        String[] preferences = { "PREF_TRAFFICLIMIT_MONTH_REACHED" };
        int[] defaultLayout = {	R.layout.preferences_theme_white_upper_bound };
        int[] alertLayout = { R.layout.preferences_theme_red_upper_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		// Called after the layout resource change so the activity handles the changed content.
		onContentChanged();
	}
    
    /**
     * The custom limit shows its number of days instead of a start day. An enabled limit with 10
     * days ends in " - 10".
     */
    private void setTrafficLimit_Custom() {
        long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mCustomLimit.setSummary(Tools.getTraffic_Limit(traffic_limit)  + "   " + period+ ";  " +res.getString(R.string.evnedex_traffic_alarm_custom) + " - " + mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0));
            mCustom_limitreached.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mCustomLimit.setSummary(Tools.getTraffic_Limit(traffic_limit)  + "   " + period);
            mCustom_limitreached.setEnabled(false);
        }
        setTrafficSummaries(res);
        PreferenceScreen[] screens = { mCustomLimit };
        String[] preferences = { "PREF_TRAFFICLIMIT_CUSTOM_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}

	/**
	 * The day limit shows no period detail, so the enabled and disabled summaries differ only in
	 * the status text.
	 */
	private void setTrafficLimit_Day() {
        long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mDayLimit.setSummary(Tools.getTraffic_Limit(traffic_limit)  + "   " + period);
            mDay_limitreached.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mDayLimit.setSummary(Tools.getTraffic_Limit(traffic_limit)  + "   " + period);
            mDay_limitreached.setEnabled(false);
        }
        setTrafficSummaries(res);
        PreferenceScreen[] screens = { mDayLimit };
        String[] preferences = { "PREF_TRAFFICLIMIT_DAY_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}

	/**
	 * The week limit names its start day through addDayToSummary. A stored 1 ends the summary in "
	 * - Mo".
	 */
	private void setTrafficLimit_Week() {
        long traffic_limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mWeekLimit.setSummary(Tools.getTraffic_Limit(traffic_limit)  + "   " + period+ ";  " +res.getString(R.string.evnedex_traffic_alarm_week) + " - " +  addDayToSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 0)).longValue()));
            mWeek_limitreached.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mWeekLimit.setSummary(Tools.getTraffic_Limit(traffic_limit)  + "   " + period);
            mWeek_limitreached.setEnabled(false);
        }
        setTrafficSummaries(res);
        PreferenceScreen[] screens = { mWeekLimit };
        String[] preferences = { "PREF_TRAFFICLIMIT_WEEK_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}

	/**
	 * Voice month mirrors the traffic version with the limit in minutes. A limit of 300, enabled,
	 * with start day 5 gives "300 min   <enabled>;  <start> - 5".
	 */
	private void setVoiceLimit_Month() {
        long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mMonthLimitVoice.setSummary(voice_limit + " min   " + period+ ";  " +res.getString(R.string.evnedex_traffic_alarm_start) + " - " +  mSharedPrefs.getInt("PREF_STARTDAY_MONTH_VOICE", 0));
            mMonth_limitreached_voice.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mMonthLimitVoice.setSummary(voice_limit + " min   " + period);
            mMonth_limitreached_voice.setEnabled(false);
        }
        setVoiceSummaries(res);
        PreferenceScreen[] screens = { mMonthLimitVoice };
        String[] preferences = { "PREF_VOICELIMIT_MONTH_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_upper_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_upper_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}
    
    /**
     * Voice custom shows the day count from PREF_NUMBERDAY_CUSTOM_VOICE, then rebuilds all voice
     * summaries.
     */
    private void setVoiceLimit_Custom() {
        long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mCustomLimitVoice.setSummary(voice_limit + " min   " + period+ ";  " +res.getString(R.string.evnedex_traffic_alarm_custom) + " - " + mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0));
            mCustom_limitreached_voice.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mCustomLimitVoice.setSummary(voice_limit + " min   " + period);
            mCustom_limitreached_voice.setEnabled(false);
        }
        setVoiceSummaries(res);
        PreferenceScreen[] screens = { mCustomLimitVoice };
        String[] preferences = { "PREF_VOICELIMIT_CUSTOM_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}

	/**
	 * Voice day has the same summary shape in both states, apart from the status text.
	 */
	private void setVoiceLimit_Day() {
        long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mDayLimitVoice.setSummary(voice_limit + " min   " + period);
            mDay_limitreached_voice.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mDayLimitVoice.setSummary(voice_limit + " min   " + period);
            mDay_limitreached_voice.setEnabled(false);
        }
        setVoiceSummaries(res);
        PreferenceScreen[] screens = { mDayLimitVoice };
        String[] preferences = { "PREF_VOICELIMIT_DAY_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}

	/**
	 * Voice week names the start day from PREF_STARTDAY_WEEK_VOICE.
	 */
	private void setVoiceLimit_Week() {
        long voice_limit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mWeekLimitVoice.setSummary(voice_limit + " min   " + period+ ";  " +res.getString(R.string.evnedex_traffic_alarm_week) + " - " + addDayToSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_WEEK_VOICE", 0)).longValue()));
            mWeek_limitreached_voice.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mWeekLimitVoice.setSummary(voice_limit + " min   " + period);
            mWeek_limitreached_voice.setEnabled(false);
        }
        setVoiceSummaries(res);
        PreferenceScreen[] screens = { mWeekLimitVoice };
        String[] preferences = { "PREF_VOICELIMIT_WEEK_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}
	
	/**
	 * The SMS limit screens use four spaces and no unit. A month limit of 200, enabled, with start
	 * day 3 gives "200    <enabled>;  <start> - 3".
	 */
	private void setSMSLimit_Month() {
        long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mMonthLimitSMS.setSummary(SMS_limit + "    " + period+ ";  " +res.getString(R.string.evnedex_traffic_alarm_start) + " - " +  mSharedPrefs.getInt("PREF_STARTDAY_MONTH_SMS", 0));
            mMonth_limitreached_SMS.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mMonthLimitSMS.setSummary(SMS_limit + "    " + period);
            mMonth_limitreached_SMS.setEnabled(false);
        }
        setSMSSummaries(res);
        PreferenceScreen[] screens = { mMonthLimitSMS };
        String[] preferences = { "PREF_SMSLIMIT_MONTH_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_upper_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_upper_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}
    
    /**
     * SMS custom shows the day count from PREF_NUMBERDAY_CUSTOM_SMS.
     */
    private void setSMSLimit_Custom() {
        long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mCustomLimitSMS.setSummary(SMS_limit + "    " + period+ ";  " +res.getString(R.string.evnedex_traffic_alarm_custom) + " - " + mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0));
            mCustom_limitreached_SMS.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mCustomLimitSMS.setSummary(SMS_limit + "    " + period);
            mCustom_limitreached_SMS.setEnabled(false);
        }
        setSMSSummaries(res);
        PreferenceScreen[] screens = { mCustomLimitSMS };
        String[] preferences = { "PREF_SMSLIMIT_CUSTOM_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}

	/**
	 * SMS day: the summary shape is the same in both states.
	 */
	private void setSMSLimit_Day() {
        long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mDayLimitSMS.setSummary(SMS_limit + "    " + period);
            mDay_limitreached_SMS.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mDayLimitSMS.setSummary(SMS_limit + "    " + period);
            mDay_limitreached_SMS.setEnabled(false);
        }
        setSMSSummaries(res);
        PreferenceScreen[] screens = { mDayLimitSMS };
        String[] preferences = { "PREF_SMSLIMIT_DAY_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}

	/**
	 * SMS week names the start day from PREF_STARTDAY_WEEK_SMS.
	 */
	private void setSMSLimit_Week() {
        long SMS_limit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0);
        boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true);
        Resources res = getResources();
        if (enabled) {
        	String period = res.getString(R.string.evnedex_general_enabled);
            mWeekLimitSMS.setSummary(SMS_limit + "    " + period+ ";  " +res.getString(R.string.evnedex_traffic_alarm_week) + " - " + addDayToSummary(new Long(mSharedPrefs.getInt("PREF_STARTDAY_WEEK_SMS", 0)).longValue()));
            mWeek_limitreached_SMS.setEnabled(true);
        } else {
        	String period = res.getString(R.string.evnedex_general_disabled);
            mWeekLimitSMS.setSummary(SMS_limit + "    " + period);
            mWeek_limitreached_SMS.setEnabled(false);
        }
        setSMSSummaries(res);
        PreferenceScreen[] screens = { mWeekLimitSMS };
        String[] preferences = { "PREF_SMSLIMIT_WEEK_REACHED" };
    	int[] defaultLayout = {	R.layout.preferences_theme_white_middle_bound };
    	int[] alertLayout = { R.layout.preferences_theme_red_middle_bound };
		setBackgroundColors(screens, preferences, defaultLayout, alertLayout);
		onContentChanged();
	}
	
	

	/**
	 * Maps a stored week-start index to a short day name by scanning for the matching position: 0
	 * gives "Sun", 3 gives "Wed", 6 gives "Sat". Any value outside 0 to 6 leaves strValue null.
	 * Callers then either set null as the summary or, when concatenating, get the text "null".
	 */
	static String addDayToSummary(long lkey) {
		String [] strDayValues = { "Sun", "Mo", "Tue", "Wed", "Thu", "Fri", "Sat" };
		String strValue = null;
		
		for(int i=0; i<strDayValues.length; i++) {
			if(i == lkey) strValue = strDayValues[i];
		}
		
		return strValue;
	}
	
	/**
	 * Sets the layout of each given preference screen. If the stored int value of the matching
	 * preference is greater than -1, the limit-reached layout is used, otherwise the default layout.
	 */
	private void setBackgroundColors(PreferenceScreen[] screens, String[] preferences, int[] resourceDefault, int[] resourceLimitReached) {
		// The arrays are read in parallel by index and must each be at least as long as screens. A
		// reached key holding 0 counts as reached and takes the red layout, while a missing key
		// reads -1 and takes the white one. A key stored as another type makes getInt throw
		// ClassCastException.
		for (int i=0; i<screens.length; i++) {
			if (mSharedPrefs.getInt(preferences[i], -1) > -1) { 
	        	screens[i].setLayoutResource(resourceLimitReached[i]);
			} else {
				screens[i].setLayoutResource(resourceDefault[i]);
			}
        }
	}
}
