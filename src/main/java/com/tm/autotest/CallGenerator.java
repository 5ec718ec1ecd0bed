/*
 * Runs one automatic call test for a task. The constructor reads the task's CallConfig, sets up a
 * broadcast filter and two pending intents, and starts tracking service and call state. startCall
 * checks permission and battery, registers CallReceiver, sets volumes and schedules the start and
 * stop broadcasts. The receiver then dials on start, answers a ringing call from a listed MT
 * number, or hangs up and reports success on stop. PhoneStateTracker holds the latest states that
 * handleCallStart reads. Each outgoing call saves a CallTicket, fills the CallRecord times and
 * battery levels, and sends start and end events.
 */
package com.tm.autotest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.AudioAccess;
import com.tm.platform.api.NetworkState;
import com.tm.system.SystemInfo;
import com.tm.util.Logger;

@SuppressWarnings("CanBeFinal")
public class CallGenerator implements CallController {

    private AutoTestTask task;
    private CallConfig callConfig;

    private String moNumber;
    /**
     * The configured call length, converted from seconds to milliseconds in the constructor and
     * used to schedule the hangup.
     */
    private long callDurationMs;
    private String[] mtNumbers;

    private final CallReceiver callReceiver = new CallReceiver();
    private final CallGenerator.PhoneStateTracker phoneStateTracker = new CallGenerator.PhoneStateTracker();

    private IntentFilter phoneStateFilter;
    private PendingIntent acceptIntent;
    private PendingIntent hangupIntent;
    private Context context;

    private AutoTestListener listener;
    private CallEventListener eventListener;

    /**
     * Static, so it is shared by every instance; it is set on each outgoing call start and sent
     * with both the start and end events.
     */
    private static CallTicket lastTicket;

    CallGenerator(@NonNull AutoTestListener listener, @NonNull AutoTestTask task, @NonNull CallEventListener eventListener) {
        this.task = task;
        this.listener = listener;
        this.eventListener = eventListener;

        context = CoreMediator.getContext();
        callConfig = task.config;

        CallConfig.CallType callType = callConfig.getCallType();

        long duration = callType == CallConfig.CallType.MO_CALL ? callConfig.getMoDuration() : callConfig.getMtDuration();
        // A configured 30 s becomes 30000 ms.
        callDurationMs = duration * 1000;
        mtNumbers = callConfig.getMtNumbers();
        moNumber = callConfig.getMoNumber();

        CallRecord callRecord = (CallRecord) task.record;
        // The record lists the single MO number for an outgoing test, or every allowed MT number
        // for an incoming one.
        callRecord.numbers = callType == CallConfig.CallType.MO_CALL ? new String[]{moNumber} : mtNumbers;

        // One filter covers the system phone-state broadcast and the three internal actions, all
        // handled by CallReceiver.
        phoneStateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        phoneStateFilter.addAction("com.tm.qos.Callgenerator.start.force");
        phoneStateFilter.addAction("com.tm.qos.Callgenerator.start");
        phoneStateFilter.addAction("com.tm.qos.Callgenerator.stop");

        Intent acceptCall = new Intent("com.tm.qos.Callgenerator.start");
        putTaskExtras(acceptCall);
        // The accept intent carries the task id and init time, which buildTicket reads back. Both
        // pending intents use request code 1 but different actions, so they stay distinct;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        acceptIntent = PendingIntent.getBroadcast(context, 1, acceptCall, PendingIntent.FLAG_UPDATE_CURRENT);
        hangupIntent = PendingIntent.getBroadcast(context, 1, new Intent("com.tm.qos.Callgenerator.stop"), PendingIntent.FLAG_UPDATE_CURRENT);

        NetworkState network = ServiceLocator.getSubscription();
        if (network != null) {
            network.listen(phoneStateTracker, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);
        }

        Logger.log("RO.CallGenerator", "CallGenerator(Context _ctx) called ");
    }

    @Override
    public void startCall() {

        TaskState.RunCheck check = checkRunCondition();
        // When the check fails, the result is stored on the task, and nothing is registered or
        // scheduled.
        if (check != TaskState.RunCheck.PASSED) {
            if (task != null) {
                task.outcome = TaskState.TaskOutcome.RUN_CONDITION_FAILED;
                task.runCheck = check;
                if (listener != null) {
                    listener.onTaskFailed(task);
                }
            }
            return;
        }

        try {
            // Passing CALL_PHONE means only senders that hold that permission can deliver these
            // broadcasts to the receiver.
            context.registerReceiver(callReceiver, phoneStateFilter, Manifest.permission.CALL_PHONE, null);
        } catch (IllegalArgumentException e) {
            //ignored
        }

        if (acceptIntent != null) {
            try {
                applyCallSettings();
                // The start fires at delay 1 and the stop at callDurationMs + 1, so the hangup
                // follows the start by the call length; for 30000 ms the delays are 1 and 30001.
                SystemInfo.scheduleIntent(acceptIntent, 1L);
                SystemInfo.scheduleIntent(hangupIntent, callDurationMs + 1L);

                if (listener != null) {
                    listener.onTaskStarted(task);
                }

            } catch (Exception e) {
                CoreMediator.reportException(e);

                task.outcome = TaskState.TaskOutcome.INNER_EXCEPTION;
                if (listener != null) {
                    listener.onTaskFailed(task);
                }
            }
        }
    }

