/*
 * Static accessors over one Android SharedPreferences file, whose name comes from the core
 * configuration, plus two settings kept in the app's separate preference store. Almost every
 * getter reads one key with a fixed fallback, and the matching update writes it with a synchronous
 * commit through the private typed helpers near the end, so each write is on disk before the call
 * returns. A few methods do more: they derive billing-cycle start times from stored start days,
 * merge the stored SIM operator with the live one, count app and device restarts, and seed
 * first-run defaults. Until setDefaultTrafficLimits has run, readers use their own fallbacks, some
 * of which differ from the seeded values (call duration "1" against "90"). Each key holds one
 * fixed type (int, long, string or boolean), and reading it with a getter of another type throws
 * ClassCastException.
 */
package com.tm.prefs.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMSAppProfile;
import com.tm.util.LOG;

import java.util.Calendar;

/**
 * Holds no instance state and caches nothing: every call fetches the preferences again, so a value
 * committed by one method is seen by every other method right after that commit.
 */
public class LocalPreferences {

   /**
    * Background speed values: download, upload and RAT are ints that read as -1 when absent, which
    * keeps them apart from a stored 0, while the time stamp is a long that reads as 0.
    */
   private static final String KEY_BG_SPEED_DL              = "KEY_BG_SPEED_DL";
   private static final String KEY_BG_SPEED_UL              = "KEY_BG_SPEED_UL";
   private static final String KEY_BG_SPEED_TS              = "KEY_BG_SPEED_TS";
   private static final String KEY_BG_SPEED_RAT             = "KEY_BG_SPEED_RAT";
   /**
    * Stored as an int; getOptInOut turns it into a three-state Boolean instead of a plain flag.
    */
   private static final String KEY_OPT_INOUT                = "KEY_OPT_INOUT";
   private static final String KEY_SPEEDTEST_NUMBER         = "KEY_SPEEDTEST_NUMBER";

   /**
    * Public, so other classes can address the same boolean key that getCustomerEnable and
    * updateCustomerEnable use.
    */
   public static final String  KEY_CUSTOMER_ENABLE          = "KEY_CUSTOMER_ENABLE";

   /**
    * The message count and its time stamp live under separate keys and are written by separate
    * commits, so a reader between the two updates sees one new and one old value.
    */
   private static final String KEY_NUM_MESSAGES_TS          = "KEY_NUM_MESSAGES_TS";
   private static final String KEY_NUM_MESSAGES             = "KEY_NUM_MESSAGES";
   private static final String KEY_SEVERITY_TS              = "KEY_SEVERITY_TS";
   private static final String KEY_SEVERITY                 = "KEY_SEVERITY";
   /**
    * Both ids are strings that read as empty until an update stores one.
    */
   private static final String KEY_RANDOM_ID                = "KEY_RANDOM_ID";
   private static final String KEY_DEVICE_ID                = "KEY_DEVICE_ID";
   /**
    * Kept as ints that read as 0 when absent; an int keeps no leading zeros, so a code written as
    * 01 reads back as 1.
    */
   private static final String KEY_DEVICE_MCC               = "KEY_DEVICE_MCC";
   private static final String KEY_DEVICE_MNC               = "KEY_DEVICE_MNC";
   private static final String KEY_DEVICE_ROOT_STATE        = "KEY_DEVICE_ROOT_STATE";
   /**
    * Three parallel popup sets (this one, the lottery winner set and the lottery info set) each
    * hold a show flag that reads as false, extra, title and text strings that read as empty, and a
    * valid-until long that reads as 0.
    */
   private static final String KEY_POPUP_EXTRA              = "KEY_POPUP_EXTRA";
   private static final String KEY_POPUP_TXT                = "KEY_POPUP_TXT";
   private static final String KEY_POPUP_TITLE              = "KEY_POPUP_TITLE";
   private static final String KEY_POPUP_SHOW               = "KEY_POPUP_SHOW";
   private static final String KEY_POPUP_VALID              = "KEY_POPUP_VALID";

   private static final String KEY_POPUP_LOTTERY_WINNER_SHOW      = "KEY_POPUP_LOTTERY_WINNER_SHOW";
   private static final String KEY_POPUP_LOTTERY_WINNER_EXTRA     = "KEY_POPUP_LOTTERY_WINNER_EXTRA";
   private static final String KEY_POPUP_LOTTERY_WINNER_TITLE     = "KEY_POPUP_LOTTERY_WINNER_TITLE";
   private static final String KEY_POPUP_LOTTERY_WINNER_TXT       = "KEY_POPUP_LOTTERY_WINNER_TXT";
   private static final String KEY_POPUP_LOTTERY_WINNER_VALID     = "KEY_POPUP_LOTTERY_WINNER_VALID";

   private static final String KEY_POPUP_LOTTERY_INFO_SHOW        = "KEY_POPUP_LOTTERY_INFO_SHOW";
   private static final String KEY_POPUP_LOTTERY_INFO_EXTRA       = "KEY_POPUP_LOTTERY_INFO_EXTRA";
   private static final String KEY_POPUP_LOTTERY_INFO_TITLE       = "KEY_POPUP_LOTTERY_INFO_TITLE";
   private static final String KEY_POPUP_LOTTERY_INFO_TXT         = "KEY_POPUP_LOTTERY_INFO_TXT";
   private static final String KEY_POPUP_LOTTERY_INFO_VALID       = "KEY_POPUP_LOTTERY_INFO_VALID";

   public static final String  KEY_TMSBCK_MOBILE_RX         = "bck.mr";
   public static final String  KEY_TMSBCK_MOBILE_TX         = "bck.mt";
   public static final String  KEY_TMSBCK_DELTA_MOBILE_RX   = "bck.dmr";
   public static final String  KEY_TMSBCK_DELTA_MOBILE_TX   = "bck.dmt";
   public static final String  KEY_TMSBCK_DELTA_WIFI_RX     = "bck.dwr";
   public static final String  KEY_TMSBCK_DELTA_WIFI_TX     = "bck.dwt";
   /**
    * Time of the last aggregated message packing, a long read and written by getLastPackAndSendTs
    * and updateLastPackAndSendTs.
    */
   public static final String  KEY_DT_TX_LAST_AGGREGATED_MESSAGE_PACKING = "tx.l.aggmp";
   /**
    * The four tx counters are ints loaded together by getTxCounter and written together by
    * commitData in one commit.
    */
   private static final String KEY_MESSAGE_NUMBER                       = "tx.number";
   private static final String KEY_MESSAGES_SUCCESS         = "tx.success";
   private static final String KEY_MESSAGES_FAILED          = "tx.failed";
   private static final String KEY_MESSAGES_DROPPED         = "tx.dropped";
   /**
    * Read by getRebootCounter and written by commitRebootCounter; it is kept apart from the device
    * restart count that getAppProfile keeps under prf.rsd.
    */
   private static final String KEY_REBOOT_NUMBER            = "reboot.number";
   private static final String KEY_EVENT_TS                 = "KEY_EVENT_TS";
   /**
    * A boolean that reads as true when absent; setDefaultTrafficLimits also seeds it to true on
    * first run.
    */
   public static final String  KEY_CONNECT_TEST             = "KEY_CONNECT_TEST";

   /**
    * Installed set of app feedback entries; indices 0, 1 and 2 of the arrays used by
    * getAppFeedbackPkgs and updateAppFeedbackPkgs map to the PKGS, MOBILE and WIFI keys.
    */
   private static final String KEY_APP_FEEDBACK_PKGS        = "KEY_APP_FEEDBACK_PKGS";
   private static final String KEY_APP_FEEDBACK_MOBILE      = "KEY_APP_FEEDBACK_MOBILE";
   private static final String KEY_APP_FEEDBACK_WIFI        = "KEY_APP_FEEDBACK_WIFI";
   private static final String KEY_APP_FEEDBACK_TS          = "KEY_APP_FEEDBACK_TS";

   /**
    * The TOP keys form the second set, selected when bInstalled is false, with the same index
    * order.
    */
   private static final String KEY_APP_FEEDBACK_PKGS_TOP    = "KEY_APP_FEEDBACK_PKGS_TOP";
   private static final String KEY_APP_FEEDBACK_MOBILE_TOP  = "KEY_APP_FEEDBACK_MOBILE_TOP";
   private static final String KEY_APP_FEEDBACK_WIFI_TOP    = "KEY_APP_FEEDBACK_WIFI_TOP";

   private static final String KEY_LAST_TM_FEEDBACK_COMMENT_TS = "KEY_LAST_TM_FEEDBACK_COMMENT_TS";

   /**
    * Public location-traffic key pairs, one home and one work variant each for name, bssid and
    * servingcells.
    */
   public static final String KEY_LOC_TRAFFIC_NAME_WORK     = "loctraffic.name_work";
   public static final String KEY_LOC_TRAFFIC_NAME_HOME     = "loctraffic.name_home";
   public static final String KEY_LOC_TRAFFIC_BSSID_WORK    = "loctraffic.bssid_work";
   public static final String KEY_LOC_TRAFFIC_BSSID_HOME    = "loctraffic.bssid_home";
   public static final String KEY_LOC_TRAFFIC_CELLS_WORK    = "loctraffic.servingcells_work";
   public static final String KEY_LOC_TRAFFIC_CELLS_HOME    = "loctraffic.servingcells_home";

   /**
    * Style and size settings of the background speed notification and icon are ints that read as 0
    * when absent; the current notification id beside them is a long.
    */
   private static final String KEY_BG_SPEED_NOTIFICATION_STYLE    = "KEY_BG_SPEED_NOTIFICATION_STYLE";
   private static final String KEY_BG_SPEED_ICON_SIZE             = "KEY_BG_SPEED_ICON_SIZE";
   private static final String KEY_BG_SPEED_ICON_STYLE            = "KEY_BG_SPEED_ICON_STYLE";
   private static final String KEY_CURRENT_NOTIFICATION_ID        = "KEY_CURRENT_NOTIFICATION_ID";

   /**
    * The wizzard flag reads as true when absent, so the wizzard shows until
    * updateShowWizzard(false) has been stored.
    */
   private static final String KEY_WIZZARD_SHOW             = "KEY_WIZZARD_SHOW";
   /**
    * Read and written by getInitialVersionCode and updateInitialVersionCode; reads as 0 when
    * absent.
    */
   public static final String  KEY_LAST_VERSION_CODE        = "KEY_LAST_VERSION_CODE";
   public static final String  KEY_PLAY_TONE_ON_LIMIT       = "KEY_PLAY_TONE_ON_LIMIT";

   /**
    * The speed notification flag reads as false when absent; its installed time stamp is a long
    * that reads as 0.
    */
   private static final String KEY_SPEED_NOTIFICATION             = "KEY_SPEED_NOTIFICATION";
   private static final String KEY_SPEED_NOTIFICATION_INSTALLED_TS = "KEY_SPEED_NOTIFICATION_INSTALLED_TS";
   /**
    * The what's-new, new-app and update flags all read as false when absent.
    */
   private static final String KEY_SHOW_WHATS_NEW                 = "KEY_SHOW_WHATS_NEW";
   private static final String KEY_TM_NEW                         = "KEY_TM_NEW";
   private static final String KEY_TM_UPDATE                      = "KEY_TM_UPDATE";

   /**
    * Per-network speed test counters, ints that read as 0, kept under keys separate from the
    * NUM_WIFI and NUM_MOBILE pair below.
    */
   private static final String KEY_SPEEDTEST_COUNT_MOBILE         = "KEY_SPEEDTEST_COUNT_MOBILE";
   private static final String KEY_SPEEDTEST_COUNT_WIFI           = "KEY_SPEEDTEST_COUNT_WIFI";

   /**
    * Both takt values read as 1, not 0, when absent.
    */
   private static final String KEY_TAKT_FIRST                     = "KEY_TAKT_FIRST";
   private static final String KEY_TAKT_NEXT                      = "KEY_TAKT_NEXT";

   private static final String KEY_SPEEDTEST_NUM_WIFI       = "KEY_SPEEDTEST_NUM_WIFI";
   private static final String KEY_SPEEDTEST_NUM_MOBILE     = "KEY_SPEEDTEST_NUM_MOBILE";

   /**
    * The day is an int, while the counter and the time stamp are longs; all three read as 0 when
    * absent.
    */
   private static final String KEY_SPEEDTEST_DAY           = "KEY_SPEEDTEST_DAY";
   private static final String KEY_SPEEDTEST_COUNTER       = "KEY_SPEEDTEST_COUNTER";
   private static final String KEY_SPEEDTEST_TS             = "KEY_SPEEDTEST_TS";

   /**
    * Trigger and reference page are stored as strings and parsed with Integer.valueOf on read;
    * setDefaultTrafficLimits converts older int entries under these keys to strings.
    */
   public static final String KEY_SPEEDTEST_TRIGGER        = "KEY_SPEEDTEST_TRIGGER";
   public static final String KEY_SPEEDTEST_REFERENCEPAGE  = "KEY_SPEEDTEST_REFERENCEPAGE";
   public static final String KEY_SPEEDTEST_CUSTOMPAGE     = "KEY_SPEEDTEST_CUSTOMPAGE";
   /**
    * The feedback flag reads as true when absent and is not seeded by setDefaultTrafficLimits.
    */
   public static final String KEY_FEEDBACK_ENABLED				= "KEY_FEEDBACK_ENABLED";

