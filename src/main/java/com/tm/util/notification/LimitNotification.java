/*
 * Builds notifications for a limit whose warning level or full amount has been reached.
 * createNotification is a template: each subclass supplies title, summary and icon, and the base
 * adds a PendingIntent opening UsageActivity plus the default sound when AlarmSoundUtils has sound
 * enabled for the limit's id. Both subclasses fill a localized summary format with the limit type
 * label, and the warning one also with the warn percent, keeping the raw string when formatting
 * fails.
 */
package com.tm.util.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evnedex.tmplus.R;
import com.tm.activities.UsageActivity;
import com.tm.limit.Limit;
import com.tm.util.Logger;

import java.security.SecureRandom;
import java.util.IllegalFormatException;

/**
 * Limit notification. The notification contains the limit type and a short summary of the
 * notification. You'll need a class extending LimitNotification in order to implement certain
 * methods like {@link #getTitle()} or {@link #getSummary()}.
 */
public abstract class LimitNotification {

	protected final String tag = "TM.LimitNotification";
	protected Limit limit;
	protected Context context;
	private Class<? extends Activity> activityClass = UsageActivity.class;

	public LimitNotification(Limit limit, Context context) {
		this.limit = limit;
		this.context = context;
	}

	/**
	 * Constructs a {@link Notification}.
	 *
	 * @return The built {@link Notification}
	 */
	public Notification createNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "tm_notifications_limit");
		builder.setContentTitle(getTitle()).setContentText(getSummary()).setSmallIcon(getIcon()).setContentIntent(createContentIntent());
		// Sound is read from preferences at build time and is off when no setting was stored for
		// this limit id.
		if (isSoundEnabled()) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		return builder.build();
	}

	private PendingIntent createContentIntent() {
		// Request code 0 and an Intent for the same activity mean all limit notifications share
		// one PendingIntent.
		return PendingIntent.getActivity(context, 0, new Intent(context, activityClass), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private boolean isSoundEnabled() {
		return AlarmSoundUtils.isAlarmSoundEnabled(this.limit.getId());
	}

	protected String getLimitTypeLabel() {
		// Types outside the three cases give an empty label, which is still a valid format
		// argument.
		String limitType = "";
		switch (limit.getType()) {
			case DATA:
				limitType = context.getString(R.string.wizard_data);
				break;
			case VOICE:
				limitType = context.getString(R.string.wizard_voice_minutes);
				break;
			case SMS:
				limitType = context.getString(R.string.wizard_sms);
				break;
		}
		return limitType;
	}
	
	abstract String getTitle();

	abstract String getSummary();

	abstract int getIcon();

	public String getTag() {
		return "not_limit";
	}

	/**
	 * A fresh random int, possibly negative, so separate limit posts under the shared tag normally
	 * stay side by side instead of replacing each other.
	 */
	public int getRandomId() {
		return new SecureRandom().nextInt();
	}

	public static class LimitReachedNotification extends LimitNotification {

		public LimitReachedNotification(Limit limit, Context context) {
			super(limit, context);
		}

		@Override
		String getTitle() {
			return context.getString(R.string.notif_limit_title);
		}

		@Override
		String getSummary() {
			final String summary = context.getString(R.string.notif_limit_summary);
			String result = summary;
			try {
				// A summary with one %s gets the label; a mismatched specifier such as %d throws
				// an IllegalFormatException, which is logged and the unformatted text shown.
				result = String.format(summary, getLimitTypeLabel());
			} catch (NullPointerException | IllegalFormatException e) {
				Logger.logError(tag, e.getMessage());
			}
			return result;

		}

		@Override
		int getIcon() {
			return R.drawable.ic_status_notify_limit_reached;
		}

	}

	public static class LimitWarningNotification extends LimitNotification {

		public LimitWarningNotification(Limit limit, Context context) {
			super(limit, context);
		}

		@Override
		String getTitle() {
			return context.getString(R.string.notif_warning_title);
		}

		@Override
		String getSummary() {
			final String summary = context.getString(R.string.notif_warning_summary);
			String result = summary;
			try {
				// Argument order matters: the warn percent fills the first placeholder and the
				// type label the second.
				result = String.format(summary, limit.getWarnPercent(), getLimitTypeLabel());
			} catch (NullPointerException | IllegalFormatException e) {
				Logger.logError(tag, e.getMessage());
			}
			return result;
		}

		@Override
		int getIcon() {
			return R.drawable.ic_status_notify_limit_warning;
		}

	}

}