    @Override public void stopCall() {
        endCall();
    }

    @Override
    public void stopListening() {
        NetworkState network = ServiceLocator.getSubscription();
        if (phoneStateTracker != null) {
            network.listen(phoneStateTracker, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void acceptIncomingCall(Intent intent) {
        // Acts only on RINGING. It answers with a headset-hook media-button broadcast when the
        // caller matches an MT number, then sets an RTC_WAKEUP alarm to send the hangup intent
        // callDurationMs later.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            String tmp = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            for (String s : this.mtNumbers)
                if (tmp.equals(s)) {
                    Intent answerCall = new Intent("android.intent.action.MEDIA_BUTTON");
                    answerCall.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    context.sendOrderedBroadcast(answerCall, null);
                    ServiceLocator.getAlarm().set(AlarmManager.RTC_WAKEUP, SystemInfo.getCurrentTimestamp() + callDurationMs, hangupIntent);
                    Logger.log("RO.CallGenerator", "Accepted incoming call");
                }
        }
    }

    private void finishSuccess() {
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; ignoring it lets this run after the receiver is already gone.
            context.unregisterReceiver(callReceiver);
        } catch (IllegalArgumentException e) {
            //ignored
        }

        task.outcome = TaskState.TaskOutcome.SUCCESS;
        if (listener != null) {
            listener.onTaskFinished(task);
        }

        stopListening();
    }

    private void failCall() {
        try {
            context.unregisterReceiver(callReceiver);
        } catch (IllegalArgumentException e) {
            //ignored
        }

        // The outcome is set only when both task and listener exist.
        if (task != null && listener != null) {
            task.outcome = TaskState.TaskOutcome.RUN_CONDITION_FAILED;
            listener.onTaskFailed(task);
        }
    }

    private void handleCallStart(Intent intent) {
        int serviceState = phoneStateTracker.serviceState.getState();
        int callState = phoneStateTracker.callState;

        int callCount = ServiceLocator.getSubscription().getCallCount();
        // A positive call count replaces the tracked call state, so any active call counts as not
        // idle. For example, a count of 1 is not CALL_STATE_IDLE (0), so the call is ended and the
        // task fails.
        callState = callCount > 0 ? callCount : callState;

        // Dials only when no call is active and the network is in service; a busy line is hung up
        // before the task fails.
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            if (serviceState == ServiceState.STATE_IN_SERVICE) {
                startOutgoingCall(moNumber, intent);
            } else {
                failCall();
            }
        } else {
            endCall();
            failCall();
        }
    }

    private TaskState.RunCheck checkRunCondition() {
        // to start call, i need to have CALL_PHONE permission
        if (!SystemInfo.hasPermission(Manifest.permission.CALL_PHONE)) {
            return TaskState.RunCheck.FAILED_PERMISSION_REQUIRED;
        }

        // test AutoTest params
        final int batteryLimit = this.callConfig != null ? this.callConfig.getBatteryLimit() : -1;

        // -1 turns the battery check off.
        if (batteryLimit == -1) {
            return TaskState.RunCheck.PASSED;
        }

        BatteryTraceEntry batteryTraceEntry = CoreMediator.getInstance().getMonitorStats();
        int batteryStatus = batteryTraceEntry.getPlugged();

        // A level below the limit fails only when unplugged, meaning the plugged code is not 1, 2
        // or 4. With limit 20 and level 15, plugged 0 fails and plugged 2 passes.
        if (batteryTraceEntry.getLevel() < batteryLimit) {
            if (batteryStatus != 1 && batteryStatus != 2 && batteryStatus != 4) {
                return TaskState.RunCheck.FAILED_REASON_BATTERY_LEVEL;
            } else {
                return TaskState.RunCheck.PASSED;
            }
        } else {
            return TaskState.RunCheck.PASSED;
        }
    }

