/*
 * Process-wide registry of platform access objects, reached through static getters.
 * ServiceLocatorBuilder.build creates the single instance by filling defaults and calling init.
 * init keeps the first instance and returns it to every later builder. Each getter goes through
 * getInstance, which needs the static context set by that first construction. getDataQueries,
 * getSmsQueries and getVoiceQueries narrow the subscription object to the SIM that the dual-SIM
 * info assigns to each service. getSdkVersion works without any instance.
 */
package com.tm.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.api.ActivityManagerAccess;
import com.tm.platform.api.AlarmAccess;
import com.tm.platform.api.AppOpsAccess;
import com.tm.platform.api.AudioAccess;
import com.tm.platform.api.ConnectivityAccess;
import com.tm.platform.api.ConfigAccess;
import com.tm.platform.api.LocationAccess;
import com.tm.platform.api.NetStatsSource;
import com.tm.platform.api.NetworkInfoAccess;
import com.tm.platform.api.NetworkState;
import com.tm.platform.api.NetworkStateAccess;
import com.tm.platform.api.NetworkTypeAccess;
import com.tm.platform.api.PackageAccess;
import com.tm.platform.api.ProcessAccess;
import com.tm.platform.api.SdkVersionAccess;
import com.tm.platform.api.SensorManagerWrapper;
import com.tm.platform.api.SimAccess;
import com.tm.platform.api.TelephonyManagerAccess;
import com.tm.platform.api.TimeAccess;
import com.tm.platform.api.WifiAccess;
import com.tm.sim.DualSimInfo;
import com.tm.sim.SubscriptionData;

public class ServiceLocator {

    /**
     * Set only by the constructor, so getContext returns null until init has run.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    @SuppressLint("StaticFieldLeak")
    private static ServiceLocator instance;

    /**
     * Static and independent of the instance, so getSdkVersion can be called before init.
     */
    private static SdkVersionAccess sdkVersion = new SdkVersionProvider();

    /**
     * Fixed once the constructor has copied them from the builder.
     */
    private final TelephonyManagerAccess telephonyManager;
    private final NetworkState subscription;
    private final NetworkInfoAccess networkInfo;
    private final AudioAccess audio;
    private final ConnectivityAccess connectivity;
    private final AlarmAccess alarm;
    private final LocationAccess location;
    private final WifiAccess wifi;
    private final ProcessAccess process;
    private final ActivityManagerAccess activityManager;
    private final PackageAccess packageInfo;
    private final NetStatsSource power;
    private final SensorManagerWrapper telephony;
    private final SimAccess sim;
    private final AppOpsAccess appOps;
    private final NetworkStateAccess networkState;
    private final NetworkTypeAccess networkType;
    private final ConfigAccess config;
    private final TimeAccess time;

    /**
     * Package-private, and the first call wins: a later builder's objects and context are ignored
     * and the existing instance is returned.
     */
    static ServiceLocator init(ServiceLocatorBuilder builder) {
        if (instance == null) {
            instance = new ServiceLocator(builder);
        }

        return instance;
    }

    private ServiceLocator(ServiceLocatorBuilder builder) {
        // Assigns the static context, which getInstance checks before handing out any service.
        context = builder.context;

        time = builder.time;
        telephonyManager = builder.telephonyManager;
        subscription = builder.subscription;
        config = builder.config;
        networkInfo = builder.networkInfo;
        audio = builder.audio;
        connectivity = builder.connectivity;
        alarm = builder.alarm;
        location = builder.location;
        wifi = builder.wifi;
        process = builder.process;
        activityManager = builder.activityManager;
        packageInfo = builder.packageInfo;
        power = builder.power;
        telephony = builder.telephony;
        sim = builder.sim;
        appOps = builder.appOps;
        networkState = builder.networkState;
        networkType = builder.networkType;
    }

    /**
     * Throws NullPointerException until a build has run, because only the constructor sets
     * context.
     */
    private static ServiceLocator getInstance() {
        if (context == null) {
            throw new NullPointerException("The context must not be null while initialize the AndroidRE");
        }

        if (instance == null) {
            ServiceLocatorBuilder builder = new ServiceLocatorBuilder();
            instance = builder.build(context);
        }

        return instance;
    }

    public static TelephonyManagerAccess getTelephonyManager() {
        return getInstance().telephonyManager;
    }

    public static NetworkState getSubscription() {
        return getInstance().subscription;
    }

