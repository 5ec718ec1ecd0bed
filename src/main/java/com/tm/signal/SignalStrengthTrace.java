/*
 * Keeps signal strength histograms per service state, plus a time-weighted quality score, and
 * turns them into rows for the database. recordSample files each sample's duration in seconds
 * under its dBm value, in the histogram for its network name. It adds the same seconds, weighted
 * by a logistic of the dBm, to running score and time sums. Every two hours a Handler message
 * clears the live histograms and reseeds the sums from the last two days of stored data. Saving
 * runs isReady to fill histogramList, writeToDb to purge rows older than five days and save, then
 * commit to empty the list.
 */
package com.tm.signal;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;
import com.tm.util.DataStore;
import com.tm.util.DbSerializable;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SignalStrengthTrace implements Handler.Callback, DbSerializable {
    private static final String TAG = "RO.SignalStrengthTrace";
    private static final String STATE_MOBILE_GSM = "mobile GSM";
    private static final String STATE_MOBILE_LTE = "mobile LTE";
    private static final String STATE_WIFI_LTE = "wifi LTE";
    private static final String STATE_WIFI_GSM = "wifi GSM";
    private static final String STATE_OFF = "off";

    private static SignalStrengthTrace instance;

    /**
     * Built with this as its callback and no Looper argument, so it uses the Looper of the thread
     * that first calls getInstance; the periodic reset runs there.
     */
    private final Handler handler = new Handler(this);
    private static final long PERIOD = 2 * 60 * 60 * 1000; // logging interval in ms (2 hours)
    private static final long CLR_DURATION = 24L * 60 * 60 * 1000; // one day in ms

    /**
     * Loaded from the store on each reset and used only to seed the sums; histograms holds just
     * the samples recorded since the last reset.
     */
    private HashMap<String, SignalHistogram> restoredHistograms;
    private HashMap<String, SignalHistogram> histograms;
    /**
     * Per state, the sum of seconds times logistic weight and the sum of seconds; getQoncAverage
     * divides the first total by the second.
     */
    private HashMap<String, Double> qoncByState;
    private HashMap<String, Double> timeByState;
    @NonNull
    private List<SignalTraceEntry> histogramList;

    /**
     * Calibration pairs per state, used as the two logistic coefficients; recordSample drops any
     * state missing from either map.
     */
    private HashMap<String, Double> defaultOffsets;
    private HashMap<String, Double> defaultSlopes;
    /**
     * Static; when set, it receives the new average after every recorded sample.
     */
    private static QoncListener listener;

    public interface QoncListener {
        void onQoncValue(Double qonc);
    }

    private SignalStrengthTrace() {
        histogramList = new ArrayList<>();
        defaultOffsets = new HashMap<>(5);
        defaultOffsets.put(STATE_MOBILE_GSM, -0.2);
        defaultOffsets.put(STATE_MOBILE_LTE, -0.17);
        defaultOffsets.put(STATE_WIFI_GSM, -0.2);
        defaultOffsets.put(STATE_WIFI_LTE, -0.17);
        defaultOffsets.put(STATE_OFF, (double) 0);

        defaultSlopes = new HashMap<>(5);
        defaultSlopes.put(STATE_MOBILE_GSM, -19d);
        defaultSlopes.put(STATE_MOBILE_LTE, -18d);
        defaultSlopes.put(STATE_WIFI_GSM, -19d);
        defaultSlopes.put(STATE_WIFI_LTE, -18d);
        defaultSlopes.put(STATE_OFF, (double) 0);

        restoredHistograms = new HashMap<>(3);
        histograms = new HashMap<>(3);
        resetState();
        handler.sendEmptyMessageDelayed(0, PERIOD);
    }

    /**
     * Each reset schedules the next one two hours later; returning false lets the Handler run its
     * own handleMessage as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            // message 0 periodically resets the collected state
            if (msg.what == 0) {
                resetState();
                handler.sendEmptyMessageDelayed(0, PERIOD);
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return false;
    }

    /**
     * Rebuilds histogramList with one row per dBm bucket, stamped with the current time, coded 1
     * mobile GSM, 2 mobile LTE, 3 wifi GSM, 4 wifi LTE and 0 for any other key; it always reports
     * ready, even when the list is empty.
     */
    @Override
    public boolean isReady() {
        int aggType;
        int histoCount;
        histogramList.clear();
        Set<String> aggKeys = histograms.keySet();
        if (aggKeys != null)
            for (String aggKey : aggKeys) {
                switch (aggKey) {
                    case STATE_MOBILE_GSM:
                        aggType = 1;
                        break;
                    case STATE_MOBILE_LTE:
                        aggType = 2;
                        break;
                    case STATE_WIFI_GSM:
                        aggType = 3;
                        break;
                    case STATE_WIFI_LTE:
                        aggType = 4;
                        break;
                    default: // for "off"
                        aggType = 0;
                        break;
                }
                Set<Integer> countKeys = histograms.get(aggKey).counts.keySet();
                if (countKeys != null) {
                    for (Integer countKey : countKeys) {
                        histoCount = histograms.get(aggKey).counts.get(countKey);

                        SignalTraceEntry s = new SignalTraceEntry(SystemInfo.getCurrentTimestamp(), aggType, countKey,
                                histoCount);

                        histogramList.add(s);
                    }
                }
            }

        return true;
    }

    /**
     * Drops only the handed-over rows; the live histograms stay until the next reset or clear().
     */
    @Override
    public void commit() {
        histogramList.clear();
    }

    /**
     * The first call creates the instance and so starts the two-hour reset cycle.
     */
    public static SignalStrengthTrace getInstance() {
        if (instance == null) instance = new SignalStrengthTrace();
        return instance;
    }

    /**
     * The sums are recreated at zero for all five states, then overwritten for each restored
     * state.
     */
    private void resetState() {
        restoredHistograms.clear();
        histograms.clear();
        restoreFrom(CoreMediator.getUtilities());

        qoncByState = new HashMap<>(5);
        qoncByState.put(STATE_MOBILE_GSM, 0.0);
        qoncByState.put(STATE_MOBILE_LTE, 0.0);
        qoncByState.put(STATE_WIFI_GSM, 0.0);
        qoncByState.put(STATE_WIFI_LTE, 0.0);
        qoncByState.put(STATE_OFF, 0.0);

        timeByState = new HashMap<>(5);
        timeByState.put(STATE_MOBILE_GSM, 0.0);
        timeByState.put(STATE_MOBILE_LTE, 0.0);
        timeByState.put(STATE_WIFI_GSM, 0.0);
        timeByState.put(STATE_WIFI_LTE, 0.0);
        timeByState.put(STATE_OFF, 0.0);

        updateHistogramValues();
    }

    /**
     * For each restored state, sums the seconds of all buckets and the seconds times logistic(dBm,
     * offset, slope). Example: 60 s of mobile GSM at -90 dBm gives -0.2 × -90 - 19 = -1 and a
     * weight of 1/(1+e^-1) ≈ 0.731, so it adds about 43.9 to the score and 60 to the time.
     */
    private void updateHistogramValues() {
        if (restoredHistograms != null && !restoredHistograms.isEmpty()) {
            Set<String> histoKeys = restoredHistograms.keySet();
            if (histoKeys != null)
                for (String histoKey : histoKeys) {

                    Double accuracySum = 0d, timeSum = 0d;
                    Logger.log(TAG, "Full histogram on service state: " + histoKey);

                    double offset = defaultOffsets.get(histoKey);
                    double slope = defaultSlopes.get(histoKey);

                    Set<Integer> countKeys = restoredHistograms.get(histoKey).counts.keySet();
                    if (countKeys != null) {
                        for (Integer countKey : countKeys) {
                            int secondsPerLevel = restoredHistograms.get(histoKey).counts.get(countKey);
                            timeSum += secondsPerLevel;

                            Double qoncCounter = histoKey.equals(STATE_OFF) ? 0.0
                                    : secondsPerLevel * logistic(countKey, offset, slope);
                            accuracySum += qoncCounter;

                            Logger.log(TAG, "SignalLevel " + countKey + " [dBm] occurs " + secondsPerLevel + " [s].");
                        }
                    }

                    qoncByState.put(histoKey, accuracySum);
                    timeByState.put(histoKey, timeSum);
                }
        }
    }

    /**
     * Samples without a signal are ignored; repeated samples at the same dBm add their seconds to
     * one bucket.
     */
    void recordSample(SignalHistogramElement sample) {
        if (sample != null && sample.getSignal() != null) {
            String order = sample.getNetworkName();

            /*
             * Only states with calibration values are recorded.
             */
            if (!defaultOffsets.containsKey(order) || !defaultSlopes.containsKey(order)) return;

            int stateWeight = sample.getDurationSeconds();
            int bucketIndex = sample.getSignal().getDbm();
            accumulate(order, stateWeight, bucketIndex, defaultOffsets.get(order), defaultSlopes.get(order));
            SignalHistogram histogram = histograms.get(order);

            if (histogram == null) {
                SignalHistogram signalHistogram = new SignalHistogram();
                signalHistogram.addCount(bucketIndex, stateWeight, (long) 0);
                histograms.put(order, signalHistogram);
            } else {
                histogram.addCount(bucketIndex, stateWeight, (long) 0);
            }
            if (listener != null) {
                listener.onQoncValue(getQoncAverage());
            }
        }
    }

    /**
     * Off time still adds to the time sum but never to the score; a state absent from the sum maps
     * changes nothing.
     */
    private void accumulate(String serviceState, double dt, int dbmKey, double calibSlope, double calibConstant) {
        Double currQoNC = qoncByState.get(serviceState);
        if (currQoNC != null && !serviceState.equals(STATE_OFF)) {
            qoncByState.put(serviceState, currQoNC + (dt * logistic(dbmKey, calibSlope, calibConstant)));
        }
        Double currTime = timeByState.get(serviceState);
        if (currTime != null) {
            timeByState.put(serviceState, currTime + dt);
        }
    }

    /**
     * Computes 1/(1+exp(a·dBm + b)), always between 0 and 1. With a = -0.2 and b = -19, -70 dBm
     * gives exp(-5), a weight of about 0.993, and -110 dBm gives exp(3), a weight of about 0.047.
     */
    private double logistic(int dbmKey, double calibSlope, double calibConstant) {
        return 1 / (1 + Math.exp(calibSlope * dbmKey + calibConstant));
    }

    /**
     * Returns 100 × total score / total time, so 43.86 over 60 s gives 73.1. It stays 0 below 1e-5
     * s. It returns -99 when all time is off time and the score is zero, which includes the case
     * of no time at all.
     */
    public Double getQoncAverage() {
        Double factorQonc = 100.0;
        Double qonc = 0.0;
        Double qoncSum = 0.0;
        Double timeSum = 0.0;
        Set<String> qoncKeys = timeByState.keySet();
        if (qoncKeys != null) {
            for (String qoncKey : qoncKeys) {
                Logger.log(TAG, "Transmission mode: " + qoncKey + "|| QoNC: " + qoncByState.get(qoncKey) + "|| Time: "
                        + timeByState.get(qoncKey));
                qoncSum += qoncByState.get(qoncKey);
                timeSum += timeByState.get(qoncKey);
            }
        }

        if (timeSum > 1e-5) qonc = factorQonc * qoncSum / timeSum;
        if (timeSum.doubleValue() == timeByState.get(STATE_OFF).doubleValue() && qoncSum == 0) qonc = -99.0;

        return qonc;
    }

    /**
     * Does nothing unless isReady produced rows.
     */
    @Override
    public void writeToDb(@NonNull DataStore store) throws Exception {

        if (histogramList.size() > 0) {
            purgeOld(store);
            store.saveSignalStrengths(histogramList);
        }
    }

    /**
     * Loads rows from the last two days. A failure is reported and logged rather than thrown, so a
     * reset still completes.
     */
    private void restoreFrom(DataStore store) {
        final long restoreDuration = CLR_DURATION * 2;
        long minTransmitTimestamp = SystemInfo.getCurrentTimestamp() - restoreDuration;
        try {
            store.loadSignalStrengths(restoredHistograms, minTransmitTimestamp);
        } catch (Exception e) {
            CoreMediator.reportException(e);
            Logger.logException(TAG, e, "restore from database: SignalStrengthTrace");
        }
    }

    private void purgeOld(DataStore store) {
        long oldestDate = SystemInfo.getCurrentTimestamp() - CLR_DURATION * 5;
        try {
            store.deleteSignalStrengthsBefore(oldestDate);
        } catch (Exception e) {
            CoreMediator.reportException(e);
            Logger.logException(TAG, e, "clear SignalStrengthTrace database");
        }
    }

    /**
     * Leaves the score and time sums untouched, so getQoncAverage keeps its value.
     */
    public void clear() {
        histogramList.clear();
        if (histograms != null) {
            histograms.clear();
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
