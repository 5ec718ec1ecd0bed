/*
 * Single instance that listens for sampling speed results, limit events and NetPerformEvents and
 * turns each into a posted notification. On Android O and later the constructor creates the three
 * channels the notification builders name, so the helper must exist before anything is posted
 * there. Speed results are shown only while the preference is on, the screen is on, the device is
 * connected and SpeedNotification.allowUpdate agrees; otherwise the ongoing speed notification is
 * cancelled. Limit notifications get random ids, event notifications a fixed one and are skipped
 * when their builder returns null.
 */
package com.tm.util.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;
import com.tm.limit.Limit;
import com.tm.limit.LimitListener;
import com.tm.sampling.SampleListener;
import com.tm.system.ConnectivityUtil;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.event.NetPerformEventListener;

public class NotificationHelper implements SampleListener, LimitListener, NetPerformEventListener {

	/**
	 * Holds the Context passed on first creation for the life of the process.
	 */
	@SuppressLint("StaticFieldLeak")
	private static NotificationHelper instance;
    private Context context;
	private NotificationManager notificationManager;

	private NotificationHelper(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on; earlier versions ignore the channel ids given to
		// the builders.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannels();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannels() {
		// Passing -1 as the description resource means no description, since only positive ids are
		// looked up.
		createChannel("tm_notifications", android.app.NotificationManager.IMPORTANCE_HIGH, R.string.notif_channel_default_name, -1);
		createChannel("tm_notifications_limit", android.app.NotificationManager.IMPORTANCE_HIGH, R.string.notif_channel_limits_name, R.string.notif_channel_limits_desc);
		createChannel("tm_notifications_backgroundspeed", android.app.NotificationManager.IMPORTANCE_LOW, R.string.notif_channel_bg_speed_name, R.string.notif_channel_bg_speed_desc);
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel(@NonNull String channelId, int importance, @StringRes int nameFragment, @StringRes int descriptionFragment) {
		final CharSequence channelName = context.getString(nameFragment);
		final NotificationChannel channelObj = new NotificationChannel(channelId, channelName, importance);
		if (descriptionFragment > 0) {
			final String channelDescription = context.getString(descriptionFragment);
			channelObj.setDescription(channelDescription);
		}
		notificationManager.createNotificationChannel(channelObj);
	}

	/**
	 * Not synchronized; once created, later calls ignore their context argument and return the
	 * first instance.
	 */
	public static NotificationHelper getInstance(@NonNull Context context) {
		if (instance == null) {
			instance = new NotificationHelper(context);
		}
		return instance;
	}

	/**
	 * Posts the notification under the given tag and id.
	 */
	private void postNotification(android.app.Notification notification, int notificationId, String notificationTag) {
		notificationManager.notify(notificationTag, notificationId, notification);
	}

	private void postLimitNotification(LimitNotification limitNotification) {
		postNotification(limitNotification.createNotification(), limitNotification.getRandomId(), limitNotification.getTag());
	}

	private void postSpeedNotification(SpeedNotification speedNotification) {
		postNotification(speedNotification.buildNotification(), speedNotification.getId(), speedNotification.getTag());
	}

	private void postEventNotification(EventNotification eventNotification){
		android.app.Notification notification = eventNotification.buildNotification();
		if (notification != null) {
			postNotification(notification, eventNotification.getId(), eventNotification.getTag());
		}
	}

	@Override
	public void onStarted(long downSpeed) {
		if (canShowSpeedNotification()) {
			postSpeedNotification(new SpeedNotification(context, downSpeed, SpeedNotification.Direction.DOWNLOAD));
		} else {
			cancelSpeedNotification();
		}
	}

	@Override
	public void onStopped(long upSpeed) {
		if (canShowSpeedNotification()) {
			postSpeedNotification(new SpeedNotification(context, upSpeed, SpeedNotification.Direction.UPLOAD));
		} else {
			cancelSpeedNotification();
		}
	}

	public void cancelSpeedNotification() {
		// Tag and id must match SpeedNotification.getTag and getId, or the ongoing notification
		// would stay visible.
		notificationManager.cancel("not_speed", 1337);
	}

	@Override
	public void onLimitReached(Limit limit) {
		postLimitNotification(new LimitNotification.LimitReachedNotification(limit, context));
	}

	@Override
	public void onWarningReached(Limit limit) {
		postLimitNotification(new LimitNotification.LimitWarningNotification(limit, context));
	}

	private boolean canShowSpeedNotification() {
		// allowUpdate is last because it advances a counter; thanks to short-circuit evaluation it
		// only counts calls that passed the other checks, and every tenth such call cancels
		// instead of posting.
		return PreferenceStore.getSpeedNotification() &&
				isScreenOn() &&
				ConnectivityUtil.isConnected() &&
				SpeedNotification.allowUpdate();
	}
	
	private boolean isScreenOn() {
		PowerManager powerManager =  (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// getSystemService may return null, in which case the screen is treated as off.
		return powerManager != null && powerManager.isScreenOn();
	}

	@Override
	public void onValidatedEvent(NetPerformEvent event) {
		// Only NOTIFICATION events produce a notification; other event types are ignored.
		if (event.getType().equals(NetPerformEvent.Type.NOTIFICATION)){
			postEventNotification(new EventNotification(event, context));
		}
	}

}