   /**
    * The competition dialog flag reads as true when absent; take-part and winning state read as
    * false.
    */
   private static final String KEY_SPEEDTEST_COMPETITION_SHOW_DIALOG    = "KEY_SPEEDTEST_COMPETITION_SHOW_DIALOG";
   public static final String  KEY_SPEEDTEST_COMPETITION_TAKE_PART      = "KEY_SPEEDTEST_COMPETITION_TAKE_PART";
   public static final String  KEY_SPEEDTEST_COMPETITION_WINNING_STATE  = "KEY_SPEEDTEST_COMPETITION_WINNING_STATE";


	/**
	 * Both modes are stored as ints and handed back widened to long by their getters.
	 */
	public static final String KEY_ENABLE_ENGINEERING_MODE	= "KEY_ENABLE_ENGINEERING_MODE";
	public static final String KEY_ENABLE_FRIENDLYUSER_MODE	= "KEY_ENABLE_FRIENDLYUSER_MODE";

   // Settings
   public static final String  PREFKEY_PREFIX               = "PREF_";
   public static final String  PREFKEY_FRIENDLYUSERMODE		= "PREFKEY_FRIENDLYUSERMODE_CATEGORY";
   /**
    * getCustomerEnable reads KEY_CUSTOMER_ENABLE, not this key; the domain key below is read and
    * written through getCustomerDomain and updateCustomerDomain.
    */
   public static final String  PREFKEY_CUSTOMER_ENABLE      = "PREFKEY_CUSTOMER_ENABLE";
   public static final String  PREFKEY_CUSTOMER_SET_DOMAIN  = "PREFKEY_CUSTOMER_SET_DOMAIN";

   public static final String  KEY_QOS_POWEROFF             = "qos.poweroff";
   public static final String  KEY_QOS_OUTOFSERVICE         = "qos.outofservice";
   public static final String  KEY_QOS_EMERGENCYONLY        = "qos.emergencyonly";
   public static final String  KEY_QOS_INSERVICE            = "qos.inservice";
   public static final String  KEY_QOS_POWEROFF_CONNECTTEST         = "qos_connect.poweroff";
   public static final String  KEY_QOS_OUTOFSERVICE_CONNECTTEST     = "qos_connect.outofservice";
   public static final String  KEY_QOS_EMERGENCYONLY_CONNECTTEST    = "qos_connect.emergencyonly";
   public static final String  KEY_QOS_INSERVICE_CONNECTTEST        = "qos_connect.inservice";

   /**
    * Call settings are stored as strings: setDefaultTrafficLimits seeds empty numbers, a duration
    * of "90" and a trigger of "-1", and getCallDuration and getCallTrigger parse the last two into
    * ints.
    */
   public static final String  KEY_CALL_NUM_INCOMING        = "KEY_CALL_NUM_INCOMING";
   public static final String  KEY_CALL_NUM_OUTGOING        = "KEY_CALL_NUM_OUTGOING";
   public static final String  KEY_CALL_DURATION            = "KEY_CALL_DURATION";
   public static final String  KEY_CALL_TRIGGER             = "KEY_CALL_TRIGGER";

   /**
    * Keys of the persisted TMSAppProfile fields; getAppProfile reads all six and writes back only
    * the two restart counts and the realtime, while commitData writes all six.
    */
   private static final String KEY_TMSPRF_UPTIME             = "prf.ut";
   private static final String KEY_TMSPRF_LAST_TX            = "prf.lt";
   private static final String KEY_TMSPRF_RESTARTS_APP       = "prf.rsa";
   private static final String KEY_TMSPRF_RESTARTS_DEVICE    = "prf.rsd";
   private static final String KEY_TMSPRF_LAST_REALTIME      = "prf.ldrt";
   private static final String KEY_TMSPRF_MEMORY_PRESSURE    = "prf.mp";

   /**
    * SIM operator code, name and country ISO, kept as strings and replaced by getLatestSimOperator
    * when the live code is non-empty and does not match them.
    */
   public static final String  KEY_SIMOP                    = "simop";
   public static final String  KEY_SIMOPNAME                = "simopname";
   public static final String  KEY_SIMCOUNTRYISO            = "simcountryiso";

   /**
    * Per-screen usage counters, ints that read as 0 when absent.
    */
   private static final String KEY_DEVICE_ACTIVITY_USAGE            = "KEY_DEVICE_ACTIVITY_USAGE";
   private static final String KEY_QUALITY_ACTIVITY_USAGE           = "KEY_QUALITY_ACTIVITY_USAGE";
   private static final String KEY_TASK_ACTIVITY_USAGE              = "KEY_TASK_ACTIVITY_USAGE";
   private static final String KEY_USAGE_ACTIVITY_USAGE             = "KEY_USAGE_ACTIVITY_USAGE";
   private static final String KEY_SPEEDTEST_ACTIVITY_USAGE         = "KEY_SPEEDTEST_ACTIVITY_USAGE";

   /**
    * Holds the same string as PREFKEY_GENERAL further down, so both constants name one key.
    */
   public static final String PREFKEY_GENERAL_CATEGORY      = "PREFKEY_GENERAL_CATEGORY";

   /**
    * Of these settings keys only PREFKEY_WARN_CELLULAR has accessors here (isMobileWarning and
    * updateMobileWarning), and setDefaultTrafficLimits seeds it to true.
    */
   public static final String PREFKEY_SET_TIMING_INTERVAL	= "PREF_SET_TIMING_INTERVAL";
   public static final String PREFKEY_WARN_CELLULAR 			= "PREF_WARN_CELLULAR";
   public static final String PREFKEY_SET_MOBILE 				= "PREF_SET_MOBILE_TRAFFIC";
   public static final String PREFKEY_SET_WIFI 				= "PPREF_SET_WIFI_TRAFFIC";
   public static final String PREFKEY_SET_IN 					= "PREF_SET_IN";
   public static final String PREFKEY_SET_OUT 					= "PREF_SET_OUT";
   public static final String PREFKEY_SET_MT 					= "PREF_SET_MT";
   public static final String PREFKEY_SET_MO 					= "PREF_SET_MO";

   /**
    * Monthly start days are ints seeded to 1; getStartDay and getStartBillingTs read the traffic
    * one, getStartDaySMS and getStartDayVoice the other two.
    */
   public static final String PREFKEY_STARTDAY_MONTH 					= "PREF_STARTDAY_MONTH";
   public static final String PREFKEY_STARTDAY_MONTH_SMS 				= "PREF_STARTDAY_MONTH_SMS";
   public static final String PREFKEY_STARTDAY_MONTH_VOICE 				= "PREF_STARTDAY_MONTH_VOICE";

   /**
    * Custom cycles of traffic, SMS and voice each have a start day seeded to 1 and a number of
    * days seeded to 30.
    */
   public static final String PREFKEY_STARTDAY_CUSTOM 					= "PREF_STARTDAY_CUSTOM";
   public static final String PREFKEY_STARTDAY_CUSTOM_SMS 				= "PREF_STARTDAY_CUSTOM_SMS";
   public static final String PREFKEY_STARTDAY_CUSTOM_VOICE 			= "PREF_STARTDAY_CUSTOM_VOICE";
   public static final String PREFKEY_NUMBERDAY_CUSTOM 					= "PREF_NUMBERDAY_CUSTOM";
   public static final String PREFKEY_NUMBERDAY_CUSTOM_SMS 				= "PREF_NUMBERDAY_CUSTOM_SMS";
   public static final String PREFKEY_NUMBERDAY_CUSTOM_VOICE 			= "PREF_NUMBERDAY_CUSTOM_VOICE";

   /**
    * Weekly start days are stored 0-based and seeded to 0; getStartBillingTsForWeek adds 1 to the
    * traffic value to map it onto Calendar.DAY_OF_WEEK, where 1 is SUNDAY.
    */
   public static final String PREFKEY_STARTDAY_WEEK 					= "PREF_STARTDAY_WEEK";
   public static final String PREFKEY_STARTDAY_WEEK_SMS 				= "PREF_STARTDAY_WEEK_SMS";
   public static final String PREFKEY_STARTDAY_WEEK_VOICE 				= "PREF_STARTDAY_WEEK_VOICE";

   /**
    * The display state reads as true when absent.
    */
   public static final String PREFKEY_DISPLAY_ON					= "PREFKEY_DISPLAY_ON";
   /**
    * Sort order, stored as the string "1" by setDefaultTrafficLimits.
    */
   public static final String PREFKEY_TRAFFIC_SORT						= "PREF_TRAFFIC_SORT";
   /**
    * The video resolution is stored as a string, seeded and defaulted to "3", and parsed into an
    * int by getVideotestResolution.
    */
   public static final String PREF_SET_VIDEO_RESOLUTION				= "PREF_SET_VIDEO_RESOLUTION";
   /**
    * The four test enable flags each read as true when absent.
    */
   public static final String PREF_SET_ENABLE_SPEEDTEST				= "PREF_SET_ENABLE_SPEEDTEST";
   public static final String PREF_SET_ENABLE_WEBSITETEST			= "PREF_SET_ENABLE_WEBSITETEST";
   public static final String PREF_SET_ENABLE_VIDEOTEST				= "PREF_SET_ENABLE_VIDEOTEST";
   public static final String PREF_SET_ENABLE_MANUAL_VIDEOTEST		= "PREF_SET_ENABLE_MANUAL_VIDEOTEST";
   /**
    * The widget style is a string that reads as "0" when absent.
    */
   public static final String PREFKEY_WIDGET_STYLE					= "PREFKEY_WIDGET_STYLE";
   public static final String PREFKEY_ENGINEERING				 		= "PREFKEY_ENGINEERING_CATEGORY";

   public static final String PREFKEY_GENERAL						= "PREFKEY_GENERAL_CATEGORY";
   public static final String PREFKEY_TRAFFIC_CATEGORY				= "PREFKEY_TRAFFIC_CATEGORY";
   public static final String PREFKEY_VOICE_CATEGORY					= "PREFKEY_VOICE_CATEGORY";
   public static final String PREFKEY_SMS_CATEGORY 					= "PREFKEY_SMS_CATEGORY";
   public static final String PREFKEY_QOS_CATEGORY 					= "PREFKEY_QOS_CATEGORY";
   public static final String PREFKEY_SPEEDTEST_CATEGORY 					= "PREFKEY_SPEEDTEST_CATEGORY";

   /**
    * Location traffic states are written as ints under these keys by
    * updateLocationTrafficStateHome and updateLocationTrafficStateWork.
    */
   public static final String PREFKEY_SET_LOCATION_HOME 					= "SET_LOCATION_HOME";
   public static final String PREFKEY_SET_LOCATION_WORK 					= "SET_LOCATION_WORK";

