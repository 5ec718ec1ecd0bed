/*
 * Turns rule-driven engine events into NetPerformEvent notifications for registered listeners.
 * dispatchEvent posts an event to a Handler keyed by its id, and handleMessage reads that id back
 * as an EventType ordinal. It then finds the matching active task, applies the counting and
 * call-length checks, and either delivers the notification at once or sets an alarm. Alarms come
 * back through this object's own broadcast receiver, which delivers the stored event. Events with
 * alarms are kept in pendingEvents so unregister can drop queued messages and cancel those alarms.
 */
package com.tm.monitoring;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.AlarmAccess;
import com.tm.rules.EventRule;
import com.tm.rules.EventTask;
import com.tm.rules.NotificationSpec;
import com.tm.rules.RuleRepository;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;
import com.tm.util.IntentUtils;
import com.tm.util.Logger;
import com.tm.monitoring.EngineEvent.EventType;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.event.NetPerformEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TMEventEngine extends BroadcastReceiver implements Handler.Callback {
    /**
     * Static, so every engine instance guards its listener list with the same monitor.
     */
    private static final Object listenersLock = new Object();
    /**
     * At most one lock is held at a time, because acquireWakeLock releases the previous one before
     * taking a new one.
     */
    private PowerManager.WakeLock wakeLock;
    private final ArrayList<NetPerformEventListener> listeners = new ArrayList<>();
    /**
     * Events that have an alarm set; unregister rebuilds their PendingIntents from these entries
     * to cancel them.
     */
    private List<NetPerformEvent> pendingEvents = new ArrayList<>();
    /**
     * Handler(Callback) binds to the Looper of the thread that builds the engine, so construction
     * needs a thread with a Looper, and all handleMessage work runs on that thread.
     */
    private Handler handler = new Handler(this);
    private RuleRepository ruleRepository = CoreMediator.getInstance().getStatistics();

    /**
     * Scratch calendar that delayUntilWindow overwrites on every call.
     */
    private Calendar calendar = Calendar.getInstance();

    TMEventEngine() {
        calendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());
        IntentFilter filter = new IntentFilter();
        filter.addAction(DataCodec.prefixWithAppId("TM_EVENT_DELAYED"));
        // From Android 14 on, a receiver of the app's own broadcasts must say that it is not
        // exported (the flag exists from Android 13).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CoreMediator.getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            CoreMediator.getContext().registerReceiver(this, filter);
        }
    }

    /**
     * A time event whose id is already queued is dropped, so repeated triggers collapse into one
     * pending message. Events of other types are always queued.
     */
    void dispatchEvent(EngineEvent event) {
        if (handler != null) {
            Message message = new Message();
            message.what = event.id;
            if (event.data != null)
                message.setData(event.data);
            if (event.type == EventType.TIME_EVENT && handler.hasMessages(event.id)) {
                return;
            }
            Logger.debug("TMEventEngine", "Send event to engine: " + event.type.toString());
            handler.sendMessage(message);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        try {
            // An out-of-range value throws here and lands in the catch below, which reports it
            // instead of letting it escape to the Looper.
            EventType type = EventType.values()[message.what];
            Bundle data = message.getData();

            switch (type) {
                case TIME_EVENT:
                    this.handleTimeEvent(new EngineEvent(type, data));
                    break;
                case REDIALING_EVENT:
                    this.handleRedialEvent(new EngineEvent(type, data));
                    break;
            }

        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        // Returning false lets the Handler run its own handleMessage as well; on a plain Handler
        // that method does nothing.
        return false;
    }

    private void handleTimeEvent(EngineEvent event) {
        Logger.debug("TMEventEngine", "handle time event: " + event.type.toString());

        // Only a task that is active, enabled and unexpired can fire. findTask has already matched
        // the type, the rule id and the active flag.
        EventTask task = findTask("event_task", event.id);
        if (task != null && task.active && task.enabled && !task.isExpired()) {
            Logger.debug("TMEventEngine", "task received");
            Logger.debug("TMEventEngine", "message transmitted");
            EventRule rule = task.rule;
            if (isEventValid(task, rule)) {
                Logger.debug("TMEventEngine", "Event valid");
                this.scheduleEvent(task, rule);
                // Only a valid firing re-arms a repeating rule, so an invalid one ends the cycle.
                // Any queued copy is removed, then one empty message is posted after
                // repeatInterval seconds; for example, 300 gives 300000 ms. The repeat carries no
                // data and goes through the same checks again.
                if (rule.repeatInterval > 0) {
                    handler.removeMessages(event.id);
                    handler.sendEmptyMessageDelayed(event.id, rule.repeatInterval * 1000L);
                    Logger.debug("TMEventEngine", "Event retransmission");
                }
            }
        }
    }

    private void handleRedialEvent(EngineEvent event) {
        Logger.debug("TMEventEngine", "handle redial event: " + event.type.toString());
        // A missing bundle or missing keys leave both values at 0, and 0 must still fit the rule's
        // call-length bounds.
        int callDur = 0;
        int callTimespan = 0;
        Bundle data = event.data;
        if (data != null) {
            callDur = data.getInt("CALL_DUR", 0);
            callTimespan = data.getInt("CALL_TIMESPAN", 0);
        }

        EventTask task = findTask("event_task", event.id);
        if (task != null && task.active && task.enabled && !task.isExpired()) {
            EventRule rule = task.rule;
            if (isRedialValid(task, rule, callDur, callTimespan)) {
                this.scheduleEvent(task, rule);
            }
        }
    }

    private void scheduleEvent(EventTask task, EventRule rule) {
        // Only a notification whose action is "notif" becomes an event; anything else yields null,
        // and nothing is scheduled or delivered.
        NetPerformEvent event = this.toNetPerformEvent(task.notification);
        if (event != null) {
            long delayForDay = delayUntilWindow(rule.startHour, rule.endHour);
            // The later of the hour-window wait and the rule's own delay in minutes wins. If the
            // window is open (0) and the delay is 5, the wait is 300000 ms; if the window opens in
            // 2 h and the delay is 5, it is 7200000 ms.
            long max = Math.max(delayForDay, rule.delay * 60000L);
            Logger.debug("TMEventEngine", "delayForDay: " + delayForDay + " max: " + max + " rule.delay: " + rule.delay);
            if (max > 0) {
                this.scheduleAlarm(event, max);
                // contains compares with NetPerformEvent.equals, so an equal event is tracked
                // once.
                if (!pendingEvents.contains(event))
                    pendingEvents.add(event);
            } else {
                // For immediate delivery, a wake lock is taken unless a session recording is
                // running. Listeners are then called synchronously on this thread, and any held
                // lock is released afterwards.
                if (!CoreMediator.getInstance().getSessionRecorder().isRecording())
                    acquireWakeLock();
                this.notifyListeners(event);
                releaseWakeLock();
            }
        }

    }

    private void scheduleAlarm(NetPerformEvent event, long triggerInMS) {
        SystemInfo.scheduleIntent(this.createAlarmIntent(event), triggerInMS);
    }

    private PendingIntent createAlarmIntent(NetPerformEvent event) {
        // The action has to match the filter registered in the constructor for onReceive to get
        // the alarm.
        Intent intent = new Intent(DataCodec.prefixWithAppId("TM_EVENT_DELAYED"));
        intent = IntentUtils.putParcelable(intent, "TM_EVENT_DELAYED_EXTRA", event);
        // The request code comes from the event, so different events get their own PendingIntent
        // while the same event always resolves to the same one.
        return PendingIntent.getBroadcast(CoreMediator.getContext(), event.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Broadcasts with a different action or without the event extra are ignored. A partial
            // wake lock keeps the CPU running while listeners are called.
            if (intent != null && intent.getAction().equals(DataCodec.prefixWithAppId("TM_EVENT_DELAYED"))) {
                if (intent.hasExtra("TM_EVENT_DELAYED_EXTRA")) {
                    Logger.debug("TMEventEngine", "received alarm");
                    acquireWakeLock();
                    NetPerformEvent event = (NetPerformEvent) IntentUtils.getParcelable2(intent, "TM_EVENT_DELAYED_EXTRA");
                    this.notifyListeners(event);
                    releaseWakeLock();
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    private void acquireWakeLock() {
        try {
            // Any earlier lock is released first, so locks never pile up.
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = ServiceLocator.getLocation().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TMEventEngine Wakelock");
            if (wakeLock != null)
                wakeLock.acquire();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null)
                wakeLock.release();
            wakeLock = null;
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }


    /**
     * Every call bumps the event counter; only a call that reaches eventCount moves on to bump the
     * roaming counter, and it is rejected once that counter hits roamingCount. With eventCount 3
     * and roamingCount 2, call 3 is valid, while call 6 returns false and deactivates the task.
     * With roamingCount 1 the task is deactivated on the first call, whether or not the count was
     * reached.
     */
    private boolean isEventValid(EventTask task, EventRule rule) {
        boolean valid = false;
        boolean reachedCount = false, tooManyEventsOnRoaming = false;
        reachedCount = this.checkTmEventCount(task.id, rule.eventCount);
        if (reachedCount)
            tooManyEventsOnRoaming = this.checkRoamingCount(task.id, rule.roamingCount);
        if (tooManyEventsOnRoaming || rule.roamingCount == 1)
            task.deactivate();
        if (reachedCount && !tooManyEventsOnRoaming)
            valid = true;
        return valid;
    }

    private boolean isRedialValid(EventTask task, EventRule rule, int callDur, int callTimespan) {
        boolean valid = true;
        // The call duration must lie within minCallDuration..maxCallDuration and the timespan must
        // be at most maxCallTimespan, with inclusive bounds. A rejected call leaves both counters
        // untouched.
        valid = callDur >= rule.minCallDuration && callDur <= rule.maxCallDuration && callTimespan <= rule.maxCallTimespan;
        if (!valid)
            return false;

        boolean reachedCount = this.checkTmEventCount(task.id, rule.eventCount);
        boolean tooManyEventsOnRoaming = false;

        if (reachedCount)
            tooManyEventsOnRoaming = this.checkRoamingCount(task.id, rule.roamingCount);
        // Same counting and deactivation as in isEventValid.
        if (tooManyEventsOnRoaming || rule.roamingCount == 1)
            task.deactivate();

        valid = valid && reachedCount && !tooManyEventsOnRoaming ? true : false;
        return valid;
    }

    // Persists a per-event counter; returns true (and resets it) once the threshold is hit
    private boolean checkRoamingCount(String eventId, int counter) {
        boolean reachedCounter = false;
        String key = eventId + "_roEventCount";
        // A threshold of 1 or less never reports reached and leaves storage untouched. Otherwise,
        // with threshold 3, successive calls store 1 and 2, then store 0 and return true.
        if (counter > 1) {
            int currentCounter = Prefs.getInt(key, 0);
            currentCounter += 1;
            if (currentCounter >= counter) {
                reachedCounter = true;
                currentCounter = 0;
            }
            PrefsEditor editor = new PrefsEditor();
            editor.putInt(key, currentCounter);
            editor.save();
        }
        return reachedCounter;
    }

    private boolean checkTmEventCount(String eventId, int counter) {
        boolean reachedCounter = false;
        String key = eventId + "_tmEventCount";
        // Unlike the roaming counter, a threshold of 1 or less counts every call as reached,
        // without reading or writing storage.
        if (counter > 1) {
            int currentCounter = Prefs.getInt(key, 0);
            currentCounter += 1;
            if (currentCounter >= counter) {
                reachedCounter = true;
                currentCounter = 0;
            }
            PrefsEditor editor = new PrefsEditor();
            editor.putInt(key, currentCounter);
            editor.save();
        } else {
            reachedCounter = true;
        }
        return reachedCounter;
    }

    // Milliseconds until the allowed hour window opens; 0 while inside it
    private long delayUntilWindow(int startHour, int endHour) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");
        long currentTimestamp = SystemInfo.getCurrentTimestamp();
        calendar.setTimeInMillis(currentTimestamp);
        // Seconds and minutes are cleared so start and end fall on whole hours of today.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        Logger.debug("TMEventEngine", "current: " + sdf.format(calendar.getTime()));
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        long start = calendar.getTimeInMillis();
        Logger.debug("TMEventEngine", "start hour: " + sdf.format(calendar.getTime()));
        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        long end = calendar.getTimeInMillis();
        Logger.debug("TMEventEngine", "end hour: " + sdf.format(calendar.getTime()));
        // The window is inclusive and ends at the top of endHour; for example, 9 to 17 covers
        // 09:00 through 17:00.
        if (currentTimestamp <= end && currentTimestamp >= start) {
            currentTimestamp = 0;
        } else if (currentTimestamp < start) {
            currentTimestamp = Math.abs(start - currentTimestamp);
        } else {
            // After the window, the wait runs to startHour tomorrow; 18:30 with start 9 gives 14.5
            // h, which is 52200000 ms.
            calendar.set(Calendar.HOUR_OF_DAY, startHour);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            currentTimestamp = Math.abs(calendar.getTimeInMillis() - currentTimestamp);
        }
        return currentTimestamp;
    }

    private NetPerformEvent toNetPerformEvent(NotificationSpec notification) {
        NetPerformEvent event = null;
        if (notification != null && notification.action.equals("notif")) {
            event = new NetPerformEvent();
            event.setType(NetPerformEvent.Type.NOTIFICATION);
            event.setNotificationTickerText(notification.tickerText);
            event.setNotificationTitle(notification.title);
            event.setNotificationSummary(notification.summary);
            event.setEventContent(notification.content);
            event.setNotificationToneEnabled(notification.toneEnabled);
            if (notification.actionDescription != null) {
                event.setNotificationActionDescription(notification.actionDescription);
            }
        }
        return event;
    }

    /**
     * Returns the first active task whose type equals taskId and whose rule id equals ruleId as a
     * decimal string, so 4 matches "4". Returns null when there is no repository or no match.
     */
    private EventTask findTask(String taskId, int ruleId) {
        if (ruleRepository != null) {
            long currentTimestamp = SystemInfo.getCurrentTimestamp();
            List<EventTask> tasks = ruleRepository.getActiveTasks(currentTimestamp);
            if (!tasks.isEmpty()) {
                for (EventTask task : tasks) {
                    if (task != null && task.type.equals(taskId) && task.active && task.rule.id.equals(String.valueOf(ruleId))) {
                        return task;
                    }
                }
            }
        }
        return null;
    }

    void addListener(NetPerformEventListener listener) {
        // A listener already present by equals is not added again.
        synchronized (listenersLock) {
            if (!this.listeners.contains(listener))
                this.listeners.add(listener);
        }
    }

    private void notifyListeners(NetPerformEvent event) {
        // Listeners run synchronously on the delivering thread while the static lock is held.
        synchronized (listenersLock) {
            for (NetPerformEventListener l : this.listeners) {
                l.onValidatedEvent(event);
            }
        }
    }

    void unregister() {
        Logger.debug("TMEventEngine", "unregister event engine");
        // Queued messages are keyed by type ordinal, the same value handleMessage reads from
        // message.what.
        for (EventType eventType : EventType.values()) {
            if (handler != null && handler.hasMessages(eventType.ordinal())) {
                handler.removeMessages(eventType.ordinal());
                Logger.debug("TMEventEngine", "remove event from message queue: " + eventType.toString());
            }
        }
        if (!pendingEvents.isEmpty()) {
            for (NetPerformEvent event : pendingEvents) {
                // The rebuilt PendingIntent has the same action and the same hashCode request code
                // as the scheduled one. Extras are ignored when PendingIntents are compared, so
                // cancel removes that alarm.
                PendingIntent intent = createAlarmIntent(event);
                AlarmAccess ale = ServiceLocator.getAlarm();
                if (intent != null)
                    ale.cancel(intent);
                Logger.debug("TMEventEngine", "canceled alarm for event: " + event.getType().toString());
            }
            pendingEvents.clear();
        }
    }
}
