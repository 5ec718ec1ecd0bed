/*
 * Keeps a per-cell histogram of time spent at each signal level, split by whether the active
 * connection is mobile, Wi-Fi or neither, and counts how often each cell is entered. startListener
 * registers this object for signal strength callbacks. Every callback credits the seconds since
 * the previous one to the previous reading's level, under the current cell hash, in the map chosen
 * by the connection type. toSeverMesssage serialises all four maps into a brace-delimited message,
 * writes it to a file through storeServerMessage and then clears the maps, so each message covers
 * the interval since the last clear. The lock flag stops callbacks from crediting while
 * clearHistogram runs.
 */
package com.tm.signal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.monitoring.TMCoreMediator;
import com.tm.tracing.Trace;
import com.tm.util.CellLocation_MCCMNC;
import com.tm.util.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 *         Builds a signal strength histogram
 */
public class SignalStrengthHistogram extends PhoneStateListener {
    private static final String TAG = "RO.SignalStrength";
    private final SimpleDateFormat df = new SimpleDateFormat(
            "MM.dd.yyy HH:mm:ss.SSS");
    protected Trace mTrace;
    /**
     * Set only during clearHistogram; while it is true, callbacks still move the baseline but
     * credit nothing.
     */
    protected boolean lock = false;
    /**
     * Set for the duration of one callback; a callback arriving while it is set is ignored
     * entirely, including the baseline update.
     */
    protected boolean listener_lock = false;
    /**
     * Time in ms of the previous accepted callback; 0 means there is no baseline yet.
     */
    protected long dtSignalStrength_last = 0;
    protected SignalStrength mSignalStrength_last = null;
    /**
     * Start of the current aggregation period, reset by clearHistogram.
     */
    protected Date dtAggStart = new Date();
    /**
     * Hash of the cell last credited; it is empty after construction and after each clear, so the
     * first credited cell always counts as an entry.
     */
    protected String mLastCell = "";
    protected ConnectivityManager mConnectivityManager;
    protected TelephonyManager mTelephonyManager;
    /**
     * Cell hash to level tally, used while the active network is mobile.
     */
    protected HashMap<String, SignalExposureTime> CellsMobile = new HashMap<String, SignalExposureTime>(
            10);
    protected HashMap<String, SignalExposureTime> CellsWifi = new HashMap<String, SignalExposureTime>(
            10);
    /**
     * Used when there is no active network, or when it is neither mobile nor Wi-Fi.
     */
    protected HashMap<String, SignalExposureTime> CellsOff = new HashMap<String, SignalExposureTime>(
            10);
    /**
     * Cell hash to the number of times the credited cell changed to this one.
     */
    protected HashMap<String, Integer> CellsNew = new HashMap<String, Integer>(
            10);
    private final static boolean bLog = false;

    /**
     * Clearing the baseline means time spent while the listener was stopped is never credited to
     * any level.
     */
    private void openDump() {
        dtSignalStrength_last = 0;
        mSignalStrength_last = null;
    }

    private void closeDump() {
        dtSignalStrength_last = 0;
        mSignalStrength_last = null;
    }

