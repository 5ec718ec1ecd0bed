package com.tm.monitoring.calls;

import android.content.Context;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.tm.autotest.AutoTestEvent;
import com.tm.autotest.CallGenerator;
import com.tm.autotest.CallTicket;
import com.tm.cell.CellData;
import com.tm.listener.AudioModeListener;
import com.tm.listener.CellListener;
import com.tm.listener.ListenerRegistry;
import com.tm.listener.VolteListener;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.EngineEvent;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.TraceSource;
import com.tm.monitoring.calls.service.CallRecorder;
import com.tm.monitoring.calls.service.CallTraceRecord;
import com.tm.permission.FeatureFlags;
import com.tm.platform.api.NetworkState;
import com.tm.signal.SignalInfo;
import com.tm.storage.prefs.Prefs;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.traffic.LocationTraffic;
import com.tm.traffic.LocationTraffic.LocationType;
import com.tm.traffic2.CellInfoCache;
import com.tm.util.ByteCodec;
import com.tm.util.DateHelper;
import com.tm.util.Logger;
import com.tm.wifi.Dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Collects one CallRecord per call through its pre-call, in-call and post-call phases. Tickets
 * that have ended wait in postCallTickets, get call log and recorder data after a second, and are
 * closed after a minute.
 */
public class CallManager implements Handler.Callback, VolteListener, AudioModeListener, CellListener, TraceSource {

    final private static String TAG = "RO.CALLMANAGER";
    final private String tag;
    private final Object ticketLock = new Object();
    private final Object cellLock = new Object();
    private final Object recordLock = new Object();
    private final TraceMonitor eventListener;
    private final NetworkState phoneState;
    private final CallLogTracker callLogReader;
    private final CallRecorder callRecorder;
    private final Dataset networkInfo;
    private CallRecord currentTicket = new CallRecord(LocationType.SPENT_OUT);
    /**
     * Keyed by SystemInfo.getStatsCounterD() at hang-up. A second ticket put under the same value
     * replaces the first.
     */
    private TreeMap<Long, CallRecord> postCallTickets = new TreeMap<>();
    /**
     * Read in processPostCallTickets and drained in takeCompletedTickets, both under ticketLock.
     */
    private List<CallRecord> completedTickets = new ArrayList<>();
    /**
     * Latest value from onSignalStrengthChanged. It is null until the first one arrives, and is
     * copied into every new snapshot.
     */
    private SignalInfo cellLocation = null;
    private String lastMsisdn = null;
    /**
     * -1 until restored from Prefs below. It is passed to setPreviousCall for the next finished
     * call.
     */
    private long lastCallEnd = -1;
    private int lastCallDuration = 0;
    private LocationTraffic stateSource;
    private ROTelecomManager telecomManager = null;
    private CellData lastCellInfo = null;
    private int networkType;

    public CallManager(Context context, NetworkState phoneState, @NonNull TraceMonitor eventListener, Dataset network, LocationTraffic stateSource) {
        // Field initializers, including handler, run before this body, so posting here is valid.
        // The message handlers use callLogReader and callRecorder, which are only assigned at the
        // end of this constructor.
        handler.sendEmptyMessageDelayed(MESSAGE_INITIAL_CALL_LOG_UPDATE, 1000);
        mState = EXTRA_STATE_UNKNOWN;
        this.phoneState = phoneState;
        this.eventListener = eventListener;
        this.networkInfo = network;
        this.stateSource = stateSource;

        lastCallEnd = Prefs.getLastCallEnd();
        Logger.debug(TAG, "Last Call ended : " + DateHelper.formatDateTime(lastCallEnd));
        lastMsisdn = Prefs.getLastMsisdn();
        Logger.debug(TAG, "Last MSISDN restored from LocalPreferences: " + (lastMsisdn == null ? "NULL" : lastMsisdn));
        lastCallDuration = Prefs.getLastCallDuration();
        Logger.debug(TAG, "Last Call duration: " + lastCallDuration);
        tag = "v{12}";
        handler.sendEmptyMessageDelayed(MESSAGE_TRIGGER_CALL_RECORDER, 1000);
        telecomManager = new ROTelecomManager(context);

        final ListenerRegistry tracker = CoreMediator.getInstance().getLocationTracker();
        tracker.addCellListener((CellListener)this);
        tracker.addVolteListener((VolteListener)this);

        callRecorder = new CallRecorder();
        callLogReader = new CallLogTracker();
    }