   /**
    * Traffic, voice and SMS each have four periods (month, day, week, custom), each with a limit
    * stored as long, an enabled boolean, a reached int and a reached time stamp long; limits must
    * be read with getLong because setDefaultTrafficLimits seeds them with putLong.
    */
   public static final String PREFKEY_TRAFFICLIMIT_MONTH 			= "PREF_TRAFFICLIMIT_MONTH";
   public static final String PREFKEY_TRAFFIC_AGGREGATION 			= "PREF_TRAFFIC_AGGREGATION";
   public static final String PREFKEY_TRAFFICLIMIT_MONTH_ENABLED 	= "PREF_TRAFFICLIMIT_MONTH_ENABLED";
   public static final String PREFKEY_TRAFFICLIMIT_DAY 			= "PREF_TRAFFICLIMIT_DAY";
   public static final String PREFKEY_TRAFFICLIMIT_DAY_ENABLED 	= "PREF_TRAFFICLIMIT_DAY_ENABLED";
   public static final String PREFKEY_TRAFFICLIMIT_WEEK 			= "PREF_TRAFFICLIMIT_WEEK";
   public static final String PREFKEY_TRAFFICLIMIT_WEEK_ENABLED 	= "PREF_TRAFFICLIMIT_WEEK_ENABLED";
   public static final String PREFKEY_TRAFFICLIMIT_CUSTOM 			= "PREF_TRAFFICLIMIT_CUSTOM";
   public static final String PREFKEY_TRAFFICLIMIT_CUSTOM_ENABLED 	= "PREF_TRAFFICLIMIT_CUSTOM_ENABLED";
   public static final String PREFKEY_TRAFFICLIMIT_MONTH_REACHED 	= "PREF_TRAFFICLIMIT_MONTH_REACHED";
   public static final String PREFKEY_TRAFFICLIMIT_MONTH_TIMESTAMP 	= "PREF_TRAFFICLIMIT_MONTH_TIMESTAMP";
   public static final String PREFKEY_TRAFFICLIMIT_DAY_REACHED 	= "PREF_TRAFFICLIMIT_DAY_REACHED";
   public static final String PREFKEY_TRAFFICLIMIT_DAY_TIMESTAMP 	= "PREF_TRAFFICLIMIT_DAY_TIMESTAMP";
   public static final String PREFKEY_TRAFFICLIMIT_WEEK_REACHED 	= "PREF_TRAFFICLIMIT_WEEK_REACHED";
   public static final String PREFKEY_TRAFFICLIMIT_WEEK_TIMESTAMP 	= "PREF_TRAFFICLIMIT_WEEK_TIMESTAMP";
   public static final String PREFKEY_TRAFFICLIMIT_CUSTOM_REACHED 	= "PREF_TRAFFICLIMIT_CUSTOM_REACHED";
   public static final String PREFKEY_TRAFFICLIMIT_CUSTOM_TIMESTAMP 	= "PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP";
   public static final String PREFKEY_VOICELIMIT_MONTH 			= "PREF_VOICELIMIT_MONTH";
   public static final String PREFKEY_VOICE_AGGREGATION 			= "PREF_VOICE_AGGREGATION";
   public static final String PREFKEY_VOICELIMIT_MONTH_ENABLED 	= "PREF_VOICELIMIT_MONTH_ENABLED";
   public static final String PREFKEY_VOICELIMIT_DAY 			= "PREF_VOICELIMIT_DAY";
   public static final String PREFKEY_VOICELIMIT_DAY_ENABLED 	= "PREF_VOICELIMIT_DAY_ENABLED";
   public static final String PREFKEY_VOICELIMIT_WEEK 			= "PREF_VOICELIMIT_WEEK";
   public static final String PREFKEY_VOICELIMIT_WEEK_ENABLED 	= "PREF_VOICELIMIT_WEEK_ENABLED";
   public static final String PREFKEY_VOICELIMIT_CUSTOM 			= "PREF_VOICELIMIT_CUSTOM";
   public static final String PREFKEY_VOICELIMIT_CUSTOM_ENABLED 	= "PREF_VOICELIMIT_CUSTOM_ENABLED";
   public static final String PREFKEY_VOICELIMIT_MONTH_REACHED 	= "PREF_VOICELIMIT_MONTH_REACHED";
   public static final String PREFKEY_VOICELIMIT_MONTH_TIMESTAMP 	= "PREF_VOICELIMIT_MONTH_TIMESTAMP";
   public static final String PREFKEY_VOICELIMIT_DAY_REACHED 	= "PREF_VOICELIMIT_DAY_REACHED";
   public static final String PREFKEY_VOICELIMIT_DAY_TIMESTAMP 	= "PREF_VOICELIMIT_DAY_TIMESTAMP";
   public static final String PREFKEY_VOICELIMIT_WEEK_REACHED 	= "PREF_VOICELIMIT_WEEK_REACHED";
   public static final String PREFKEY_VOICELIMIT_WEEK_TIMESTAMP 	= "PREF_VOICELIMIT_WEEK_TIMESTAMP";
   public static final String PREFKEY_VOICELIMIT_CUSTOM_REACHED 	= "PREF_VOICELIMIT_CUSTOM_REACHED";
   public static final String PREFKEY_VOICELIMIT_CUSTOM_TIMESTAMP 	= "PREF_VOICELIMIT_CUSTOM_TIMESTAMP";
   public static final String PREFKEY_SMSLIMIT_MONTH 			= "PREF_SMSLIMIT_MONTH";
   public static final String PREFKEY_SMS_AGGREGATION 			= "PREF_SMS_AGGREGATION";
   public static final String PREFKEY_SMSLIMIT_MONTH_ENABLED 	= "PREF_SMSLIMIT_MONTH_ENABLED";
   public static final String PREFKEY_SMSLIMIT_DAY 			= "PREF_SMSLIMIT_DAY";
   public static final String PREFKEY_SMSLIMIT_DAY_ENABLED 	= "PREF_SMSLIMIT_DAY_ENABLED";
   public static final String PREFKEY_SMSLIMIT_WEEK 			= "PREF_SMSLIMIT_WEEK";
   public static final String PREFKEY_SMSLIMIT_WEEK_ENABLED 	= "PREF_SMSLIMIT_WEEK_ENABLED";
   public static final String PREFKEY_SMSLIMIT_CUSTOM 			= "PREF_SMSLIMIT_CUSTOM";
   public static final String PREFKEY_SMSLIMIT_CUSTOM_ENABLED 	= "PREF_SMSLIMIT_CUSTOM_ENABLED";
   public static final String PREFKEY_SMSLIMIT_MONTH_REACHED 	= "PREF_SMSLIMIT_MONTH_REACHED";
   public static final String PREFKEY_SMSLIMIT_MONTH_TIMESTAMP 	= "PREF_SMSLIMIT_MONTH_TIMESTAMP";
   public static final String PREFKEY_SMSLIMIT_DAY_REACHED 	= "PREF_SMSLIMIT_DAY_REACHED";
   public static final String PREFKEY_SMSLIMIT_DAY_TIMESTAMP 	= "PREF_SMSLIMIT_DAY_TIMESTAMP";
   public static final String PREFKEY_SMSLIMIT_WEEK_REACHED 	= "PREF_SMSLIMIT_WEEK_REACHED";
   public static final String PREFKEY_SMSLIMIT_WEEK_TIMESTAMP 	= "PREF_SMSLIMIT_WEEK_TIMESTAMP";
   public static final String PREFKEY_SMSLIMIT_CUSTOM_REACHED 	= "PREF_SMSLIMIT_CUSTOM_REACHED";
   public static final String PREFKEY_SMSLIMIT_CUSTOM_TIMESTAMP = "PREF_SMSLIMIT_CUSTOM_TIMESTAMP";

   /**
    * Aggregation periods are strings: setDefaultLimitsVoice and setDefaultLimitsSMS store "0" as
    * the default, and getVoiceAggregationPeriod falls back to VoiceAggPeriod_MONTH, which holds
    * that same "0".
    */
   public static String VoiceAggPeriod_MONTH = "0";
   public static String VoiceAggPeriod_DAY = "1";

   public static String SmsAggPeriod_MONTH = "0";
   public static String SmsAggPeriod_DAY = "1";

   /**
    * Resolves the file name from the core configuration on every call and opens it in private
    * mode; all accessors except the NetStats pair go through here, so a change of the configured
    * name moves all of them to another file at once.
    */
   public static SharedPreferences getSharedPreferences()
   {
      String sPrefsFileName = TMCoreMediator.getTMConfiguration().getPrefsName();
      return TMCoreMediator.getAppContext().getSharedPreferences(sPrefsFileName, Context.MODE_PRIVATE);
   }

   /**
    * Returns the TM opt-in/out status
    * @return Boolean, or null if no status was stored
    */
   public static Boolean getOptInOut()
   {
      // -4242 marks a missing entry, which lets the caller tell a status never stored from a
      // stored opt-out; updateOptInOut must therefore not be given -4242, since that value would
      // read back as null.
      final int iDummyValue = -4242;
      int iRes = getInt(KEY_OPT_INOUT, iDummyValue);
      // Any positive value counts as opt-in: a stored 1 gives TRUE, a stored 0 or -1 gives FALSE,
      // and nothing stored gives null.
      return (iRes == iDummyValue) ? null : Boolean.valueOf(iRes > 0);
   }

   /**
    * Updates the opt-in/out status
    * @param iValue greater than zero for opt-in, otherwise opt-out
    */
   public static void updateOptInOut(int iValue)
   {
      updateInt(KEY_OPT_INOUT, iValue);
   }

   /**
    * Updates the number of speed tests on mobile
    * @param iValue Integer
    */
   public static void updateNumOfSpeedTestMobile(int iValue)
   {
      // Overwrites the stored count rather than adding to it, so a caller that counts reads the
      // old value, increments it and writes it back.
      updateInt(KEY_SPEEDTEST_NUM_MOBILE, iValue);
   }

   /**
    * Returns the number of speed tests on mobile
    * @return Integer
    */
   public static int getNumOfSpeedTestMobile()
   {
      // Reads as 0 until updateNumOfSpeedTestMobile has stored a value.
      return getInt(KEY_SPEEDTEST_NUM_MOBILE, 0);
   }

   /**
    * Updates the number of speed tests on wifi
    * @param iValue Integer
    */
   public static void updateNumOfSpeedTestWifi(int iValue)
   {
      updateInt(KEY_SPEEDTEST_NUM_WIFI, iValue);
   }

   /**
    * Returns the number of speed tests on wifi
    * @return Integer
    */
   public static int getNumOfSpeedTestWifi()
   {
      // Reads as 0 until updateNumOfSpeedTestWifi has stored a value; the wifi and mobile counts
      // are independent keys.
      return getInt(KEY_SPEEDTEST_NUM_WIFI, 0);
   }

   /*
    * @param ts
    *           the time stamp of the last speed test
    */
   public static void updateSpeedTestTs(long ts){
      updateLong(KEY_SPEEDTEST_TS, ts);
   }

   /*
    * @returns the time stamp of the last speed test
    */
   public static long getSpeedTestTs(){
      // 0 when no test time has been stored, so a caller comparing against it treats the last test
      // as infinitely old.
      return getLong(KEY_SPEEDTEST_TS, 0L);
   }

   /*
    * @param ts
    *           the time stamp stored with the number of messages
    */
   public static void updateNumOfMessagesTs(long ts){
      updateLong(KEY_NUM_MESSAGES_TS, ts);
   }

   /*
    * @returns the time stamp stored with the number of messages
    */
   public static long getNumOfMessagesTs(){
      // Reads as 0 until updateNumOfMessagesTs has stored a time; it is not updated together with
      // the count itself.
      return getLong(KEY_NUM_MESSAGES_TS, 0L);
   }

   /**
    * Updates the current number of messages in the permanent storage
    * @param iValue Integer
    */
   public static void updateNumOfMessages(int iValue)
   {
      updateInt(KEY_NUM_MESSAGES, iValue);
   }

   /**
    * Returns the current number of messages in the permanent storage
    * @return Integer
    */
   public static int getNumOfMessages(){
      return getInt(KEY_NUM_MESSAGES, 0);
   }

   /*
    * @param ts
    *           the time stamp when TM reached the severity
    */
   public static void updateSeverityTs(long ts){
      updateLong(KEY_SEVERITY_TS, ts);
   }

   /*
    * @returns the time stamp when TM reached the severity
    */
   public static long getSeverityTs(){
      // Reads as 0 until updateSeverityTs has stored a time, independently of the severity value
      // under its own key.
      return getLong(KEY_SEVERITY_TS, 0L);
   }

   /**
    * Updates the severity
    * @param iValue Integer
    */
   public static void updateSeverity(int iValue)
   {
      updateInt(KEY_SEVERITY, iValue);
   }

   /**
    * Returns the severity
    * @return Integer
    */
   public static int getSeverity(){
      return getInt(KEY_SEVERITY, 0);
   }

   /**
    * Returns the first takt value
	 *
	 * @return	first takt value
    */
	public static int getTaktFirst()
   {
      // Falls back to 1, so this value is never 0 unless a 0 was stored explicitly.
      return getInt(KEY_TAKT_FIRST, 1);
   }

	/**
	 * Updates the first takt value
	 *
	 * @param	iValue first takt value
	 */
	public static void updateTaktFirst(int iValue)
   {
      updateInt(KEY_TAKT_FIRST, iValue);
   }

   /**
    * Returns the next takt value
   *
   * @return   next takt value
    */
   public static int getTaktNext()
   {
      return getInt(KEY_TAKT_NEXT, 1);
   }

   /**
    * Updates the next takt value
   *
   * @param   iValue next takt value
    */
   public static void updateTaktNext(int iValue)
   {
      updateInt(KEY_TAKT_NEXT, iValue);
   }

   public static int getSpeedtestTrigger()
   {
      // A missing key yields -1; a stored non-numeric string makes Integer.valueOf throw
      // NumberFormatException, and an older int entry makes getString throw ClassCastException
      // until setDefaultTrafficLimits has converted it.
      return Integer.valueOf(getString(KEY_SPEEDTEST_TRIGGER, "-1"));
   }

   public static void updateSpeedtestTrigger(int iValue)
   {
      // Writes the int as its decimal string, e.g. 5 becomes "5", matching how getSpeedtestTrigger
      // parses it back.
      updateString(KEY_SPEEDTEST_TRIGGER, String.valueOf(iValue));
   }

   /**
    * The mobile and wifi counters are independent ints that read as 0; each update overwrites its
    * own value only.
    */
   public static int getSpeedtestCounterMobile()
   {
      return getInt(KEY_SPEEDTEST_COUNT_MOBILE, 0);
   }

   public static void updateSpeedtestCounterMobile(int iValue)
   {
      updateInt(KEY_SPEEDTEST_COUNT_MOBILE, iValue);
   }

   public static int getSpeedtestCounterWifi()
   {
      return getInt(KEY_SPEEDTEST_COUNT_WIFI, 0);
   }

   public static void updateSpeedtestCounterWifi(int iValue)
   {
      updateInt(KEY_SPEEDTEST_COUNT_WIFI, iValue);
   }

   /**
    * Day of the last speed test as an int, 0 when absent; the numbering is whatever the caller
    * passed to updateDayOfLastSpeedtest.
    */
   public static int getDayOfLastSpeedtest()
   {
      return getInt(KEY_SPEEDTEST_DAY, 0);
   }

   public static void updateDayOfLastSpeedtest(int iValue)
   {
      updateInt(KEY_SPEEDTEST_DAY, iValue);
   }

   /**
    * The counter is a long that reads as 0 when absent; updateSpeedtestCounter stores its argument
    * unchanged.
    */
   public static long getSpeedtestCounter()
   {
      return getLong(KEY_SPEEDTEST_COUNTER, 0L);
   }

   public static void updateSpeedtestCounter(long ts)
   {
      updateLong(KEY_SPEEDTEST_COUNTER, ts);
   }

   /**
    * Total number of speed tests, an int that reads as 0, kept apart from the per-network
    * counters.
    */
   public static int getNumberOfSpeedtests()
   {
      return getInt(KEY_SPEEDTEST_NUMBER, 0);
   }

   public static void updateNumberOfSpeedtests(int iValue)
   {
      updateInt(KEY_SPEEDTEST_NUMBER, iValue);
   }

   /**
    * Stored as an int and widened to long on return; reads as 0 when absent.
    */
   public static long getEngineeringModeState()
   {
      return getInt(KEY_ENABLE_ENGINEERING_MODE, 0);
   }

   /**
    * Writes an int, so the matching getter must keep reading with getInt even though it returns a
    * long.
    */
   public static void updateEngineeringModeState(int iValue)
   {
      updateInt(KEY_ENABLE_ENGINEERING_MODE, iValue);
   }