    public static NetworkInfoAccess getNetworkInfo() {
        return getInstance().networkInfo;
    }

    public static AudioAccess getAudio() {
        return getInstance().audio;
    }

    public static ConnectivityAccess getConnectivity() {
        return getInstance().connectivity;
    }

    public static AlarmAccess getAlarm() {
        return getInstance().alarm;
    }

    public static LocationAccess getLocation() {
        return getInstance().location;
    }

    public static WifiAccess getWifi() {
        return getInstance().wifi;
    }

    public static ProcessAccess getProcess() {
        return getInstance().process;
    }

    public static ActivityManagerAccess getActivityManager() {
        return getInstance().activityManager;
    }

    public static PackageAccess getPackageInfo() {
        return getInstance().packageInfo;
    }

    public static NetStatsSource getPower() {
        return getInstance().power;
    }

    public static SensorManagerWrapper getTelephony() {
        return getInstance().telephony;
    }

    public static SimAccess getSim() {
        return getInstance().sim;
    }

    public static AppOpsAccess getAppOps() {
        return getInstance().appOps;
    }

    public static NetworkStateAccess getNetworkState() {
        return getInstance().networkState;
    }

    public static NetworkTypeAccess getNetworkType() {
        return getInstance().networkType;
    }

    public static TimeAccess getTime() {
        return getInstance().time;
    }

    /**
     * getClock, getAlarmAccess and getUsageStatsManager are alternative names that return the same
     * objects as getTime, getAlarm and getProcess.
     */
    public static TimeAccess getClock() {
        return getTime();
    }

    public static AlarmAccess getAlarmAccess() {
        return getAlarm();
    }

    public static ProcessAccess getUsageStatsManager() {
        return getProcess();
    }

    /**
     * The storage stats service exists from API 26 on; null below that.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static StorageStatsManager getStorageStatsManager() {
        // Returns null below O before touching the instance, so callers must null-check the
        // result.
        if (getSdkVersion() < Build.VERSION_CODES.O) {
            return null;
        }

        // Reads the static context through the instance reference, but getInstance still runs
        // first and throws if nothing has been initialised.
        return (StorageStatsManager) getInstance().context.getSystemService(Context.STORAGE_STATS_SERVICE);
    }

    public static Context getContext() {
        return context;
    }

    public static NetworkState getDataQueries() {
        return resolveQueries(ServiceType.DATA);
    }

    public static NetworkState getSmsQueries() {
        return resolveQueries(ServiceType.SMS);
    }

    public static NetworkState getVoiceQueries() {
        return resolveQueries(ServiceType.VOICE);
    }

    // Picks the subscription used for the given service on dual SIM devices
    @Nullable
    private static NetworkState resolveQueries(ServiceType type) {
        // Reads instance directly rather than through getInstance, so it assumes init has already
        // run.
        if (instance.subscription == null) {
            return null;
        }

        DualSimInfo info = CoreMediator.getInstance().getDualSimInfo();
        // Without dual-SIM data, or with an empty subscription list, the default subscription
        // object is returned unchanged.
        if (info == null || info.getSubscriptions() == null || info.getSubscriptions().isEmpty()) {
            return instance.subscription;
        }

        // Stays -1 when the matching subscription is absent or the type is NONE, and that -1 is
        // still passed to forSubscription.
        int subscriptionIndex = -1;
        switch (type) {
            case VOICE:
                subscriptionIndex = subscriptionIndexOf(info.getVoiceSubscription());
                break;
            case SMS:
                subscriptionIndex = subscriptionIndexOf(info.getSmsSubscription());
                break;
            case DATA:
                subscriptionIndex = subscriptionIndexOf(info.getDataSubscription());
                break;
            default:
                break;
        }

        // Example: if the data subscription has id 2, getDataQueries returns
        // subscription.forSubscription(2).
        return instance.subscription.forSubscription(subscriptionIndex);
    }

    private static int subscriptionIndexOf(SubscriptionData subscription) {
        if (subscription == null) {
            return -1;
        }

        return subscription.getSubscriptionId();
    }

    public static int getSdkVersion() {
        // Recreated if it is ever null, so there is always a provider to ask.
        if (sdkVersion == null) {
            sdkVersion = new SdkVersionProvider();
        }

        return sdkVersion.getSdkInt();
    }

    /**
     * The getters above never pass NONE; it would fall to the default branch.
     */
    private enum ServiceType {
        NONE,
        VOICE,
        SMS,
        DATA
    }
}
