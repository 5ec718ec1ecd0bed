package com.tm.util.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evnedex.tmplus.R;
import com.tm.activities.SpeedTestActivity;
import com.tm.network.NetworkTypes;
import com.tm.util.TrafficFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Notification showing background speedtest results
 */
public class SpeedNotification {

	/**
	 * Static so results outlive each instance. One instance carries one direction only, so the
	 * other gauge keeps showing the previous result. Null means no result yet, which is shown as
	 * the waiting text.
	 */
	private static Integer downloadValue = null;
	private static Integer uploadValue = null;
	private static Integer networkType = null;
	private static Long lastUpdateTime = null;
	/**
	 * Formats the last update time as 24-hour hours and minutes in the default locale, for example
	 * 14:05.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	private Context context;
	private long speed;
	private Direction direction;
	/**
	 * Drives allowUpdate and is only touched while holding the class lock.
	 */
	private static int notificationCount;

	enum Direction{
		UPLOAD,
		DOWNLOAD
	}

	public SpeedNotification(Context context, long speed, Direction direction) {
		this.context = context;
		this.speed = speed;
		this.direction = direction;
	}

	/**
	 * Factory method. Generates a new notification, every invocation.
	 *
	 * @return New Notification instance
	 */
	public android.app.Notification buildNotification() {
        // The channel id must match the one created in NotificationHelper. The level passed to
        // setSmallIcon picks the frame of the level-list icon. Ongoing without auto-cancel keeps
        // it visible until cancelSpeedNotification removes it.
        return new android.support.v4.app.NotificationCompat.Builder(context, "tm_notifications_backgroundspeed")
				.setSmallIcon(getLevelListResource(direction), toInt(speed))
				.setCustomContentView(createRemoteViews())
				.setStyle(new android.support.v4.app.NotificationCompat.DecoratedCustomViewStyle())
				.setContentIntent(createContentIntent())
				.setVibrate(new long[]{0})
				.setOngoing(true)
				.setAutoCancel(false)
				.build();
	}

	/**
	 * Set up remote views.
	 *
	 * @return Remote views inflated from notification layout.
	 */
	private RemoteViews createRemoteViews() {
		// The static values are stored first so updateViews reads this result together with the
		// other direction's last one.
		final RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification_speed);
		final int speedTestResult = toInt(speed);
		switch (direction) {
			case DOWNLOAD:
				setDownloadValue(speedTestResult);
				break;
			case UPLOAD:
				setUploadValue(speedTestResult);
				break;
		}
		setLastUpdateTime(System.currentTimeMillis());
		setNetworkType(NetworkTypes.getCurrentType());