   public static long getFriendlyUserModeState()
   {
      return getInt(KEY_ENABLE_FRIENDLYUSER_MODE, 0);
   }

   public static void updateFriendlyUserModeState(int iValue)
   {
      updateInt(KEY_ENABLE_FRIENDLYUSER_MODE, iValue);
   }

   /**
    * The connections the middle connection list shows: 0 all, 1 those of state below 4 (open), 2
    * the others. The middle generation's settings are kept in the app's settings file, which
    * exists without the oldest core.
    */
   public static int getNetStatsConnectionSelection()
   {
      // Reads as 0 when nothing has been stored.
      return com.tm.PreferenceStore.getPrefs().getInt("KEY_NETSTATS_CONNECTION", 0);
   }

   public static void setNetStatsConnectionSelection(int iValue)
   {
      // Uses apply, so the disk write is queued asynchronously rather than done by the synchronous
      // commit the other setters use; a read right after still sees the new value from memory.
      com.tm.PreferenceStore.getPrefs().edit().putInt("KEY_NETSTATS_CONNECTION", iValue).apply();
   }

   /**
    * Refresh interval of the connection list in ms, 3 s (the first choice) by default; -1 refreshes
    * only on request.
    */
   public static int getNetStatsRefreshInterval()
   {
      return com.tm.PreferenceStore.getPrefs().getInt("KEY_NETSTATS_REFRESH", 3000);
   }

   public static void setNetStatsRefreshInterval(int iValue)
   {
      com.tm.PreferenceStore.getPrefs().edit().putInt("KEY_NETSTATS_REFRESH", iValue).apply();
   }

   public static int getSpeedtestReferencePage()
   {
      // Parsed from a string that falls back to "0"; a stored non-numeric string throws
      // NumberFormatException.
      return Integer.valueOf(getString(KEY_SPEEDTEST_REFERENCEPAGE, "0"));
   }

   public static String getSpeedtestCustomPage()
   {
      // Falls back to a single space rather than an empty string; setDefaultTrafficLimits seeds a
      // page address on first run, so the fallback applies only before that.
      return getString(KEY_SPEEDTEST_CUSTOMPAGE, " " );
   }

   public static void setSpeedtestCustomPage(String _value)
   {
      // Stores the string as given, and getSpeedtestCustomPage returns it unchanged.
      updateString(KEY_SPEEDTEST_CUSTOMPAGE, _value);
   }

   public static void updateSpeedtestReferencePage(int iValue)
   {
      // Written as a string, e.g. 2 becomes "2", because getSpeedtestReferencePage reads it with
      // getString.
      updateString(KEY_SPEEDTEST_REFERENCEPAGE, String.valueOf(iValue));
   }

   public static int getVideotestResolution()
   {
      return Integer.valueOf(getString(PREF_SET_VIDEO_RESOLUTION, "3"));
   }

   public static void updateVideotestResolution(int iValue)
   {
      updateString(PREF_SET_VIDEO_RESOLUTION, String.valueOf(iValue));
   }

   public static String getCustomerDomain(){
      // Reads as an empty string when no domain has been stored.
      return getString(PREFKEY_CUSTOMER_SET_DOMAIN, "");
   }

   public static void updateCustomerDomain(String iValue)
   {
      updateString(PREFKEY_CUSTOMER_SET_DOMAIN, iValue);
   }

   /**
    * Reads KEY_CUSTOMER_ENABLE and falls back to false; PREFKEY_CUSTOMER_ENABLE is a different
    * key.
    */
   public static boolean getCustomerEnable()
   {
      return getBoolean(KEY_CUSTOMER_ENABLE, false);
   }

   public static void updateCustomerEnable(boolean iValue)
   {
      updateBoolean(KEY_CUSTOMER_ENABLE, iValue);
   }

   public static boolean getDisplayState(){
      return getBoolean(PREFKEY_DISPLAY_ON, true);
   }

   public static void updateDisplayState(boolean iValue)
   {
      updateBoolean(PREFKEY_DISPLAY_ON, iValue);
   }

   /**
    * Updates the start day for custom bc
    * @param iValue Integer
    */
   public static void updateStartDayForCustomBC(int iValue)
   {
      // Writes the same key that getStartDayCustom and getStartBillingTsCustom read, so it moves
      // the start of the custom traffic cycle.
      updateInt(PREFKEY_STARTDAY_CUSTOM, iValue);
   }

   /**
    * Returns the start day for custom bc
    * @return Integer start day
    */
   public static int getStartDayForCustomBC(){
      // Falls back to 0 here, while getStartDayCustom falls back to 1 for the same key; once
      // setDefaultTrafficLimits has seeded 1 both return the stored value.
      return getInt(PREFKEY_STARTDAY_CUSTOM, 0);
   }

   /**
    * Updates the start day for custom bc
    * @param iValue Integer
    */
   public static void updateStartDayForCustomBCVoice(int iValue)
   {
      // Voice counterpart, under a key separate from the traffic custom start day.
      updateInt(PREFKEY_STARTDAY_CUSTOM_VOICE, iValue);
   }

   /**
    * Returns the start day for custom bc
    * @return Integer start day
    */
   public static int getStartDayForCustomBCVoice(){
      // Falls back to 0, while setDefaultLimitsVoice seeds 1 for this key.
      return getInt(PREFKEY_STARTDAY_CUSTOM_VOICE, 0);
   }

   /**
    * Updates the start day for custom bc
    * @param iValue Integer
    */
   public static void updateStartDayForCustomBCSMS(int iValue)
   {
      // SMS counterpart, under a key separate from the traffic and voice custom start days.
      updateInt(PREFKEY_STARTDAY_CUSTOM_SMS, iValue);
   }

   /**
    * Returns the start day for custom bc
    * @return Integer start day
    */
   public static int getStartDayForCustomBCSMS(){
      // Falls back to 0, while setDefaultLimitsSMS seeds 1 for this key.
      return getInt(PREFKEY_STARTDAY_CUSTOM_SMS, 0);
   }

   /*
    * @returns the time when the last aggregated message was packed
    */
   public static long getLastPackAndSendTs()
   {
      // Reads as 0 until updateLastPackAndSendTs has stored a time.
      return getLong(KEY_DT_TX_LAST_AGGREGATED_MESSAGE_PACKING, 0L);
   }

   /*
    * @param ts
    *           the new last pack and send timestamp
    */
   public static void updateLastPackAndSendTs(long ts)
   {
      updateLong(KEY_DT_TX_LAST_AGGREGATED_MESSAGE_PACKING, ts);
   }


   public static long getEventTs()
   {
      // Reads as 0 until updateEventTs has stored a time.
      return getLong(KEY_EVENT_TS, 0L);
   }

   public static void updateEventTs(long ts)
   {
      updateLong(KEY_EVENT_TS, ts);
   }


   /**
    * Returns the device id
    * @return String with device Id
    */
   public static String getDeviceId(){
      return getString(KEY_DEVICE_ID, "");
   }

   /**
    * Updates the device id
    * @param strDeviceId String containing the deviceId
    */
   public static void updateDeviceId(String strDeviceId)
   {
      updateString(KEY_DEVICE_ID, strDeviceId);
   }

   /**
    * Returns the random id
    * @return String with random Id
    */
   public static String getRandomId(){
      return getString(KEY_RANDOM_ID, "");
   }

   /**
    * Updates the random id
    * @param strRandomId String containing the randomId
    */
   public static void updateRandomId(String strRandomId)
   {
      updateString(KEY_RANDOM_ID, strRandomId);
   }

   /**
    * Updates the home location traffic state
    * @param iValue Integer
    */
   public static void updateLocationTrafficStateHome(int iValue)
   {
      // Stored as an int under the SET_LOCATION_HOME key.
      updateInt(PREFKEY_SET_LOCATION_HOME, iValue);
   }

   /**
    * Updates the work location traffic state
    * @param iValue Integer
    */
   public static void updateLocationTrafficStateWork(int iValue)
   {
      updateInt(PREFKEY_SET_LOCATION_WORK, iValue);
   }

   /**
    * Returns the packages that support feedback
    * @param bInstalled true for the installed set, false for the top set
    * @return String[] with package names
    */
   public static String[] getAppFeedbackPkgs(boolean bInstalled)
   {
      // Reads the three strings from one preferences instance; each missing entry becomes an empty
      // string, so the returned array always has three elements.
      SharedPreferences p = getSharedPreferences();
      if (bInstalled)
      {
         // Order is fixed: index 0 packages, 1 mobile, 2 wifi, the same order
         // updateAppFeedbackPkgs expects.
         String[] arrPkgs =
         { p.getString(KEY_APP_FEEDBACK_PKGS, ""), p.getString(KEY_APP_FEEDBACK_MOBILE, ""), p.getString(KEY_APP_FEEDBACK_WIFI, "") };
         return arrPkgs;
      }
      else {
         String[] arrPkgs =
         { p.getString(KEY_APP_FEEDBACK_PKGS_TOP, ""), p.getString(KEY_APP_FEEDBACK_MOBILE_TOP, ""), p.getString(KEY_APP_FEEDBACK_WIFI_TOP, "") };
         return arrPkgs;
      }
   }

   /**
    * Updates the packages that support feedback
    * @param pkgs String[] with package names
    * @param bInstalled Specifies whether packages are installed
    */
   public static void updateAppFeedbackPkgs(String[] pkgs, boolean bInstalled)
   {
      // pkgs needs at least three elements; a shorter array throws ArrayIndexOutOfBoundsException
      // before the commit, so nothing is written.
      SharedPreferences p = getSharedPreferences();
      Editor e = p.edit();
      if (bInstalled)
      {
         e.putString(KEY_APP_FEEDBACK_PKGS, pkgs[0]);
         e.putString(KEY_APP_FEEDBACK_MOBILE, pkgs[1]);
         e.putString(KEY_APP_FEEDBACK_WIFI, pkgs[2]);
      }
      else {
         e.putString(KEY_APP_FEEDBACK_PKGS_TOP, pkgs[0]);
         e.putString(KEY_APP_FEEDBACK_MOBILE_TOP, pkgs[1]);
         e.putString(KEY_APP_FEEDBACK_WIFI_TOP, pkgs[2]);
      }

      // One commit writes all three strings of the chosen set together.
      e.commit();
   }

   /**
    * Returns the app feedback time stamp
    * @return long
    */
   public static long getAppFeedbackTs()
   {
      SharedPreferences p = getSharedPreferences();
      return p.getLong(KEY_APP_FEEDBACK_TS, 0);
   }

   /**
    * Updates the app feedback time stamp
    * @param ts long
    */
   public static void updateAppFeedbackTs(long ts)
   {
      SharedPreferences p = getSharedPreferences();
      Editor e = p.edit();
      e.putLong(KEY_APP_FEEDBACK_TS, ts);
      e.commit();
   }

   public static int getStartDay()
   {
      SharedPreferences p = getSharedPreferences();
      // Monthly traffic start day, 1 when absent; the same key and fallback as getStartBillingTs
      // uses.
      return p.getInt(PREFKEY_STARTDAY_MONTH, 1);
   }

   /**
    * Returns the start time stamp of the billing cycle
    * @return long
    */
   public static long getStartBillingTs()
   {
      // Start of the current monthly cycle: this month's start day if today has reached it,
      // otherwise the start day of the previous month.
      SharedPreferences p = getSharedPreferences();
      int iStartDay = p.getInt(PREFKEY_STARTDAY_MONTH, 1);
      // Starts from the current moment, so the result keeps today's time of day rather than
      // midnight.
      Calendar cal = Calendar.getInstance();
      int iCurrentDay = cal.get(Calendar.DAY_OF_MONTH);

      //check if current date is before start day e.g. 26 and start day is 28
      if (iCurrentDay < iStartDay)
      {
         // Example: on the 10th with start day 15 the calendar moves to last month and the result
         // is the 15th of last month; from the 15th on, this month's 15th is used.
         cal.add(Calendar.MONTH, -1);    // set last month
      }

      // Calendar is lenient by default, so a start day past the month's end rolls forward: with
      // start day 31 on May 1 the calendar moves to April, and April 31 becomes May 1.
      cal.set(Calendar.DAY_OF_MONTH, iStartDay);

      return cal.getTimeInMillis();
   }

   public static int getStartDayCustom()
   {
      SharedPreferences p = getSharedPreferences();
      return p.getInt(PREFKEY_STARTDAY_CUSTOM, 1);
   }

   /**
    * Falls back to 1 when absent, while setDefaultTrafficLimits seeds 30 for the custom number of
    * days.
    */
   public static int getNumberDayCustom()
   {
      SharedPreferences p = getSharedPreferences();
      return p.getInt(PREFKEY_NUMBERDAY_CUSTOM, 1);
   }

   /**
    * Returns the start time stamp of the billing cycle
    * @return long
    */
   public static long getStartBillingTsCustom()
   {
      // Same calculation as getStartBillingTs but on the custom start day key; the custom number
      // of days plays no part in the result.
      SharedPreferences p       = getSharedPreferences();
      int               iStartDay = p.getInt(PREFKEY_STARTDAY_CUSTOM, 1);
      Calendar          cal     = Calendar.getInstance();
      int               currDay = cal.get(Calendar.DAY_OF_MONTH);
      //check if current date is before start day e.g. 26 and start day is 28
      if (currDay < iStartDay)
      {
         cal.add(Calendar.MONTH, -1);    // set last month
      }

      cal.set(Calendar.DAY_OF_MONTH, iStartDay);

      return cal.getTimeInMillis();
   }

