package com.tm.monitoring;

/**
 * Holds constants only; implementing classes inherit the names. Constant primitives and strings
 * are copied into the classes that use them, so after a change those classes must be recompiled
 * too. RO_INTENT_ACTION_ALARM_SPEEDTEST is not a constant: it is computed when this interface is
 * initialized, so TMCoreMediator must be able to return the package name by then.
 */
public interface TMConstants {
	/**
	 * Provides the name for the remote configuration file.
	 */
	public static final String		RO_FILENAME_CONFIG_REMOTE		= "ro_core_rem.cfg";
	/**
	 * Provides the name for the persistence file.
	 */
	public static final String		RO_FILENAME_PERSISTENCY			= "ro_metadata.dat";
	/**
	 * Provides the name for the qos(android) file.
	 */
	public static final String		RO_FILENAME_QOS					= "ro_fbk_qos.dat";
	/** Provides the interval for the alarm manager; three hours. */
	public static final long		ALARM_MANAGER_INTERVAL			= 3L * 60L * 60L * 1000L;
	/**
	 * Provides 1 if the alarm manager has to be registered or refreshed.
	 */
	public static final int			ALARM_MANAGER_MODE_REGISTER_OR_REFRESH	= 1;
	/**
	 * Pairs with ALARM_MANAGER_MODE_REGISTER_OR_REFRESH (1); any other value is neither mode.
	 */
	public static final int			ALARM_MANAGER_MODE_DEREGISTER	= 0;
	/** Provides the threshold for the alarm manager; 12 hours. */
	public static final long		ALARM_MANAGER_THRESHOLD			= 12 * 60 * 60 * 1000L;

	/**
	 * This constant provides the interval for the traffic snapshots in milliseconds.
	 */
	public static final int			TRAFFIC_SNAPSHOT_INTERVAL		= 1000;

	/**
	 * This constant provides the update interval of app traffic, 15 minutes.
	 */
	public static final int			APP_TRAFFIC_UPDATE_INTERVAL		= 15 * 60 * 1000;

	/**
	 * This constant provides the speedtest update interval, 1 minute.
	 */
	public static final int			SPEEDTEST_UPDATE				= 1 * 60 * 1000;

	/**
	 * This constant provides how often the connectivity test should be performed, 1 hour
	 */
	public static final int			CONN_SETUP_INTERVAL				= 60 * 60 * 1000;

	/**
	 * How many days the connection setups stay in the database.
	 */
	public static final int			CONN_SETUP_STORE_DAYS			= 60;

	/**
	 * The number of days the call data records stay in the database.
	 */
	public static final int			CDR_STORE_DAYS					= 60;

	/** Provides the message type if the update package has to be installed. */
	public static final int			MSG_TYPE_APP_UPDATE				= 6;
	/** Provides the message type for the auto speedtest. */
	public static final int			MSG_TYPE_AUTO_ST				= 3;
	/** Provides the message type for the daily messages. */
	public static final int			MSG_TYPE_DAILY					= 1;
	/** Provides the message type for the debug report. */
	public static final int			MSG_TYPE_DEBUG					= 5;
	/** Provides the message type for the incidents. */
	public static final int			MSG_TYPE_INCIDIENT				= 4;
	/** Provides the message type for the opt in mails. */
	public static final int			MSG_TYPE_OPT_IN					= 7;
	/** Provides the message type for the opt out "mails". */
	public static final int			MSG_TYPE_OPT_OUT				= 8;
	/** Provides the message type for the speedtest feedbacks. */
	public static final int			MSG_TYPE_ST						= 2;

	/**
	 * This constant provides the unique identifier for the connectivity finished messages.
	 */
	public static final int			CONNECTIVITY_FINISHED			= 322;
	/**
	 * This constant provides the unique identifier for the connectivity save messages.
	 */
	public static final int			CONNECTIVITY_SAVE				= 323;

	/** Provides the package name of the plus app. */
	public static final String		TM_PLUS_PKG						= "com.evnedex.tmplus";

