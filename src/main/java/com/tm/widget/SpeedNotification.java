/*
 * Keeps one ongoing notification that shows background-measured downlink and uplink speeds while
 * the device is on a mobile connection. A single shared instance from createInstance receives
 * speed callbacks through onDLSpeedChanged and onULSpeedChanged. Both go to updateNotification,
 * which counts updates, builds the base layout with showNotification when none exists, and
 * substitutes stored values from LocalPreferences when no fresh speeds arrive.
 * setNotificationContent then fills the custom RemoteViews and the notification is reposted. The
 * most recent speeds are kept in static fields and in preferences, and the tap intent passes them
 * to SpeedTestActivity.
 */
package com.tm.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import com.tm.activities.SpeedTestActivity;
import com.tm.bgtraffic.BackgroundSpeedListener;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;
import com.tm.util.ToolsApi;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Suppresses the warnings from the old Notification constructor, setLatestEventInfo and
 * Resources.getDrawable used below.
 */
@SuppressWarnings("deprecation")
public class SpeedNotification implements BackgroundSpeedListener {

	// these constants use kbps as units
    static final int DATARATE_GPRS_DL           = 56;
    /**
     * Each DL/UL pair is the full-scale value that getMaxValueForRAT returns for one network type,
     * and getNeedleImage measures the current speed against it.
     */
    static final int DATARATE_GPRS_UL           = 27;
    static final int DATARATE_EDGE_DL           = 237;
    static final int DATARATE_EDGE_UL           = 110;
    static final int DATARATE_UMTS_DL           = 384;
    static final int DATARATE_UMTS_UL           = 384;
    static final int DATARATE_HSPAP_DL          = 28000;
    static final int DATARATE_HSPAP_UL          = 11000;
    static final int DATARATE_HSPA_DL           = 7200;
    static final int DATARATE_HSPA_UL           = 1450;
    static final int DATARATE_LTE_CAT4_DL       = 150000;
    static final int DATARATE_LTE_CAT4_UL       = 50000;

	/**
	 * Formats the timestamp view as hours and minutes in the device's default time zone.
	 */
	SimpleDateFormat df = new SimpleDateFormat("HH:mm");

	/**
	 * Extra keys read by SpeedTestActivity; the marker extra carries its own name as its value, so
	 * its presence alone tags the intent as coming from this notification.
	 */
	public static final String EXTRA_NOTIFICATION_SPEED_TEST = "EXTRA_NOTIFICATION_SPEED_TEST";
	public static final String EXTRA_DOWNLINK_SPEED_VALUE = "EXTRA_DOWNLINK_SPEED_VALUE";
	public static final String EXTRA_UPLINK_SPEED_VALUE = "EXTRA_UPLINK_SPEED_VALUE";
	public static final String EXTRA_SPEED_TEST_RAT = "EXTRA_SPEED_TEST_RAT";
	public static final String EXTRA_SPEED_TEST_TIME = "EXTRA_SPEED_TEST_TIME";


    /**
     * Chooses between the dark and light content layouts and the white or black logo.
     */
    public static final int NOTIFICATION_STYLE_DARK = 0;
    public static final int NOTIFICATION_STYLE_LIGHT = 1;

    /**
     * Size and style together select one of four level-list drawables for each link direction.
     */
    public static final int ICON_SIZE_SMALL = 0;
    public static final int ICON_SIZE_LARGE = 1;
    public static final int ICON_STYLE_LIGHT = 0;
    public static final int ICON_STYLE_DARK = 1;

    /**
     * Values of the type argument; any value other than LINK_TYPE_DOWNLINK is handled as uplink.
     */
    public static final int LINK_TYPE_DOWNLINK = 0;
    public static final int LINK_TYPE_UPLINK   = 1;