   public static long getStartBillingTsForWeek()
   {
      SharedPreferences p       = getSharedPreferences();
      // The stored week start is 0-based; adding 1 maps 0 to Calendar.SUNDAY (1) and 6 to SATURDAY
      // (7).
      int               iStartDay = p.getInt(PREFKEY_STARTDAY_WEEK, 0)+1;
      LOG.dd("LOCALPREFERENCES_STARTDAY",""+iStartDay);
      Calendar          cal     = Calendar.getInstance();
      // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), the same scale as iStartDay.
      int               currDay = cal.get(Calendar.DAY_OF_WEEK);
      LOG.dd("LOCALPREFERENCES_CURRENTDAY",""+currDay);
      // When today's number is above the start number the current week is kept, except that a
      // Sunday start (1) first steps back one week; otherwise, including on the start weekday
      // itself, the else branch steps back one week.
      if (currDay > iStartDay)
      {
         if(iStartDay == 1)
         {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
         }
         // The discarded get makes the Calendar recompute its fields after the add, so the
         // following set of DAY_OF_WEEK works on the already shifted week.
         cal.get(Calendar.WEEK_OF_YEAR);

         // The resulting date is the start weekday inside the calendar's current week, and where
         // that week begins follows the default locale's first day of the week.
         cal.set(Calendar.DAY_OF_WEEK, iStartDay );
      } else
      {
         // set last week
         cal.add(Calendar.WEEK_OF_YEAR, -1);
         cal.get(Calendar.WEEK_OF_YEAR);
         // Example with a stored 1 (Monday, 2): on a Wednesday (4) the first branch sets this
         // week's Monday; on a Monday the else branch steps back a week and sets the Monday seven
         // days earlier.
         cal.set(Calendar.DAY_OF_WEEK, iStartDay);
      }
      LOG.dd("LOCALPREFERENCES_STARTTIME",""+ cal.getTime().toString());
      // As in the monthly variants, the time of day is the current one, not midnight.
      return cal.getTimeInMillis();
   }

   /**
    *
    * @return true if connect test was activated
    */
   public static boolean isConnectTest()
   {
      // Reads as true when absent, the same value setDefaultTrafficLimits seeds.
      SharedPreferences p = getSharedPreferences();
      return p.getBoolean(KEY_CONNECT_TEST, true);
   }

   public static void updateConnectTest(boolean value)
   {
      SharedPreferences p = getSharedPreferences();
      Editor e = p.edit();
      e.putBoolean(KEY_CONNECT_TEST, value);
      e.commit();
   }

   /**
    *
    * @return true if feedback is enabled
    */
   public static boolean isFeedbackEnabled()
   {
      // Feedback is on when absent; unlike the connect test, setDefaultTrafficLimits does not seed
      // this key.
      SharedPreferences p = getSharedPreferences();
      return p.getBoolean(KEY_FEEDBACK_ENABLED, true);
   }

   public static void updateFeedbackEnabled(boolean value)
   {
      SharedPreferences p = getSharedPreferences();
      Editor e = p.edit();
      e.putBoolean(KEY_FEEDBACK_ENABLED, value);
      e.commit();
   }

   /**
    *
    * @return true if the mobile warning should be shown
    */
   public static boolean isMobileWarning()
   {
      // Reads as true when absent, which matches the value setDefaultTrafficLimits seeds.
      SharedPreferences p = getSharedPreferences();
      return p.getBoolean(PREFKEY_WARN_CELLULAR, true);
   }


   public static void updateMobileWarning(boolean value)
   {
      SharedPreferences p = getSharedPreferences();
      Editor e = p.edit();
      e.putBoolean(PREFKEY_WARN_CELLULAR, value);
      e.commit();
   }

   public static void updateVoiceLimitMonth(int value)
   {
      updateInt(PREFKEY_VOICELIMIT_MONTH_REACHED, value);

   }

   public static void updateSMSLimitMonth(int value)
   {
      updateInt(PREFKEY_SMSLIMIT_MONTH_REACHED, value);

   }

   public static String getVoiceAggregationPeriod()
   {
      // Falls back to VoiceAggPeriod_MONTH, which holds "0".
      return getString(PREFKEY_VOICE_AGGREGATION, VoiceAggPeriod_MONTH);
   }

   public static String getSMSAggregationPeriod()
   {
      // The literal "0" equals SmsAggPeriod_MONTH.
      return getString(PREFKEY_SMS_AGGREGATION, "0");
   }

   /**
    * Each limit-state setter below writes one key in its own commit, so a reached state and its
    * time stamp are two separate commits and both must be called to record a limit event.
    */
   public static void updateSMSLimitMonth_reached(int value)
   {
      updateInt(PREFKEY_SMSLIMIT_MONTH_REACHED, value);
   }

   /**
    * Time stamps are stored as longs and reached states as ints, so readers must use the matching
    * getter type.
    */
   public static void updateSMSLimitMonth_reached_ts(long value)
   {
      updateLong(PREFKEY_SMSLIMIT_MONTH_TIMESTAMP, value);
   }

   public static void updateSMSLimitWeek_reached(int value)
   {
      updateInt(PREFKEY_SMSLIMIT_WEEK_REACHED, value);
   }

   public static void updateSMSLimitWeek_reached_ts(long value)
   {
      updateLong(PREFKEY_SMSLIMIT_WEEK_TIMESTAMP, value);
   }

   public static void updateSMSLimitDay_reached(int value)
   {
      updateInt(PREFKEY_SMSLIMIT_DAY_REACHED, value);
   }

   public static void updateSMSLimitDay_reached_ts(long value)
   {
      updateLong(PREFKEY_SMSLIMIT_DAY_TIMESTAMP, value);
   }

   public static void updateSMSLimitCustom_reached(int value)
   {
      updateInt(PREFKEY_SMSLIMIT_CUSTOM_REACHED, value);
   }

   public static void updateSMSLimitCustom_reached_ts(long value)
   {
      updateLong(PREFKEY_SMSLIMIT_CUSTOM_TIMESTAMP, value);
   }

   /**
    * The voice setters mirror the SMS ones, on the VOICELIMIT keys.
    */
   public static void updateVoiceLimitMonth_reached(int value)
   {
      updateInt(PREFKEY_VOICELIMIT_MONTH_REACHED, value);
   }

   public static void updateVoiceLimitMonth_reached_ts(long value)
   {
      updateLong(PREFKEY_VOICELIMIT_MONTH_TIMESTAMP, value);
   }

   public static void updateVoiceLimitWeek_reached(int value)
   {
      updateInt(PREFKEY_VOICELIMIT_WEEK_REACHED, value);
   }

   public static void updateVoiceLimitWeek_reached_ts(long value)
   {
      updateLong(PREFKEY_VOICELIMIT_WEEK_TIMESTAMP, value);
   }

   public static void updateVoiceLimitDay_reached(int value)
   {
      updateInt(PREFKEY_VOICELIMIT_DAY_REACHED, value);
   }

   public static void updateVoiceLimitDay_reached_ts(long value)
   {
      updateLong(PREFKEY_VOICELIMIT_DAY_TIMESTAMP, value);
   }

   public static void updateVoiceLimitCustom_reached(int value)
   {
      updateInt(PREFKEY_VOICELIMIT_CUSTOM_REACHED, value);
   }

   public static void updateVoiceLimitCustom_reached_ts(long value)
   {
      updateLong(PREFKEY_VOICELIMIT_CUSTOM_TIMESTAMP, value);
   }

   /**
    * The traffic setters mirror the SMS and voice ones, on the TRAFFICLIMIT keys.
    */
   public static void updateTrafficLimitMonth_reached(int value)
   {
      updateInt(PREFKEY_TRAFFICLIMIT_MONTH_REACHED, value);
   }

   public static void updateTrafficLimitMonth_reached_ts(long value)
   {
      updateLong(PREFKEY_TRAFFICLIMIT_MONTH_TIMESTAMP, value);
   }

   public static void updateTrafficLimitWeek_reached(int value)
   {
      updateInt(PREFKEY_TRAFFICLIMIT_WEEK_REACHED, value);
   }

   public static void updateTrafficLimitWeek_reached_ts(long value)
   {
      updateLong(PREFKEY_TRAFFICLIMIT_WEEK_TIMESTAMP, value);
   }

   public static void updateTrafficLimitDay_reached(int value)
   {
      updateInt(PREFKEY_TRAFFICLIMIT_DAY_REACHED, value);
   }

   public static void updateTrafficLimitDay_reached_ts(long value)
   {
      updateLong(PREFKEY_TRAFFICLIMIT_DAY_TIMESTAMP, value);
   }

   public static void updateTrafficLimitCustom_reached(int value)
   {
      updateInt(PREFKEY_TRAFFICLIMIT_CUSTOM_REACHED, value);
   }

   public static void updateTrafficLimitCustom_reached_ts(long value)
   {
      updateLong(PREFKEY_TRAFFICLIMIT_CUSTOM_TIMESTAMP, value);
   }

   /**
    *
    * @return true if competition dialog should be shown
    */
   public static boolean showCompetitionDialog()
   {
      // Reads as true when absent, so the dialog shows until updateShowCompetitionDialog(false)
      // has been stored.
      return getSharedPreferences().getBoolean(KEY_SPEEDTEST_COMPETITION_SHOW_DIALOG, true);
   }

   /**
    * Updates whether competition dialog should be shown
    */
   public static void updateShowCompetitionDialog(boolean value)
   {
      updateBoolean(KEY_SPEEDTEST_COMPETITION_SHOW_DIALOG, value);
   }

   /**
    *
    * @return true if user takes part on competition
    */
   public static boolean takePartOnCompetition()
   {
      // Reads as false when absent, so taking part requires an explicit update.
      return getSharedPreferences().getBoolean(KEY_SPEEDTEST_COMPETITION_TAKE_PART, false);
   }

   /**
    * Updates whether user takes part on competition
    */
   public static void updateTakePartOnCompetition(boolean value)
   {
      updateBoolean(KEY_SPEEDTEST_COMPETITION_TAKE_PART, value);
   }

   /**
    *
    * @return true if user is a winner
    */
   public static boolean winningState()
   {
      // Reads as false when absent.
      return getSharedPreferences().getBoolean(KEY_SPEEDTEST_COMPETITION_WINNING_STATE, false);
   }

   /**
    * Updates winning state
    */
   public static void updateWinningState(boolean value)
   {
      updateBoolean(KEY_SPEEDTEST_COMPETITION_WINNING_STATE, value);
   }

   /**
    * Sets the root state of the device
    */
   public static void updateDeviceRootState(boolean value)
   {
      // Stored as a boolean; getDeviceRootState falls back to false when nothing has been stored.
      updateBoolean(KEY_DEVICE_ROOT_STATE, value);
   }

   /**
    * Gets the root state of the device
    */
   public static boolean getDeviceRootState()
   {
      return getSharedPreferences().getBoolean(KEY_DEVICE_ROOT_STATE, false);
   }


   public static String getWidgetStyle(){
      // Reads as the string "0" when no style has been stored.
      return getString(PREFKEY_WIDGET_STYLE, "0");
   }

   /**
    * Returns the pop up extra
    * @return String with extra
    */
   public static String getPopUpExtra(){
      // Reads as empty when absent, as do all popup strings of the three sets.
      return getString(KEY_POPUP_EXTRA, "");
   }

   /**
    * Updates the popup extra
    */
   public static void updatePopUpExtra(String value)
   {
      updateString(KEY_POPUP_EXTRA, value);
   }

   /**
    * Returns the pop up text
    * @return String with text
    */
   public static String getPopUpTxt(){
      return getString(KEY_POPUP_TXT, "");
   }

   /**
    * Updates the popup text
    */
   public static void updatePopUpTxt(String value)
   {
      updateString(KEY_POPUP_TXT, value);
   }

   /**
    * Returns the pop up title
    * @return String with title
    */
   public static String getPopUpTitle(){
      return getString(KEY_POPUP_TITLE, "");
   }

   /**
    * Updates the popup title
    */
   public static void updatePopUpTitle(String value)
   {
      updateString(KEY_POPUP_TITLE, value);
   }



   /**
    * Returns the pop up extra
    * @return String with extra
    */
   public static String getPopUpExtraLotteryWinner(){
      // The lottery winner set uses its own keys, so it is filled, shown and timed independently
      // of the general popup.
      return getString(KEY_POPUP_LOTTERY_WINNER_EXTRA, "");
   }

   /**
    * Updates the popup extra
    */
   public static void updatePopUpExtraLotteryWinner(String value)
   {
      updateString(KEY_POPUP_LOTTERY_WINNER_EXTRA, value);
   }

   /**
    * Returns the pop up text
    * @return String with text
    */
   public static String getPopUpTxtLotteryWinner(){
      return getString(KEY_POPUP_LOTTERY_WINNER_TXT, "");
   }

   /**
    * Updates the popup text
    */
   public static void updatePopUpTxtLotteryWinner(String value)
   {
      updateString(KEY_POPUP_LOTTERY_WINNER_TXT, value);
   }

   /**
    * Returns the pop up title
    * @return String with title
    */
   public static String getPopUpTitleLotteryWinner(){
      return getString(KEY_POPUP_LOTTERY_WINNER_TITLE, "");
   }

   /**
    * Updates the popup title
    */
   public static void updatePopUpTitleLotteryWinner(String value)
   {
      updateString(KEY_POPUP_LOTTERY_WINNER_TITLE, value);
   }



   /**
    * Returns the pop up extra
    * @return String with extra
    */
   public static String getPopUpExtraLotteryInfo(){
      // The lottery info set likewise has its own keys, apart from the general and lottery winner
      // sets.
      return getString(KEY_POPUP_LOTTERY_INFO_EXTRA, "");
   }

