/*
 * Turns JSON notification messages into a status bar notification. The constructor fills a
 * lowercase name-to-activity map that getClassFromExtra uses to pick the activity a tap opens.
 * onNotification reads optional ticker, title, summary, extra and expiry fields. It posts only
 * messages whose expiry is not yet past, and holds back lottery-winner messages unless their
 * pop-up preference is enabled. Every notification uses the same id, so a new one replaces the one
 * before.
 */
package com.tm.widget;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tm.activities.DeviceActivity;
import com.tm.activities.QualityActivity;
import com.tm.activities.SettingsActivity;
import com.tm.activities.SpeedTestActivity;
import com.tm.activities.SplashScreenActivity;
import com.tm.activities.TaskManagerActivity;
import com.tm.activities.UsageActivity;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMNotification;
import com.tm.monitoring.TMNotificationListener;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;
import com.tm.view.R;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationMessage implements TMNotificationListener {

	protected static final String TAG = "RO.NotificationMessage";
	private final Context mCtx;
	static int NOTIFICATION_ID = 14;
	/**
	 * Static but rebuilt by every constructor call, so all instances share the last map built.
	 */
	private static HashMap<String,Class<? extends Activity>> mActivityMapping;

	/**
	 * initialize Notification
	 * 
	 * @param context activity context
	 */
	public NotificationMessage(Context context) {
		this.mCtx = context;
		mActivityMapping = new HashMap<String,Class<? extends Activity>>();
		mActivityMapping.put("deviceactivity", DeviceActivity.class);
		mActivityMapping.put("splashscreenactivity", SplashScreenActivity.class);
		mActivityMapping.put("settingsactivity", SettingsActivity.class);
		mActivityMapping.put("qualityactivity", QualityActivity.class);
		mActivityMapping.put("speedtestactivity", SpeedTestActivity.class);
		mActivityMapping.put("taskmanageractivity", TaskManagerActivity.class);
		mActivityMapping.put("usageactivity", UsageActivity.class);
	}

	@Override
	public void onNotification(JSONObject jsonObj) {
		NotificationManager notificationManager = 
				(NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.app_icon_small;
		long when = System.currentTimeMillis();
		CharSequence tickerText = null;
		CharSequence contentText = null;
		CharSequence contentTitle = null;

		String extraAction = null;
		// Stays 0 when VALID_TO is missing, so such a message always fails the expiry check below
		// and is never shown.
		long validUntil = 0;
		
		try {
			if (jsonObj.has(TMNotification.NOTIFICATION_TICKER_TXT)) {
				tickerText = jsonObj.getString(TMNotification.NOTIFICATION_TICKER_TXT);
			}
			if (jsonObj.has(TMNotification.NOTIFICATION_TITLE)) {
				contentTitle = jsonObj.getString(TMNotification.NOTIFICATION_TITLE);
			}
			if (jsonObj.has(TMNotification.NOTIFICATION_SUMMARY)) {
				contentText = jsonObj.getString(TMNotification.NOTIFICATION_SUMMARY);
			}
			if (jsonObj.has(TMNotification.NOTIFICATION_EXTRA)) {
				extraAction = jsonObj.getString(TMNotification.NOTIFICATION_EXTRA);
			}
			if (jsonObj.has(TMNotification.VALID_TO)) {
				validUntil = jsonObj.getLong(TMNotification.VALID_TO);
			}
		} catch (JSONException excp) {
			LOG.stackTrace(TAG, excp);
		}

		if (validUntil >= when)
		{
			Notification notification = new Notification(icon, tickerText, when);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
	
			Intent notificationIntent = new Intent(mCtx, SplashScreenActivity.class );
			// Without an extra, a tap opens the splash screen; with one, it opens the mapped
			// activity with launch mode 14.
			if (extraAction != null) {
				Class<? extends Activity> jumpToClass = getClassFromExtra(extraAction);
				notificationIntent = new Intent(mCtx, jumpToClass);
				notificationIntent.putExtra("LAUNCH_MODE", 14);
			}
	
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent and
			// replaces its extras.
			PendingIntent contentIntent = PendingIntent.getActivity(mCtx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			notification.setLatestEventInfo(mCtx, contentTitle, contentText, contentIntent);
	
			// If the stored pop-up extra starts with the lottery-winner marker, the notification
			// is posted only when that pop-up preference is enabled; all other messages are posted
			// directly.
			if ((LocalPreferences.getPopUpExtraLotteryWinner().startsWith(TMNotification.LOTTERY_WINNER))) {
				if (LocalPreferences.getShowPopUpOnViewStateLotteryInfo())
				{
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			} else {
				notificationManager.notify(NOTIFICATION_ID, notification);
			}
		}
	}
	
	/**
	 * Takes the lowercase text before the first underscore as the map key; for example,
	 * "QualityActivity_x" gives "qualityactivity", which maps to QualityActivity.
	 */
	private Class<? extends Activity> getClassFromExtra(String extraAction) {
		Class<? extends Activity> c = SplashScreenActivity.class;
		try {
			String tmp = extraAction.toLowerCase(Locale.ENGLISH);
			// With no underscore, indexOf returns -1 and substring throws; the exception is passed
			// to TMCoreMediator.onException and the splash screen is used instead.
			tmp = tmp.substring(0, tmp.indexOf('_'));
			
			if (mActivityMapping
					.get(tmp) != null) {
				return mActivityMapping
						.get(tmp);
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance();
			TMCoreMediator.onException(e);
		}
		// Also the result for prefixes that are not in the map.
		return c;
	}
}
