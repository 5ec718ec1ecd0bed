/*
 * Turns a limit warning, given as an amount and an event code, into a status-bar notification that
 * opens SettingsActivity when tapped. onWarning uses the event code to choose the title, the text,
 * a LAUNCH_MODE extra and a notification id: codes 1–4 format the amount as a data size, 5–8 as a
 * duration, and 9–12 as an SMS count; any other code posts nothing. Each code has its own id, so a
 * new warning replaces only an earlier one with the same code. The chosen id is stored in the
 * static NOTIFICATION_ID, which all instances share.
 */
package com.tm.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.tm.activities.SettingsActivity;
import com.tm.monitoring.TrafficWarningListener;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Tools;
import com.tm.view.R;

/**
 * {@link TrafficWarningListener} which notifies the user via notification.
 */
final class TrafficNotification implements TrafficWarningListener {

    private final Context context;
    /**
     * Shared by all instances and overwritten by every recognised event before the notify call, so
     * its starting value of 1 is never used for posting.
     */
    static int NOTIFICATION_ID = 1;
    
    public TrafficNotification(Context context) {
        this.context = context;
    }

    @Override
    public void onWarning(long amount, int event) {

    	CharSequence contentText;
		CharSequence contentTitle;
    	Intent notificationIntent = null;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Resources res = context.getResources();
        CharSequence tickerText = "EvneDex Ticker";
        long when = System.currentTimeMillis();
        int icon = R.drawable.app_icon_small;

        Notification notification = new Notification(icon, tickerText, when);
        // Assigning the flag, rather than OR-ing it in, is fine here because the notification was
        // just created. It makes the notification close itself when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // This data-limit title is the default; the voice and SMS branches replace it.
        contentTitle = res.getString(R.string.evnedex_traffic_ticker_title);
        notificationIntent = new Intent(context, SettingsActivity.class);

        // Read only by the custom-limit branches (events 4, 8 and 12).
        SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();

        
        // Event codes and ids do not match one-to-one. For example, event 2 (monthly) gets id 1
        // while event 1 (daily) gets id 2, and event 6 gets id 5 with LAUNCH_MODE 2.
        if( 2 == event){
        	contentText = Tools.ToDataUnitString(amount) + " ("+ res.getString(R.string.evnedex_traffic_ticker_monthlylimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 1);
        	NOTIFICATION_ID = 1;
        }else if( 1==event ){
        	contentText = Tools.ToDataUnitString(amount) + " ("+ res.getString(R.string.evnedex_traffic_ticker_dailylimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 1);
        	NOTIFICATION_ID = 2;
        } else	if (3==event) {
        	contentText =  Tools.ToDataUnitString(amount)  + " ("+ res.getString(R.string.evnedex_traffic_ticker_weeklylimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 1);
        	NOTIFICATION_ID = 3;
        }else if(4==event){
        	// The day count is read as an int and defaults to 0 when unset, so the text ends with
        	// something like "(0 <custom limit text>)".
        	contentText = Tools.ToDataUnitString(amount)  + " ("+ 
        		Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0)).toString()
        		+ " "+res.getString(R.string.evnedex_traffic_ticker_customlimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 1);
        	NOTIFICATION_ID = 4;
        }else if(6 == event ){
        	contentTitle = res.getString(R.string.evnedex_voice_ticker_title);
        	// formattedDuration output is followed by a literal "[hh:mm:ss]" label, and the word
        	// for the period goes in parentheses.
        	contentText = Tools.formattedDuration(amount) + " [hh:mm:ss]" + " (" + 
        		res.getString(R.string.evnedex_traffic_ticker_monthlylimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 2);
        	NOTIFICATION_ID = 5;
        }else if(7 == event){
        	contentTitle = res.getString(R.string.evnedex_voice_ticker_title);
        	contentText = Tools.formattedDuration(amount) + " [hh:mm:ss]" + " (" + res.getString(R.string.evnedex_traffic_ticker_weeklylimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 2);
        	NOTIFICATION_ID = 6;
        }else if(5 == event){
        	contentTitle = res.getString(R.string.evnedex_voice_ticker_title);
        	contentText = Tools.formattedDuration(amount) + " [hh:mm:ss]" + " (" + res.getString(R.string.evnedex_traffic_ticker_dailylimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 2);
        	NOTIFICATION_ID = 7;
        }else if (8 == event){
        	contentTitle = res.getString(R.string.evnedex_voice_ticker_title);
        	contentText = Tools.formattedDuration(amount) + " [hh:mm:ss]" + " ("+ 
                Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0)).toString()
                + " "+res.getString(R.string.evnedex_traffic_ticker_customlimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 2);
        	NOTIFICATION_ID = 8;
        }else if (10 == event){
        	contentTitle = res.getString(R.string.evnedex_sms_ticker_title);
        	// For SMS events the amount is printed as a plain count, such as "5 SMS (…)".
        	contentText = amount + " SMS" + " (" + res.getString(R.string.evnedex_traffic_ticker_monthlylimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 3);
        	NOTIFICATION_ID = 9;
        }else if(11 == event){
        	contentTitle = res.getString(R.string.evnedex_sms_ticker_title);
        	contentText = amount + " SMS" + " (" + res.getString(R.string.evnedex_traffic_ticker_weeklylimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 3);
        	NOTIFICATION_ID = 10;
        }else if(9 == event){
        	contentTitle = res.getString(R.string.evnedex_sms_ticker_title);
        	contentText = amount +" SMS" + " (" + res.getString(R.string.evnedex_traffic_ticker_dailylimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 3);
        	NOTIFICATION_ID = 11;
        }else if (12 == event){
        	contentTitle = res.getString(R.string.evnedex_sms_ticker_title);
        	contentText = amount + " SMS" + " (" + 
                    Long.valueOf(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0)).toString()
                    + " "+res.getString(R.string.evnedex_traffic_ticker_customlimit) + ")";
        	notificationIntent.putExtra("LAUNCH_MODE", 3);
        	NOTIFICATION_ID = 12;
        }else{
        	// no values to display
        	return;
        }
 
        // Every warning uses request code 0 for the same activity, so they all share one
        // PendingIntent. FLAG_UPDATE_CURRENT puts the newest LAUNCH_MODE into that shared intent,
        // which means tapping an older notification that is still shown also opens with the newest
        // mode.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,	notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // When the limit-tone preference is on, the system default sound is added to the defaults.
        if (LocalPreferences.isPlayToneOnLimitEnabled())
            notification.defaults |= Notification.DEFAULT_SOUND;
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