   /**
    * Updates the popup extra
    */
   public static void updatePopUpExtraLotteryInfo(String value)
   {
      updateString(KEY_POPUP_LOTTERY_INFO_EXTRA, value);
   }

   /**
    * Returns the pop up text
    * @return String with text
    */
   public static String getPopUpTxtLotteryInfo(){
      return getString(KEY_POPUP_LOTTERY_INFO_TXT, "");
   }

   /**
    * Updates the popup text
    */
   public static void updatePopUpTxtLotteryInfo(String value)
   {
      updateString(KEY_POPUP_LOTTERY_INFO_TXT, value);
   }

   /**
    * Returns the pop up title
    * @return String with title
    */
   public static String getPopUpTitleLotteryInfo(){
      return getString(KEY_POPUP_LOTTERY_INFO_TITLE, "");
   }

   /**
    * Updates the popup title
    */
   public static void updatePopUpTitleLotteryInfo(String value)
   {
      updateString(KEY_POPUP_LOTTERY_INFO_TITLE, value);
   }



   /**
    * Returns true if pop up should be shown on TM view
    * @return boolean
    */
   public static boolean getShowPopUpOnViewState(){
      // Reads as false when absent, so no popup shows until the flag is stored as true.
      return getBoolean(KEY_POPUP_SHOW, false);
   }

   /**
    * Updates whether the pop up should be shown on TM view
    */
   public static void updateShowPopUpOnViewState(boolean value)
   {
      updateBoolean(KEY_POPUP_SHOW, value);
   }


   /**
    * Returns true if pop up should be shown on TM view
    * @return boolean
    */
   public static boolean getShowPopUpOnViewStateLotteryWinner(){
      // Same rule for the lottery winner popup: false until stored as true.
      return getBoolean(KEY_POPUP_LOTTERY_WINNER_SHOW, false);
   }

   /**
    * Updates whether the pop up should be shown on TM view
    */
   public static void updateShowPopUpOnViewStateLotteryWinner(boolean value)
   {
      updateBoolean(KEY_POPUP_LOTTERY_WINNER_SHOW, value);
   }


   /**
    * Returns true if pop up should be shown on TM view
    * @return boolean
    */
   public static boolean getShowPopUpOnViewStateLotteryInfo(){
      // Same rule for the lottery info popup: false until stored as true.
      return getBoolean(KEY_POPUP_LOTTERY_INFO_SHOW, false);
   }

   /**
    * Updates whether the pop up should be shown on TM view
    */
   public static void updateShowPopUpOnViewStateLotteryInfo(boolean value)
   {
      updateBoolean(KEY_POPUP_LOTTERY_INFO_SHOW, value);
   }

   /**
    * Returns the time stamp the popup is valid until
    * @return long
    */
   public static long getPopUpValidUntil(){
      // Reads as 0 when absent; a valid-until time of 0 lies before any current time.
      return getLong(KEY_POPUP_VALID, 0);
   }

   /**
    * Updates the time stamp the popup is valid until
    */
   public static void updatePopUpValidUntil(long value)
   {
      updateLong(KEY_POPUP_VALID, value);
   }

   /**
    * Returns the time stamp the popup is valid until
    * @return long
    */
   public static long getPopUpValidUntilLotteryWinner(){
      // Reads as 0 when absent, independently of the general popup's time.
      return getLong(KEY_POPUP_LOTTERY_WINNER_VALID, 0);
   }

   /**
    * Updates the time stamp the popup is valid until
    */
   public static void updatePopUpValidUntilLotteryWinner(long value)
   {
      updateLong(KEY_POPUP_LOTTERY_WINNER_VALID, value);
   }

   /**
    * Returns the time stamp the popup is valid until
    * @return long
    */
   public static long getPopUpValidUntilLotteryInfo(){
      // Reads as 0 when absent, independently of the other two popup sets.
      return getLong(KEY_POPUP_LOTTERY_INFO_VALID, 0);
   }

   /**
    * Updates the time stamp the popup is valid until
    */
   public static void updatePopUpValidUntilLotteryInfo(long value)
   {
      updateLong(KEY_POPUP_LOTTERY_INFO_VALID, value);
   }

   /**
    * Returns whether the TM wizzard should be shown
    * on TM view
    * @return boolean
    */
   public static boolean getShowWizzard(){
      return getBoolean(KEY_WIZZARD_SHOW, true);
   }

   /**
    * Updates whether the TM wizzard should be shown on TM view
    */
   public static void updateShowWizzard(boolean value)
   {
      updateBoolean(KEY_WIZZARD_SHOW, value);
   }

   /**
    * Returns the initial version code
    */
   public static int getInitialVersionCode()
   {
      // Reads as 0 when no version code has been stored.
      return getInt(KEY_LAST_VERSION_CODE, 0);
   }

   /**
    * Updates the initial version code
    */
   public static void updateInitialVersionCode(int value)
   {
      updateInt(KEY_LAST_VERSION_CODE, value);
   }

   public static boolean isPlayToneOnLimitEnabled()
   {
      // The tone on limit is enabled when nothing has been stored.
      return getBoolean(KEY_PLAY_TONE_ON_LIMIT, true);
   }

   public static void updatePlayToneOnLimit(boolean value)
   {
      updateBoolean(KEY_PLAY_TONE_ON_LIMIT, value);
   }

   public static long getLastTMFeedbackCommentSentTS()
   {
      // Reads as 0 until updateTMFeedbackCommentSentTS has stored a time.
      return getLong(KEY_LAST_TM_FEEDBACK_COMMENT_TS, 0);
   }

   public static void updateTMFeedbackCommentSentTS(long _value)
   {
      updateLong(KEY_LAST_TM_FEEDBACK_COMMENT_TS, _value);
   }

   /**
    * Typed helpers shared by the simple accessors: each read returns the caller's default when the
    * key is absent and throws ClassCastException when the key holds another type.
    */
   private static int getInt(String sKey, int iDefault)
   {
      SharedPreferences p = getSharedPreferences();
      return p.getInt(sKey, iDefault);
   }

   /**
    * Each update opens a new Editor and commits synchronously, so the caller blocks until the
    * value has been written.
    */
   private static void updateInt(String sKey, int lValue)
   {
      SharedPreferences p = getSharedPreferences();
      Editor e = p.edit();
      e.putInt(sKey, lValue);
      e.commit();
   }

   private static long getLong(String sKey, long lDefault)
   {
      SharedPreferences p = getSharedPreferences();
      return p.getLong(sKey, lDefault);
   }

   private static void updateLong(String sKey, long lValue)
   {
      SharedPreferences p = getSharedPreferences();
      Editor e = p.edit();
      e.putLong(sKey, lValue);
      e.commit();
   }

   private static String getString(String sKey, String sDefault)
   {
      SharedPreferences p = getSharedPreferences();
      return p.getString(sKey, sDefault);
   }

   private static void updateString(String sKey, String sValue)
   {
      SharedPreferences p = getSharedPreferences();
      Editor e = p.edit();
      e.putString(sKey, sValue);
      e.commit();
   }

   private static boolean getBoolean(String sKey, boolean bDefault)
   {
      SharedPreferences p = getSharedPreferences();
      return p.getBoolean(sKey, bDefault);
   }

   private static void updateBoolean(String sKey, boolean bValue)
   {
      SharedPreferences p = getSharedPreferences();
      Editor e = p.edit();
      e.putBoolean(sKey, bValue);
      e.commit();
   }

   /**
    * Returns the stored operator unless a live reading is available, non-empty and not matching,
    * in which case the live values are stored and returned.
    */
   public static SimOperator getLatestSimOperator(TelephonyManager tm)
   {
      SimOperator simOpStored = new SimOperator();
      SharedPreferences config = getSharedPreferences();
      // "empty_pref" marks a value that was never stored, so the stored side holds this marker
      // until a live reading has been saved.
      simOpStored.sSimOp = config.getString(KEY_SIMOP, "empty_pref");
      simOpStored.sSimOpName = config.getString(KEY_SIMOPNAME, "empty_pref");
      simOpStored.sSimCountryIso = config.getString(KEY_SIMCOUNTRYISO, "empty_pref");

      // A null TelephonyManager skips the live check and returns the stored values, which may
      // still be the marker.
      if (tm != null)
      {
         SimOperator simOpCurrent = new SimOperator();
         simOpCurrent.sSimOp = tm.getSimOperator();
         simOpCurrent.sSimOpName = tm.getSimOperatorName();
         simOpCurrent.sSimCountryIso = tm.getSimCountryIso();
         // An empty or null live code keeps the stored values, so an operator that
         // TelephonyManager cannot report does not overwrite the last known one.
         if ((simOpCurrent.sSimOp != null)
           && (simOpCurrent.sSimOp.length() > 0)
           && !simOpCurrent.isEqual(simOpStored))
         {
            // All three fields go into one commit, so name and country stay paired with the code
            // they belong to.
            Editor edit = config.edit();
            edit.putString(KEY_SIMOP, simOpCurrent.sSimOp);
            edit.putString(KEY_SIMOPNAME, simOpCurrent.sSimOpName);
            edit.putString(KEY_SIMCOUNTRYISO, simOpCurrent.sSimCountryIso);
            edit.commit();
            return simOpCurrent;
         }
      }

      // When the live values match, the stored object is returned rather than the live one.
      return simOpStored;
   }

   /**
    * Loads the persisted profile and counts this call as one app restart, so it is meant to run
    * once per process start; each further call raises the count again.
    */
   public static TMSAppProfile getAppProfile()
   {
      TMSAppProfile prf = new TMSAppProfile();
      SharedPreferences config = getSharedPreferences();

      prf.dtLastAppProfileTransmission = config.getLong(KEY_TMSPRF_LAST_TX, 0L);
      prf.iTmsUpTime = config.getInt(KEY_TMSPRF_UPTIME, 0);
      prf.iTmsRestarts = config.getInt(KEY_TMSPRF_RESTARTS_APP, 0);
      prf.iDeviceRestarts = config.getInt(KEY_TMSPRF_RESTARTS_DEVICE, 0);
      prf.iMemoryPressureEvents = config.getInt(KEY_TMSPRF_MEMORY_PRESSURE, 0);
      prf.rtLastSystemRealtime = config.getLong(KEY_TMSPRF_LAST_REALTIME, 0);

      //  Check if the device was restarted since the stored realtime
      long rtNow = SystemClock.elapsedRealtime();
      // elapsedRealtime starts from zero at boot, so a value below the stored one means the device
      // rebooted; e.g. a stored 5000000 ms and a current 60000 ms add one device restart.
      if (rtNow < prf.rtLastSystemRealtime)
      {
         prf.iDeviceRestarts++;
      }
      // The current realtime becomes the baseline that the next call compares against.
      prf.rtLastSystemRealtime = rtNow;

      //  Increase the TMS restart counter
      prf.iTmsRestarts++;


      //save new counter values
      Editor edit = config.edit();
      // Only the values changed here are committed; uptime, last transmission and memory pressure
      // are written by commitData.
      edit.putInt(KEY_TMSPRF_RESTARTS_APP, prf.iTmsRestarts);
      edit.putInt(KEY_TMSPRF_RESTARTS_DEVICE, prf.iDeviceRestarts);
      edit.putLong(KEY_TMSPRF_LAST_REALTIME, prf.rtLastSystemRealtime);
      edit.commit();

      return prf;
   }

   public static TxCounter getTxCounter()
   {
      // A plain snapshot of the four counters, 0 for any not yet stored; changes stay in the
      // returned object until commitData writes them.
      TxCounter txCounter = new TxCounter();
      SharedPreferences config = getSharedPreferences();
      txCounter.iMessageNumber = config.getInt(KEY_MESSAGE_NUMBER, 0);
      txCounter.iMessagesSuccess = config.getInt(KEY_MESSAGES_SUCCESS, 0);
      txCounter.iMessagesFailed = config.getInt(KEY_MESSAGES_FAILED, 0);
      txCounter.iMessagesDropped = config.getInt(KEY_MESSAGES_DROPPED, 0);
      return txCounter;
   }

   public static void commitData(TxCounter txCounter, TMSAppProfile prf)
   {
      // With both arguments null nothing is opened or written.
      if ((txCounter != null) || (prf != null))
      {
         SharedPreferences config = getSharedPreferences();
         // One editor and one commit cover both objects, so counters and profile reach disk
         // together.
         Editor edit = config.edit();
         if (txCounter != null)
         {
            edit.putInt(KEY_MESSAGE_NUMBER, txCounter.iMessageNumber);
            edit.putInt(KEY_MESSAGES_SUCCESS, txCounter.iMessagesSuccess);
            edit.putInt(KEY_MESSAGES_FAILED, txCounter.iMessagesFailed);
            edit.putInt(KEY_MESSAGES_DROPPED, txCounter.iMessagesDropped);
         }

         if (prf != null)
         {
            edit.putLong(KEY_TMSPRF_LAST_TX, prf.dtLastAppProfileTransmission);
            edit.putLong(KEY_TMSPRF_LAST_REALTIME, prf.rtLastSystemRealtime);
            edit.putInt(KEY_TMSPRF_UPTIME, prf.iTmsUpTime);
            edit.putInt(KEY_TMSPRF_RESTARTS_APP, prf.iTmsRestarts);
            edit.putInt(KEY_TMSPRF_RESTARTS_DEVICE, prf.iDeviceRestarts);
            edit.putInt(KEY_TMSPRF_MEMORY_PRESSURE, prf.iMemoryPressureEvents);
         }

         edit.commit();
      }
   }