    protected static final String TAG = "RO.NotificationMessage";
	private Context mCtx;
	boolean mIsNewNotification = true;
	NotificationManager mNotificationManager;
	/**
	 * Downlink and uplink share this one id, so both directions update the same notification
	 * entry.
	 */
	static int NOTIFICATION_ID_DL = 115;
	Notification mNotification;
	/**
	 * Update count at which resetNotification cancels the notification so that it is rebuilt from
	 * scratch.
	 */
	private final static int MAX_NOTIFICATIONS  = 9;
	/**
	 * Null until the first downlink update in this process, and then passed as an extra in the tap
	 * intent.
	 */
	private static Integer lastDLSpeed = null;
	private static Integer lastULSpeed = null;
	private static int mNotificationCounter = 0;
	/**
	 * Shared instance; the context given on the first createInstance call is the one kept.
	 */
	static SpeedNotification sSN;

	private SpeedNotification(Context _ctx) {
		mCtx = _ctx;
		mNotificationManager = (NotificationManager) mCtx
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Later calls return the existing instance and ignore the context they are given.
	 */
	public static SpeedNotification createInstance(Context _ctx) {
		if (sSN == null) {
			sSN = new SpeedNotification(_ctx);
		}
		return sSN;
	}

	public static SpeedNotification getInstance(Context _ctx) {
		return createInstance(_ctx);
	}

	/**
	 * When the connection is not mobile nothing is built and mNotification stays null, so
	 * updateNotification skips the content step and nothing is posted.
	 */
	private void showNotification() {
		// don't show the notification when on WiFi or other wired
		// connection
		if (ToolsApi.isCurrentConnectionMobile()) {

			CharSequence tickerText = "";
			int icon = R.drawable.app_icon_small;
			long when = System.currentTimeMillis();
			mNotification = new Notification(icon, tickerText, when);

			CharSequence contentTitle = "";
			CharSequence contentText = "";
			Bitmap iconLarge = null;
			iconLarge = BitmapFactory.decodeResource(mCtx.getResources(),
					R.drawable.splashscreen_logo);
			// Supplies a content intent with only the marker extra; the title and text set here
			// are replaced when contentView is assigned below.
			mNotification.setLatestEventInfo(mCtx, contentTitle,
					contentText, getPendingIntent());

			// An ongoing notification cannot be swiped away; it disappears only through
			// disableNotification.
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;

			int notificationLayout;
			if (LocalPreferences.getBgSpeedNotificationStyle() == NOTIFICATION_STYLE_DARK) {
				notificationLayout = R.layout.custom_notification_layout;
			} else {
				notificationLayout = R.layout.custom_notification_layout_light;
			}

			RemoteViews contentView = new RemoteViews(mCtx.getPackageName(),
					notificationLayout);
			contentView.setImageViewBitmap(R.id.image, iconLarge);
			contentView.setTextViewText(R.id.ulValue, mCtx.getResources().getString(
					R.string.evnedex_speed_notif_wait));
			contentView.setTextViewText(R.id.dlValue, mCtx.getResources().getString(
					R.string.evnedex_speed_notif_wait));
			contentView.setImageViewResource(R.id.tacho_needle_dl,
					R.drawable.notification_needle_0);
			contentView.setImageViewResource(R.id.tacho_needle_ul,
					R.drawable.notification_needle_0);
			contentView
					.setTextViewText(
							R.id.summary,
							mCtx.getResources()
									.getString(
											R.string.evnedex_speed_notif_title));
			contentView.setTextViewText(R.id.timestamp, df.format(new Date(System.currentTimeMillis())));
			mNotification.contentView = contentView;

			// This icon holds only until the first content update replaces it with a speed
			// level-list.
			if (LocalPreferences.getBgSpeedNotificationStyle() == NOTIFICATION_STYLE_DARK) {
				mNotification.icon = R.drawable.notification_logo_white;
			} else {
				mNotification.icon = R.drawable.notification_logo_black;
			}

			mNotificationManager.notify(NOTIFICATION_ID_DL, mNotification);
			mIsNewNotification = true;
		}
	}

	/**
	 * Runs only when the speed notification is enabled, the EULA has been accepted and the display
	 * state is true. Any exception is passed to TMCoreMediator.onException, and mIsNewNotification
	 * is cleared on every path.
	 */
	public void updateNotification(Integer[] rxtxSpeeds, final int type) {
		try {
			if (LocalPreferences.showSpeedNotification()
					&& TMCoreMediator.getInstance().isEulaAcceptedByUser() && LocalPreferences.getDisplayState()) {
				// Counting happens before the null check. On every tenth call the notification is
				// cancelled and nulled, so the check below rebuilds it the same call. With the
				// counter at 9, disableNotification resets it to 0, and showNotification reposts
				// the placeholder layout.
				resetNotification();

				if (mNotification == null) {
					showNotification();
				}
				
				// Timestamp and network type must be taken from the original array before
				// getLatestTestValue replaces it. A substituted one-element array would make them
				// report the current time and network instead of the stored ones.
				long timeStamp = getLatestTimeStamp(rxtxSpeeds);
				int networkType = getLatestNetworkType(rxtxSpeeds);
				rxtxSpeeds = getLatestTestValue(rxtxSpeeds, type);

				// The array is null when no fresh speeds arrived and no positive value is stored;
				// mNotification is null when showNotification declined to build one.
				if (mNotification != null && rxtxSpeeds != null
						&& rxtxSpeeds.length > 0) {
					setNotificationContent(rxtxSpeeds, type, timeStamp, networkType);

					LOG.dd(TAG, "UPDATE: " + type);
					mNotificationManager.notify(NOTIFICATION_ID_DL,
							mNotification);
				}
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}
		mIsNewNotification = false;
	}

	/**
	 * Uses the last array element as the current speed in kbps. Tracing a downlink update [800,
	 * 1200, 3500] on HSPA: top is 3500, the text is "3 Mbps", the scale maximum is 7200, and the
	 * needle index is 3500*100/7200 = 48, then 48/10 = 4, giving needle_4.
	 */
	private void setNotificationContent(final Integer[] rxtxSpeeds,
			final int type, final long timeStamp, final int networkType) {
		Bitmap iconLarge = null;
		iconLarge = getIconLarge();

		// The logo view is hidden and the network-type view shown; the bitmap set next goes into
		// the hidden view.
		mNotification.contentView
				.setViewVisibility(R.id.image, View.GONE);
		mNotification.contentView
				.setViewVisibility(R.id.image_rat, View.VISIBLE);

		mNotification.contentView.setImageViewBitmap(R.id.image, iconLarge);
		int rxtxSpeedTop = rxtxSpeeds[rxtxSpeeds.length - 1];

		if (type == 0) {
			setLastDLSpeed(rxtxSpeedTop, timeStamp, networkType);
			String result = getResult(rxtxSpeedTop);
			int maxValueForRAT = getMaxValueForRATDL(networkType);
			mNotification.contentView.setTextViewText(R.id.dlValue, result);

			mNotification.contentView.setImageViewResource(R.id.tacho_needle_dl, getNeedleImage(maxValueForRAT,
									rxtxSpeedTop));
			
			mNotification.icon = getIconListForStatusBar(type);
			// The speed in kbps becomes the drawable level, which picks the level-list entry drawn
			// in the status bar.
			mNotification.iconLevel = rxtxSpeedTop;

			// The in-layout icon uses the same level rendered to a bitmap; the logo resource is
			// used when rendering fails.
			Bitmap bitmap = getIconSmallForNotification(rxtxSpeedTop, type);
			if (bitmap != null) {
				mNotification.contentView.setImageViewBitmap(
						R.id.smallIcon, bitmap);
			} else {
				mNotification.contentView.setImageViewResource(
						R.id.smallIcon, R.drawable.splashscreen_logo);
			}

		} else {
			setLastULSpeed(rxtxSpeedTop, timeStamp, networkType);
			String result = getResult(rxtxSpeedTop);
			int maxValueForRAT = getMaxValueForRATUL(networkType);
			mNotification.contentView.setTextViewText(R.id.ulValue, result);
			mNotification.contentView
					.setImageViewResource(R.id.tacho_needle_ul, getNeedleImage(maxValueForRAT,
									rxtxSpeedTop));

			mNotification.icon = getIconListForStatusBar(type);
			mNotification.iconLevel = rxtxSpeedTop;

			Bitmap bitmap = getIconSmallForNotification(rxtxSpeedTop, type);
			if (bitmap != null) {
				mNotification.contentView.setImageViewBitmap(
						R.id.smallIcon, bitmap);
			} else {
				mNotification.contentView.setImageViewResource(
						R.id.smallIcon, R.drawable.splashscreen_logo);
			}
		}
		mNotification.contentView.setTextViewText(R.id.summary, mCtx
				.getResources().getString(R.string.evnedex_speed_notif_title));

		String RAT = getRAT(networkType);
		mNotification.contentView.setTextViewText(R.id.rat, RAT);

		mNotification.contentView.setTextViewText(R.id.timestamp,
				df.format(new Date(timeStamp)));

		// The post time is always now, while the timestamp text may show an older stored time when
		// stored values were used.
		mNotification.when = System.currentTimeMillis();
		// Both directions' last speeds go into the intent; either can still be null if that
		// direction has not updated in this process.
		mNotification.contentIntent = getPendingIntent(getLastDLSpeed(), getLastULSpeed(), networkType, timeStamp);
	}

	/**
	 * Produces, for example, "4G (" + type name + ")" for LTE. Unrecognised types have an empty
	 * generation, so the text starts with " (".
	 */
	private String getRAT(final int _networkType) {
		String networkTypeName = ToolsApi
				.getNetworkTypeName(_networkType);
		String networkGeneration = getNetworkGeneration(_networkType);
		return networkGeneration + " (" + networkTypeName + ")";
	}

	/**
	 * Any size/style combination that does not match the first three branches falls through to the
	 * large dark list.
	 */
	private int getIconListForStatusBar(final int type) {
		int iconSize = LocalPreferences.getBgSpeedIconSize();
		int iconStyle = LocalPreferences.getBgSpeedIconStyle();
		
		int notificationIconList;

		if (type == LINK_TYPE_DOWNLINK) {
			if (iconSize == ICON_SIZE_SMALL
					&& iconStyle == ICON_STYLE_LIGHT) {
				notificationIconList = R.drawable.notification_speed_level_list;
			} else if (iconSize == ICON_SIZE_SMALL
					&& iconStyle == ICON_STYLE_DARK) {
				notificationIconList = R.drawable.notification_speed_level_list_dark;
			} else if (iconSize == ICON_SIZE_LARGE
					&& iconStyle == ICON_STYLE_LIGHT) {
				notificationIconList = R.drawable.notification_speed_level_list_large;
			} else {
				notificationIconList = R.drawable.notification_speed_level_list_large_dark;
			}
		} else {
			if (iconSize == ICON_SIZE_SMALL
					&& iconStyle == ICON_STYLE_LIGHT) {
				notificationIconList = R.drawable.notification_speed_level_list_upload;
			} else if (iconSize == ICON_SIZE_SMALL
					&& iconStyle == ICON_STYLE_DARK) {
				notificationIconList = R.drawable.notification_speed_level_list_dark_upload;
			} else if (iconSize == ICON_SIZE_LARGE
					&& iconStyle == ICON_STYLE_LIGHT) {
				notificationIconList = R.drawable.notification_speed_level_list_large_upload;
			} else {
				notificationIconList = R.drawable.notification_speed_level_list_large_dark_upload;
			}
		}
		return notificationIconList;
	}

	/**
	 * The choice follows the notification style rather than the icon-style preference: a light
	 * notification gets the dark lists for contrast. The level is set to the speed before
	 * rasterising, so the bitmap shows the matching entry.
	 */
	private Bitmap getIconSmallForNotification(final int _rxtxSpeedTop, final int type) {
		Bitmap bitmap = null;
		int iconSize = LocalPreferences.getBgSpeedIconSize();
		
		int notificationIconList;
		if (type == LINK_TYPE_DOWNLINK) {
			if (LocalPreferences.getBgSpeedNotificationStyle() == NOTIFICATION_STYLE_LIGHT) {
				if (iconSize == ICON_SIZE_LARGE) {
					notificationIconList = R.drawable.notification_speed_level_list_large_dark;
				} else {
					notificationIconList = R.drawable.notification_speed_level_list_dark;
				}
			} else {
				if (iconSize == ICON_SIZE_LARGE) {
					notificationIconList = R.drawable.notification_speed_level_list_large;
				} else {
					notificationIconList = R.drawable.notification_speed_level_list;
				}
			}
		} else { // upload
			if (LocalPreferences.getBgSpeedNotificationStyle() == NOTIFICATION_STYLE_LIGHT) {
				if (iconSize == ICON_SIZE_LARGE) {
					notificationIconList = R.drawable.notification_speed_level_list_large_dark_upload;
				} else {
					notificationIconList = R.drawable.notification_speed_level_list_dark_upload;
				}
			} else {
				if (iconSize == ICON_SIZE_LARGE) {
					notificationIconList = R.drawable.notification_speed_level_list_large_upload;
				} else {
					notificationIconList = R.drawable.notification_speed_level_list_upload;
				}
			}
		}

		Drawable iconSmall = mCtx.getResources().getDrawable(
				notificationIconList);
		iconSmall.setLevel(_rxtxSpeedTop);
		bitmap = drawableToBitmap(iconSmall);
		return bitmap;
	}

	private Bitmap getIconLarge() {
		Bitmap iconLarge;
		if (LocalPreferences.getBgSpeedNotificationStyle() == NOTIFICATION_STYLE_DARK) {
			iconLarge = BitmapFactory.decodeResource(
					mCtx.getResources(),
					R.drawable.notification_logo_white);
		} else {
			iconLarge = BitmapFactory.decodeResource(
					mCtx.getResources(),
					R.drawable.notification_logo_black);
		}
		return iconLarge;
	}

	/**
	 * Counts up to MAX_NOTIFICATIONS; reaching it cancels the notification and resets the counter
	 * to 0.
	 */
	private void resetNotification() {
		if (mNotificationCounter >= MAX_NOTIFICATIONS) {
			LOG.dd(TAG, "Counter - disable: " + mNotificationCounter);
			disableNotification();
		} else {
			++mNotificationCounter;
			LOG.dd(TAG, "Counter - increment: " + mNotificationCounter);
		}
	}

	/**
	 * A null or empty array is replaced by the stored latest value for that direction as a
	 * one-element array, or by null when the stored value is not positive. A non-empty array is
	 * returned as is.
	 */
	private Integer[] getLatestTestValue(Integer[] rxTxValue, final int type) {

		if (rxTxValue == null || rxTxValue.length <= 0) {
			int latestSpeed;
			if (type == LINK_TYPE_DOWNLINK) {
				latestSpeed = LocalPreferences.getLatestDlBgSpeedValue();
			} else {
				latestSpeed = LocalPreferences.getLatestUlBgSpeedValue();
			}
			if (latestSpeed > 0) {
				rxTxValue = new Integer[1];
				rxTxValue[0] = latestSpeed;
			} else {
				rxTxValue = null;
			}
		}
		return rxTxValue;
	}

	/**
	 * With no fresh speeds, the stored measurement time is used, or now if none is stored (value
	 * not positive); fresh speeds always get now.
	 */
	private long getLatestTimeStamp(Integer[] rxTxValue) {
		long latestTs;
		if (rxTxValue == null || rxTxValue.length <= 0) {
			latestTs = LocalPreferences.getLatestBgSpeedTs();
			if (latestTs <= 0) {
				latestTs = System.currentTimeMillis();
			}
		} else {
			latestTs = System.currentTimeMillis();
		}
		return latestTs;
	}

	/**
	 * With no fresh speeds, the stored network type is used, or the current one when the stored
	 * value is not positive; fresh speeds always use the current type.
	 */
	private int getLatestNetworkType(Integer[] rxTxValue) {
		int latestNetworkType;
		if (rxTxValue == null || rxTxValue.length <= 0) {
			latestNetworkType = LocalPreferences.getLatestBgSpeedRAT();
			if (latestNetworkType <= 0) {
				latestNetworkType = ToolsApi.getNetworkType(mCtx);
			}
		} else {
			latestNetworkType = ToolsApi.getNetworkType(mCtx);
		}
		return latestNetworkType;
	}

	/**
	 * Carries only the marker extra; used for the placeholder notification before any speed
	 * exists.
	 */
	private PendingIntent getPendingIntent() {
		return getPendingIntent(null, null, null, null);
	}

	private PendingIntent getPendingIntent(Integer _dlSpeed, Integer _ulSpeed,
			Integer _networkType, Long _ts) {
		Intent notificationIntent = new Intent(mCtx, SpeedTestActivity.class);
		notificationIntent.putExtra(EXTRA_NOTIFICATION_SPEED_TEST,
				EXTRA_NOTIFICATION_SPEED_TEST);
		if (_dlSpeed != null) {
			notificationIntent.putExtra(EXTRA_DOWNLINK_SPEED_VALUE, _dlSpeed);
		}
		if (_ulSpeed != null) {
			notificationIntent.putExtra(EXTRA_UPLINK_SPEED_VALUE, _ulSpeed);
		}
		if (_networkType != null) {
			notificationIntent.putExtra(EXTRA_SPEED_TEST_RAT, _networkType);
		}
		if (_ts != null) {
			notificationIntent.putExtra(EXTRA_SPEED_TEST_TIME, _ts);
		}

		// The request code comes from the current time truncated to int, so successive intents
		// mostly get distinct codes rather than overwriting one another's extras.
		return PendingIntent.getActivity(mCtx, (int) System.currentTimeMillis(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Maps speed to a tenth of the scale maximum, capped at 9, and 8 and 9 share needle_8. On EDGE
	 * uplink (max 110), 200 kbps gives 20000/110 = 181, then 18, capped to 9, giving needle_8. A
	 * negative speed gives a negative index and reaches the default needle_0.
	 */
	public static int getNeedleImage(final int _maxValueForRAT, final int _rxtxSpeedTop) {
		int percentageOfMaxSpeed = ((_rxtxSpeedTop * 100) / _maxValueForRAT) / 10;
		
        if (percentageOfMaxSpeed > 9) {
            percentageOfMaxSpeed = 9;
        }
		int resource;
		switch (percentageOfMaxSpeed) {
		case 0:
			resource = R.drawable.notification_needle_0;
			break;
		case 1:
			resource = R.drawable.notification_needle_1;
			break;
		case 2:
			resource = R.drawable.notification_needle_2;
			break;
		case 3:
			resource = R.drawable.notification_needle_3;
			break;
		case 4:
			resource = R.drawable.notification_needle_4;
			break;
		case 5:
			resource = R.drawable.notification_needle_5;
			break;
		case 6:
			resource = R.drawable.notification_needle_6;
			break;
		case 7:
			resource = R.drawable.notification_needle_7;
			break;
		case 8:
		case 9:
			resource = R.drawable.notification_needle_8;
			break;
		default:
			resource = R.drawable.notification_needle_0;
			break;
		}

		return resource;
	}

	public static int getMaxValueForRATDL(final int networkType) {
		return getMaxValueForRAT(networkType, LINK_TYPE_DOWNLINK);
	}

	public static int getMaxValueForRATUL(final int networkType) {
		return getMaxValueForRAT(networkType, LINK_TYPE_UPLINK);
	}

	/**
	 * Network types not listed fall back to 1000 kbps for both directions, so the divisor in
	 * getNeedleImage is never zero.
	 */
	private static int getMaxValueForRAT(final int networkType, final int linkType) {
		int dlMax;
		int ulMax;
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
            dlMax = DATARATE_GPRS_DL;
            ulMax = DATARATE_GPRS_UL;
            break;
        case TelephonyManager.NETWORK_TYPE_EDGE:
        	dlMax = DATARATE_EDGE_DL;
        	ulMax = DATARATE_EDGE_UL;
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        	dlMax = DATARATE_UMTS_DL;
        	ulMax = DATARATE_UMTS_UL;
            break;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        	dlMax = DATARATE_HSPA_DL;
        	ulMax = DATARATE_HSPA_UL;
            break;
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        	dlMax = DATARATE_HSPAP_DL;
        	ulMax = DATARATE_HSPAP_UL;
            break;
        case TelephonyManager.NETWORK_TYPE_LTE:
        	dlMax = DATARATE_LTE_CAT4_DL;
        	ulMax = DATARATE_LTE_CAT4_UL;
            break;
        default:
        	dlMax = 1000;
        	ulMax = 1000;
            break;
        }
		return (linkType == LINK_TYPE_DOWNLINK) ? dlMax : ulMax;
	}

	/**
	 * Unlisted types return an empty string, which getRAT places before the type name.
	 */
	public static String getNetworkGeneration(int networkType) {
		String networkGeneration;
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkGeneration = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkGeneration = "2.5G";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			networkGeneration = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			networkGeneration = "4G";
			break;
		default:
			networkGeneration = "";
			break;
		}
		return networkGeneration;
	}

	/**
	 * Integer division truncates: 1999 gives "1 Mbps", while 999 stays "999 kbps".
	 */
	public static String getResult(int value) {
		String result;
		if (value >= 1000) {
			int speed = value / 1000;
			result = speed + " Mbps";
		} else {
			result = value + " kbps";
		}
		return result;
	}

	/**
	 * Clearing mNotification makes the next permitted update build a fresh notification; the
	 * counter restarts at 0.
	 */
	public void disableNotification() {
		mNotification = null;
		mNotificationManager.cancel(NOTIFICATION_ID_DL);
		mNotificationCounter = 0;
	}

	@Override
	public void onDLSpeedChanged(Integer[] rxSpeeds) {
		updateNotification(rxSpeeds, LINK_TYPE_DOWNLINK);
	}

	@Override
	public void onULSpeedChanged(Integer[] txSpeeds) {
		updateNotification(txSpeeds, LINK_TYPE_UPLINK);
	}

	@Override
	public void cancelNotification() {
		disableNotification();
	}

	/**
	 * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn onto a new ARGB
	 * bitmap at its intrinsic size, with a minimum of 1x1 for drawables that report none. Any
	 * Exception or Error, such as running out of memory, yields null, and callers then show the
	 * logo instead.
	 */
	public static Bitmap drawableToBitmap(final Drawable drawable) {
		Bitmap bitmap = null;
		try {
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				bitmap = bitmapDrawable.getBitmap();
			} else {
				int width = drawable.getIntrinsicWidth();
				width = width > 0 ? width : 1;
				int height = drawable.getIntrinsicHeight();
				height = height > 0 ? height : 1;

				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		} catch (Exception | Error e) {
			bitmap = null;
		}
		return bitmap;
	}
	
	private static Integer getLastDLSpeed() {
		return lastDLSpeed;
	}

	/**
	 * Downlink and uplink write the same timestamp and network-type keys, so those keys always
	 * hold the values from whichever direction updated last.
	 */
	private static void setLastDLSpeed(final Integer lastDLSpeed, final long ts,
			final int netWorkType) {
		SpeedNotification.lastDLSpeed = lastDLSpeed;
		LocalPreferences.updateLatestDlBgSpeedValue(lastDLSpeed);
		LocalPreferences.updateLatestBgSpeedTs(ts);
		LocalPreferences.updateLatestBgSpeedRAT(netWorkType);
	}

	private static Integer getLastULSpeed() {
		return lastULSpeed;
	}

	private static void setLastULSpeed(final Integer lastULSpeed, final long ts,
			final int netWorkType) {
		SpeedNotification.lastULSpeed = lastULSpeed;
		LocalPreferences.updateLatestUlBgSpeedValue(lastULSpeed);
		LocalPreferences.updateLatestBgSpeedTs(ts);
		LocalPreferences.updateLatestBgSpeedRAT(netWorkType);
	}
}