    /**
     * Milliseconds after hang-up until a post-call ticket is closed and dropped: 60000 ms.
     */
    static final private int POST_CALL_SAVE_TIME = 1000 * 60;
    /**
     * Milliseconds after hang-up before the call log and recorder data are looked up for a ticket.
     */
    static final private int TIME_FOR_CALLLOG_AND_RILLOG = 1000 * 1;
    static final private int MESSAGE_SAVE_POST_CALL = 0;
    static final private int MESSAGE_CHECK_CALL_LOG = 1;
    static final private int MESSAGE_TRIGGER_CALL_RECORDER = 2;
    static final private int MESSAGE_INITIAL_CALL_LOG_UPDATE = 4;

    // telephony call states
    static final private int EXTRA_STATE_UNKNOWN = 0;
    static final private int EXTRA_STATE_RINGING = 1;
    static final private int EXTRA_STATE_OFFHOOK = 2;
    private final Handler handler = new Handler(this);

    /**
     * Returning false lets the Handler's own handleMessage run as well. Exceptions are reported
     * instead of thrown, so the message loop keeps going.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MESSAGE_SAVE_POST_CALL:
                    processPostCallTickets();
                    break;
                case MESSAGE_TRIGGER_CALL_RECORDER:
                    callRecorder.refresh();
                    break;
                case MESSAGE_INITIAL_CALL_LOG_UPDATE:
                    loadInitialCallLog();
                    break;
                // Same work as MESSAGE_SAVE_POST_CALL; only the delay at which it is posted
                // differs.
                case MESSAGE_CHECK_CALL_LOG:
                    processPostCallTickets();
                    break;
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return false;
    }

    private void loadInitialCallLog() {
        Logger.debug("RO.CALLMANAGER.V4", "INITITAL_CALL_LOG_UPDATE");
        callLogReader.update(true);
        TreeMap<Long, CallLogEntry> calllog = callLogReader.getEntries();
        // Only a log with more than one entry produces a ticket. The entry with the highest key is
        // the one attached.
        if (calllog != null && calllog.size() > 1) {
            CallLogEntry cle = calllog.lastEntry().getValue();
            Logger.debug("RO.CALLMANAGER.V4", "There are missed calls!!!");
            // create a call ticket from the call log
            CallRecord record = new CallRecord(LocationType.SPENT_OUT);
            record.setCallLog(calllog);
            record.setCallLogEntry(cle);
            if (completedTickets != null)
                completedTickets.add(record);
            eventListener.checkPendingTrace();
        } else {
            Logger.debug("RO.CALLMANAGER.V4", "There are no missed calls.");
        }
    }

    /**
     * Runs on every timer tick and radio event. A waiting ticket gets call log and recorder data
     * once it is TIME_FOR_CALLLOG_AND_RILLOG old. It is closed, logged and removed once it is
     * POST_CALL_SAVE_TIME old. A ticket past one minute can go through both steps in the same
     * pass.
     */
    public void processPostCallTickets() {
        if (postCallTickets == null) {
            Logger.debug("RO.CALLMANAGER.V2", "mPostCallTickets is null");
            return;
        }
        synchronized (ticketLock) {
            List<Long> ticketsToRemove = new ArrayList<Long>();
            long now = SystemInfo.getStatsCounterD();
            for (Long tsPostCallStart : postCallTickets.keySet()) {
                if (tsPostCallStart == null) {
                    continue;
                }
                // abs keeps the age positive even if the counter reads below the key.
                long tempDuration = Math.abs(now - tsPostCallStart);
                if (tempDuration >= TIME_FOR_CALLLOG_AND_RILLOG) {
                    CallRecord ticket = postCallTickets.get(tsPostCallStart);
                    if (ticket == null) continue;
                    // call log and RIL data are not attached yet
                    if (ticket.getCallLogEntry() == null && ticket.getCallTraceRecord() == null) {
                        Logger.debug("RO.CALLMANAGER.V2", "CallLog and RilLog duration: " + tempDuration / 1000 + " s");
                        long startPreCall = ticket.getPreCallStart();
                        // Without a pre-call start the ticket is left here and only closed at the
                        // one-minute mark.
                        if (startPreCall == -1) {
                            continue;
                        }

                        long startInCall = ticket.getCallTimestamp();
                        long startPostCall = ticket.toTimestamp(tsPostCallStart);

                        // Arguments are positional: the pre-call start fills the startPostCall
                        // parameter and the post-call start fills endPostCall.
                        finishCallTicket(ticket, startPreCall, startPostCall, startInCall);
                        if (completedTickets != null)
                            completedTickets.add(ticket);
                        Logger.debug("RO.CALLMANAGER.V3", "triggerToSaveCallTickets() --- tempDuration >= TIME_FOR_CALLLOG_AND_RILLOG && cle == null");

                        CoreConfig cc = CoreMediator.getClientConfig();
                        if (cc != null && cc.isTmPlus()) {
                            if (eventListener != null)
                                eventListener.checkPendingTrace();
                        }
                        logCallTicketAt(startPostCall, ticket);
                    }
                }

                if (tempDuration >= POST_CALL_SAVE_TIME) {
                    // Balances the register call made in openPhase each time a phase opens.
                    telecomManager.unregister();
                    Logger.debug("RO.CALLMANAGER.V2", "Postcall duration: " + tempDuration / 1000 + " s");

                    CallRecord ticket = postCallTickets.get(tsPostCallStart);
                    if (ticket != null) {
                        Logger.debug("RO.CALLMANAGER.V2", "Save this call ticket with postcall start timestamp: " + DateHelper.formatDateTime(ticket.toTimestamp(tsPostCallStart)));
                        closeTicket(ticket);
                        logCallTicket(ticket);

                        // Only marked here. Removing from the TreeMap while iterating its keySet
                        // would throw ConcurrentModificationException, so removal waits until
                        // after the loop.
                        ticketsToRemove.add(tsPostCallStart);
                    }
                }
            }

            // remove all saved ticket from map
            for (Long tsPostCallStart : ticketsToRemove)
                if (postCallTickets.containsKey(tsPostCallStart)) {
                    Logger.debug("RO.CALLMANAGER.V2", "Remove call ticket timestamp: " + DateHelper.formatDateTime(tsPostCallStart));
                    postCallTickets.remove(tsPostCallStart);
                }
        }
    }

