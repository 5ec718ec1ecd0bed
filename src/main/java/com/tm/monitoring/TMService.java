/*
 * Background service that owns the Tracker and sequences its startup through a state field:
 * UNSPECIFIED, WAITING_FOR_PERMISSIONS, ACTIVE. onCreate registers ActionReceiver for update,
 * battery, install-referrer and background-restriction broadcasts, plus package and UID removal
 * when the UID config is enabled, and starts the tracker if permissions are present.
 * onStartCommand passes to processStartCommand, which under a static lock creates the tracker if
 * needed, switches to ACTIVE, forwards an alarm tick, starts tasks and notifies the service
 * listener. Permissions granted later arrive through onPermissionsGranted, which posts to the
 * service's handler. onDestroy cancels the tick alarm, unregisters the receiver, clears the
 * handler and stops the tracker.
 */
package com.tm.monitoring;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tm.corelib.ROContext;
import com.tm.device.DeviceUtil;
import com.tm.privacy.PermissionChecker;
import com.tm.preferences.store.Settings;
import com.tm.scheduling.AlarmRegistry;
import com.tm.scheduling.alarm.AlarmController;
import com.tm.tracking.Events.Event;
import com.tm.tracking.UidCleaner;
import com.tm.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TMService extends Service implements Handler.Callback
{
    private final int RO_SERVICE_STATE_UNSPECIFIED = 0;
    private static final int RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS = 1;
    private static final int RO_SERVICE_STATE_ACTIVE = 2;

    private static final String TAG = "TMService";

    /** Log lines of the automatic speed tests; the oldest speed test sends them with its report. */
    public static java.util.List<String> logs = new java.util.ArrayList<String>();
    /** How many automatic speed tests ran since their log was last sent. */
    public static int ncounter;
    /**
     * Extra key on start intents; the only value checked is AM_TICK_SERVICE_INTENT_ID, which marks
     * a start from the alarm.
     */
    private static final String TM_SERVICE_INTENT_ID = "com.tm.widget.idIntent";

    // Identifier for the AlarmManager tick action. It is used to re-start the service
    // from the alarm manager.
    private static final String AM_TICK_SERVICE_INTENT_ID = "RO.AMTick";

    /**
     * Same action HBService listens for; here it makes ActionReceiver call
     * tracker.onUpdateRequested.
     */
    private static final String INTENT_UPDATE = "com.tm.widget.SrvUpdate";
    private static final String INTENT_BATTERY_UPDATE = "android.intent.action.BATTERY_CHANGED";
    private static final String INTENT_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    private static final int MSG_ID_BASE = 100;
    /**
     * 101, the only message id handleMessage acts on.
     */
    private static final int MSG_ID_HANDLE_PERMISSIONS_GRANTED = MSG_ID_BASE + 1;

    /**
     * Static, so it is shared across service instances; it guards tracker creation and the move to
     * ACTIVE in startMonitor, processStartCommand and startMonitorIfSuspended.
     */
    private static final Object lock = new Object();
    /**
     * Set in onCreate only when monitoring is not deactivated, cleared in onDestroy; the static
     * queries and onPermissionsGranted read it.
     */
    private static TMService instance = null;

    /**
     * Tracked service state used to sequence the startup. This does not represent
     * the "true" state of the service but an attempt to track the state of the service.
     */
    private int state = RO_SERVICE_STATE_UNSPECIFIED;

    /**
     * Created once in startMonitor and stopped and nulled in onDestroy; null means the monitor has
     * not started.
     */
    private Tracker tracker;
    /**
     * Created in onCreate, so it posts to the looper of the thread that created the service; used
     * only for the permissions-granted message.
     */
    private Handler handler;
    /**
     * One receiver instance, registered in onCreate and unregistered in onDestroy.
     */
    private final ActionReceiver receiver = new ActionReceiver();

    public static boolean isRunning()
    {
        return instance != null;
    }

    public static boolean isWaitingForPermissions()
    {
        return instance != null && instance.state == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS;
    }

    public static boolean isActive()
    {
        return instance != null && instance.state == RO_SERVICE_STATE_ACTIVE;
    }

    @Override
    public void onCreate()
    {
        try
        {
            super.onCreate();
            Monitor.getInstance().getEventRecorder().record(Event.OnCreate);
            Logger.debug(TAG, "onCreate");
            // An early return leaves instance, handler and receiver unset, so isRunning stays
            // false and onDestroy's unregister call throws inside its own try.
            if (Settings.isDeactivated())
                return;

            instance = this;
            handler = new Handler(this);
            IntentFilter filter = new IntentFilter(INTENT_UPDATE);
            filter.addAction(INTENT_BATTERY_UPDATE);
            filter.addAction(INTENT_INSTALL_REFERRER);
            filter.addAction(android.net.ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
            // The removal actions are added only when the UID config is enabled; if reading the
            // config throws, the base filter is still registered.
            try
            {
                if (Monitor.getUidConfig().isEnabled())
                {
                    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    // ACTION_PACKAGE_FULLY_REMOVED exists only from API level 14.
                    if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                    filter.addAction(Intent.ACTION_UID_REMOVED);
                }
            } catch (Exception e)
            {
                Monitor.onException(e);
            }

            registerReceiver(receiver, filter);

            // If we have permissions we can immediately start the tracker, otherwise
            // we have to wait until the permissions request flow ended.
            if (PermissionChecker.checkPermissions(false))
            {
                Logger.debug(TAG, "onCreate: Init monitor since permissions have been granted.");
                startMonitor();
            } else
            {
                Logger.debug(TAG, "onCreate: goto RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS"
                        + " => Skip init of monitor due to missing permissions.");
                // With permissions present, state stays UNSPECIFIED here; ACTIVE is reached only
                // in processStartCommand.
                state = RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS;
            }
        } catch (Exception e)
        {
            Monitor.onException(e);
        }
    }

    private void startMonitor()
    {
        // The call may come from the MainThread and the AlarmManager Tick.
        synchronized (lock)
        {
            // The null check makes repeated calls no-ops, so startMonitorIfSuspended and
            // processStartCommand can both call it. The tracker is handed to Monitor before start.
            if (tracker == null)
            {
                tracker = new Tracker();
                Monitor.instance.setTracker(tracker);
                tracker.start();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Remains the result when the service stops itself or an exception is caught.
        int result = START_NOT_STICKY;
        try
        {

            Logger.debug(TAG, "onStartCommand");
            // Recorded before the deactivation check, so refused starts are logged too.
            recordStartReason(intent);
            Monitor.getInstance().getEventRecorder().record(Event.OnStartCommand);
            // if the service should be deactivated, return here
            if (Settings.isDeactivated())
            {

                Monitor.getInstance().getEventRecorder().record(Event.OnFinishByStopSelf);
                stopSelf();
            }
            // Skip all activities if the required permissions have not been granted.
            // Since the user could have deactivated the permissions from within the settings the
            // service has to deal with situation by being aware of the missing permissions.
            else if (!PermissionChecker.checkPermissions(false))
            {
                Logger.debug(TAG, "onStartCommand: goto RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS"
                        + " => Skip processOnStartCommand due to missing permissions.");
                state = RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS;
                // START_STICKY keeps the service alive while waiting; ramp-up then comes from
                // onPermissionsGranted or a later start command.
                result = START_STICKY;
            } else
            {
                processStartCommand(intent);
                result = START_STICKY;
            }
        } catch (Exception e)
        {
            Monitor.onException(e);
        }
        return result;
    }

    /**
     * The call may come from the MainThread and the AlarmManager Tick.
     *
     * @param intent {@link Intent}
     */
    private void processStartCommand(Intent intent)
    {
        // The call may come from the MainThread and the AlarmManager Tick.
        synchronized (lock)
        {
            // Only the first start after creation, or after waiting for permissions, does any
            // work. Once ACTIVE, every later start command returns here without work, alarm ticks
            // included.
            if (state != RO_SERVICE_STATE_ACTIVE)
            {

                if (tracker != null)
                {
                    // if tracker is suspended, ignore the event
                    // ==> it's ok the tick service is running even when tracker has been suspended
                    if (!tracker.suspended)
                    {

                    } else
                    {
                        // A suspended tracker leaves state unchanged, so a later start command
                        // retries the ramp-up.
                        return;
                    }
                } else
                {
                    startMonitor();
                }

                Logger.debug(TAG, "onStartCommand: goto RO_SERVICE_STATE_ACTIVE => ramped up.");
                state = RO_SERVICE_STATE_ACTIVE;

                try
                {
                    // The intent is null when the system restarts a sticky service and when
                    // startMonitorIfSuspended calls in, so no tick is forwarded then.
                    if (intent != null)
                    {
                        String intentID = intent.getStringExtra(TM_SERVICE_INTENT_ID);

                        if (intentID != null)
                        {
                            if (intentID.equals(AM_TICK_SERVICE_INTENT_ID))
                            {
                                if (tracker != null)
                                    tracker.onAlarmTick();
                            }
                        }

                    }
                } catch (Exception e)
                {
                    Monitor.onException(e);
                }

                // Tasks are started and scheduled on each transition into ACTIVE.
                if (Monitor.getTaskConfig().isEnabled())
                {
                    Monitor.instance.startTasks();
                    Monitor.instance.scheduleTasks();
                }

                // The listener hears onServiceStarted once per transition into ACTIVE.
                if (Monitor.instance.serviceListener != null)
                    Monitor.instance.serviceListener.onServiceStarted();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        try
        {
            switch (msg.what)
            {
                case MSG_ID_HANDLE_PERMISSIONS_GRANTED:
                    startMonitorIfSuspended();
                    break;
            }
        } catch (Exception e)
        {
            ROContext.onException(e);
        }
        // Returning true marks every message as handled, including unknown ids.
        return true;
    }

    /**
     * Static, so it needs no context; it only posts a message, and the work runs on the handler's
     * thread with the service instance available.
     */
    public static void onPermissionsGranted()
    {
        // This causes to call TMService::startMonitorIfSuspended which checks whether the
        // Service needs to be "ramped-up" or not.
        // This ensures that the handling code is executed on the main-thread and that it
        // has access to the context.
        try
        {

            Logger.debug(TAG, "onPermissionsGrantedHandleStartMonitor()");

            // Posts only while waiting for permissions; if the service is not running or is
            // already active, nothing happens.
            if ((instance != null)
                    && (instance.state == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS)
                    && (instance.handler != null))
            {
                instance.handler.sendEmptyMessage(MSG_ID_HANDLE_PERMISSIONS_GRANTED);
            }
        } catch (Exception e)
        {
            Monitor.onException(e);
        }
    }

    private void startMonitorIfSuspended()
    {
        Logger.debug(TAG, "permissionsGrantedStartMonitorIfSuspended()");
        // The state is checked again inside the lock because a start command may have moved it to
        // ACTIVE in between. Java locks are reentrant, so the nested synchronized blocks in
        // startMonitor and processStartCommand do not deadlock.
        if ((instance != null)
                && (instance.state == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS))
        {
            // The call may come from the MainThread and the AlarmManager Tick.
            synchronized (lock)
            {
                if (instance != null
                        && (instance.state == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS))
                {
                    instance.startMonitor();
                    // With the tracker now created, a null intent moves the state to ACTIVE,
                    // unless the tracker is suspended, without forwarding a tick.
                    instance.processStartCommand(null);
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            Monitor.getInstance().getEventRecorder().record(Event.OnDestroy);
            // State and instance are reset first, so the static queries report not running while
            // teardown continues.
            state = RO_SERVICE_STATE_UNSPECIFIED;
            instance = null;
            cancelAlarm();
            Logger.debug(TAG, "onDestroy: goto RO_SERVICE_STATE_UNSPECIFIED");

            try
            {
                // Throws when onCreate returned early and never registered the receiver; that case
                // is swallowed.
                unregisterReceiver(receiver);
            } catch (Exception e)
            {
            }

            try
            {
                if (handler != null)
                {
                    // Dropping pending messages keeps a queued permissions message from ramping up
                    // the monitor after destroy.
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
            } catch (Exception e)
            {
            }

            // onServiceStopped is called here only when no tracker was created.
            if (tracker != null)
            {
                tracker.stop();
                tracker = null;

            } else
            {

                if (Monitor.instance.serviceListener != null)
                {
                    Monitor.instance.serviceListener.onServiceStopped();
                }

            }
        } catch (Exception e)
        {
            Monitor.onException(e);
        }
    }

    private void cancelAlarm()
    {
        try
        {
            Context applicationContext = getApplicationContext();
            AlarmController alarms = AlarmRegistry.getAlarmController();
            // Rebuilt with the same component, request code 0 and tick extra as the alarm's start
            // intent, so getService hands back a matching pending intent to cancel.
            Intent intent = new Intent(applicationContext, TMService.class);
            intent.putExtra(TM_SERVICE_INTENT_ID, AM_TICK_SERVICE_INTENT_ID);
            PendingIntent pintent = PendingIntent.getService(applicationContext, 0, intent, 0);
            if (pintent != null)
                alarms.cancel(pintent);
        } catch (Exception e)
        {
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onLowMemory()
    {
        try
        {
            super.onLowMemory();
            Monitor.getInstance().getEventRecorder().record(Event.OnLowMemory);
            Logger.debug(TAG, "TMService:onLowMemory()");
        } catch (Exception e)
        {
            Monitor.onException(e);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        try
        {
            super.onTaskRemoved(rootIntent);
            Monitor.getInstance().getEventRecorder().record(Event.OnTaskRemoved);
        } catch (Exception e)
        {
            Monitor.onException(e);
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        try
        {
            super.onTrimMemory(level);
            // The memory cache is trimmed at every trim level, not just severe ones.
            Monitor.getInstance().memoryCache.trim();
            Monitor.getInstance().getEventRecorder().record(Event.OnTrimMemory);
        } catch (Exception e)
        {
            Monitor.onException(e);
        }
    }

    /**
     * Records what caused the service to be started.
     *
     * @param intent {@link Intent}
     */
    private void recordStartReason(Intent intent)
    {
        // A null intent is recorded as a start by the Android system; an intent without the tick
        // id records nothing more.
        if (intent == null)
        {
            Monitor.getInstance().getEventRecorder().record(Event.OnStartFromAndroidSystem);
        } else
        {
            String intentID = intent.getStringExtra(TM_SERVICE_INTENT_ID);
            if (intentID != null)
                if (intentID.equals(AM_TICK_SERVICE_INTENT_ID))
                {
                    Monitor.getInstance().getEventRecorder().record(Event.OnStartFromAlarmManager);
                }
        }
    }

    final class ActionReceiver extends BroadcastReceiver
    {
        /**
         * Timestamp of the last permission check, starting at 0; read and written only by
         * refreshThrottled.
         */
        long lastUpdate;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                Logger.trace(TAG, "OnReceive: " + action);
                // The referrer is handled in any state, before the state checks. It is stored
                // URL-decoded, and "malformed" is kept if decoding throws
                // UnsupportedEncodingException.
                if (INTENT_INSTALL_REFERRER.equals(action))
                {
                    String referrer = intent.getStringExtra("referrer");
                    if (referrer == null)
                        return;
                    String referrerDecoded = "malformed";
                    try
                    {
                        referrerDecoded = URLDecoder.decode(referrer, "UTF-8");
                    } catch (UnsupportedEncodingException ex)
                    {
                    }
                    Settings.setReferrer(referrerDecoded);
                    Logger.log(getClass().getSimpleName(), "referrer::" + referrerDecoded);
                    return;
                }

                // While waiting, any registered broadcast triggers a forced permission check at
                // most once every 2 s, so a re-grant is noticed without a start command.
                if (state == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS)
                {
                    refreshThrottled(true, 2000L);
                    return;
                }

                // Other broadcasts are ignored unless the service is ACTIVE with a running,
                // unsuspended tracker.
                if (state != RO_SERVICE_STATE_ACTIVE || tracker == null || tracker.suspended)
                    return;

                if (!INTENT_BATTERY_UPDATE.equals(action))
                {
                    if (!INTENT_UPDATE.equals(action))
                    {
                        if (android.net.ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED
                                .equals(action))
                        {
                            tracker.onRestrictBackgroundChanged();
                        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)
                                || Intent.ACTION_UID_REMOVED.equals(action))
                        {
                            try
                            {
                                if (Monitor.getUidConfig().isEnabled() && intent.hasExtra(Intent.EXTRA_UID))
                                {
                                    int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                                    Logger.log("RO.ClearUID", action + " uid: " + uid);
                                    // Android application UIDs start at 10000, so system UIDs and
                                    // the missing-extra default of -1 are skipped.
                                    if (uid >= 10000)
                                    {
                                        UidCleaner cleaner = tracker != null ? tracker.getUidCleaner() : null;

                                        if (cleaner != null)
                                            cleaner.clearUid(uid);
                                    }
                                }
                                Logger.log(TAG, intent.toString());
                            } catch (Exception e)
                            {
                                Monitor.onException(e);
                            }

                        }

                    } else
                        tracker.onUpdateRequested();
                } else
                {
                    // Battery changes arrive often, so they only trigger a non-forced permission
                    // check, at most once every 20 s.
                    refreshThrottled(false, 20000L);
                }
            } catch (Exception e)
            {
                Monitor.onException(e);
            }
        }

        private void refreshThrottled(boolean force, long refreshThreshold)
        {
            // The threshold is clamped to at least 2000 ms. With a threshold of 20000, lastUpdate
            // 100000 and now 115000, the difference 15000 skips the check. At 121000 the check
            // runs and lastUpdate becomes 121000.
            if (refreshThreshold < 2000L)
                refreshThreshold = 2000L;

            long now = DeviceUtil.getTimestamp();
            // Only refresh when the last refresh is older than the threshold.
            if (java.lang.Math.abs(now - lastUpdate) > refreshThreshold)
            {
                lastUpdate = now;
                PermissionChecker.checkPermissions(force);
            }
        }
    }
}