   public static int getRebootCounter()
   {
      // Reads as 0 when absent.
      SharedPreferences p = getSharedPreferences();
      return p.getInt(KEY_REBOOT_NUMBER, 0);
   }

   /**
    * Overwrites the stored count with the value given; it does not add to it.
    */
   public static void commitRebootCounter(int rebootCount)
   {
      SharedPreferences config = getSharedPreferences();
      Editor edit = config.edit();
      edit.putInt(KEY_REBOOT_NUMBER, rebootCount);
      edit.commit();
   }

   /**
    * Seeds first-run defaults for every missing key while keeping stored values, converts older
    * int entries of the speed test trigger and reference page into strings, and drops three
    * listener keys.
    */
   public static void setDefaultTrafficLimits(){
      SharedPreferences mSharedPref    = getSharedPreferences();
      Editor editor              = mSharedPref.edit();
      // Set only by the second batch of edits, so the second commit happens only when there was
      // something to drop or convert.
      boolean bChangedSaveRequired = false;

      // The helpers only add put operations to the shared editor; nothing reaches disk until the
      // first commit below.
      setDefaultLimitsTraffic(mSharedPref, editor);
      setDefaultLimitsVoice(mSharedPref, editor);
      setDefaultLimitsSMS(mSharedPref, editor);

      // contains checks the stored file, not the editor's pending puts, so each default is added
      // only where the key was never stored.
      if (!mSharedPref.contains(PREFKEY_WARN_CELLULAR))
      {
         editor.putBoolean(PREFKEY_WARN_CELLULAR, true);
      }
      if (!mSharedPref.contains(KEY_CONNECT_TEST))
      {
         editor.putBoolean(KEY_CONNECT_TEST, true);
      }

      if(!mSharedPref.contains(KEY_CALL_TRIGGER))
      {
         editor.putString(KEY_CALL_TRIGGER, "-1");
      }

      if(!mSharedPref.contains(KEY_CALL_DURATION))
      {
         editor.putString(KEY_CALL_DURATION, "90");
      }

      if(!mSharedPref.contains(KEY_CALL_NUM_INCOMING))
      {
         editor.putString(KEY_CALL_NUM_INCOMING, "");
      }

      if(!mSharedPref.contains(KEY_CALL_NUM_OUTGOING))
      {
         editor.putString(KEY_CALL_NUM_OUTGOING, "");
      }

      // Holds the old int value as text until the second commit writes it back as a string.
      String stRefPage = null;
      if(!mSharedPref.contains(KEY_SPEEDTEST_REFERENCEPAGE))
      {
         editor.putString(KEY_SPEEDTEST_REFERENCEPAGE, "0");
      }
      else
      {
         try
         {
            // getInt throws ClassCastException when the entry is already a string; the catch
            // swallows it, so a converted value stays as it is and stRefPage remains null.
            int oldValue = mSharedPref.getInt(KEY_SPEEDTEST_REFERENCEPAGE, 0);
            //These values should no longer be saved as ints but handling old values gracefully is good measure.
            //Old values will be transferred to string in the next commit!
            editor.remove(KEY_SPEEDTEST_REFERENCEPAGE);
            // Example: a stored int 2 is removed by the first commit and written back as the
            // string "2" by the second.
            stRefPage = String.valueOf(oldValue);
         }
         catch(Exception e){/*ignore*/}
      }

      if(!mSharedPref.contains(PREF_SET_VIDEO_RESOLUTION))
      {
         editor.putString(PREF_SET_VIDEO_RESOLUTION, "3");
      }

      String stTrigger = null;
      if(!mSharedPref.contains(KEY_SPEEDTEST_TRIGGER))
      {
         editor.putString(KEY_SPEEDTEST_TRIGGER, "-1");
      }
      else
      {
         try
         {
            // Same conversion for the trigger: an int -1 becomes the string "-1", while a string
            // entry makes getInt throw and is left untouched.
            int oldValue = mSharedPref.getInt(KEY_SPEEDTEST_TRIGGER, -1);
            //These values should no longer be saved as ints but handling old values gracefully is good measure.
            //Old values will be transferred to string in the next commit!
            editor.remove(KEY_SPEEDTEST_TRIGGER);
            stTrigger = String.valueOf(oldValue);
         }
         catch(Exception e){/*ignore*/}
      }

      if(!mSharedPref.contains(KEY_SPEEDTEST_CUSTOMPAGE))
      {
         editor.putString(KEY_SPEEDTEST_CUSTOMPAGE, "http://www.google.de");
      }

      // First commit: all seeded defaults plus the removal of int-typed trigger and reference page
      // entries.
      editor.commit();

      //Remove old, obsolete values.
      if(mSharedPref.contains("KEY_TRACE_LISTENERS"))
      {
         // These checks run after the first commit and reuse the same editor for a second batch;
         // each key found marks that batch as needing a commit.
         bChangedSaveRequired = true;
         editor.remove("KEY_TRACE_LISTENERS");
      }

      if(mSharedPref.contains("KEY_CALL_LISTENERS"))
      {
         bChangedSaveRequired = true;
         editor.remove("KEY_CALL_LISTENERS");
      }

      if(mSharedPref.contains("KEY_SMS_LISTENERS"))
      {
         bChangedSaveRequired = true;
         editor.remove("KEY_SMS_LISTENERS");
      }

      // The string forms are written in this later commit, so the removal of the int entry and the
      // new string entry for the same key sit in different commits.
      if((stRefPage != null) || (stTrigger != null))
      {
         if(stRefPage != null)
         {
            editor.putString(KEY_SPEEDTEST_REFERENCEPAGE, stRefPage);
            bChangedSaveRequired = true;
         }
         if(stTrigger != null)
         {
            editor.putString(KEY_SPEEDTEST_TRIGGER, stTrigger);
            bChangedSaveRequired = true;
         }
      }

      if(bChangedSaveRequired){
        editor.commit();
      }
   }

   /**
    * Voice defaults: a limit of 120 for each of month, day, week and custom, every period
    * disabled, month and custom start day 1, week start 0, custom length 30, and
    * VoiceAggPeriod_MONTH as aggregation.
    */
   private static void setDefaultLimitsVoice(SharedPreferences mSharedPref, Editor editor)
   {
      if (!mSharedPref.contains(PREFKEY_VOICE_AGGREGATION))
      {
         editor.putString(PREFKEY_VOICE_AGGREGATION, VoiceAggPeriod_MONTH);
      }
      if (!mSharedPref.contains(PREFKEY_VOICELIMIT_MONTH))
      {
         // putLong on a small literal still stores a Long, so readers of the limit keys must use
         // getLong.
         editor.putLong(PREFKEY_VOICELIMIT_MONTH, 120);
      }
      if (!mSharedPref.contains(PREFKEY_STARTDAY_MONTH_VOICE))
      {
         editor.putInt(PREFKEY_STARTDAY_MONTH_VOICE, 1);
      }
      if (!mSharedPref.contains(PREFKEY_VOICELIMIT_MONTH_ENABLED))
      {
         editor.putBoolean(PREFKEY_VOICELIMIT_MONTH_ENABLED, false);
      }



      if (!mSharedPref.contains(PREFKEY_VOICELIMIT_DAY))
      {
         editor.putLong(PREFKEY_VOICELIMIT_DAY, 120);
      }
      if (!mSharedPref.contains(PREFKEY_VOICELIMIT_DAY_ENABLED))
      {
         editor.putBoolean(PREFKEY_VOICELIMIT_DAY_ENABLED, false);
      }


      if (!mSharedPref.contains(PREFKEY_STARTDAY_WEEK_VOICE))
      {
         editor.putInt(PREFKEY_STARTDAY_WEEK_VOICE, 0);
      }
      if (!mSharedPref.contains(PREFKEY_VOICELIMIT_WEEK))
      {
         editor.putLong(PREFKEY_VOICELIMIT_WEEK, 120);
      }
      if (!mSharedPref.contains(PREFKEY_VOICELIMIT_WEEK_ENABLED))
      {
         editor.putBoolean(PREFKEY_VOICELIMIT_WEEK_ENABLED, false);
      }

      if (!mSharedPref.contains(PREFKEY_VOICELIMIT_CUSTOM))
      {
         editor.putLong(PREFKEY_VOICELIMIT_CUSTOM, 120);
      }
      if (!mSharedPref.contains(PREFKEY_STARTDAY_CUSTOM_VOICE))
      {
         editor.putInt(PREFKEY_STARTDAY_CUSTOM_VOICE, 1);
      }
      if (!mSharedPref.contains(PREFKEY_NUMBERDAY_CUSTOM_VOICE))
      {
         editor.putInt(PREFKEY_NUMBERDAY_CUSTOM_VOICE, 30);
      }
      if (!mSharedPref.contains(PREFKEY_VOICELIMIT_CUSTOM_ENABLED))
      {
         editor.putBoolean(PREFKEY_VOICELIMIT_CUSTOM_ENABLED, false);
      }
   }

   /**
    * SMS defaults mirror the voice ones, with 100 in place of 120 and the literal "0" as
    * aggregation.
    */
   private static void setDefaultLimitsSMS(SharedPreferences mSharedPref, Editor editor)
   {
      if (!mSharedPref.contains(PREFKEY_SMS_AGGREGATION))
      {
         editor.putString(PREFKEY_SMS_AGGREGATION, "0");
      }
      if (!mSharedPref.contains(PREFKEY_SMSLIMIT_MONTH))
      {
         editor.putLong(PREFKEY_SMSLIMIT_MONTH, 100);
      }
      if (!mSharedPref.contains(PREFKEY_STARTDAY_MONTH_SMS))
      {
         editor.putInt(PREFKEY_STARTDAY_MONTH_SMS, 1);
      }
      if (!mSharedPref.contains(PREFKEY_SMSLIMIT_MONTH_ENABLED))
      {
         editor.putBoolean(PREFKEY_SMSLIMIT_MONTH_ENABLED, false);
      }



      if (!mSharedPref.contains(PREFKEY_SMSLIMIT_DAY))
      {
         editor.putLong(PREFKEY_SMSLIMIT_DAY, 100);
      }
      if (!mSharedPref.contains(PREFKEY_SMSLIMIT_DAY_ENABLED))
      {
         editor.putBoolean(PREFKEY_SMSLIMIT_DAY_ENABLED, false);
      }


      if (!mSharedPref.contains(PREFKEY_STARTDAY_WEEK_SMS))
      {
         editor.putInt(PREFKEY_STARTDAY_WEEK_SMS, 0);
      }
      if (!mSharedPref.contains(PREFKEY_SMSLIMIT_WEEK))
      {
         editor.putLong(PREFKEY_SMSLIMIT_WEEK, 100);
      }
      if (!mSharedPref.contains(PREFKEY_SMSLIMIT_WEEK_ENABLED))
      {
         editor.putBoolean(PREFKEY_SMSLIMIT_WEEK_ENABLED, false);
      }

      if (!mSharedPref.contains(PREFKEY_SMSLIMIT_CUSTOM))
      {
         editor.putLong(PREFKEY_SMSLIMIT_CUSTOM, 100);
      }
      if (!mSharedPref.contains(PREFKEY_STARTDAY_CUSTOM_SMS))
      {
         editor.putInt(PREFKEY_STARTDAY_CUSTOM_SMS, 1);
      }
      if (!mSharedPref.contains(PREFKEY_NUMBERDAY_CUSTOM_SMS))
      {
         editor.putInt(PREFKEY_NUMBERDAY_CUSTOM_SMS, 30);
      }
      if (!mSharedPref.contains(PREFKEY_SMSLIMIT_CUSTOM_ENABLED))
      {
         editor.putBoolean(PREFKEY_SMSLIMIT_CUSTOM_ENABLED, false);
      }
   }

