/*
 * Tracks voice calls from telephony callbacks and turns each finished call into a Call_Entry
 * ticket, which is serialized and stored under the tag "CaT". onCallStateChanged opens an entry on
 * off-hook with the start cell, signal, Wi-Fi summary and mobile byte counters, and closes it on
 * idle. Between those two events, onCellLocationChanged, onSignalStrengthsChanged and
 * onDataActivity add handovers, the latest signal and a data-activity flag. After hang-up, delayed
 * handler messages drive post-processing: with TM+ enabled, the system call log and the radio
 * logcat buffer are read and matched to tickets by time window, and then the tickets are stored.
 * The fields state and mCallState together decide which callbacks still update the current entry.
 */
package com.tm.qos;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.android.AndroidRE;
import com.tm.android.ITelephonyManager;
import com.tm.android.ITrafficStats;
import com.tm.traffic.IODetector;
import com.tm.location.LocTrafficMediator;
import com.tm.location.LocationTrace;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.monitoring.TMMonitor;
import com.tm.signal.SignalStrengthHistogram;
import com.tm.util.CellLocationContainer;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.MessageEncoder;
import com.tm.util.MessageWriter;
import com.tm.wifi.Dataset;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Class to monitor for incoming and outgoing calls
 *
 */
public class Calls extends PhoneStateListener implements Handler.Callback, TMMessage, CallLocation {
    private final static String TAG = "RO.Call";
    /**
     * Used only as the base for the radio log dump delay: 20000 * 3 gives 60000 ms after off-hook.
     */
    private final static int MsgTransferSize = 20000;
    /**
     * What codes for handleMessage; this class sends each of them as an empty delayed message.
     */
    private final static int MSG_CALL_ENDED = 1;
    private final static int MSG_DUMP_RIL = 2;
    private final static int MSG_IO_DETECTION_ENDED = 3;
    private final static int MSG_END_CELL_LOCATION_TRACE = 4;

    //CSFB
    private final static int CSFB_TRACE_MS = 15 * 1000;

    /**
     * Latest service state from onServiceStateChanged; it is copied into the entry only when a
     * call that saw data activity hangs up.
     */
    private int mLastServiceState;

    /**
     * Coarse phase of the current call; the POST_PROCESSING states keep cell changes flowing into
     * the finished entry until MSG_END_CELL_LOCATION_TRACE returns the phase to IDLE.
     */
    private State state;
    /**
     * Mobile byte counters taken as a baseline at ringing or off-hook; the in-call and post-call
     * deltas are measured against them.
     */
    private long rxBytes;
    private long txBytes;
    private boolean tmplus;
    /**
     * Set by onDataActivity while a call is off-hook; at hang-up it adds the 0x1000 bit and the
     * in-call byte deltas to the entry.
     */
    private boolean mrab ;

    public enum State {
        INCOMING_CALL,
        OUTGOING_CALL,
        POST_PROCESSING_NOCELL,
        POST_PROCESSING_CELL,
        IDLE
    }

    /**
     * Entry of the call in progress or just ended; it is not cleared after hang-up, so post-call
     * handovers, call log data and I/O results still reach it.
     */
    private Call_Entry mCurrentCall;
    /**
     * elapsedRealtime at off-hook; every in-call offset in seconds (duration, handovers, signal
     * time) is measured from it.
     */
    private long mCall_startReal;
    /**
     * elapsedRealtime at ringing, or 0 when no ring preceded the off-hook; 0 marks an outgoing
     * call.
     */
    private long mCall_ringReal;
    /**
     * Shared scratch buffer for signal strings; each user appends, copies it with toString and
     * empties it, so it must be empty before the next append.
     */
    private final StringBuilder buffer;
    private final Date temp_time;
    private SignalStrength mSignal;
    /**
     * Seconds from call start to the latest signal update.
     */
    private int mtimeSignal;
    /**
     * Finished calls waiting for radio log matching and storage; only getTickets, clearTickets or
     * the non-TM+ branch of handleMessage empty it.
     */
    private final ArrayList<Call_Entry> tickets;
    private final LocationTrace mLocation;

    /**
     * Built with this object as the callback, so delayed messages run handleMessage on the Looper
     * of the thread that created the monitor.
     */
    final Handler handler;

    protected final ITelephonyManager mTManager;
    private final SignalStrengthHistogram mSignalHisto;
    private final Dataset mWifi;
    private final ITrafficStats mTStats;
    private final IClock mClock;

