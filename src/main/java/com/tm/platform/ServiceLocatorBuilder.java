/*
 * Assembles the ServiceLocator's platform objects. Callers may assign any public field before
 * build, for example a test double for time or wifi. build then fills each field that is still
 * null with the default wrapper for the given context and passes the builder to
 * ServiceLocator.init. Because init keeps the first locator it creates, the fields only take
 * effect on the first build; later builders get the existing locator back unchanged.
 */
package com.tm.platform;

import android.content.Context;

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
import com.tm.platform.api.SensorManagerWrapper;
import com.tm.platform.api.SimAccess;
import com.tm.platform.api.TelephonyManagerAccess;
import com.tm.platform.api.TimeAccess;
import com.tm.platform.api.WifiAccess;

public class ServiceLocatorBuilder {

    /**
     * build overwrites this with its argument, so a value set here beforehand is discarded.
     */
    public Context context = null;

    public TimeAccess time = null;
    public TelephonyManagerAccess telephonyManager = null;
    public NetworkState subscription = null;
    public ConfigAccess config = null;
    public NetworkInfoAccess networkInfo = null;
    public AudioAccess audio = null;
    public ConnectivityAccess connectivity = null;
    public AlarmAccess alarm = null;
    public LocationAccess location = null;
    public WifiAccess wifi = null;
    public ProcessAccess process = null;
    public ActivityManagerAccess activityManager = null;
    public PackageAccess packageInfo = null;
    public NetStatsSource power = null;
    public SensorManagerWrapper telephony = null;
    public SimAccess sim = null;
    public AppOpsAccess appOps = null;
    public NetworkStateAccess networkState = null;
    public NetworkTypeAccess networkType = null;

    /**
     * The same context goes to every default wrapper that takes one and becomes ServiceLocator's
     * static context.
     */
    public ServiceLocator build(Context context) {
        this.context = context;

        // Each check keeps an injected object and creates a default only when the field is still
        // null; TimeProvider is the one default built without the context.
        if (time == null) {
            time = new TimeProvider();
        }

        if (telephonyManager == null) {
            telephonyManager = new TelephonyManagerWrapper(context);
        }

        if (subscription == null) {
            subscription = new SubscriptionManagerWrapper(context);
        }

        if (config == null) {
            config = new ConfigMasterWrapper(context);
        }

        if (networkInfo == null) {
            networkInfo = new ConnectivityManagerWrapper(context);
        }

        if (audio == null) {
            audio = new AudioWrapper(context);
        }

        if (connectivity == null) {
            connectivity = new ConnectivityWrapper(context);
        }

        if (alarm == null) {
            alarm = new AlarmManagerWrapper(context);
        }

        if (location == null) {
            location = new LocationWrapper(context);
        }
        if (wifi == null) {
            wifi = new WifiWrapper(context);
        }

        if (process == null) {
            process = new ProcessWrapper(context);
        }

        if (activityManager == null) {
            activityManager = new ActivityManagerWrapper(context);
        }

        if (packageInfo == null) {
            packageInfo = new PackageWrapper(context);
        }

        if (power == null) {
            power = new PowerWrapper(context);
        }

        if (telephony == null) {
            telephony = new SensorManagerWrapperImpl(context);
        }

        if (sim == null) {
            sim = new SimWrapper(context);
        }

        if (appOps == null) {
            appOps = new AppOpsWrapper(context);
        }

        if (networkState == null) {
            networkState = new NetworkStateWrapper(context);
        }

        if (networkType == null) {
            networkType = new NetworkTypeWrapper(context);
        }

        // init receives the builder itself and copies its fields; if a locator already exists,
        // nothing assembled here is used.
        return ServiceLocator.init(this);
    }
}