    private void applyCallSettings() {
        AudioAccess audio = ServiceLocator.getAudio();
        int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};
        // Every listed stream is set to 0 when muted, otherwise to 5; flag 0 shows no volume UI.
        int volume = callConfig != null && callConfig.isMute() ? 0 : 5;
        for (int i : streams) {
            audio.setStreamVolume(i, volume, 0);
        }
    }

    //region Call start/end

    private void startOutgoingCall(String number, Intent intent) {
        // Dials only up to API level O; on newer versions the task fails instead.
        if (ServiceLocator.getSdkVersion() <= Build.VERSION_CODES.O) {
            CallTicket ticket = buildTicket(intent);
            // The ticket is saved to preferences and kept in lastTicket before dialing, so the end
            // event can refer to the same ticket.
            CallTicket.saveTicket(ticket);
            lastTicket = ticket;

            if (task != null && task.record != null && task.record instanceof CallRecord) {
                CallRecord record = (CallRecord) task.record;
                // Start time and battery are recorded before the dial, and endCall fills in the
                // matching end values.
                record.startTime = SystemInfo.getCurrentTimestamp();
                record.startBattery = CoreMediator.getInstance().getMonitorStats().getLevel();
            }

            if (eventListener != null) {
                eventListener.onEvent(new AutoTestEvent(AutoTestEvent.EventType.APC_INVOKE_CALL_START, SystemInfo.getCurrentTimestamp(), lastTicket));
            }

            if (listener != null && task != null) {
                listener.onCallStateChanged(task);
            }

            ServiceLocator.getSubscription().dial(number);

            Logger.log("RO.CallGenerator", "Started outgoing call, end in: " + (callDurationMs / 1000) + " sec");
        } else {
            failCall();
            Logger.log("RO.CallGenerator", "Not able to start the call due to required SDK version");
        }
    }

    private void endCall() {
        // Uses the same version gate as startOutgoingCall. It records end values, notifies, sends
        // the end event with the ticket from the start, then hangs up.
        if (ServiceLocator.getSdkVersion() <= Build.VERSION_CODES.O) {

            if (task != null && task.record != null && task.record instanceof CallRecord) {
                CallRecord record = (CallRecord) task.record;
                record.endTime = SystemInfo.getCurrentTimestamp();
                record.endBattery = CoreMediator.getInstance().getMonitorStats().getLevel();
            }

            if (listener != null && task != null) {
                listener.onCallStateChanged(task);
            }

            if (eventListener != null) {
                eventListener.onEvent(new AutoTestEvent(AutoTestEvent.EventType.APC_INVOKE_CALL_END, SystemInfo.getCurrentTimestamp(), lastTicket));
            }

            ServiceLocator.getSubscription().hangUp();

        } else {
            failCall();
            Logger.log("RO.CallGenerator", "Not able to end the call due to required SDK version");
        }
    }

    //endregion

    //region tiket management

    private void putTaskExtras(Intent intent) {
        // These extras travel in the start broadcast and are read back in buildTicket.
        intent.putExtra("CALL_INTENT_EXTRA_TASK_ID", task.taskId);
        intent.putExtra("CALL_INTENT_EXTRA_TASK_START_TS", task.record.taskInitTime);
    }

    private CallTicket buildTicket(Intent intent) {
        CallTicket callTicket = new CallTicket();

        // A ticket built from an intent is AUTOMATIC, and missing extras give 0. With a null
        // intent, the ticket stays MANUAL with zero ids.
        if (intent != null) {
            callTicket.type = CallTicket.CallTicketType.AUTOMATIC;
            callTicket.taskId = intent.hasExtra("CALL_INTENT_EXTRA_TASK_ID") ? intent.getLongExtra("CALL_INTENT_EXTRA_TASK_ID", 0) : 0;
            callTicket.taskInitTime = intent.hasExtra("CALL_INTENT_EXTRA_TASK_START_TS") ?
                    intent.getLongExtra("CALL_INTENT_EXTRA_TASK_START_TS", 0) : 0;
        }

        return callTicket;
    }

    public static CallTicket getLastTicket() {
        return lastTicket;
    }

    //endregion

    final class CallReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context pContext, Intent pIntent) {
            try {
                Logger.log("RO.CallGenerator",
                        "CallReceiver: " + pIntent.getAction() + " ServiceState: " + phoneStateTracker.serviceState.getState() + " CallState: " + phoneStateTracker.callState);
                // A null action becomes "", which matches no case, so nothing happens.
                String action = pIntent.getAction() != null ? pIntent.getAction() : "";
                switch (action) {
                    case "android.intent.action.PHONE_STATE":
                        acceptIncomingCall(pIntent);
                        break;

                    case "com.tm.qos.Callgenerator.start":
                        handleCallStart(pIntent);
                        break;

                    case "com.tm.qos.Callgenerator.start.force": //start MO call
                        startOutgoingCall(moNumber, pIntent);
                        break;

                    case "com.tm.qos.Callgenerator.stop":
                        // Hangs up, then finishSuccess unregisters the receiver and stops state
                        // tracking, so later broadcasts for this run are not handled.
                        endCall();
                        finishSuccess();
                        Logger.log("RO.CallGenerator", "Ended call");
                        break;
                }
            } catch (Exception e) {
                // Exceptions from any handler are reported here and do not leave onReceive.
                CoreMediator.reportException(e);
            }
        }
    }

    /**
     * The callbacks write these fields and CallReceiver reads them; serviceState stays null until
     * the first service-state callback.
     */
    static final class PhoneStateTracker extends PhoneStateListener {
        ServiceState serviceState;
        int callState;

        @Override public void onServiceStateChanged(ServiceState pState) {
            try {
                serviceState = pState;
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
        }

        @Override public void onCallStateChanged(int pState, String pIncomingNumber) {
            try {
                callState = pState;
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
        }
    }

}