	/** Provides the constant for starting the call generator. */
	public static final String		RO_INTENT_ACTION_START_CALL		= "com.tm.qos.Callgenerator.start";
	/** Provides the constant for stopping the call generator. */
	public static final String		RO_INTENT_ACTION_STOP_CALL		= "com.tm.qos.Callgenerator.stop";
	/** Provides the constant for the alarm. */
	public static final String		RO_INTENT_EXTRA_ID_ALARM		= "RO.AMTick";
	/** Provides the constant for the service start. */
	public static final String		RO_INTENT_EXTRA_ID_START_SERVICE= "RO.StartService";
	/** Provides the constant for the speedtest alarm. */
	public static final String	    RO_INTENT_ACTION_ALARM_SPEEDTEST= TMCoreMediator.getPackageName() + ".AMSpeedtest";
	/**
	 * A fixed string under com.tm.widget. The speedtest alarm action above instead starts with the
	 * running package name.
	 */
	public static final String		RO_INTENT_ACTION_ALARM_BROADCAST= "com.tm.widget.AMBroadcast";

	/** Provides the constant for the update ui. */
	public static final String		RO_INTENT_ACTION_UPDATE			= "com.tm.widget.SrvUpdate";
	/** Provides the constant for the update snapshot ui. */
	public static final String		RO_INTENT_ACTION_SNAPSHOT		= "com.tm.widget.Snapshot";
	/** Provides the constant for the add on call notification intent. */
	public static final String		RO_INTENT_CALL_UPDATE			= "com.tm.intent.call.update";
	/** Provides the constant for the add on sms notification intent. */
	public static final String		RO_INTENT_SMS_UPDATE			= "com.tm.intent.sms.update";
	/** Provides the constant for the add on monitor notification intent. */
	public static final String		RO_INTENT_MONITOR_UPDATE		= "com.tm.intent.MonitorUpdate";
	/** Provides the constant for the add on style notification intent. */
	public static final String		RO_INTENT_STYLE_UPDATE			= "com.tm.intent.style.update";

	/** Provides the constant for the extra id. */
	public static final String		RO_INTENT_EXTRA_KEY_ID			= "com.tm.widget.idIntent";
	/** Provides 26200 as ID for the real time service zone. */
	public static final int			SERVICE_ZONE_RT					= 100 * 262;
	/** Provides 1 as ID for starting the application in the real time zone. */
	public static final int			SERVICE_ZONE_RT_INCIDENTS		= 1;
	/** Provides the program's service zone's default value. */
	public static final int			SERVICE_ZONE_DEFAULT			= 0;

	/**
	 * Provides the constant for the severity which is 911.
	 */
	public static final int			SEVERITY						= 911;

	/* Warnings for intents */
	/** Provides 1 as Warning daily. */
	public static final int			WARNING_TRAFFIC_DAILY			= 1;
	/** Provides 2 as Warning monthly. */
	public static final int			WARNING_TRAFFIC_MONTHLY			= 2;
	/** Provides 3 as Warning weekly. */
	public static final int			WARNING_TRAFFIC_WEEKLY			= 3;
	/** Provides 4 as Warning custom. */
	public static final int			WARNING_TRAFFIC_CUSTOM			= 4;
	/** Provides 5 as Warning daily. */
	public static final int			WARNING_VOICE_DAILY				= 5;
	/** Provides 6 as Warning monthly. */
	public static final int			WARNING_VOICE_MONTHLY			= 6;
	/** Provides 7 as Warning weekly. */
	public static final int			WARNING_VOICE_WEEKLY			= 7;
	/** Provides 8 as Warning custom. */
	public static final int			WARNING_VOICE_CUSTOM			= 8;
	/** Provides 9 as Warning daily. */
	public static final int			WARNING_SMS_DAILY				= 9;
	/** Provides 10 as Warning monthly. */
	public static final int			WARNING_SMS_MONTHLY				= 10;
	/** Provides 11 as Warning weekly. */
	public static final int			WARNING_SMS_WEEKLY				= 11;
	/** Provides 12 as Warning custom. */
	public static final int			WARNING_SMS_CUSTOM				= 12;
	/** Provides 13 as Warning auto SpeedTest disabled. */
	public static final int			WARNING_AUTO_SPEEDTEST_DISABLED	= 13;
	/** Provides 14 as LOTTERY warning. */
	public static final int			LOTTERY_WINNING					= 14;
	/** Provides 15 if a call has to be ended. */
	public static final int			NOTIFY_CALL_END					= 15;

	/**
	 * Provides the friendly string.
	 */
	public static final String		FRIENDLYUSERMODE_E				= "47/12";
	/**
	 * Provides the string for the engineering user mode.
	 */
	public static final String		ENGINEERINGMODE_E				= "47/11";