    /**
     * Last call state this class acted on; it is never set to RINGING here, so it moves only
     * between IDLE and OFFHOOK.
     */
    private int mCallState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Counts of radio log windows that carried a time but matched no ticket; they grow across
     * dumps and this class never resets them.
     */
    private int mDisconnectCause_unmapped;
    private int mCallFailCause_unmapped;
    private int mConnectTime_unmapped;
    private final String header;

    LocTrafficMediator mediator;
    /**
     * Creates call statistics monitor
     *
     * @param _location location trace
     * @param _signal   signal strength histogram
     * @param _wifi     Wifi
     * @param _detector GPS & accelerometer detector
     */
    public Calls(final LocationTrace _location, final SignalStrengthHistogram _signal,
            final Dataset _wifi, final IODetector _detector, LocTrafficMediator _mediator) {
        mSignal = null;
        mtimeSignal = 0;
        buffer = new StringBuilder(64);
        temp_time = new Date();
        tickets = new ArrayList<Call_Entry>(10);
        mDisconnectCause_unmapped = 0;
        mCallFailCause_unmapped = 0;
        mConnectTime_unmapped = 0;
        mClock = AndroidRE.getClock();
        mTStats = AndroidRE.getTrafficStats();
        mTManager = AndroidRE.getTelephonyManager();
        mLocation = _location;
        mSignalHisto = _signal;
        mWifi = _wifi;
        mediator = _mediator;
        handler = new Handler(this);
        // Init MRAB and TM+
        mrab = false;
        header = "v{8}";
        // TM+ is read once here; it decides whether the call log and radio log are read and
        // whether tickets stay in the list after storing.
        tmplus = TMCoreMediator.getTMConfiguration().isTMPlus();
        state = State.IDLE;
    }

