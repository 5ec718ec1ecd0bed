/*
 * Runs a sticky Android service that feeds the shared MonitorController activation triggers. On
 * creation it takes the controller, subscribes to its state changes and, on Lollipop and later,
 * listens for battery-change broadcasts. Each lifecycle callback is traced through CoreMediator's
 * service event tracker. While the monitor waits for permissions, activation is retried both after
 * a delay and on each battery broadcast; while it is active, battery broadcasts re-check
 * permissions at a throttled rate. onDestroy removes the subscription, the pending retries and the
 * receiver.
 */
package com.tm.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitorStateMachine;
import com.tm.monitoring.MonitorController;
import com.tm.platform.ServiceLocator;
import com.tm.system.SystemInfo;
import com.tm.traffic2.ServiceTrace;
import com.tm.util.Logger;

public class NetPerformService extends Service implements MonitorStateMachine.StateListener {
    /**
     * Both callbacks do nothing, so binding only creates the service and keeps it alive; one
     * static connection serves every bindMonitorService call.
     */
    private static ServiceConnection bindConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Created on the thread running onCreate, which is the main thread for a service, so delayed
     * retries run there.
     */
    private final Handler handler = new Handler();
    private MonitorController monitor;

    private final BatteryReceiver batteryReceiver = new BatteryReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        dispatchLifecycleEvent(ServiceTrace.ServiceEvent.OnCreate);
        // monitor must be set before the listener and the battery receiver are registered, since
        // both callbacks dereference it.
        monitor = CoreMediator.getMonitorController();
        monitor.addStateListener(this);
        registerBatteryReceiver();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerBatteryReceiver() {
        // The same SDK check guards unregisterReceiver in onDestroy; both must agree, since
        // unregistering a receiver that was never registered throws.
        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            IntentFilter intent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        dispatchLifecycleEvent(ServiceTrace.ServiceEvent.OnStartCommand);
        // START_STICKY has the system recreate the service after it is killed; the intent is not
        // read here, so a null one on restart is harmless.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder exposes no interface; clients gain nothing to call.
        return new Binder();
    }

    // Retries activation after a short delay while permissions are pending.
    private void scheduleActivation() {
        // Each call posts a separate runnable 5000 ms out, so repeated entries into the waiting
        // state queue one retry each.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                monitor.handleTrigger(MonitorStateMachine.Trigger.ACTIVATE);
            }
        }, 5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatchLifecycleEvent(ServiceTrace.ServiceEvent.OnDestroy);
        try {
            // The monitor outlives the service: it no longer tells it of state changes, and the
            // null token drops every pending activation retry, so none reaches the monitor after
            // destruction.
            monitor.removeStateListener(this);
            handler.removeCallbacksAndMessages(null);
            if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                unregisterReceiver(batteryReceiver);
            }
            // The mediator is told only after every registration made in onCreate has been undone.
            CoreMediator.getInstance().onServiceDestroyed();
        } catch (Exception e) {
            CoreMediator.onException(e);
        }
    }

    /*

        Implementation MonitorStateMachine.StateListener

     */

    @Override
    public void onStateChanged(MonitorStateMachine.State state) {
        // Only the waiting-for-permissions state schedules work; every other state is ignored.
        switch (state) {
            case WAITING_FOR_PERMISSIONS:
                scheduleActivation();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStateUpdated(MonitorStateMachine.State state) { }

    /*

        Binding

     */

    public static void bindMonitorService(Context context) {
        Intent intent = new Intent(context, NetPerformService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so onCreate runs without
        // onStartCommand.
        context.bindService(intent, bindConnection, BIND_AUTO_CREATE);
    }

    public static void startMonitorService(Context context) {
        Intent intent = new Intent(context, NetPerformService.class);
        // Starting, unlike binding, goes through onStartCommand and the sticky restart policy.
        context.startService(intent);
    }

    /*

        Memory Callbacks

     */

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        dispatchLifecycleEvent(ServiceTrace.ServiceEvent.OnLowMemory);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        dispatchLifecycleEvent(ServiceTrace.ServiceEvent.OnTaskRemoved);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The trim level is not passed on, so the handler is called the same way at every level;
        // the event is traced either way.
        if (CoreMediator.getInstance() != null) {
            CoreMediator.getInstance();
            CoreMediator.getTrimMemoryHandler().onTrimMemory();
        }
        dispatchLifecycleEvent(ServiceTrace.ServiceEvent.OnTrimMemory);
    }

    private void dispatchLifecycleEvent(ServiceTrace.ServiceEvent serviceEvent) {
        // Guards callbacks that arrive while no mediator instance exists, so tracing cannot throw
        // here.
        if (CoreMediator.getInstance() != null) {
            CoreMediator.getInstance().getServiceEventTracker().trace(serviceEvent);
        }
    }

    /*

        BatteryReceiver

     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final class BatteryReceiver extends BroadcastReceiver {

        /**
         * Starts at 0, so the first re-check runs once the current timestamp exceeds the interval.
         */
        long lastUpdateTime;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Logger.log("TMServiceO", "onReceive: " + action);
                // While waiting, any received action triggers ACTIVATE with no throttle; while
                // active, only battery-changed counts and goes through the 20-second throttle;
                // other states are ignored.
                if (monitor.getState() == MonitorStateMachine.State.WAITING_FOR_PERMISSIONS) {
                    monitor.handleTrigger(MonitorStateMachine.Trigger.ACTIVATE);
                } else if (monitor.getState() == MonitorStateMachine.State.ACTIVE) {
                    if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        refreshState(20000);
                    }
                }
            } catch (Exception e) {
                CoreMediator.onException(e);
            }
        }

        // Re-evaluates permissions at most once per interval (minimum 2 seconds).
        private void refreshState(long minimumRefreshInterval) {
            // A 500 ms request becomes 2000 ms; the 20000 ms used above passes unchanged.
            if (minimumRefreshInterval < 2000) minimumRefreshInterval = 2000;
            long now = SystemInfo.getCurrentTimestamp();
            // With last 100000 and interval 20000, now 125000 runs a check (25000 > 20000) and now
            // 110000 skips; Math.abs also treats a clock set back by more than the interval as
            // elapsed.
            if (Math.abs(now - lastUpdateTime) > minimumRefreshInterval) {
                // Stored before triggering, so a trigger that throws still counts as this
                // interval's check.
                lastUpdateTime = now;
                // A lost permission moves the monitor via NO_PERMISSIONS; otherwise ACTIVATE is
                // sent again while already active.
                if (!CoreMediator.getPermissionChecker().hasRequiredPermissions()) {
                    monitor.handleTrigger(MonitorStateMachine.Trigger.NO_PERMISSIONS);
                } else {
                    monitor.handleTrigger(MonitorStateMachine.Trigger.ACTIVATE);
                }
            }
        }
    }

}
