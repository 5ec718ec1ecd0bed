/*
 * Turns network test results into graded feedback: each numeric result is ranked from 0 (worst) to
 * 4 (best), or -1 when the reference value is not positive, and that rank selects a localized
 * message or a red, yellow or green icon. Speeds go through rateDownload against a maximum, where
 * higher is better; ping and load time go through rateUpload against a minimum, where lower is
 * better. Stall data from a NetworkType yields only levels 0, 2 or 4. Other helpers read the
 * active connection through ConnectivityServices, build a network label and set a
 * NetworkCircleView's icon or text.
 */
package com.tm.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.evnedex.tmplus.R;
import com.tm.monitoring.CoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.speedtest2.model.NetworkType;
import com.tm.view.NetworkCircleView;

public final class NetworkFeedback {

  /**
   * Returns true when the active connection is Wi-Fi, or otherwise when the telephony network type
   * is at least NETWORK_TYPE_LTE and below NETWORK_TYPE_HSPAP. With no connectivity service or no
   * active network the type stays -1 and the mobile check decides. With no telephony service the
   * mobile type stays 0, which gives false. Any exception is reported to CoreMediator and gives
   * false.
   */
  public static boolean isWifiOrLte() {
    final boolean wifiOrLte;
    try {
      int networkType = -1;
      NetworkInfo networkInfo = null;
      ConnectivityManager connectivityManager = ConnectivityServices
          .getConnectivityManager();
      if (connectivityManager != null) {
        networkInfo = connectivityManager.getActiveNetworkInfo();
      }
      if (networkInfo != null) {
        networkType = networkInfo.getType();
      }
      if (networkType != ConnectivityManager.TYPE_WIFI) {
        TelephonyManager telephonyManager = ConnectivityServices
            .getTelephonyManager();
        int mobileNetworkType = 0;
        if (telephonyManager != null) {
          mobileNetworkType = telephonyManager.getNetworkType();
        }
        if (mobileNetworkType < TelephonyManager.NETWORK_TYPE_LTE
            || mobileNetworkType >= TelephonyManager.NETWORK_TYPE_HSPAP) {
          wifiOrLte = false;
        } else {
          wifiOrLte = true;
        }
      } else {
        wifiOrLte = true;
      }
    } catch (Exception e) {
      CoreMediator.reportException(e);
      return false;
    }
    return wifiOrLte;
  }

  /**
   * True when download is the lower of two positive speeds, ties included: download 5 with upload
   * 20 gives true, and 20 with 5 gives false. If either speed is zero or negative, the result is
   * only whether download is positive.
   */
  public static boolean isDownloadBottleneck(@NonNull NetworkType networkType) {
    double dl = networkType.getDownloadSpeed();
    double ul = networkType.getUploadSpeed();
    boolean dlBottleneck;
    if (dl > 0 && ul > 0) {
      dlBottleneck = dl == Math.min(dl, ul);
    } else {
      dlBottleneck = dl > 0;
    }
    return dlBottleneck;
  }

  /**
   * The message key follows the rank from rateDownload; the -1 rank from a non-positive maximum
   * matches no case and returns the empty string.
   */
  public static String getDownloadFeedback(Context context, int downloadSpeed,
      int maximumDownloadSpeed) {
    String message = "";
    switch (rateDownload(downloadSpeed, maximumDownloadSpeed)) {
      case 0:
        message = context.getString(R.string.st_feedback_txt_dl_worst);
        break;
      case 1:
        message = context.getString(R.string.st_feedback_txt_dl_worser);
        break;
      case 2:
        message = context.getString(R.string.st_feedback_txt_dl_average);
        break;
      case 3:
        message = context.getString(R.string.st_feedback_txt_dl_good);
        break;
      case 4:
        message = context.getString(R.string.st_feedback_txt_dl_best);
        break;
    }
    return message;
  }

  /**
   * Upload uses the same higher-is-better grading as download, so 80 against a maximum of 100
   * gives rank 3 and the good text.
   */
  public static String getUploadFeedback(Context context, int uploadSpeed,
      int maxUploadSpeed) {
    String message = "";
    switch (rateDownload(uploadSpeed, maxUploadSpeed)) {
      case 0:
        message = context.getString(R.string.st_feedback_txt_ul_worst);
        break;
      case 1:
        message = context.getString(R.string.st_feedback_txt_ul_worser);
        break;
      case 2:
        message = context.getString(R.string.st_feedback_txt_ul_average);
        break;
      case 3:
        message = context.getString(R.string.st_feedback_txt_ul_good);
        break;
      case 4:
        message = context.getString(R.string.st_feedback_txt_ul_best);
        break;
    }
    return message;
  }