    /**
     * Stamps the post-call end with the current counter, traffic totals, cell info and the latest
     * network type. CLOSED keeps the ticket out of the POSTCALL updates made by
     * stampPostCallStart, updateNetworkType and onCellLocationChanged.
     */
    private void closeTicket(CallRecord ticket) {
        // close PostCall Phase
        long postCallEndTimestamp = ticket.toTimestamp(SystemInfo.getStatsCounterD());
        ticket.getPostCall().setEndTime(postCallEndTimestamp);
        ticket.getPostCall().setEndRxBytes(TrafficStats.getMobileRxBytes());
        ticket.getPostCall().setEndTxBytes(TrafficStats.getMobileTxBytes());
        ticket.getPostCall().setEndCellInfo(networkInfo.getCellInfo());
        ticket.getPostCall().setEndSignal(networkType);
        ticket.setPhase(CallPhase.CLOSED);
    }

    private void finishCallTicket(CallRecord ticket, long startPostCall, long endPostCall, long startInCall) {
        // pull latest call from phone calllog
        callLogReader.update(true);
        CallLogEntry cle = callLogReader.findEntry(startPostCall, startInCall);
        if (cle != null)
            cle.setTimestampEnd(endPostCall);
        ticket.setCallLogEntry(cle);

        // pull snapshot of call logs for duration redialing feature
        ticket.setCallLog(callLogReader.getEntries());

        // pull and transform call log records from telephony service
        String raw = callRecorder.readRecords();
        if (raw != null) {
            // NO_WRAP keeps the encoded data on a single line. getBytes uses the platform default
            // charset.
            String data = Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP);
            ticket.setRecorderData(data);
        }
        CallTraceRecord ctr = callRecorder.findRecord(startPostCall, endPostCall);
        ticket.setCallTraceRecord(ctr);