    public SignalStrengthHistogram() {

        // Both managers are looked up once here and reused by every callback.
        mConnectivityManager = (ConnectivityManager) TMCoreMediator.getAppContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        mTelephonyManager = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void startListener() {
        LOG.dd(TAG, "start listener");
        // The telephony service delivers onSignalStrengthsChanged to this object until
        // stopListener passes LISTEN_NONE.
        mTelephonyManager.listen(this, LISTEN_SIGNAL_STRENGTHS);
        openDump();
    }

    public void stopListener() {
        LOG.dd(TAG, "stop listener");
        mTelephonyManager.listen(this, LISTEN_NONE);
        closeDump();
    }

    public long getLastSnapshotTime() {
        return dtSignalStrength_last;
    }

    public SignalStrength getLastSignalStrength() {
        return mSignalStrength_last;
    }

    public String getLastCell() {
        return mLastCell;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength _signalStrength) {
        long dtSignalStrength = System.currentTimeMillis();

        String network = "";
        SignalExposureTime c = null;

        // Null readings are ignored and leave the baseline as it was.
        if (listener_lock == false && _signalStrength != null) {
            try {
                listener_lock = true;

                // Get the current RSSI value (in dBm or asu)
                int iSig;
                // GSM readings give the plain GSM value and others give the EVDO dBm, so both
                // kinds share the tally's key space.
                if (_signalStrength.isGsm())
                    iSig = _signalStrength.getGsmSignalStrength();
                else
                    iSig = _signalStrength.getEvdoDbm();

                // A null NetworkInfo (no active connection) leaves network empty, which routes the
                // credit to CellsOff.
                NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
                if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE)
                    network = "mobile";
                else if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI)
                    network = "wifi";

                // The first callback after startListener only sets the baseline. Each later one
                // credits the elapsed time to the previous reading's level.
                if (mSignalStrength_last != null && dtSignalStrength_last > 0) {
                    if (!lock) {
                        // Determine the current cell
                        String hash = CellLocation_MCCMNC.hashCurrentCell();

                        // Counts whole seconds elapsed: 5400 ms gives 5. Gaps under 1000 ms add 0
                        // seconds to the level while still creating its entry.
                        int timedelta = (int) (dtSignalStrength - dtSignalStrength_last) / 1000;
                        // The previous reading is credited because the elapsed time was spent at
                        // that level; the new reading only becomes the baseline below.
                        iSig = mSignalStrength_last.isGsm() ? mSignalStrength_last.getGsmSignalStrength() : mSignalStrength_last.getEvdoDbm();

                        // Insert new entry...
                        if (network.equals("mobile")) {
                            // The first visit to a cell in this period creates its tally; later
                            // visits accumulate into it.
                            c = CellsMobile.get(hash);
                            if (c == null) {
                                SignalExposureTime signalExp = new SignalExposureTime();
                                signalExp.add(iSig, timedelta, dtSignalStrength);
                                CellsMobile.put(hash, signalExp);
                            } else {
                                c.add(iSig, timedelta, dtSignalStrength);
                            }
                        } else if (network.equals("wifi")) {
                            c = CellsWifi.get(hash);
                            if (c == null) {
                                SignalExposureTime signalExp = new SignalExposureTime();
                                signalExp.add(iSig, timedelta, dtSignalStrength);
                                CellsWifi.put(hash, signalExp);
                            } else {
                                c.add(iSig, timedelta, dtSignalStrength);
                            }
                        } else {
                            c = CellsOff.get(hash);
                            if (c == null) {
                                c = new SignalExposureTime();
                                c.add(iSig, timedelta, dtSignalStrength);
                                CellsOff.put(hash, c);
                            } else {
                                c.add(iSig, timedelta, dtSignalStrength);
                            }
                        }

                        // Counts entries into cells: a sequence of credits in cells A, A, B, A
                        // gives A a count of 2 and B a count of 1.
                        if (!hash.equals(mLastCell)) {
                            Integer iTmp;
                            if (CellsNew.containsKey(hash)) {
                                iTmp = CellsNew.get(hash);
                                iTmp++;
                            } else {
                                iTmp = Integer.valueOf(1);
                            }
                            CellsNew.put(hash, iTmp);
                            mLastCell = hash;
                        }
                    }
                }
                // The baseline advances on every accepted callback, including those skipped
                // because of lock, so the time spent during a clear is dropped rather than
                // credited later.
                mSignalStrength_last = _signalStrength;
                dtSignalStrength_last = dtSignalStrength;
            } catch (final Exception e) {
                // The finally block releases listener_lock so later callbacks are not shut out;
                // the baseline stays at the previous reading.
                TMCoreMediator.onException(e);
            } finally {
                listener_lock = false;
            }
        }
    }

    public void dbgDumpHistogram() {

    }

    /**
     * Does not reset the baseline, so the next callback still credits the time since the last
     * reading into the fresh maps.
     */
    protected void clearHistogram() {

        // clear all values
        lock = true;

        CellsMobile.clear();
        CellsWifi.clear();
        CellsOff.clear();
        CellsNew.clear();
        mLastCell = "";
        dtAggStart = new Date();

        LOG.dd(TAG, "Cleared Signal Strength Histogram");
        lock = false;
    }

    private boolean noEntries() {
        return CellsMobile.isEmpty() && CellsWifi.isEmpty() && CellsOff.isEmpty();
    }

    public void toSeverMesssage(StringBuilder _message) {
        // CellsNew gains keys only alongside the other three maps, so checking those three is
        // enough. With nothing recorded, nothing is appended, written or cleared.
        if (noEntries())
            return;

        // Message shape:
        // SIGNALHISTO{version{1.1}CellsMobile{Size{n}{{{hash}tally}...}}CellsWifi{...}CellsOff{...}CellsNew{Size{n}{{{hash}{count}}...}}},
        // where tally is the SignalExposureTime form.
        _message.append("SIGNALHISTO{version{1.1}");

        Set<String> keys = CellsMobile.keySet();
        _message.append("CellsMobile{" + "Size{" + keys.size() + "}{");
        if (keys != null) {
            for (String key : keys) {
                _message.append("{");
                _message.append("{" + key + "}");
                SignalExposureTime time = CellsMobile.get(key);
                time.toSeverMesssage(_message);
                _message.append("}");
            }
        }
        _message.append("}" + "}");

        keys = CellsWifi.keySet();
        _message.append("CellsWifi{" + "Size{" + keys.size() + "}{");
        if (keys != null) {
            for (String key : keys) {
                _message.append("{");
                _message.append("{" + key + "}");
                SignalExposureTime time = CellsWifi.get(key);
                time.toSeverMesssage(_message);
                _message.append("}");
            }
        }
        _message.append("}" + "}");

        keys = CellsOff.keySet();
        _message.append("CellsOff{" + "Size{" + keys.size() + "}{");
        if (keys != null) {
            for (String key : keys) {
                _message.append("{");
                _message.append("{" + key + "}");
                SignalExposureTime time = CellsOff.get(key);
                time.toSeverMesssage(_message);
                _message.append("}");
            }
        }
        _message.append("}" + "}");

        keys = CellsNew.keySet();
        _message.append("CellsNew{" + "Size{" + keys.size() + "}{");
        if (keys != null) {
            for (String key : keys) {
                _message.append("{");
                _message.append("{" + key + "}");
                Integer time = CellsNew.get(key);
                _message.append("{" + time + "}");
                _message.append("}");
            }
        }
        _message.append("}" + "}");
        _message.append("}");
        // Written before clearing. clearHistogram runs even when the file could not be opened, and
        // the period's data then remains only in the caller's StringBuilder.
        storeServerMessage(_message);
        clearHistogram();
    }

    /**
     * Writes the message to a new file on external storage, named with the current time to the
     * second. A second call within the same second replaces that file because the stream is opened
     * without append.
     */
    public static void storeServerMessage(StringBuilder _message) {
        // generate filename
        final Date dumptime = new Date();
        FileOutputStream fstream1;
        PrintWriter pw;
        try {
            SimpleDateFormat df1 = new SimpleDateFormat(
                    "ddMMyyy_HH_mm_ss");

            fstream1 = new FileOutputStream(new File(
                    "/sdcard/rotm/signalstrength_map_toserver_" + df1.format(dumptime)
                            + ".csv"), false);

            pw = new PrintWriter(fstream1);
            LOG.dd(TAG, "Opened signal map to server dump file ");
        } catch (final FileNotFoundException e) {
            // A failure to open is only logged, and the method returns without throwing.
            LOG.dd(TAG, "Could not open signal map to server dump file ");
            return;
        }
        pw.print(_message);
        // Flushing pushes the PrintWriter's buffer into the stream before that stream is closed
        // directly.
        pw.flush();

        try {
            fstream1.close();
            LOG.dd(TAG, "Closed signal map to server dump file");
        } catch (final IOException e) {
            LOG.dd(TAG, "Could not close signal map to server dump file");
        }
    }
}