  /**
   * Ping is graded lower-is-better against minPing: 65 against 50 exceeds 50 and 60 but not 70,
   * which gives rank 2 and the average text.
   */
  public static String getPingFeedback(Context context, int ping,
      int minPing) {
    String message = "";
    switch (rateUpload(ping, minPing)) {
      case 0:
        message = context.getString(R.string.st_feedback_txt_ping_worst);
        break;
      case 1:
        message = context.getString(R.string.st_feedback_txt_ping_worser);
        break;
      case 2:
        message = context.getString(R.string.st_feedback_txt_ping_average);
        break;
      case 3:
        message = context.getString(R.string.st_feedback_txt_ping_good);
        break;
      case 4:
        message = context.getString(R.string.st_feedback_txt_ping_best);
        break;
    }
    return message;
  }

  /**
   * Load time goes through ratePing, so it gets the same lower-is-better grading as ping, and an
   * empty string when minLoadTime is not positive.
   */
  public static String getLoadTimeFeedback(Context context, int loadTime,
      int minLoadTime) {
    String message = "";
    switch (ratePing(loadTime, minLoadTime)) {
      case 0:
        message = context.getString(R.string.vt_feedback_txt_loadtime_worst);
        break;
      case 1:
        message = context.getString(R.string.vt_feedback_txt_loadtime_worse);
        break;
      case 2:
        message = context.getString(R.string.vt_feedback_txt_loadtime_average);
        break;
      case 3:
        message = context.getString(R.string.vt_feedback_txt_loadtime_good);
        break;
      case 4:
        message = context.getString(R.string.vt_feedback_txt_loadtime_best);
        break;
    }
    return message;
  }

  /**
   * Only the three levels that getExperienceLevel can produce have cases, so each call returns one
   * of three messages.
   */
  public static String getExperienceFeedback(Context context,
      @NonNull NetworkType networkType) {
    String message = "";
    switch (getExperienceLevel(networkType)) {
      case 0:
        message = context
            .getString(R.string.vt_feedback_txt_experience_worst);
        break;
      case 2:
        message = context
            .getString(R.string.vt_feedback_txt_experience_average);
        break;
      case 4:
        message = context.getString(R.string.vt_feedback_txt_experience_best);
        break;
    }
    return message;
  }

  public static String getExperienceSummary(Context context,
      NetworkType networkType) {
    String message = "";
    switch (getExperienceLevel(networkType)) {
      case 0:
        message = context
            .getString(R.string.vt_feedback_txt_experience_worst_summary);
        break;
      case 2:
        message = context
            .getString(R.string.vt_feedback_txt_experience_average_summary);
        break;
      case 4:
        message = context
            .getString(R.string.vt_feedback_txt_experience_best_summary);
        break;
    }
    return message;
  }

  /**
   * The rank comes from rateThroughput, which narrows both values to int and then applies the
   * download grading.
   */
  public static String getThroughputFeedback(Context context,
      long throughputBps, long maxThroughputBps) {
    String message = "";
    switch (rateThroughput(throughputBps, maxThroughputBps)) {
      case 0:
        message = context
            .getString(R.string.vt_feedback_txt_throughput_worst);
        break;
      case 1:
        message = context
            .getString(R.string.vt_feedback_txt_throughput_worse);
        break;
      case 2:
        message = context
            .getString(R.string.vt_feedback_txt_throughput_average);
        break;
      case 3:
        message = context
            .getString(R.string.vt_feedback_txt_throughput_good);
        break;
      case 4:
        message = context
            .getString(R.string.vt_feedback_txt_throughput_best);
        break;
    }
    return message;
  }

  /**
   * The download and upload icons use rateDownload, as their texts do, so a result's text and
   * colour come from the same rank.
   */
  public static Drawable getDownloadIcon(Context context,
      int downloadSpeed, int maximumDownloadSpeed) {
    return getFeedbackIcon(context,
        rateDownload(downloadSpeed, maximumDownloadSpeed));
  }

  public static Drawable getUploadIcon(Context context, int uploadSpeed,
      int maxUploadSpeed) {
    return getFeedbackIcon(context,
        rateDownload(uploadSpeed, maxUploadSpeed));
  }

  public static Drawable getExperienceIcon(@NonNull Context context,
      @NonNull NetworkType networkType) {
    return getFeedbackIcon(context, getExperienceLevel(networkType));
  }

  public static Drawable getPingIcon(Context context, int ping,
      int minPing) {
    return getFeedbackIcon(context, ratePing(ping, minPing));
  }

  public static Drawable getThroughputIcon(Context context,
      long throughputBps, long maxThroughputBps) {
    return getFeedbackIcon(context,
        rateThroughput(throughputBps, maxThroughputBps));
  }