   /**
    * Besides the four traffic limits, this seeds the monthly start day read by getStartDay and
    * getStartBillingTs, the week start read by getStartBillingTsForWeek, the custom start day and
    * length, and the sort order.
    */
   private static void setDefaultLimitsTraffic(SharedPreferences mSharedPref, Editor editor)
   {
      if (!mSharedPref.contains(PREFKEY_TRAFFIC_AGGREGATION))
      {
         editor.putString(PREFKEY_TRAFFIC_AGGREGATION, "0");
      }
      if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_MONTH))
      {
         // 5368709120 is 5 × 2^30 and exceeds Integer.MAX_VALUE (2147483647), so the long suffix
         // is required; the same value is seeded for all four periods.
         editor.putLong(PREFKEY_TRAFFICLIMIT_MONTH, 5368709120l);
      }
      if (!mSharedPref.contains(PREFKEY_STARTDAY_MONTH))
      {
         editor.putInt(PREFKEY_STARTDAY_MONTH, 1);
      }
      if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_MONTH_ENABLED))
      {
         editor.putBoolean(PREFKEY_TRAFFICLIMIT_MONTH_ENABLED, false);
      }



      if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_DAY))
      {
         editor.putLong(PREFKEY_TRAFFICLIMIT_DAY, 5368709120l);
      }
      if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_DAY_ENABLED))
      {
         editor.putBoolean(PREFKEY_TRAFFICLIMIT_DAY_ENABLED, false);
      }


      if (!mSharedPref.contains(PREFKEY_STARTDAY_WEEK))
      {
         // A stored 0 becomes Calendar.SUNDAY once getStartBillingTsForWeek adds 1.
         editor.putInt(PREFKEY_STARTDAY_WEEK, 0);
      }
      if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_WEEK))
      {
         editor.putLong(PREFKEY_TRAFFICLIMIT_WEEK, 5368709120l);
      }
      if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_WEEK_ENABLED))
      {
         editor.putBoolean(PREFKEY_TRAFFICLIMIT_WEEK_ENABLED, false);
      }

      if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_CUSTOM))
      {
         editor.putLong(PREFKEY_TRAFFICLIMIT_CUSTOM, 5368709120l);
      }
      if (!mSharedPref.contains(PREFKEY_STARTDAY_CUSTOM))
      {
         editor.putInt(PREFKEY_STARTDAY_CUSTOM, 1);
      }
      if (!mSharedPref.contains(PREFKEY_NUMBERDAY_CUSTOM))
      {
         editor.putInt(PREFKEY_NUMBERDAY_CUSTOM, 30);
      }
      if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_CUSTOM_ENABLED))
      {
         editor.putBoolean(PREFKEY_TRAFFICLIMIT_CUSTOM_ENABLED, false);
      }

      if (!mSharedPref.contains(PREFKEY_TRAFFIC_SORT))
      {
         // Sort order is stored as a string, "1" by default.
         editor.putString(PREFKEY_TRAFFIC_SORT, "1");
      }
   }

   /**
    * The four test enable getters each fall back to true when the key is absent.
    */
   public static boolean getSpeedtest_enabled(){
      getSharedPreferences();
      return getBoolean(PREF_SET_ENABLE_SPEEDTEST, true);
   }

   public static boolean getWebsitetest_enabled(){
      return getSharedPreferences().getBoolean(PREF_SET_ENABLE_WEBSITETEST, true);
   }

   public static boolean getVideotest_enabled(){
      return getSharedPreferences().getBoolean(PREF_SET_ENABLE_VIDEOTEST, true);
   }

   public static boolean getManualVideotest_enabled(){
      return getSharedPreferences().getBoolean(PREF_SET_ENABLE_MANUAL_VIDEOTEST, true);
   }

   public static String getCallNum_ingoing(){
      // Call numbers are strings, empty when absent and also seeded empty by
      // setDefaultTrafficLimits.
      return getSharedPreferences().getString(KEY_CALL_NUM_INCOMING, "");
   }

   public static String getCallNum_outgoing(){
      return getSharedPreferences().getString(KEY_CALL_NUM_OUTGOING, "");
   }

   public static int getCallDuration(){
      // Parses the stored string and falls back to "1" only while the key is absent; after
      // setDefaultTrafficLimits it holds "90". A non-numeric string throws NumberFormatException.
      return Integer.valueOf(getSharedPreferences().getString(KEY_CALL_DURATION, "1"));
   }

   public static int getCallTrigger(){
      // The fallback "1" differs from the seeded "-1"; Integer.valueOf accepts the leading minus
      // sign.
      return Integer.valueOf(getSharedPreferences().getString(KEY_CALL_TRIGGER, "1"));
   }

   public static int getStartDaySMS()
   {
      SharedPreferences p = getSharedPreferences();
      // Reads as 1 when absent, the same value setDefaultLimitsSMS seeds.
      return p.getInt(PREFKEY_STARTDAY_MONTH_SMS, 1);
   }

   public static int getStartDayVoice()
   {
      SharedPreferences p = getSharedPreferences();
      // Reads as 1 when absent, the same value setDefaultLimitsVoice seeds.
      return p.getInt(PREFKEY_STARTDAY_MONTH_VOICE, 1);
   }

   public static void updateMNC(int mnc)
   {
      updateInt(KEY_DEVICE_MNC, mnc);
   }

   public static int getMNC()
   {
      // Reads as 0 when no MNC has been stored.
      return getInt(KEY_DEVICE_MNC, 0);
   }

   public static void updateMCC(int mcc)
   {
      updateInt(KEY_DEVICE_MCC, mcc);
   }

   public static int getMCC()
   {
      // Reads as 0 when no MCC has been stored.
      return getInt(KEY_DEVICE_MCC, 0);
   }

   public static boolean showSpeedNotification()
   {
      // The speed notification shows only once the flag has been stored as true.
      return getBoolean(KEY_SPEED_NOTIFICATION, false);
   }

   public static void updateSpeedNotification(boolean value)
   {
      updateBoolean(KEY_SPEED_NOTIFICATION, value);
   }

   public static long getSpeedNotificationInstalledTs()
   {
      // Reads as 0 until updateSpeedNotificationInstalledTs has stored a time.
      return getLong(KEY_SPEED_NOTIFICATION_INSTALLED_TS, 0);
   }

   public static void updateSpeedNotificationInstalledTs(long value)
   {
      updateLong(KEY_SPEED_NOTIFICATION_INSTALLED_TS, value);
   }

   public static boolean showWhatsNewView()
   {
      // Reads as false when absent, so the view shows only after setShowWhatsNewView(true).
      return getBoolean(KEY_SHOW_WHATS_NEW, false);
   }

   public static void setShowWhatsNewView(boolean value)
   {
      updateBoolean(KEY_SHOW_WHATS_NEW, value);
   }

   public static boolean isAppUpdate()
   {
      // Reads as false when absent; updateIsAppUpdate overwrites it.
      return getBoolean(KEY_TM_UPDATE, false);
   }


   public static void updateIsAppUpdate(boolean value)
   {
      updateBoolean(KEY_TM_UPDATE, value);
   }

   public static boolean isNewApp()
   {
      // Reads as false when absent; updateIsNewApp overwrites it.
      return getBoolean(KEY_TM_NEW, false);
   }


   public static void updateIsNewApp(boolean value)
   {
      updateBoolean(KEY_TM_NEW, value);
   }

   // bg speed related
   public static int getLatestDlBgSpeedValue()
   {
      // -1 when no download value has been stored, a value apart from a stored 0.
      return getInt(KEY_BG_SPEED_DL, -1);
   }

   public static void updateLatestDlBgSpeedValue(int iValue)
   {
      updateInt(KEY_BG_SPEED_DL, iValue);
   }

   public static int getLatestUlBgSpeedValue()
   {
      // -1 when no upload value has been stored, matching the download fallback.
      return getInt(KEY_BG_SPEED_UL, -1);
   }

   public static void updateLatestUlBgSpeedValue(int iValue)
   {
      updateInt(KEY_BG_SPEED_UL, iValue);
   }

   public static long getLatestBgSpeedTs()
   {
      // Reads as 0 when no background speed time has been stored.
      return getLong(KEY_BG_SPEED_TS, 0L);
   }

   public static void updateLatestBgSpeedTs(long ts)
   {
      updateLong(KEY_BG_SPEED_TS, ts);
   }

   public static int getLatestBgSpeedRAT()
   {
      // -1 when no RAT value has been stored.
      return getInt(KEY_BG_SPEED_RAT, -1);
   }

   public static void updateLatestBgSpeedRAT(int iValue)
   {
      updateInt(KEY_BG_SPEED_RAT, iValue);
   }

   public static int getBgSpeedIconSize()
   {
      // The icon size reads as 0 when absent, as do the notification and icon styles below.
      return getInt(KEY_BG_SPEED_ICON_SIZE, 0);
   }

   public static void updateBgSpeedIconSize(int iValue)
   {
      updateInt(KEY_BG_SPEED_ICON_SIZE, iValue);
   }

   public static int getBgSpeedNotificationStyle()
   {
      return getInt(KEY_BG_SPEED_NOTIFICATION_STYLE, 0);
   }

   public static void updateBgSpeedNotificationStyle(int iValue)
   {
      updateInt(KEY_BG_SPEED_NOTIFICATION_STYLE, iValue);
   }

   public static int getBgSpeedIconStyle()
   {
      return getInt(KEY_BG_SPEED_ICON_STYLE, 0);
   }

   public static void updateBgSpeedIconStyle(int iValue)
   {
      updateInt(KEY_BG_SPEED_ICON_STYLE, iValue);
   }

   public static long getCurrentNotificationId()
   {
      // The notification id is a long that reads as 0; updateCurrentNotificationId stores its
      // argument unchanged.
      return getLong(KEY_CURRENT_NOTIFICATION_ID, 0L);
   }

   public static void updateCurrentNotificationId(long ts)
   {
      updateLong(KEY_CURRENT_NOTIFICATION_ID, ts);
   }


   public static int getSpeedTestActivityUsage()
   {
      // Usage counters read as 0 and are overwritten with the value passed, not incremented.
      return getInt(KEY_SPEEDTEST_ACTIVITY_USAGE, 0);
   }

   public static void updateSpeedTestActivityUsage(int iValue)
   {
      updateInt(KEY_SPEEDTEST_ACTIVITY_USAGE, iValue);
   }

   public static int getUsageActivityUsage()
   {
      return getInt(KEY_USAGE_ACTIVITY_USAGE, 0);
   }

   public static void updateUsageActivityUsage(int iValue)
   {
      updateInt(KEY_USAGE_ACTIVITY_USAGE, iValue);
   }

   public static int getQualityActivityUsage()
   {
      return getInt(KEY_QUALITY_ACTIVITY_USAGE, 0);
   }

   public static void updateQualiyActivityUsage(int iValue)
   {
      updateInt(KEY_QUALITY_ACTIVITY_USAGE, iValue);
   }

   public static int getDeviceActivityUsage()
   {
      return getInt(KEY_DEVICE_ACTIVITY_USAGE, 0);
   }

   public static void updateDeviceActivityUsage(int iValue)
   {
      updateInt(KEY_DEVICE_ACTIVITY_USAGE, iValue);
   }

   public static int getTaskActivityUsage()
   {
      return getInt(KEY_TASK_ACTIVITY_USAGE, 0);
   }

   public static void updateTaskActivityUsage(int iValue)
   {
      updateInt(KEY_TASK_ACTIVITY_USAGE, iValue);
   }

   /**
    * Each of the 4x1, data, voice and SMS widgets has an enabled flag that reads as false and an
    * install time stamp that reads as 0.
    */
   private static final String KEY_WIDGET_ENABLED_4x1            = "KEY_WIDGET_ENABLED_4x1";
   private static final String KEY_WIDGET_ENABLED_DATA_1x1         = "KEY_WIDGET_ENABLED_DATA_1x1";
   private static final String KEY_WIDGET_ENABLED_VOICE_1x1         = "KEY_WIDGET_ENABLED_VOICE_1x1";
   private static final String KEY_WIDGET_ENABLED_SMS_1x1            = "KEY_WIDGET_ENABLED_SMS_1x1";
   private static final String KEY_WIDGET_4x1_INSTALL_TS            = "KEY_WIDGET_4x1_INSTALL_TS";
   private static final String KEY_WIDGET_DATA_1x1_INSTALL_TS         = "KEY_WIDGET_DATA_1x1_INSTALL_TS";
   private static final String KEY_WIDGET_VOICE_1x1_INSTALL_TS         = "KEY_WIDGET_VOICE_1x1_INSTALL_TS";
   private static final String KEY_WIDGET_SMS_1x1_INSTALL_TS            = "KEY_WIDGET_SMS_1x1_INSTALL_TS";

   public static boolean isWidget4x1Enabled()
   {
      // Reads as false until updateWidget4x1Enabled(true) has been stored.
      return getBoolean(KEY_WIDGET_ENABLED_4x1, false);
   }

   /**
    * Updates the enabled status of the 4x1 widget
    */
   public static void updateWidget4x1Enabled(boolean value)
   {
      updateBoolean(KEY_WIDGET_ENABLED_4x1, value);
   }

   public static boolean isWidgetData1x1Enabled()
   {
      return getBoolean(KEY_WIDGET_ENABLED_DATA_1x1, false);
   }

   public static void updateWidgetData1x1Enabled(boolean value)
   {
      updateBoolean(KEY_WIDGET_ENABLED_DATA_1x1, value);
   }

   public static boolean isWidgetVoice1x1Enabled()
   {
      return getBoolean(KEY_WIDGET_ENABLED_VOICE_1x1, false);
   }

   public static void updateWidgetVoice1x1Enabled(boolean value)
   {
      updateBoolean(KEY_WIDGET_ENABLED_VOICE_1x1, value);
   }

   public static boolean isWidgetSMS1x1Enabled()
   {
      return getBoolean(KEY_WIDGET_ENABLED_SMS_1x1, false);
   }

   public static void updateWidgetSMS1x1Enabled(boolean value)
   {
   	updateBoolean(KEY_WIDGET_ENABLED_SMS_1x1, value);
   }


   /**
    * Reads as 0 when no install time has been stored; the other widget install times follow the
    * same rule.
    */
   public static long getWidget4x1InstallTs()
   {
      return getLong(KEY_WIDGET_4x1_INSTALL_TS, 0);
   }

   public static void updateWidget4x1InstallTs(long value)
   {
      updateLong(KEY_WIDGET_4x1_INSTALL_TS, value);
   }

   public static long getWidgetData1x1InstallTs()
   {
      return getLong(KEY_WIDGET_DATA_1x1_INSTALL_TS, 0);
   }

   public static void updateWidgetData1x1InstallTs(long value)
   {
      updateLong(KEY_WIDGET_DATA_1x1_INSTALL_TS, value);
   }

   public static long getWidgetVoice1x1InstallTs()
   {
      return getLong(KEY_WIDGET_VOICE_1x1_INSTALL_TS, 0);
   }

   public static void updateWidgetVoice1x1InstallTs(long value)
   {
      updateLong(KEY_WIDGET_VOICE_1x1_INSTALL_TS, value);
   }

   public static long getWidgetSMS1x1InstallTs()
   {
      return getLong(KEY_WIDGET_SMS_1x1_INSTALL_TS, 0);
   }

   public static void updateWidgetSMS1x1InstallTs(long value)
   {
   	updateLong(KEY_WIDGET_SMS_1x1_INSTALL_TS, value);
   }
}