    /**
     * Drives the call lifecycle from call states. RINGING from idle marks an incoming call,
     * OFFHOOK opens a ticket, IDLE after OFFHOOK closes it and starts post-processing, and any
     * other IDLE resets the baselines. The off-hook branch runs on every OFFHOOK event, whatever
     * mCallState holds.
     */
    public void onCallStateChanged(final int _state) {
        if (_state == TelephonyManager.CALL_STATE_OFFHOOK) {
            state = State.OUTGOING_CALL;
            mCallState = _state;
            mrab=false;
            // Besides recording the start time, this branch schedules MSG_DUMP_RIL 60 s ahead, so
            // the radio log is also read during long calls.
            mCall_startReal = mClock.elapsedRealtime();

            // Start Trace RIL in 60 seconds
            handler.sendEmptyMessageDelayed(MSG_DUMP_RIL, MsgTransferSize * 3);

            CellLocationContainer cell = new CellLocationContainer();
            cell.setCellLocation(TMCoreMediator.getCellLocation(mTManager));

            boolean bRoaming = false;

            // mediator state 3 means roaming
            if (mediator != null) {
                LOG.dd(TAG, "LocTrafficMediator.getState(): "+mediator.getState());
                // Following the rule in the comment above, mediator state 3 counts as roaming;
                // without a mediator the call is recorded as not roaming.
                bRoaming = (mediator.getState() == 3);
            }
            // The starting cell becomes the first handover record, with time offset 0 and the same
            // last argument, 1, that in-call handovers use.
            mCurrentCall = new Call_Entry(
                                          cell, mTManager.getNetworkOperator(), bRoaming, null, 0, mTManager.getNetworkType(), 1
                               );

            // The entry also keeps the raw mediator state; without a mediator that field keeps its
            // default.
            if (mediator != null) {
                mCurrentCall.mLastLocationState = mediator.getState();
            }

            // The start signal is the histogram's last snapshot with its own snapshot time, which
            // may be earlier than the call.
            SignalStrength signal = mSignalHisto.getLastSignalStrength();
            if (signal != null) {
                temp_time.setTime(mSignalHisto.getLastSnapshotTime());

                MessageWriter.appendSignalStrength(buffer, "SIs", signal, temp_time);
                mCurrentCall.mSignal_start = buffer.toString();
                buffer.delete(0, buffer.length());
            }
            mCurrentCall.mTimestamp_OFFHOOK = mClock.currentTimeMillis();

            mCurrentCall.wifi_scan_start = mWifi.getSummary();

            // For an incoming call the baselines were already taken at ringing, so traffic during
            // ringing counts toward the call's deltas; only outgoing calls take them here.
            if (mCall_ringReal == 0) {
                rxBytes = mTStats.getMobileRxBytes();
                txBytes = mTStats.getMobileTxBytes();
            }
            // The RIL connect time defaults to the off-hook time; process_connect_time overwrites
            // it when a connectTime line matches this call.
            mCurrentCall.mTimestamp_RILCONNECT = mCurrentCall.mTimestamp_OFFHOOK;

            // Listen for signal strength updates during the call
            mTManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            mLocation.callStart();

        } else if (_state == TelephonyManager.CALL_STATE_IDLE && mCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
            state = State.POST_PROCESSING_NOCELL;
            mCallState = TelephonyManager.CALL_STATE_IDLE;
            // The cast applies to the millisecond difference before the division, so the duration
            // is whole seconds rounded down; for example, 42750 ms gives 42.
            mCurrentCall.mDuration_int = (int) (mClock.elapsedRealtime() - mCall_startReal) / 1000;

            mCurrentCall.mTimestamp_HANGUP = mClock.currentTimeMillis();

            // Ring duration is the gap from ringing to off-hook in whole seconds; for example, a
            // ring at 10000 ms and off-hook at 17900 ms give 7. Type 1 is used when a ring came
            // first, 2 otherwise.
            if (mCall_ringReal > 0) {
                mCurrentCall.mType = 1;
                mCurrentCall.mRingDuration = (int) (mCall_startReal - mCall_ringReal) / 1000;
            } else {
                mCurrentCall.mType = 2;
            }

            // Clearing the ring time makes the next off-hook without ringing count as outgoing.
            mCall_ringReal = 0;

            if (mSignal != null) {
                // The end signal is timestamped by adding its offset from call start to the
                // wall-clock off-hook time; for example, off-hook at T and an update 35 s into the
                // call give T + 35000 ms.
                temp_time.setTime(mCurrentCall.mTimestamp_OFFHOOK + mtimeSignal * 1000);
                MessageWriter.appendSignalStrength(buffer, "SIe", mSignal, temp_time);
                mCurrentCall.mSignal_end = buffer.toString();
                buffer.delete(0, buffer.length());
            }

            mCurrentCall.wifi_scan_end=mWifi.getSummary();

            mCurrentCall.wifiState=mWifi.getWifiState();

            // The entry is added before the data-activity fields below are filled, but the list
            // holds the same object, so those later writes still appear in the ticket.
            tickets.add(mCurrentCall);

            mTManager.listen(this, PhoneStateListener.LISTEN_NONE);
            mLocation.callEnd();
            // Post-processing is time-driven: MSG_CALL_ENDED fires 1 s after hang-up and
            // MSG_END_CELL_LOCATION_TRACE 15 s after it, and cell changes still update this entry
            // in between.
            handler.sendEmptyMessageDelayed(MSG_CALL_ENDED, 1 * 1000);
            handler.sendEmptyMessageDelayed(MSG_END_CELL_LOCATION_TRACE, CSFB_TRACE_MS);
            // Re-basing the counters here makes the post-call deltas cover only traffic after
            // hang-up. Without data activity the old baseline stays, so the post-call deltas then
            // include traffic from the call as well.
            if (mrab) {
                mCurrentCall.mType |= 0x1000;
                mCurrentCall.rxBytes =(int) (mTStats.getMobileRxBytes()-rxBytes);
                mCurrentCall.txBytes =(int) (mTStats.getMobileTxBytes()-txBytes);
                // As mrab == true , clean open count
                rxBytes = mTStats.getMobileRxBytes();
                txBytes = mTStats.getMobileTxBytes();

                LOG.dd(TAG,"            no data during call M-RAB == false ");
                mrab = false;
                mCurrentCall.mlastServiceState = mLastServiceState;
            }
        } else if (_state == TelephonyManager.CALL_STATE_RINGING && mCallState == TelephonyManager.CALL_STATE_IDLE) {
            // mCallState stays IDLE here. A later IDLE from ringing therefore falls to the reset
            // branch, while OFFHOOK opens the ticket with this ring time.
            state = State.INCOMING_CALL;
            mCall_ringReal = mClock.elapsedRealtime();
            rxBytes = mTStats.getMobileRxBytes();
            txBytes = mTStats.getMobileTxBytes();
        } else if (_state == TelephonyManager.CALL_STATE_IDLE) {
            // Any other IDLE, such as an unanswered ring or a repeated idle, clears the ring time
            // and baselines. It also ends a post-processing phase early, so
            // MSG_END_CELL_LOCATION_TRACE then skips the post-call byte deltas.
            state = State.IDLE;
            mCallState = TelephonyManager.CALL_STATE_IDLE;
            mCall_ringReal = 0;
            rxBytes = 0L;
            txBytes = 0L;

            mTManager.listen(this, PhoneStateListener.LISTEN_NONE);
            mLocation.callEnd();
        }
    }