  /**
   * Ranks 3 and 4 map to green, 2 to yellow, and 0 and 1 to red. The -1 rank returns null, so the
   * caller gets no icon.
   */
  @Nullable
  private static Drawable getFeedbackIcon(Context context, int rate) {
    if (rate > 2) {
      return context.getResources().getDrawable(R.drawable.feedback_green);
    }
    if (rate == 2) {
      return context.getResources().getDrawable(R.drawable.feedback_yellow);
    }
    return rate >= 0
        ? context.getResources().getDrawable(R.drawable.feedback_red) : null;
  }

  /**
   * Connection type 1 shows the Wi-Fi icon. Type 0 shows the 2G, 3G or 4G label for the subtype's
   * class, or the tower icon for any other class. Any other connection type leaves the view
   * unchanged.
   */
  public static void showNetworkStatus(NetworkCircleView view,
      NetworkType networkType) {
    switch (networkType.getConnectionType()) {
      case 1:
        view.setIcon(view.getResources().getDrawable(R.drawable.ic_wifi));
        break;
      case 0:
        Resources res = view.getResources();
        NetworkTypes.NetworkClass networkClass = NetworkTypes
            .getNetworkClass(networkType.getNetworkSubtype());
        String network = "";
        switch (networkClass) {
          case CLASS_2G:
            network = res.getString(R.string.network_class_2g);
            break;
          case CLASS_3G:
            network = res.getString(R.string.network_class_3g);
            break;
          case CLASS_4G:
            network = res.getString(R.string.network_class_4g);
            break;
          default:
            view.setIcon(
                view.getResources().getDrawable(R.drawable.ic_network_tower));
            break;
        }
        // Text is set only when a class label was chosen, so the default branch keeps its tower
        // icon without empty text.
        if (network.length() > 0) {
          view.setText(network);
        }
        break;
    }
  }

  /**
   * A mobile connection with a known subtype gets the type name appended: a network named Carrier
   * becomes Carrier (X), where X is NetworkTypes.getTypeName of the subtype. A subtype of -1 or a
   * non-mobile connection returns the name alone.
   */
  public static String getNetworkLabel(NetworkType networkType) {
    String value;
    if (networkType.getConnectionType() == 0
        && networkType.getNetworkSubtype() > -1) {
      value = networkType.getNetworkName().concat(" (")
          .concat(NetworkTypes.getTypeName(networkType.getNetworkSubtype()))
          .concat(")");
    } else {
      value = networkType.getNetworkName();
    }
    return value;
  }

  /**
   * No stalls is best (4). More than three stalls, or a stall duration of at least 2000, is worst
   * (0). Anything else is average (2): 2 stalls with duration 1500 give 2, while 1 stall with
   * duration 2500 gives 0.
   */
  private static int getExperienceLevel(NetworkType networkType) {
    int level;
    if (networkType.getStallCount() <= 0) {
      level = 4;
    } else if (networkType.getStallCount() > 3
        || networkType.getStallDuration() >= 2000) {
      level = 0;
    } else {
      level = 2;
    }
    return level;
  }

  public static int rateThroughput(long throughputBps, long maxThroughputBps) {
    int throughput = (int) throughputBps;
    int max_throughput = (int) maxThroughputBps;
    return rateDownload(throughput, max_throughput);
  }

  public static int ratePing(int ping, int minPing) {
    return rateUpload(ping, minPing);
  }

  /**
   * Higher is better. With a maximum of 100, a value of 100 or more gives 4, 80 gives 3, 60 gives
   * 2, 40 gives 1 and below 40 gives 0. A maximum of zero or less returns -1, which the text
   * methods turn into an empty string and getFeedbackIcon into null.
   */
  private static int rateDownload(int downloadSpeed,
      int maximumDownloadSpeed) {
    if (maximumDownloadSpeed <= 0) {
      return -1;
    }
    if (downloadSpeed >= 1.0 * maximumDownloadSpeed) {
      return 4;
    }
    if (downloadSpeed >= 0.8 * maximumDownloadSpeed) {
      return 3;
    }
    if (downloadSpeed >= 0.6 * maximumDownloadSpeed) {
      return 2;
    }
    if (downloadSpeed >= 0.4 * maximumDownloadSpeed) {
      return 1;
    }
    return 0;
  }

  /**
   * Lower is better, mirroring rateDownload. With a minimum of 50, values up to 50 give 4, up to
   * 60 give 3, up to 70 give 2, up to 80 give 1, and above 80 give 0. A minimum of zero or less
   * returns -1.
   */
  private static int rateUpload(int uploadSpeed, int maxUploadSpeed) {
    if (maxUploadSpeed <= 0) {
      return -1;
    }
    if (uploadSpeed <= 1.0 * maxUploadSpeed) {
      return 4;
    }
    if (uploadSpeed <= 1.2 * maxUploadSpeed) {
      return 3;
    }
    if (uploadSpeed <= 1.4 * maxUploadSpeed) {
      return 2;
    }
    if (uploadSpeed <= 1.6 * maxUploadSpeed) {
      return 1;
    }
    return 0;
  }
}
