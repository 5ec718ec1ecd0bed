/*
 * Posts a notification when a feedback ticket is reported as resolved. The text is the ticket
 * type's name plus the current date and time, and tapping it opens QualityActivity. The
 * notification dismisses itself on tap and plays the default sound only when the limit-tone
 * preference is enabled.
 */
package com.tm.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.tm.activities.QualityActivity;
import com.tm.monitoring.TMFeedbackTicket;
import com.tm.monitoring.TMFeedbackTicketStateListener;
import com.tm.prefs.local.LocalPreferences;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TMFeedbackTicketNotification implements TMFeedbackTicketStateListener {
	/**
	 * Fixed id, so a later resolution replaces the notification for an earlier one.
	 */
	static int NOTIFICATION_ID = 15;

	private final Context context;
	
	public TMFeedbackTicketNotification(Context ctx) {
		this.context = ctx;
	}
	

	@Override
	public void onResolved(TMFeedbackTicket ticket) {
		// get a reference to the system Notification Manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Resources res = context.getResources();

		// define the notification
		long when = System.currentTimeMillis();
		CharSequence tickerText = "EvneDex Ticker";
		int icon = R.drawable.app_icon_small;
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		/* Intent, um durch Klick auf Benachrichtigung die QualityActivity zu oeffnen */
		Intent notificationIntent = new Intent(context, QualityActivity.class);

		CharSequence contentTitle = res.getString(R.string.evnedex_quality_incident_resolved);

		String[] types = res.getStringArray(R.array.evnedex_quality_incident_types);
		
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Date date = new Date(System.currentTimeMillis());
		
		// getType indexes the incident-type string array directly, so it must lie within that
		// array's bounds; the time shown is when this runs, not when the ticket was created.
		CharSequence contentText = types[ticket.getType()] + " ("
				+ df.format(date) + ")";

		/* pendingIntent erstellen */
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* pendingIntent der Notification zuweisen */
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		/* Sound der Notification abspielen */
		if (LocalPreferences.isPlayToneOnLimitEnabled()) {
			// Assigning DEFAULT_SOUND alone leaves the other default effects off.
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		
		// pass the Notification to the NotificationManager:
		notificationManager.notify(NOTIFICATION_ID, notification);

	}

}