    public void onServiceStateChanged(int _serviceState) {
        mLastServiceState = _serviceState;
    }

    /**
     * Records a cell change against the current entry while off-hook or in post-processing.
     * In-call changes append a handover marked 1, and the first change after hang-up appends one
     * marked 2 and moves the phase to POST_PROCESSING_CELL. Later changes replace that last
     * record, so at most one post-call cell is kept, the latest.
     */
    public void onCellLocationChanged(CellLocation location, String _mccmnc, boolean _isRoaming) {
        if ((mCallState == TelephonyManager.CALL_STATE_OFFHOOK) ||
            state == State.POST_PROCESSING_NOCELL ||
            state == State.POST_PROCESSING_CELL) {
            if (mCurrentCall != null) {
                CellLocationContainer cell = new CellLocationContainer();
                cell.setCellLocation(location);

                // Seconds since off-hook; for example, a change 73.4 s into the call gives 73.
                int time_diff = (int) ((mClock.elapsedRealtime() - mCall_startReal) / 1000);

                MessageWriter.appendSignalStrength2(buffer, mSignal, mtimeSignal);

                if (state == State.POST_PROCESSING_CELL) {
                    mCurrentCall.replaceLast(cell, _mccmnc, _isRoaming, buffer.toString(), time_diff, mTManager.getNetworkType(), 2);
                } else {
                    if (state == State.POST_PROCESSING_NOCELL) {
                        mCurrentCall.addHandover(cell, _mccmnc, _isRoaming, buffer.toString(), time_diff, mTManager.getNetworkType(), 2);
                    } else {
                        mCurrentCall.addHandover(cell, _mccmnc, _isRoaming, buffer.toString(), time_diff, mTManager.getNetworkType(), 1);
                    }
                }

                buffer.delete(0, buffer.length());
                if (state == State.POST_PROCESSING_NOCELL) {
                    state = State.POST_PROCESSING_CELL;
                }
            }
        }
    }