		updateViews(notificationView);
		return notificationView;
	}

	/**
	 * Update remote view layout.
	 *
	 * @param remoteViews Notification views.
	 */
	private void updateViews(RemoteViews remoteViews) {
		// DL view
		final int dlSpeed = getDownloadValue() == null ? -1 : getDownloadValue();
		// -1 marks a missing value: formatSpeedText shows the waiting text and getNeedleResource
		// clamps it to needle 0.
		remoteViews.setTextViewText(R.id.dlValue, formatSpeedText(dlSpeed));
		remoteViews.setImageViewResource(R.id.tacho_needle_dl, getNeedleResource(getNetworkType(), Direction.DOWNLOAD, dlSpeed));
		// UL view
		final int ulSpeed = getUploadValue() == null ? -1 : getUploadValue();
		remoteViews.setTextViewText(R.id.ulValue, formatSpeedText(ulSpeed));
		remoteViews.setImageViewResource(R.id.tacho_needle_ul, getNeedleResource(getNetworkType(), Direction.UPLOAD, ulSpeed));
		// nettype + timestamp
		remoteViews.setTextViewText(R.id.rat, formatConnectionSuffix(getNetworkType()));
		// Never null, since getLastUpdateTime falls back to the current time.
		remoteViews.setTextViewText(R.id.timestamp, timeFormat.format(new Date(getLastUpdateTime())));
	}

	/**
	 * Get a text representation of the current network connection type as suffix.
	 *
	 * @param networkType {@link NetworkTypes}
	 * @return The connection class in parentheses with a leading space; empty parentheses for unknown types.
	 */
	private String formatConnectionSuffix(int networkType) {
		// For example " (3G)", or " ()" when the class is unknown.
		return " (" + getConnectionClassLabel(networkType) + ")";
	}

	/**
	 * Get maximum speed for selected network type and transport direction.<br>
	 * For unknown network types 1000 is assumed for both directions.
	 *
	 * @param networkType The connection type.
	 * @param direction   Up / Download directions.
	 * @return Hardcoded integer for max download / upload speeds.
	 */
	private int getMaxSpeed(int networkType, Direction direction) {
		// Index 0 is download and index 1 is upload, in the same unit as the speed given to
		// getNeedleResource.
		int max [];
		final NetworkTypes.NetworkType type = NetworkTypes.NetworkType.fromValue(networkType);
		switch (type) {
			case GPRS:
				max = new int[]{56, 27};
				break;
			case EDGE:
				max = new int[]{237, 110};
				break;
			case UMTS:
				max = new int[]{384, 384};
				break;
			case HSDPA:
				max = new int[]{7200, 1450};
				break;
			case HSUPA:
				max = new int[]{7200, 1450};
				break;
			case HSPA:
				max = new int[]{7200, 1450};
				break;
			case HSPAP:
				max = new int[]{28000, 11000};
				break;
			case LTE:
				max = new int[]{150000, 50000};
				break;
			default:
				max = new int[]{1000, 1000};
				break;
		}
		return direction == Direction.DOWNLOAD ? max[0] : max[1];
	}

	/**
	 * Get simple 2G / 3G / 4G format (as String)
	 *
	 * @param networkType The connection type.
	 */
	private static String getConnectionClassLabel(final int networkType) {
		String connectionClass;
		switch (NetworkTypes.getNetworkClass(networkType)) {
			case CLASS_2G:
				connectionClass = "2G";
				break;
			case CLASS_3G:
				connectionClass = "3G";
				break;
			case CLASS_4G:
				connectionClass = "4G";
				break;
			default:
				connectionClass = "";
				break;
		}
		return connectionClass;
	}

	/**
	 * Format a speed value; -1 yields the waiting text.
	 *
	 * @param speed Speed to be formatted.
	 * @return Formatted string.
	 */
	private String formatSpeedText(int speed) {
		if (speed == -1) {
			return context.getString(R.string.evnedex_speed_notif_wait);
		} else {
			return TrafficFormat.formatSpeed(context, speed, 2);
		}
	}

	/**
	 * Get the download speed.
	 *
	 * @return Download speed
	 */
	private static Integer getDownloadValue() {
		return downloadValue;
	}

	/**
	 * Get the upload speed
	 *
	 * @return Upload speed
	 */
	private static Integer getUploadValue() {
		return uploadValue;
	}

	/**
	 * Get the network type
	 *
	 * @return Network type
	 * NetworkTypes.NetworkType
	 */
	private static Integer getNetworkType() {
		// When no type was stored, the type at the moment of the call is used.
		return networkType != null ? networkType : NetworkTypes.getCurrentType();
	}

	/**
	 * Get timestamp for the last update (if has been retrieved).
	 *
	 * @return If has value, last update time in milliseconds; otherwise, use {@link System#currentTimeMillis()}.
	 */
	private static Long getLastUpdateTime() {
		return lastUpdateTime != null ? lastUpdateTime : System.currentTimeMillis();
	}

	/**
	 * Set the download speed
	 *
	 * @param download Download speed value
	 */
	private static void setDownloadValue(Integer download) {
		downloadValue = download;
	}

	/**
	 * Set Upload speed
	 *
	 * @param upload Upload speed
	 */
	private static void setUploadValue(Integer upload) {
		uploadValue = upload;
	}

	/**
	 * Set the network type
	 *
	 * @param nwType integer code of the network type
	 */
	public static void setNetworkType(Integer nwType) {
		networkType = nwType;
	}

	/**
	 * Set a timestamp value.
	 *
	 * @param millis Timestamp to be used to identify the last update timestamp.
	 */
	public static void setLastUpdateTime(Long millis) {
		lastUpdateTime = millis;
	}

	private PendingIntent createContentIntent() {
		// The time-based request code usually differs between builds, so FLAG_UPDATE_CURRENT
		// rarely finds an earlier PendingIntent to update.
		return PendingIntent
				.getActivity(context, (int) System.currentTimeMillis(), new Intent(context, SpeedTestActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Get the corresponding tacho needle drawable resource based on the speed value.
	 *
	 * @param networkType    The connection type.
	 * @param speedDirection Up / Download directions. See {@link #getMaxSpeed(int, Direction)}.
	 * @param speed          An integer value for the current transmission speed.
	 * @return Resource indicating the tacho needle indicator.
	 */
	private int getNeedleResource(int networkType, Direction speedDirection, int speed) {
		final int maxSpeed = getMaxSpeed(networkType, speedDirection);
		// define 10 steps from 0% to 100%
		int step = (speed * 100 / maxSpeed) / 10;
		// Speeds at or above the maximum would give 10 or more.
		step = step > 9 ? 9 : step;
		// reset value if negative
		step = step < 0 ? 0 : step;
		// Step 0 keeps this default.
		int needleResource = R.drawable.notification_needle_0;
		switch (step) {
			case 1:
				needleResource = R.drawable.notification_needle_1;
				break;
			case 2:
				needleResource = R.drawable.notification_needle_2;
				break;
			case 3:
				needleResource = R.drawable.notification_needle_3;
				break;
			case 4:
				needleResource = R.drawable.notification_needle_4;
				break;
			case 5:
				needleResource = R.drawable.notification_needle_5;
				break;
			case 6:
				needleResource = R.drawable.notification_needle_6;
				break;
			case 7:
				needleResource = R.drawable.notification_needle_7;
				break;
			case 8:
				needleResource = R.drawable.notification_needle_8;
				break;
			case 9:
				needleResource = R.drawable.notification_needle_8;
				break;
		}
		return needleResource;
	}

	/**
	 * Get the status bar icon to be used, depending on whether the current notification value is a upload or download update.<br>
	 * Related resources:
	 * <ul>
	 * <li>notification_speed_level_list (background status bar icon tacho background)</li>
	 * <li>notification_speed_level_list_upload (background status bar icon tacho up)</li>
	 * </ul>
	 *
	 * @param speedDirection Direction for the transmission speed.
	 * @return Background resource indicating the current direction type.
	 */
	private int getLevelListResource(Direction speedDirection) {
		int statusBarIcon;
		switch (speedDirection) {
			case UPLOAD:
				statusBarIcon = R.drawable.notification_speed_level_list_upload;
				break;
			case DOWNLOAD:
				statusBarIcon = R.drawable.notification_speed_level_list;
				break;
			default:
				statusBarIcon = R.drawable.notification_speed_level_list;
		}
		return statusBarIcon;
	}

	/**
	 * Skips every tenth update.
	 *
	 * @return {@code false} on every tenth call, {@code true} otherwise
	 */
	public static boolean allowUpdate() {
		boolean update;
		synchronized(SpeedNotification.class) {
			// Post-increment compares the old value. The first nine calls return true, and the
			// tenth returns false and restarts the cycle.
			if (notificationCount++ >= 9) {
				notificationCount = 0;
				update = false; // reset counter and skip notification update
			} else {
				update = true;
			}
		}
		return update;
	}

    /**
     * Narrowing keeps the low 32 bits, so longs outside the int range change value and sign.
     */
    private int toInt(long value) {
        return (int) value;
    }

    /**
     * The id and tag must match the pair used in NotificationHelper.cancelSpeedNotification.
     */
    public int getId() {
    	return 1337;
	}

	public String getTag() {
        return "not_speed";
    }
}
