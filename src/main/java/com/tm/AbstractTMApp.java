/*
 * Starts the monitoring core when the app process is created. onCreate fills the shared CoreConfig
 * and FeatureFlags from CoreMediator, lets the subclass add its settings through the
 * package-private abstract hooks, and registers event listeners. Only then does it initialize the
 * NetPerformContext, followed by services and widgets. The connectivity-test URL is chosen from
 * the cell's country code and chosen again on every configuration change. A process-wide crash
 * handler reports uncaught failures.
 */
package com.tm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evnedex.tmcore.hidden.ROHiddenService;
import com.tm.activities.UsageActivity;
import com.tm.cell.CellLocation2;
import com.tm.limit.LimitListener;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringEventDispatcher;
import com.tm.monitoring.MonitoringManager;
import com.tm.permission.FeatureFlags;
import com.tm.permission.PermissionCheck;
import com.tm.permission.SmsPermissions;
import com.tm.sampling.SampleListener;
import com.tm.speedtest2.SpeedTestConfig;
import com.tm.system.ConnectivityUtil;
import com.tm.util.StateChangeHandler;
import com.tm.util.notification.NotificationHelper;
import com.ixvoza.netperform.NetPerformContext;

@SuppressWarnings("Convert2Lambda")
public abstract class AbstractTMApp extends Application {
    /**
     * Set at the start of onCreate and returned by getAppContext; it stays null until the
     * application has been created.
     */
    static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            appContext = getApplicationContext();
            NetPerformContext sdk = new NetPerformContext(getApplicationContext(),"rocore_android_2018061301_tm.cfg");

            // One CoreConfig reference is passed to every configure step below, so a later step
            // can overwrite a setting made by an earlier one.
            CoreConfig clientConfig = CoreMediator.getClientConfig();
            configureMonitoring(clientConfig);
            enableDebugMode(clientConfig);
            configureMonitor(clientConfig);
            configureCollection(clientConfig);
            onInitHook();

            configurePermissions(CoreMediator.getPermissions());
            configurePermission(CoreMediator.getPermissions());
            registerListeners();
            sdk.init();
            initServices();
            if (!isDebugBuild()) {
                installCrashHandler();
            }
        }
        catch (Exception ex) {
            // An exception here stops the remaining steps, so listeners, sdk.init or the crash
            // handler may be missing. The app keeps running and the error is logged and reported.
            Log.e("TMApp", "onCreate: ", ex);
            CoreMediator.reportException(ex);
        }
    }

    /**
     * Listeners go on the core's task queue. The speed-sample role is added only if the stored
     * preference is on when this runs, while the limit role is added either way, and one
     * NotificationHelper instance fills both roles.
     */
    private void registerListeners() {
        MonitoringEventDispatcher taskQueue = CoreMediator.getTaskQueue();
        taskQueue.addListener(new StateChangeHandler());

        NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());
        if (PreferenceStore.getSpeedNotification()) {
            taskQueue.addListener((SampleListener) notificationHelper);
        }
        taskQueue.addListener((LimitListener) notificationHelper);
    }

    private void installCrashHandler() {
        // Replaces the default handler for every thread in the process; after reporting, the
        // process exits with status 1 whatever the count.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                CoreMediator.reportException(ex);

                // Count the exception
                int count = PreferenceStore.getAppCrashCount() + 1;
                PreferenceStore.setAppCrashCount(count);
                // Restart the usage screen for the first two crashes only
                if (count < 3) {
                    Intent intentMsg = new Intent(AbstractTMApp.this.getApplicationContext(), UsageActivity.class);
                    intentMsg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AbstractTMApp.this.startActivity(intentMsg);
                }
                System.exit(1);
            }
        });
    }

    /**
     * Package-private, so an implementation must live in com.tm.
     */
    abstract void configureMonitor(CoreConfig clientConfig);

    abstract void configurePermission(FeatureFlags permissions);

    private void configureMonitoring(CoreConfig clientConfig) {
        clientConfig.setAppVersionCode(782);
        clientConfig.setAppVersion("8.6.0");
        clientConfig.setWifiCap(true);
        clientConfig.setCoverageMapCfg("etc/heatmap_tm_v03.txt");
        configureTestUrl(clientConfig);
    }

    private void configurePermissions(FeatureFlags permissions) {
        if (permissions != null) {
            permissions.setWifiSsidStoreEnabled(true);
            permissions.setBatteryTraceEnabled(true);
            permissions.setExtendedCoreEnabled(true);
            MonitoringManager.setExtendedService(ROHiddenService.class);
        }
    }

    private void enableDebugMode(CoreConfig clientConfig) {
        if (isDebugBuild() && clientConfig != null) {
            clientConfig.applyDebugLzValues(true);
        }
    }

    // Compares the build type of this build against the debug build types
    private boolean isDebugBuild() {
        // Both comparisons are between fixed literals that differ, so this returns false:
        // enableDebugMode then changes nothing and onCreate installs the crash handler.
        return "unsigned".equals("development") || "unsigned".equals("debug");
    }

    private void configureCollection(CoreConfig clientConfig) {
        SpeedTestConfig speedTestConfig = clientConfig.getSpeedTestConfig();
        speedTestConfig.setDownloadEnabled(true);
        speedTestConfig.setUploadEnabled(true);
        speedTestConfig.setPingEnabled(true);
        speedTestConfig.setWebPageTestEnabled(true);
        speedTestConfig.setVideoTestEnabled(true);
        speedTestConfig.setStreamingTestEnabled(false);
        speedTestConfig.setServerSelectionEnabled(true);
        speedTestConfig.setResultSharingEnabled(true);
    }

    @CallSuper
    protected void initServices() {
        NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());
        CoreMediator.getInstance().setNotificationHelper(notificationHelper);
        initWidgets();
    }

    @NonNull
    public PermissionCheck createPermissionManager() {
        return new SmsPermissions();
    }

    abstract void initWidgets();

    /**
     * Code 334 sets the regional test URL and host on both the client and speed-test configs. Any
     * other positive code switches both to the generic fallback, but only if the stored URL still
     * contains "st-mx". For example, code 262 after an earlier 334 run switches back, while
     * another URL is kept. A code of 0 or below changes nothing.
     */
    private void configureTestUrl(CoreConfig clientConfig) {
        try {
            CellLocation2 cell = ConnectivityUtil.getCellLocation();
            if (cell.getMcc() == 334) {// Mexico
                clientConfig.setConnTestUrl("http://st-mx1.speedtest.example/testfolder/smallfile.txt");
                SpeedTestConfig speedTestConfig = clientConfig.getSpeedTestConfig();
                speedTestConfig.setConnTestUrl("http://st-mx1.speedtest.example/testfolder/smallfile.txt");
                speedTestConfig.setConnTestHost("st-mx1.speedtest.example");
            } else if (cell.getMcc() > 0 ) {
                String url = clientConfig.getConnTestUrl();
                if (url != null && url.contains("st-mx") ) {
                    clientConfig.setConnTestUrl("http://www.google.com/favicon.ico");
                    SpeedTestConfig speedTestConfig = clientConfig.getSpeedTestConfig();
                    speedTestConfig.setConnTestUrl("http://www.google.com/favicon.ico");
                    speedTestConfig.setConnTestHost("www.google.com");
                }
            }

        }  catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change repeats the country check, so the test URL follows the cell
        // that is current at that moment.
        configureTestUrl(CoreMediator.getClientConfig());
    }

    public static Context getAppContext() {
        return appContext;
    }

    private void onInitHook() {
    }
}