	/**
	 * Provides the friendly string.
	 */
	public static final String		FRIENDLYUSERMODE_D				= "47/12"; //$NON-NLS-1$
	/**
	 * Provides the string for the engineering user mode.
	 */
	public static final String		ENGINEERINGMODE_D				= "47/11"; //$NON-NLS-1$

	/**
	 * This constant provides the interval in milliseconds in which a test for the automatic speedtest has to accomplished.
	 */
	public static final long		ENG_AUTOM_SPEEDTEST_CHECK_INTERVAL	= 24 * 60 * 60 * 1000L;

	/** Provides the key for the config id. */
	public static final String		JSON_CONFIG_ID					= "config_id";
	/** Provides the key for the connection test ratio value. */
	public static final String		JSON_CONNECTION_TEST_RATIO		= "connection_test_detail_ratio";
	/** Provides the key for server urls. */
	public static final String		JSON_SPEEDTEST_SERVERS			= "speedtest_server_url";
	/**
	 * Provides the key for the background logs.
	 */
	public static final String		JSON_MAX_BACKGROUND_LOGS		= "backgroundtraffic_max_background_logs";
	/** Provides the key for the maximum amount of location data in a traffic record. */
	public static final String		JSON_MAX_LOCATIONS				= "locationtrace_max_locations";
	/** Keeps the key to identify the real time messages. */
	public static final String		JSON_RT_MESSAGES				= "tm_rt_messages";

	/**
	 * Provides the maximum number of messages.
	 */
	public static final int			MAX_NUM_MESSAGES				= 5;

	/**
	 * Provides the amount of milliseconds that the information is updated immediately.
	 */
	public static final long		TRACE_UPDATE_IMMEDIATE			= 3000;
	/**
	 * Provides the amount of milliseconds that the information is updated after 30 sec.
	 */
	public static final long		TRACE_UPDATE_INTERVAL_SHORT		= 30000;
	/**
	 * Provides the amount of milliseconds that the information is updated after 5 min.
	 */
	public static final long		TRACE_UPDATE_INTERVAL_LONG		= 300000;

	/**
	 * Acts as the EULA ID (see trailing comment). A different value names a different preference,
	 * so anything saved under this one would not be found.
	 */
	public static final String		PREFS_NAME_EULA_ACCEPTED		= "20101220"; //EULA ID

	/** Provides access to the notifiers' update interval. */
	public static final long		SMS_UPDATE_INTERVAL				= 30 * 1000;

	/**
	 * Ends with '/', so a file name can follow directly with no separator.
	 */
	public static final String		DIR_ANDROID						= "android/";

	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604800000 ms.
	 */
	public static final long		APP_FEEDBACK_INTERVAL 			= 604800000L; // seven days
	/**
	 * 331 and 332 sit beside CONNECTIVITY_FINISHED (322) and CONNECTIVITY_SAVE (323). A repeated
	 * value would make two ids indistinguishable wherever both are compared.
	 */
	public static final int			APP_FEEDBACK_STORE 				= 332;
	public static final int			APP_FEEDBACK_LOAD 				= 331;
	
	/**
	 * The string, not the constant name, is the key that gets used; changing a string changes the
	 * key.
	 */
	public static final String		RX_TX_W				= "RxTxW";
	public static final String		TX_W					= "TxW";
	public static final String		RX_W					= "RxW";

	public static final String		TX_M						= "TxM";
	public static final String		RX_TX_M					= "RxTxM";
	public static final String		RX_M						= "RxM";

	public static final String		CALL_DUR_OUT		= "call_dur_out";
	public static final String		CALL_DUR_IN			= "call_dur_in";
	
	/**
	 * The values do not mirror the names: the call counts use "cnt" and the SMS counts use
	 * "count", so match the strings exactly.
	 */
	public static final String		CALL_COUNT_OUT	= "call_cnt_out";
	public static final String		CALL_COUNT_IN		= "call_cnt_in";
	public static final String		SMS_COUNT_OUT		= "sms_count_out";
	public static final String		SMS_COUNT_IN		= "sms_count_in";
	
	/**
	 * Both paths start and end with '/'; joining one to a base that already ends in '/' gives
	 * "//".
	 */
	public static final String		URL_TASK_PATH	= "/mobile_clients/tasks/";
	public static final String		URL_CONFIG_PATH	= "/mobile_clients/configs/";
}