        // Order matters here. The previous number and end time are handed over before they are
        // overwritten with this call's values. reportRedial gets the previous duration before
        // lastCallDuration moves on.
        ticket.setPreviousCall(lastMsisdn, lastCallEnd);
        lastMsisdn = ticket.getMsisdn();
        lastCallEnd = ticket.getCallTimestamp();
        reportRedial(lastCallDuration, ticket.getTimeSpanToPreviousCall());
        lastCallDuration = ticket.getDuration();
        // Only the duration is written to Prefs here.
        Prefs.setLastCallDuration(lastCallDuration);
        Logger.debug(TAG, "mLastMSISDN = " + lastMsisdn);
        Logger.debug(TAG, "mTsLastCall = " + lastCallEnd);

        callLogReader.logEntries(TAG);
        // Cleared only after the records have been read and matched for this ticket.
        callRecorder.clear();
        sendRilEvents(ctr);
    }

    @Override
    public void onAudioModeChanged(int mode) {
        // Once the phone is in call mode and the ticket has reached INCALL, the listener is
        // removed. openPhase adds it back for the next pre-call or in-call phase.
        if (mode == AudioManager.MODE_IN_CALL
                && currentTicket != null) {
            if (currentTicket.getPhase() == CallPhase.INCALL) {
                Logger.debug(TAG, "Unregister AudioManagerModeChangedListener from CallManager");
                CoreMediator.getInstance().getLocationTracker().removeAudioModeListener((AudioModeListener)this);
            }
        }
        Logger.debug(TAG, "AudioManagerMode has changed to " + mode);
    }

    private int mState;

    @Override
    public void onVolteStateChanged(long time, String number) {
        // Events with a null number are ignored.
        if (currentTicket != null && number != null) {
            currentTicket.addVolteEvent(time, number);
        }
    }

    /**
     * Moves the ticket through its phases from the telephony state, with mState as the previous
     * state. Handled transitions: idle to offhook (outgoing), ringing to offhook (accepted), idle
     * to ringing (incoming), offhook to ringing (call waiting), and offhook or ringing to idle
     * (ended or missed). Any other pair, such as a repeated state, only reaches applyAudioRouting.
     */
    public void onCallStateChanged2(int state, String phoneNumber) {
        try {
            LocationType lt = stateSource.getLocationType();
            Logger.debug(TAG, "Hello from CallManager - onCallStateChanged()");
            Logger.debug(TAG, "State: " + state);

            // if current ticket is inactive then create a new ticket
            if (currentTicket.getPhase() == CallPhase.UNKNOWN) {
                // A fresh ticket is created only from the UNKNOWN phase, and only then is the
                // number hashed below. For "+4930123456" the hashed part is "123456"; shorter
                // numbers are hashed whole.
                currentTicket = new CallRecord(lt);
                // keep only a hash of the last six digits of the number
                if (phoneNumber != null
                    && phoneNumber.length() > 0)
                    phoneNumber = Long.toHexString(ByteCodec.hash(phoneNumber.substring(Math.max(0, phoneNumber.length() - 6))));
            }
            // start call
            if (mState == EXTRA_STATE_UNKNOWN && state == EXTRA_STATE_OFFHOOK
                    // incoming call accepted
                    || mState == EXTRA_STATE_RINGING && state == EXTRA_STATE_OFFHOOK) {
                broadcastCallState(state);

                // Coming from idle marks an outgoing call. Stamping records the new call on any
                // ticket still in its post-call phase.
                if (mState == EXTRA_STATE_UNKNOWN) {
                    Logger.debug(TAG, "Callstate: outgoing call Number");
                    stampPostCallStart();
                } else {
                    Logger.debug(TAG, "Callstate: incoming call accepted");
                }
                mState = state;

                if (currentTicket.getInCall() == null) {
                    openPhase(CallPhase.INCALL, phoneNumber);
                }
            }
            // incoming call
            else if (mState == EXTRA_STATE_UNKNOWN && state == EXTRA_STATE_RINGING) {
                Logger.debug(TAG, "Callstate: incoming call");
                mState = state;

                if (currentTicket.getPreCall() == null) {
                    openPhase(CallPhase.PRECALL, phoneNumber);
                }
                // Stamp previous call
                stampPostCallStart();
            }
            // incoming call while in incall state (second call receiving call is waiting)
            else if (mState == EXTRA_STATE_OFFHOOK && state == EXTRA_STATE_RINGING) {
                Logger.debug(TAG, "Callstate: incoming call -> conference");
                // mState becomes RINGING, so the next offhook counts as an accepted call and the
                // next idle as a missed one.
                mState = state;

                long tsOfIncallPhaseEnd = currentTicket.toTimestamp(SystemInfo.getStatsCounterD());
                if (currentTicket.getPhase() == CallPhase.INCALL) {
                    currentTicket.getInCall().addCellChangeTime(tsOfIncallPhaseEnd);
                }
                // Stamp current call
                stampPostCallStart();
            }
            // disconnected by hangup the call also when leaving a conference
            else if (mState == EXTRA_STATE_OFFHOOK && state == EXTRA_STATE_UNKNOWN
                    // disconnected due to missed call
                    || mState == EXTRA_STATE_RINGING && state == EXTRA_STATE_UNKNOWN) {
                broadcastCallState(state);

                if (mState == EXTRA_STATE_OFFHOOK) {
                    Logger.debug(TAG, "Callstate: call ended");
                } else if (mState == EXTRA_STATE_RINGING) {
                    Logger.debug(TAG, "Callstate: incoming call missed");
                }
                mState = state;
                if (currentTicket.getPostCall() == null) {
                    openPhase(CallPhase.POSTCALL, phoneNumber);
                }

                // The current ticket is stored and logged before it is replaced. From here on it
                // is updated only through postCallTickets. The two delayed messages drive the
                // one-second and one-minute steps in processPostCallTickets.
                long tsPostCallStart = SystemInfo.getStatsCounterD();
                postCallTickets.put(tsPostCallStart, currentTicket);
                // log the last completed call
                logCallTicket(currentTicket);

                handler.sendEmptyMessageDelayed(MESSAGE_CHECK_CALL_LOG, TIME_FOR_CALLLOG_AND_RILLOG);
                currentTicket = new CallRecord(lt);
                handler.sendEmptyMessageDelayed(MESSAGE_SAVE_POST_CALL, POST_CALL_SAVE_TIME);
            }

            // adjust the location mode to the call state
            applyAudioRouting(state);
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
        }
    }

    /**
     * Idle switches to the post-call location mode, and ringing or offhook to the in-call mode.
     * Each switch happens only if the permissions define that mode.
     */
    private void applyAudioRouting(int state) {
        try {
            FeatureFlags pp = CoreMediator.getPermissions();
            switch (state) {
                case EXTRA_STATE_UNKNOWN: {
                    if (pp.hasPostcallLocationMode())
                        CoreMediator.getInstance().startHeartBeat(pp.getPostcallLocationMode());
                    break;
                }
                case EXTRA_STATE_RINGING:
                case EXTRA_STATE_OFFHOOK: {
                    if (pp.hasIncallLocationMode())
                        CoreMediator.getInstance().startHeartBeat(pp.getIncallLocationMode());
                    break;
                }
            }
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
        }
    }

    /**
     * Records a cell-change time on every ticket still in its post-call phase, each relative to
     * its own ticket, to mark that another call began.
     */
    private void stampPostCallStart() {
        for (Long tsPostCallStart : postCallTickets.keySet()) {
            CallRecord ticket = postCallTickets.get(tsPostCallStart);
            if (ticket != null && ticket.getPhase() == CallPhase.POSTCALL) {
                long pcEt = ticket.toTimestamp(SystemInfo.getStatsCounterD());
                if (ticket.getPostCall() != null) {
                    ticket.getPostCall().addCellChangeTime(pcEt);
                }
            }
        }
    }

    /**
     * The stored type becomes the signal value of later phases and the end signal in closeTicket.
     */
    public void updateNetworkType(int networkType) {
        try {
            this.networkType = networkType;
            for (Long tsPostCallStart : postCallTickets.keySet()) {
                CallRecord ticket = postCallTickets.get(tsPostCallStart);
                if (ticket.getPhase() == CallPhase.POSTCALL) {
                    long pcEt = ticket.toTimestamp(SystemInfo.getStatsCounterD());
                    ticket.getPostCall().getRadioHistory().addNetworkType(pcEt, networkType);
                }
            }
            processPostCallTickets();
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
        }
    }

    @Override
    public void onCellLocationChanged(CellData cellInfo) {
        try {
            // Unchanged cells are ignored. The in-call snapshot is timed against the current
            // ticket, and post-call snapshots against each waiting ticket.
            if (lastCellInfo == null
                    || !cellInfo.equals(lastCellInfo)) {
                boolean roamingState = ConnectivityUtil.isRoaming();
                CellSnapshot cs = null;
                synchronized (recordLock) {
                    long currentTimestamp = currentTicket.toTimestamp(SystemInfo.getStatsCounterD());
                    cs = new CellSnapshot(currentTimestamp, roamingState, cellInfo, cellLocation);
                }
                if (currentTicket.getPhase() != CallPhase.UNKNOWN) {
                    if (currentTicket.getPhase() == CallPhase.PRECALL) {
                        currentTicket.getPreCall().addSample(cs);
                    }
                    if (currentTicket.getPhase() == CallPhase.INCALL) {
                        currentTicket.getInCall().addSample(cs);
                    }
                }
                // Add new cell info to postcall ticket
                CellSnapshot ds = null;
                for (Long tsPostCallStart : postCallTickets.keySet()) {
                    CallRecord ticket = postCallTickets.get(tsPostCallStart);
                    if (ticket.getPhase() == CallPhase.POSTCALL) {
                        long pcEt = ticket.toTimestamp(SystemInfo.getStatsCounterD());
                        ds = new CellSnapshot(pcEt, roamingState, cellInfo, cellLocation);
                        ticket.getPostCall().addSample(ds);
                    }
                }
                processPostCallTickets();
            }
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
        }
    }

    @Override
    public void onCellInfoChanged(com.tm.cell.CellSnapshot cellInfo) {
    }

    @Override
    public void onSignalStrengthChanged(SignalInfo info) {
        try {
            synchronized (cellLock) {
                // Kept for later snapshots and phase openings. It is pushed into the in-call radio
                // history only while a call is active.
                cellLocation = info;
                if (currentTicket.getPhase() == CallPhase.INCALL) {
                    currentTicket.getInCall().getRadioHistory().setSignalInfo(cellLocation);
                }
            }
            processPostCallTickets();
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
        }
    }

    /**
     * Sets the MRAB flag on the active phase of the current ticket and on every waiting post-call
     * ticket. The flag appears as MRAB{1} in the output.
     */
    public void refreshTickets() {
        try {
            if (currentTicket != null) {
                if (currentTicket.getPhase() == CallPhase.PRECALL
                        && currentTicket.getPreCall() != null) {
                    currentTicket.getPreCall().setMrab(true);
                }
                if (currentTicket.getPhase() == CallPhase.INCALL
                        && currentTicket.getInCall() != null) {
                    currentTicket.getInCall().setMrab(true);
                }
            }
            if (postCallTickets != null) {
                for (Long tsPostCallStart : postCallTickets.keySet()) {
                    CallRecord ticket = postCallTickets.get(tsPostCallStart);
                    if (ticket.getPhase() == CallPhase.POSTCALL && ticket.getPostCall() != null) {
                        ticket.getPostCall().setMrab(true);
                    }
                }
            }
            processPostCallTickets();
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
        }
    }

    /**
     * Attaches a new phase to the current ticket, with traffic totals, cell samples and network
     * type taken now. Each call registers telecomManager; the matching unregister happens when
     * post-call tickets reach one minute.
     */
    private void openPhase(CallPhase phase, String phoneNumber) {
        telecomManager.register();

        List<CellSnapshot> samples = buildCallSamples();
        long rxBytes = TrafficStats.getMobileRxBytes();
        long txBytes = TrafficStats.getMobileTxBytes();
        StringBuilder networkName = networkInfo.getCellInfo();
        int cellInfoCount = networkInfo.getCellInfoCount();

        //TODO - separate closing of pre/in-call and opening of post call into two different methods
        switch (phase) {
            case PRECALL: {
                PreCallTicket preTicket = new PreCallTicket(rxBytes, txBytes, samples, phoneNumber, networkType, networkName, cellInfoCount);
                currentTicket.setPreCall(preTicket);
                CoreMediator.getInstance().getLocationTracker().addAudioModeListener((AudioModeListener)this);
                break;
            }
            case INCALL: {
                InCallTicket inTicket = new InCallTicket(rxBytes, txBytes, samples, networkType, networkName, cellInfoCount);
                currentTicket.setInCall(inTicket);
                currentTicket.getInCall().getRadioHistory().setSignalInfo(cellLocation);
                CoreMediator.getInstance().getLocationTracker().addAudioModeListener((AudioModeListener)this);
                break;
            }
            case POSTCALL: {
                PostCallTicket postTicket = new PostCallTicket(rxBytes, txBytes, samples, networkType, networkName, cellInfoCount);
                currentTicket.setPostCall(postTicket);
                CoreMediator.getInstance().getLocationTracker().removeAudioModeListener((AudioModeListener)this);
                break;
            }
        }
        // The phase is switched only after the phase object is attached, so later getPhase checks
        // find it present.
        currentTicket.setPhase(phase);

        // restart scanning when a call is ringing or active
        if ((phase == CallPhase.PRECALL) || (phase == CallPhase.INCALL)) {
            CoreMediator.getInstance().restartScanner();
        }
    }


    /**
     * Get the current list of neighbouring cells.
     *
     * @return the cells reported by the service trace, an empty list if no service trace is available
     */
    private List<com.tm.cell.CellSnapshot> getCellInfoList() {
        List<com.tm.cell.CellSnapshot> cellList = new ArrayList<>();
        // The local shadows the eventListener field and reads the engine from CoreMediator
        // instead.
        TraceMonitor eventListener = CoreMediator.getEngine();
        if (eventListener != null) {
            CellInfoCache serviceTrace = eventListener.getServiceTrace();
            if (serviceTrace != null) {
                cellList = serviceTrace.getCells();
            }
        }
        return cellList;
    }

    /**
     * All samples share one timestamp taken at the phase start. With no neighbour cells, a single
     * sample from the phone state is used; with neither source, the list is empty.
     */
    private List<CellSnapshot> buildCallSamples() {
        long startTime = currentTicket.toTimestamp(SystemInfo.getStatsCounterD());
        boolean roamingState = ConnectivityUtil.isRoaming();

        List<CellSnapshot> samples = new ArrayList<CellSnapshot>();
        List<com.tm.cell.CellSnapshot> tmCellInfo = getCellInfoList();
        if (tmCellInfo == null || tmCellInfo.isEmpty()) {
            // fall back to the cell of the phone state
            if (phoneState != null) {
                CellData rci = CoreMediator.getCellData(phoneState);
                samples.add(new CellSnapshot(startTime, roamingState, rci, cellLocation));
            }
        } else {
            for (com.tm.cell.CellSnapshot it : tmCellInfo) {
                samples.add(new CellSnapshot(startTime, roamingState, it.getCellData(), it.getSignalInfo()));
            }
        }

        return samples;
    }

    /**
     * Written only when calls are enabled, under the tag "CaTv2".
     */
    private void logCallTicket(CallRecord ticket) {
        FeatureFlags pp = CoreMediator.getPermissions();
        if (pp.isCallsEnabled()) {
            StringBuilder sb = new StringBuilder();
            ticket.appendTo(sb, callRecorder.getSnapshot());

            // only for CatV2
            CoreMediator cm = CoreMediator.getInstance();
            cm.addTraceRecord(getTag(), sb.toString());
        }
    }

    /**
     * Like logCallTicket, but writes the recorder data at the given timestamp, followed by the
     * call info.
     */
    private void logCallTicketAt(long timestamp, CallRecord ticket) {
        FeatureFlags pp = CoreMediator.getPermissions();
        if (pp.isCallsEnabled()) {
            StringBuilder sb = new StringBuilder();
            callRecorder.appendTo(sb, timestamp);
            ticket.appendCallInfo(sb);

            // only for CatV2
            CoreMediator cm = CoreMediator.getInstance();
            cm.addTraceRecord(getTag(), sb.toString());
        }
    }

    @Override
    public String getVersion() {
        return tag;
    }

    @Override
    public TextAppender getFormatter() {
        return null;
    }

    @Override
    public String getTag() {
        return "CaTv2";
    }

    /**
     * A timeSpanToPreviousCall of -1 means there was no previous call, and no event is posted.
     */
    private void reportRedial(int durationPreviousCall, int timeSpanToPreviousCall) {
        String TAG_ON_REDIALING = "TAG_ON_REDIALING";
        Logger.debug(TAG_ON_REDIALING, "Call duration previous call: " + durationPreviousCall + " Timespan to previous call: " + timeSpanToPreviousCall);
        if (timeSpanToPreviousCall == -1) {
            Logger.debug(TAG_ON_REDIALING, "There was no redialing call. RETURN!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("CALL_DUR", durationPreviousCall);
        bundle.putInt("CALL_TIMESPAN", timeSpanToPreviousCall);
        EngineEvent event = new EngineEvent(EngineEvent.EventType.REDIALING_EVENT, bundle);
        CoreMediator.getInstance().postEvent(event);
    }

    public void clearPostCallTickets() {
        if (postCallTickets != null)
            postCallTickets.clear();
    }

    /**
     * Returns the finished tickets and empties the list in one step under ticketLock. Never
     * returns null.
     */
    public CallRecord[] takeCompletedTickets() {
        synchronized (ticketLock) {
            if (completedTickets != null) {
                CallRecord[] data = new CallRecord[completedTickets.size()];
                data = completedTickets.toArray(data);
                completedTickets.clear();
                return data;
            }
        }
        return new CallRecord[0];
    }

    private void broadcastCallState(int state) {
        // The state is used as an ordinal, so 0, 1 and 2 must stay in the order of CallStateEvent.
        // Any other value throws ArrayIndexOutOfBoundsException, which the caller reports.
        CallStateEvent event = CallStateEvent.values()[state];
        TraceMonitor eventListener = CoreMediator.getEngine();
        if (eventListener != null && eventListener.getAutoTest() != null) {
            CallTicket t = CallGenerator.getLastTicket();
            eventListener.getAutoTest()
                         .addEvent(new AutoTestEvent(AutoTestEvent.EventType.CALL_STATE_CHANGED, SystemInfo.getCurrentTimestamp(), event.toString(), t));
        }
    }

    private void sendRilEvents(CallTraceRecord ctr) {
        if (ctr == null) return;

        TraceMonitor eventListener = CoreMediator.getEngine();
        if (eventListener != null && eventListener.getAutoTest() != null) {
            // Connect and alert times are optional independently; each is sent only when present.
            Long connect = ctr.getConnectTime();
            Long alert = ctr.getAlertTime();
            CallTicket t = CallGenerator.getLastTicket();
            if (connect != null)
                eventListener.getAutoTest()
                             .addEvent(new AutoTestEvent(AutoTestEvent.EventType.CALL_RIL_CONNECT, connect, t));
            if (alert != null)
                eventListener.getAutoTest()
                             .addEvent(new AutoTestEvent(AutoTestEvent.EventType.CALL_RIL_ALERT, alert, t));
        }
    }

    /**
     * The recorder and the call log are both read before being appended.
     */
    public void dumpState(StringBuilder sb) {
        callRecorder.readRecords();
        callRecorder.appendTo(sb, SystemInfo.getCurrentTimestamp());
        callLogReader.update(false);
        callLogReader.appendTo(sb, null);
    }

    public void triggerCallRecorder() {
        callRecorder.refresh();
    }

    /**
     * Ordinals must match EXTRA_STATE_UNKNOWN, EXTRA_STATE_RINGING and EXTRA_STATE_OFFHOOK (0, 1,
     * 2).
     */
    enum CallStateEvent {
        CALL_STATE_IDLE,
        CALL_STATE_RINGING,
        CALL_STATE_OFFHOOK
    }

    /**
     * UNKNOWN marks a ticket with no phase opened yet. CLOSED is set by closeTicket.
     */
    enum CallPhase {
        UNKNOWN(-1),
        PRECALL(0),
        INCALL(1),
        POSTCALL(2),
        CLOSED(3);

        private final int code;

        CallPhase(final int code) {
            this.code = code;
        }
    }
}
