/*
 * Builds an Android notification from a NetPerformEvent, taking ticker, title, summary, tone flag
 * and action description from the event. buildNotification picks the tap Intent either from the
 * action description through createIntent, or, when there is no description or an OPEN_APP one
 * with an empty value, from the event content through createIntentFromString, which yields null so
 * nothing is built. NotificationHelper posts the result under getTag and getId, a fixed pair, so
 * each new event notification replaces the one before it.
 */
package com.tm.util.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.evnedex.tmplus.R;
import com.tm.action.ActionDescription;
import com.ixvoza.netperform.event.NetPerformEvent;

public class EventNotification {

	private Context context;
	private NetPerformEvent event;

	EventNotification(NetPerformEvent event, Context context) {
		this.context = context;
		this.event = event;
	}

	@Nullable
	public android.app.Notification buildNotification() {
		final String notificationTicker = event.getNotificationTickerText();
		final String notificationTitle = event.getNotificationTitle();
		final String notificationSummary = event.getNotificationSummary();
		final boolean allowTone = event.isNotificationToneEnabled();
		final ActionDescription actionDescription = event.getNotificationActionDescription();

		Intent notificationIntent;
		// Both the missing description and an OPEN_APP description with an empty component string
		// fall back to the event content; in both cases the result here is null.
		if (actionDescription == null || (actionDescription.type == ActionDescription.ActionType.OPEN_APP && actionDescription.value.equals(""))) {
			notificationIntent = createIntentFromString(event.getEventContent());
		} else {
			notificationIntent = createIntent(actionDescription);
		}
		// A null return tells NotificationHelper.postEventNotification to skip posting.
		if (notificationIntent == null) return null;
		long when = System.currentTimeMillis();
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
		// replaces its extras; from Android 12 on a PendingIntent must say whether it is mutable.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "tm_notifications");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setSmallIcon(R.drawable.ic_android);
		} else {
			mBuilder.setSmallIcon(R.drawable.ic_android);
		}
		mBuilder.setTicker(notificationTicker)
                // On icon receive this time stamp will be visible
                .setWhen(when)
				.setContentTitle(notificationTitle)
				.setContentText(notificationSummary)
				.setContentIntent(contentIntent);
		// Plain assignment to flags and defaults replaces whatever the builder set;
		// FLAG_AUTO_CANCEL dismisses the notification on tap, and DEFAULT_SOUND plays only when
		// the event allows a tone.
		final android.app.Notification notification = mBuilder.build();
		if (notification != null) {
			notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
			if (allowTone) {
				notification.defaults = Notification.DEFAULT_SOUND;
			}
		}
		return notification;
	}

	@Nullable
	private Intent createIntent(ActionDescription actionDescription) {
		Intent notificationIntent = null;
		// Action types without a case here leave the Intent null, which again suppresses the
		// notification.
		switch (actionDescription.type) {
			case OPEN_URL:
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse(actionDescription.value));
				break;
			case OPEN_APP:
				notificationIntent = new Intent(Intent.ACTION_MAIN);
				// unflattenFromString expects a "package/class" string and returns null when there
				// is no slash, leaving the Intent without a component.
				notificationIntent.setComponent(ComponentName.unflattenFromString(actionDescription.value));
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				break;
			case SEND_MAIL:
				notificationIntent = new Intent(Intent.ACTION_SEND);
				notificationIntent.setType("text/plain");
				// EXTRA_EMAIL must be a String array, so the single address is wrapped; subject
				// and body start empty.
				notificationIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{actionDescription.value});
				notificationIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				notificationIntent.putExtra(Intent.EXTRA_TEXT, "");
				break;
		}
		return notificationIntent;
	}

	@Nullable
	private Intent createIntentFromString(String content) {
		// No intent is built from the plain event content
		return null;
	}

	/**
	 * Together with getTag, this fixed id identifies the posted event notification.
	 */
	public int getId() {
		return 1338;
	}

	public String getTag() {
		return "ro_notification";
	}
}