    @Override
    public void onDataActivity(int direction) {
        // Any data direction while off-hook marks the call; DATA_ACTIVITY_NONE and the dormant
        // value leave the flag unchanged.
        if ((mCallState == TelephonyManager.CALL_STATE_OFFHOOK) ||  (mCallState == TelephonyManager.CALL_STATE_RINGING)) {
            if ((direction == TelephonyManager.DATA_ACTIVITY_IN) ||
                (direction == TelephonyManager.DATA_ACTIVITY_INOUT) || (direction == TelephonyManager.DATA_ACTIVITY_OUT)) {
                mrab =true;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.telephony.PhoneStateListener#onSignalStrengthsChanged(android.telephony.SignalStrength)
     */
    @Override
    public void onSignalStrengthsChanged(final SignalStrength _signalStrength) {
        mSignal = _signalStrength;
        // The offset is measured from the current call's start, so it is meaningful only while
        // listening is on, between off-hook and hang-up.
        mtimeSignal = (int) ((mClock.elapsedRealtime() - mCall_startReal) / 1000);
    }

    /**
     * Writes a readable summary of one entry and each of its handover records to the debug log.
     */
    private void dump_LOG(final Call_Entry _entry) {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        LOG.dd(TAG,"Call  Time: " +
                 df.format(new Date(_entry.mTimestamp_OFFHOOK)) +
                 " Duration[s]: " + _entry.mDuration_int);
        LOG.dd(TAG,"      SignalEnd: " + _entry.mSignal_start + " SignalEnd: " + _entry.mSignal_end);

        for (final Call_Handover cell : _entry) {
            LOG.dd(TAG,"     " + cell);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CALL_ENDED:
                // With TM+, the ended call gets the system call log entry, and the radio log is
                // matched now, 1 s after hang-up, before I/O detection is closed.
                if (tmplus) {
                    // Add CallLog from the system
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The call log is read only on API 16 and newer; on older devices mLog is
                        // left unset.
                        mCurrentCall.mLog = getLastCall();
                    }
                    dumpRIL();
                }
                // Finish IO detection after 500 ms
                handler.sendEmptyMessageDelayed(MSG_IO_DETECTION_ENDED, 500);
                break;
            case MSG_DUMP_RIL:
                if (tmplus) {
                    dumpRIL();
                }
                break;
            case MSG_IO_DETECTION_ENDED:
                // The handler's own messages carry no object; only a message with a StringBuilder
                // in obj sets the I/O detection result.
                if (msg.obj != null) {
                    mCurrentCall.io_detection = (StringBuilder) msg.obj;
                }
                // With TM+, tickets stay in the list after storing so the monitor can fetch them;
                // otherwise they are stored and dropped at once.
                if (tmplus) {
                    storeTickets();
                    TMMonitor monitor = TMCoreMediator.getMonitor();
                    if (monitor != null) {
                        monitor.onCallReceived();
                    }
                } else {
                    storeTickets();
                    tickets.clear();
                }
                break;
            case MSG_END_CELL_LOCATION_TRACE:
                //CSFB deregister;
                if (state == State.POST_PROCESSING_NOCELL ||
                    state == State.POST_PROCESSING_CELL) {
                    // Ends cell tracing after the 15 s window and records traffic since the
                    // baseline as post-call bytes; if the phase was already reset, nothing is
                    // recorded.
                    state = State.IDLE;
                    if (mCurrentCall != null) {
                        mCurrentCall.rxBytesPOST = (int) (mTStats.getMobileRxBytes()-rxBytes);
                        mCurrentCall.txBytesPOST = (int) (mTStats.getMobileTxBytes()-txBytes);
                    }
                }
                break;
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * Store monitor values
     */
    public void storeTickets() {
        // Each ticket in the list is serialized by its own append method and stored under this
        // monitor's tag, with one store call per ticket.
        for (final Call_Entry entry : tickets) {
            final StringBuilder sb = new StringBuilder();
            entry.append(sb);
            TMCoreMediator.getInstance().store(this.getTag(), sb.toString());
        }
    }

    /**
     * Reads the whole radio log buffer once into memory (logcat -d exits after dumping), cuts
     * fixed-length windows starting at each of four markers, then matches those windows to tickets
     * by time. The process steps run even when reading fails, on whatever windows were collected.
     * process_call_type runs last because it uses the fail cause, connect time and alert time set
     * before it.
     */
    private void dumpRIL() {
        Process process = null;
        String s;
        ArrayList<String> call_fail_cause = new ArrayList<String>();
        ArrayList<String> disconnect_cause = new ArrayList<String>();
        ArrayList<String> connect_time = new ArrayList<String>();
        ArrayList<String> alerting_time = new ArrayList<String>();
        try {
            process = Runtime.getRuntime().exec("logcat -v time -d -b radio");
            BufferedInputStream in = new BufferedInputStream(process.getInputStream());
            byte[] buffer = new byte[90];

            int length = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 90-byte chunks until read returns -1 at the end of the stream.
            while ( (length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            s = out.toString();

            in.close();

            String value;

            int index = 0;
            value = "< LAST_CALL_FAIL_CAUSE";
            try {
                // Each match keeps the 100 characters starting at the marker, and index++ resumes
                // the search just past it. A match closer than 100 characters to the end makes
                // substring throw, which ends this scan without adding that match.
                while ( (index = s.indexOf(value, index)) > -1) {
                    value = s.substring(index, index + 100);
                    call_fail_cause.add(value);
                    index++;
                    value = "< LAST_CALL_FAIL_CAUSE";
                }
            } catch (StringIndexOutOfBoundsException e) {
                ;
            }
            index = 0;
            value = "onDisconnect:";
            try {
                // The same scan with a 90-character window; the later scans use windows of 40 and
                // 150 characters.
                while ( (index = s.indexOf(value, index)) > -1) {
                    value = s.substring(index, index + 90);
                    disconnect_cause.add(value);
                    index++;
                    value = "onDisconnect:";
                }
            } catch (StringIndexOutOfBoundsException e) {
                ;
            }
            index = 0;
            value = "connectTime=";
            try {
                while ( (index = s.indexOf(value, index)) > -1) {
                    value = s.substring(index, index + 40);
                    connect_time.add(value);
                    index++;
                    value = "connectTime=";
                }
            } catch (StringIndexOutOfBoundsException e) {
                ;
            }
            index = 0;
            value = ",ALERTING,";
            try {
                while ( (index = s.indexOf(value, index)) > -1) {
                    value = s.substring(index, index + 150);
                    alerting_time.add(value);
                    index++;
                    value = ",ALERTING,";
                }
            } catch (StringIndexOutOfBoundsException e) {
                ;
            }
        } catch (IOException e) {
            TMCoreMediator.onException(e);
        } catch (OutOfMemoryError oe) {
            // The error is wrapped in an Exception so it goes through the same reporting path as
            // the other failures.
            final Exception ex = new Exception(oe.getMessage(), oe.getCause());
            TMCoreMediator.onException(ex);
        } catch (Exception e) {
            TMCoreMediator.onException(e);
        } finally {
            if (process != null) {
                // The logcat process is destroyed even after a failure.
                process.destroy();
            }
        }

        process_fail_cause(call_fail_cause);
        process_call_disconnect(disconnect_cause);
        process_connect_time(connect_time);
        process_alerting_time(alerting_time);
        process_call_type();
    }

    /**
     * Returns the first ticket whose window, from 2 s before off-hook to 5 s after the end of the
     * call, strictly contains the time. For example, off-hook at 100000 ms and a 30 s call give
     * the open interval 98000 to 135000 ms.
     */
    private Call_Entry findCallTicket_End(final Date _timestamp) {
        for (final Iterator<Call_Entry> iterator = tickets.iterator(); iterator.hasNext(); ) {
            final Call_Entry entry = iterator.next();
            final long start = entry.mTimestamp_OFFHOOK - 2000;
            final long stop = entry.mTimestamp_OFFHOOK + entry.mDuration_int * 1000 + 5000;

            if ((_timestamp.getTime() > start) && (_timestamp.getTime() < stop)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The same search, but the window ends 5 s after off-hook rather than after the call; for
     * example, off-hook at 100000 ms gives 98000 to 105000 ms.
     */
    private Call_Entry findCallTicket_Start(final Date _timestamp) {
        for (final Iterator<Call_Entry> iterator = tickets.iterator(); iterator.hasNext(); ) {
            final Call_Entry entry = iterator.next();
            final long start = entry.mTimestamp_OFFHOOK - 2000;
            final long stop = entry.mTimestamp_OFFHOOK + 5000;

            if ((_timestamp.getTime() > start) && (_timestamp.getTime() < stop)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Windows without a parsable time are skipped, and those with a time but no matching ticket
     * are only counted. A later matching window overwrites an earlier cause on the same ticket,
     * and a window whose cause cannot be parsed sets it to null.
     */
    private void process_fail_cause(final ArrayList<String> _call_fail_cause) {
        for (final String entry : _call_fail_cause) {
            final Date timestamp = parseDate(entry);
            if (timestamp != null) {
                final Call_Entry call = findCallTicket_End(timestamp);
                if (call != null) {
                    call.mFail_Cause = parseFailCause(entry);
                } else {
                    mCallFailCause_unmapped++;
                }
            }
        }
    }

    /**
     * The same matching for disconnect lines; the cause is the rest of the line after
     * "onDisconnect: ", or null.
     */
    private void process_call_disconnect(final ArrayList<String> _call_disconnect) {
        for (final String entry : _call_disconnect) {
            final Date timestamp = parseDate(entry);

            if (timestamp != null) {
                final Call_Entry call = findCallTicket_End(timestamp);
                if (call != null) {
                    call.mDisconnect_Cause = parseDisconnectCause(entry);
                } else {
                    mDisconnectCause_unmapped++;
                }
            }
        }
    }

    /**
     * Here the time comes from the connectTime value itself, read as epoch milliseconds, not from
     * a log line stamp.
     */
    private void process_connect_time(final ArrayList<String> _call_connect_time) {
        for (final String entry : _call_connect_time) {
            final Date timestamp = parseTimestamp(entry);
            if (timestamp != null) {
                final Call_Entry call = findCallTicket_End(timestamp);
                if (call != null) {
                    call.mTimestamp_RILCONNECT = timestamp.getTime();

                    //actual call duration in seconds
                    final int offset = (int) (timestamp.getTime() - call.mTimestamp_OFFHOOK) / 1000;
                    // Answered duration is the in-call duration minus the seconds from off-hook to
                    // connect. For example, a 40 s call that connects 8.5 s in gives an offset of
                    // 8 and mDuration 32; a result of 0 sets bit 0x10.
                    call.mDuration = (call.mDuration_int - offset);

                    if (call.mDuration == 0) {
                        call.mType |= 0x10;
                    }
                    // Outgoing calls have no ring duration yet, so the off-hook-to-connect offset
                    // is used instead.
                    if (call.mRingDuration == 0) {
                        call.mRingDuration = offset;
                    }
                } else {
                    mConnectTime_unmapped++;
                }
            }
        }
    }

    private void process_alerting_time(final ArrayList<String> _alerting_time) {
        for (final String entry : _alerting_time) {
            final Date timestamp = parseDate(entry);
            if (timestamp != null) {
                final Call_Entry call = findCallTicket_End(timestamp);

                // Only the first alert window matched to a ticket is kept, and only while the
                // alert field is still negative; it is stored as milliseconds after off-hook.
                if (call != null && call.mTimestamp_RILALERT < 0) {
                    call.mTimestamp_RILALERT = timestamp.getTime() - call.mTimestamp_OFFHOOK;
                }
            }
        }
    }

    /**
     * Sets the call type to success, completed, dropped,....
     */
    private void process_call_type() {
        for (final Call_Entry entry : tickets) {

            // Entries that already have any bit of 0xf00 set are skipped, so each ticket is
            // classified once even though dumpRIL can run more than once.
            if ((entry.mType & 0xf00) == 0) {

                int failureCode = -1;

                // A missing fail cause sets 0x100; an empty cause string sets no class bit, which
                // leaves the ticket open for a later pass.
                if (entry.mFail_Cause == null) {
                    entry.mType |= 0x100;
                } else {

                    if (entry.mFail_Cause.length() > 0) {
                        // Braces become spaces and the text is split on commas. One field yields
                        // its first number, two fields yield the number in the second, and three
                        // or more leave the code at -1; for example, "{16}" gives 16 and "{1,41}"
                        // gives 41.
                        final String[] values = entry.mFail_Cause.replace('{', ' ').replace('}', ' ').split(",");
                        Pattern p = Pattern.compile("(\\d+)");

                        try {
                            if (values.length == 1) {
                                Matcher m = p.matcher(values[0]);
                                if (m.find()) {
                                    failureCode = Integer.parseInt(m.group());
                                }
                            } else if (values.length == 2) {
                                Matcher m = p.matcher(values[1]);
                                if (m.find()) {
                                    failureCode = Integer.parseInt(m.group());
                                }
                            }
                        } catch (NumberFormatException e) {
                            TMCoreMediator.onException(e);
                        }

                        // Codes 1 to 31 set 0x100. Otherwise, a call with no alert time and no
                        // answered seconds gets 0x400 for code 0 and 0x300 for any other code, and
                        // every remaining call gets 0x200.
                        if (failureCode > 0 && failureCode < 32) {
                            entry.mType |= 0x100;
                        } else if (entry.mTimestamp_RILALERT == -1 && entry.mDuration <= 0) {
                            if (failureCode == 0) {
                                entry.mType |= 0x400;
                            } else {
                                entry.mType |= 0x300;
                            }
                        } else {
                            entry.mType |= 0x200;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a stamp in logcat "time" format (month-day hour:minute:second.millis) from the start
     * of any line in the window. Because each window begins at its marker, the match comes from a
     * later line inside the window. Year and time zone come from the current date, and null is
     * returned when nothing matches.
     */
    private Date parseDate(final String _value) {
        Date timestamp = null;

        final Pattern p = Pattern.compile(
                                  "^(\\d{2})\\-(\\d{2})\\s+(\\d{2})\\:(\\d{2})\\:(\\d{2})\\.(\\d{3}).+",
                                  Pattern.MULTILINE);
        final Matcher m = p.matcher(_value);

        if (m.find()) {
            timestamp = new Date();
            // Setting day 1 first keeps setMonth from rolling over; for example, on the 31st,
            // setting February would otherwise land in March.
            timestamp.setDate(1);
            timestamp.setMonth(Integer.valueOf(m.group(1)) - 1);
            timestamp.setDate(Integer.valueOf(m.group(2)));
            timestamp.setHours(Integer.valueOf(m.group(3)));
            timestamp.setMinutes(Integer.valueOf(m.group(4)));
            timestamp.setSeconds(Integer.valueOf(m.group(5)));

            final Long millis = Long.valueOf(m.group(6));
            // Drops the current milliseconds kept from new Date() and adds the parsed ones, so
            // ".678" ends the time in 678 ms.
            timestamp.setTime(timestamp.getTime() / 1000 * 1000 + millis);
        }

        return timestamp;
    }

    private Date parseTimestamp(final String _value) {
        Date timestamp = null;

        // The digits must run to the end of a line within the 40-character window; otherwise null
        // is returned.
        final Pattern p = Pattern.compile("^connectTime=(\\d+)$", Pattern.MULTILINE);
        final Matcher m = p.matcher(_value);

        if (m.find()) {
            timestamp = new Date(Long.valueOf(m.group(1)));
        }

        return timestamp;
    }

    private String parseFailCause(final String _value) {
        String value = null;

        // Captures the braced cause, braces included, when it closes at the end of its line within
        // the window.
        final Pattern p = Pattern.compile("^\\<\\sLAST_CALL_FAIL_CAUSE\\s(\\{.+\\})$", Pattern.MULTILINE);
        final Matcher m = p.matcher(_value);

        if (m.find()) {
            value = m.group(1);
        }

        return value;
    }

    private String parseDisconnectCause(final String _value) {
        String value = null;

        final Pattern p = Pattern.compile("^onDisconnect\\:\\s(.+)$", Pattern.MULTILINE);
        final Matcher m = p.matcher(_value);

        if (m.find()) {
            value = m.group(1);
        }

        return value;
    }

    /**
     * Returns an array of all entries and deletes all entries afterwards.
     *
     * @return array of call entries
     */
    public Call_Entry[] getTickets() {
        // Hands over all finished tickets and empties the list, so each ticket is returned once;
        // an empty list gives a zero-length array.
        final int size = tickets.size();
        final Call_Entry[] entrys;
        if (size > 0) {
            entrys = new Call_Entry[size];
            tickets.toArray(entrys);
            tickets.clear();
        } else {
            entrys = new Call_Entry[0];
        }
        return entrys;
    }

    /**
     * Returns the most recent system call log row dated before now: its time, duration, type, and
     * a hex hash of the number with spaces, dashes and slashes removed. On any failure, such as
     * missing call-log permission or a null cursor, it returns the entry with whatever fields were
     * already set, and the cursor is closed in every case.
     */
    private static CallLogEntry getLastCall() {
        Context context = TMCoreMediator.getAppContext();
        CallLogEntry call = new CallLogEntry();
        final Uri allCalls = android.provider.CallLog.Calls.CONTENT_URI;
        final IClock clock = AndroidRE.getClock();

        Cursor c = null;
        try {
            final String selection = android.provider.CallLog.Calls.DATE + " < ?";
            final String[] args = new String[]{Long.valueOf(clock.currentTimeMillis()).toString()};

            c = context.getContentResolver().query(allCalls, null, selection, args, android.provider.CallLog.Calls.DATE + " DESC");

            if (c.moveToFirst()) {
                call.mTs = c.getLong(c.getColumnIndex(android.provider.CallLog.Calls.DATE));
                call.mDuration = (int) c.getLong(c.getColumnIndex(android.provider.CallLog.Calls.DURATION));
                call.mType = c.getInt(c.getColumnIndex(android.provider.CallLog.Calls.TYPE));
                String callNumber =
                    c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
                if (callNumber != null) {
                    callNumber = callNumber
                                 .replace(" ", "").replace("-", "").replace("/", "");
                }

                // Only the hash of the number is kept in the entry, not the number itself.
                long numberHash = MessageEncoder.getHash(callNumber);
                call.mNumberHash = Long.toHexString(numberHash);
            }
        } catch (Exception e) {
            return call;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return call;
    }

    @Override
    public String getTag() {
        // Tag under which storeTickets files each ticket.
        return "CaT";
    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public CallBack getCallBack() {
        return null;
    }

    @Override
    public void setUserLoc(boolean _indoor) {
        // The indoor flag goes to the current or most recent call; before the first call it is
        // dropped.
        if (mCurrentCall!=null) {
            mCurrentCall.setUserLoc(_indoor);
        }
    }

    public void clearTickets() {
        tickets.clear();
    }

}
