/*
 * Turns a server JSON array into a notification for listeners and a pop-up stored in
 * LocalPreferences. handleNotification reads the first array element and copies the notification
 * keys and the pop-up keys into two separate objects. Either object is dropped when a lottery
 * winner id is present but does not match this app's random id. The notification object goes to
 * the registered TMNotificationListener instances, and the pop-up is written to one of three
 * preference sets chosen by the prefix of its extra text. The static helpers at the end take the
 * numeric winning code and the action prefix out of an extra string such as lottery_winner_1456.
 */
package com.tm.monitoring;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;
import com.tm.util.MessageEncoder;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMNotification
{
	protected static final String TAG = "RO.Notification";

	/**
	 * JSON key names shared by the parsing and listener code; they are public and not final.
	 */
	public static String NOTIFICATION_TITLE = "notif_title";
	public static String NOTIFICATION_SUMMARY = "notif_summary";
	public static String NOTIFICATION_TICKER_TXT = "notif_ticker_text";
	public static String NOTIFICATION_EXTRA = "notif_extra";
	
	public static String POPUP_TITLE = "popup_title";
	public static String POPUP_TXT = "popup_text";
	public static String POPUP_EXTRA = "popup_extra";
	
	public static String VALID_TO = "valid_to_long";
	
	public static String LOTTERY_INFO =  "lottery_info" ;
	public static String LOTTERY_WINNER =  "lottery_winner" ;
	public static String LOTTERY_WINNER_ID =  "lottery_winner_id_rnd64";
	
	// listener 
	private static final Object warningLock = new Object();
	
	
	/**
	 * Shared by every instance and by the static methods; each access is guarded by warningLock.
	 */
	static final ArrayList<TMNotificationListener> notificationListeners = new ArrayList<>();

	public static void handleNotification(final JSONArray jsonArray)
	{
		JSONObject notificationObj = new JSONObject();
		JSONObject popUpObj = new JSONObject();
		
		JSONObject jsonObj = new JSONObject();
		try
		{
			// If the array is empty or its first element is not an object, the exception is
			// reported and jsonObj stays an empty object, so both extractions below yield empty
			// containers.
			jsonObj = jsonArray.getJSONObject(0);
		}
		catch (final Exception e)
		{
			TMCoreMediator.onException(e);
		}
		
		notificationObj = getNotificationObject(jsonObj);
		// The container is null only when the lottery check rejects it, so listeners are called
		// even without any notification keys, receiving an empty object.
		if (notificationObj != null) {
			onNotification(notificationObj);
		}
	
		popUpObj = getPopUpObject(jsonObj);
		// VALID_TO alone does not trigger a pop-up; at least one of title, text or extra must be
		// present.
		if (popUpObj != null && (popUpObj.has(TMNotification.POPUP_TITLE)
				|| popUpObj.has(TMNotification.POPUP_TXT)
				|| popUpObj.has(TMNotification.POPUP_EXTRA))) onPopUpReceived(popUpObj);

	}
	
	
	
	private static JSONObject getPopUpObject(final JSONObject jsonObj) {
		// Title, text and extra are copied as strings and VALID_TO as a long; if reading a value
		// throws JSONException, it is logged and the keys copied so far are returned.
		JSONObject containerObj = new JSONObject();
		try {
			if (jsonObj.has(TMNotification.POPUP_TITLE)) {
				containerObj.put(TMNotification.POPUP_TITLE,
						jsonObj.getString(TMNotification.POPUP_TITLE));
			}
			;
			if (jsonObj.has(TMNotification.POPUP_TXT)) {
				containerObj.put(TMNotification.POPUP_TXT,
						jsonObj.getString(TMNotification.POPUP_TXT));
			}
			;
			if (jsonObj.has(TMNotification.POPUP_EXTRA)) {
				containerObj.put(TMNotification.POPUP_EXTRA,
						jsonObj.getString(TMNotification.POPUP_EXTRA));
			}
			;

			if (jsonObj.has(TMNotification.VALID_TO)) {
				containerObj.put(TMNotification.VALID_TO,
						jsonObj.getLong(TMNotification.VALID_TO));
			}

			// without LOTTERY_WINNER_ID the content is always used;
			// with it, the content is only used if the id matches this app's random id
			if (jsonObj.has(TMNotification.LOTTERY_WINNER_ID)
					&& (!evaluateWinnerId(jsonObj
							.getLong(TMNotification.LOTTERY_WINNER_ID)))) {
				// E.g. lottery_winner_id_rnd64 = 31 with a random id of "1f" matches and the
				// content is kept; any other value discards the pop-up.
				containerObj = null;
			}

			;

		} catch (JSONException e) {
			LOG.stackTrace(TAG, e);
		}

		return containerObj;

	}



	private static JSONObject getNotificationObject(final JSONObject jsonObj) {
		// Same copying and lottery rule as getPopUpObject, applied to the four notification keys
		// plus VALID_TO.
		JSONObject containerObj = new JSONObject();

		try {
			if (jsonObj.has(TMNotification.NOTIFICATION_TITLE)) {
				containerObj.put(TMNotification.NOTIFICATION_TITLE,
						jsonObj.getString(TMNotification.NOTIFICATION_TITLE));
			}
			;
			if (jsonObj.has(TMNotification.NOTIFICATION_SUMMARY)) {
				containerObj.put(TMNotification.NOTIFICATION_SUMMARY,
						jsonObj.getString(TMNotification.NOTIFICATION_SUMMARY));
			}
			;
			if (jsonObj.has(TMNotification.NOTIFICATION_TICKER_TXT)) {
				containerObj
						.put(TMNotification.NOTIFICATION_TICKER_TXT,
								jsonObj.getString(TMNotification.NOTIFICATION_TICKER_TXT));
			}
			;
			if (jsonObj.has(TMNotification.NOTIFICATION_EXTRA)) {
				containerObj
						.put(TMNotification.NOTIFICATION_EXTRA,
								jsonObj.getString(TMNotification.NOTIFICATION_EXTRA));
						
			}
			;
			if (jsonObj.has(TMNotification.VALID_TO)) {
				containerObj.put(TMNotification.VALID_TO,
						jsonObj.getLong(TMNotification.VALID_TO));
			}
			
			// without LOTTERY_WINNER_ID the content is always used;
			// with it, the content is only used if the id matches this app's random id
			if (jsonObj.has(TMNotification.LOTTERY_WINNER_ID) && 
					( !evaluateWinnerId(jsonObj.getLong(TMNotification.LOTTERY_WINNER_ID)) ) ) 
					{
						containerObj = null;
					} 
			
			;

		} catch (JSONException e) {
			LOG.stackTrace(TAG, e);
		}

		return containerObj;
	}
	
	
	
	/**
	 * Public, so it can be called directly; absent keys leave the strings null and validTo at 0.
	 */
	public static void onPopUpReceived(JSONObject jsonObj) {
		// set fields initially empty
		String popUp_title = null;
		String popUp_txt = null;
		String popUp_extra = null;
		long popUp_validTo = 0;
		
		try
		{
			if (jsonObj.has(TMNotification.POPUP_TITLE)) {
				popUp_title = jsonObj.getString(TMNotification.POPUP_TITLE);
			};
			
			if (jsonObj.has(TMNotification.POPUP_TXT)) {
				popUp_txt = jsonObj.getString(TMNotification.POPUP_TXT);
			};
			
			if (jsonObj.has(TMNotification.POPUP_EXTRA)) {
				popUp_extra = jsonObj.getString(TMNotification.POPUP_EXTRA) ;
			};
	
			if (jsonObj.has(TMNotification.VALID_TO)) {
				popUp_validTo = jsonObj.getLong(TMNotification.VALID_TO);
			}
		} catch (JSONException e) {
			// After an exception the values read before it are still stored below.
			TMCoreMediator.onException(e);
		}

		// set the values into flags ("OR") + lottery winner
		if (popUp_extra == null) {
		
			// POPUP_EXTRA is not set: plain info popup
			LocalPreferences.updateShowPopUpOnViewState(true);
			// Reached only with no extra, so the stored extra is set to null together with the
			// other plain pop-up values.
			LocalPreferences.updatePopUpExtra(popUp_extra);
			LocalPreferences.updatePopUpTxt(popUp_txt);
			LocalPreferences.updatePopUpTitle(popUp_title);
			LocalPreferences.updatePopUpValidUntil(popUp_validTo);
					
		} else if (popUp_extra.startsWith(TMNotification.LOTTERY_WINNER)) {
			// store if and which event need to be displayed until the app is used next
			
			LocalPreferences.updateShowPopUpOnViewStateLotteryWinner(true);
			// The prefix tests are case-sensitive and lottery_winner is tested before
			// lottery_info; an extra with any other prefix stores nothing at all.
			LocalPreferences.updatePopUpExtraLotteryWinner(popUp_extra);
			LocalPreferences.updatePopUpTxtLotteryWinner(popUp_txt);
			LocalPreferences.updatePopUpTitleLotteryWinner(popUp_title);
			LocalPreferences.updatePopUpValidUntilLotteryWinner(popUp_validTo);

		} else if (popUp_extra.startsWith(TMNotification.LOTTERY_INFO)) {
			// store if and which event need to be displayed until the app is used next
			
			LocalPreferences.updateShowPopUpOnViewStateLotteryInfo(true);
			// Same four values as the winner case, kept in the separate lottery-info preference
			// set.
			LocalPreferences.updatePopUpExtraLotteryInfo(popUp_extra);
			LocalPreferences.updatePopUpTxtLotteryInfo(popUp_txt);
			LocalPreferences.updatePopUpTitleLotteryInfo(popUp_title);
			LocalPreferences.updatePopUpValidUntilLotteryInfo(popUp_validTo);

		}



	}
	
	
	// ---------------------------------- LISTENER ---------------------------------------------

	public static void addListener(final TMNotificationListener _listener)
	{
		synchronized (warningLock)
		{
			// A listener already in the list, by equals, is not added again.
			if (!notificationListeners.contains(_listener)) notificationListeners.add(_listener);
		}
	}

	public void removeNotificationListener(final TMNotificationListener _listener) 
	{
		synchronized (warningLock)
		{
			// An instance method that changes the static list, so it affects every instance.
			TMNotification.notificationListeners.remove(_listener);
		}
	}
	
	public void clearNotificationListeners() {
		synchronized (warningLock)
		{
			TMNotification.notificationListeners.clear();
		}
	}
	
	
	public static void onNotification(JSONObject msg)
	{
		synchronized (warningLock)
		{
			// Callbacks run on the caller's thread while warningLock is held.
			for (final TMNotificationListener  listener : notificationListeners)
			{
				listener.onNotification(msg);
			}
		}
	}


	// ---------------------------------- LISTENER ---------------------------------------------
	
	
	// checks whether the given winner id matches this app's random id (hex)
	private static boolean evaluateWinnerId(long winning_Code) {
		// The stored random id is read as hexadecimal, e.g. "1f" gives 31; with no stored id, -1
		// is compared instead.
		String randomIdRead = MessageEncoder.getRandomId();
		long randomId = -1L;
		if (randomIdRead != null) {
			randomId = Long.parseLong(randomIdRead, 16);
		}

		return randomId == winning_Code;
	}



	
	
	// the winning code is the number after the last '_' of the lottery winner extra
	public static  long getWinningCodeFromExtra() {
		// The extra is read from the stored lottery winner pop-up data.
		return getWinningCodeFromExtra(LocalPreferences.getPopUpExtraLotteryWinner());
	}
	
	
	private static  long getWinningCodeFromExtra(String popUpExtraLotteryWinner) {
		long winningCode = -1L;
		String tmpWinningCode = null;
		
		try {
			// E.g. "lottery_winner_1456": the last '_' is at index 14, the substring from 15 is
			// "1456", which parses to 1456. With no '_', lastIndexOf gives -1, incremented to 0,
			// so the whole string is parsed. A null extra or a non-numeric tail is reported and -1
			// is returned.
			tmpWinningCode = LocalPreferences.getPopUpExtraLotteryWinner();
			int tmpIndex = tmpWinningCode.lastIndexOf('_');
			tmpWinningCode  = tmpWinningCode.substring(++tmpIndex);
			winningCode = Long.parseLong(tmpWinningCode);
		} catch (Exception exe) {
			TMCoreMediator.getInstance().onException(exe);
		}
		return winningCode;
	}


	// another use case: use the plain action from the extra 
	
   public static String getExtraAction(final String value) {
    	String actionText = null;
    	
    	try
    	{
    		// The value is lowercased with the ENGLISH locale and cut before its last '_', e.g.
    		// "Lottery_Winner_1456" gives "lottery_winner". With no '_', substring(0, -1) throws,
    		// so null is returned after logging, and the same happens for a null value.
    		String tmpString = value.toLowerCase(Locale.ENGLISH);
    		int index = tmpString.lastIndexOf('_');
    		// note extra e.g. could be lottery_winner_1456
    		actionText = tmpString.substring(0, index);
    		
    	} catch (Exception e)
    	{
    		LOG.stackTrace(TAG, e);
    		TMCoreMediator.getInstance().onException(e);
    	}
		
		return actionText;
    }
	
	
	
}
