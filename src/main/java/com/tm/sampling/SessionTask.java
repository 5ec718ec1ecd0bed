package com.tm.sampling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Summarizes one session's samples off the tracker thread. analyze() fills the fields, and
 * SessionReporter reads them afterwards.
 */
public class SessionTask implements Runnable {
    int peakNetworkType, screenState, screenOffCount;
    int totalRxKb, totalTxKb;
    int rxBitrate, txBitrate;
    int uid, importance;
    int uidRxKb, uidTxKb;
    int uidRxBitrate, uidTxBitrate;
    TreeSet<Integer> topBitrates;

    SampleSnapshot firstSample;
    SampleSnapshot lastSample;

    private List<SampleSnapshot> samples = new ArrayList<>();
    private String key;

    SessionTask(List<SampleSnapshot> samples, String key) {
        // -1 marks a value that was not set. The reporter writes the UID columns only when uid >
        // -1.
        this.peakNetworkType = -1;
        this.screenState = -1;
        this.screenOffCount = 0;
        this.uid = -1;
        this.importance = -1;
        this.topBitrates = new TreeSet<>();
        this.samples = samples;
        this.key = key;
    }

    /**
     * Analyzes the session and, if it qualifies, hands the summary to the reporter.
     */
    @Override
    public void run() {
        if (analyze(samples)) {
            new SessionReporter(this, key).report();
        }
    }

    /**
     * Extracts all the relevant information from the session and returns whether
     * the session should be reported.
     */
    boolean analyze(List<SampleSnapshot> samples) {
        //samples validation
        if (samples == null || samples.isEmpty()) {
            return false;
        }

        // Only the first and last samples carry appSamples. SessionTracker fills them when a
        // session starts and when it is flushed.
        firstSample = samples.get(0);
        lastSample = samples.get(samples.size() - 1);

        //validate the session length
        if (!isSpanLongEnough(firstSample, lastSample)) {
            return false;
        }

        // pick the features that shape this session
        setScreenState(firstSample);
        // These steps must run first. detectUidSpike reads peakNetworkType and the totals that
        // computeRates sets.
        computePeakSignal(samples);
        computeRates(firstSample, lastSample);
        computeTopBitrates(5);

        // uid is stored before the spike check, which may overwrite it with -1 or -2.
        uid = findTopUid(firstSample.appSamples, lastSample.appSamples);
        return detectUidSpike(firstSample, lastSample, uid);
    }

    /**
     * Checks whether the top UID dominates the session traffic and stores its counters.
     */
    private boolean detectUidSpike(SampleSnapshot firstSample, SampleSnapshot lastSample, int uid) {
        //Only add top UID if both first and last samples have saved information for it
        if (firstSample.appSamples.containsKey(uid) && lastSample.appSamples.containsKey(uid)) {
            // The byte difference is divided by 1000 in long math, then cast. For
            // example, 2,500,000 bytes gives 2500 KB.
            uidRxKb = (int) ((lastSample.appSamples.get(uid).rxBytes - firstSample.appSamples.get(uid).rxBytes) / 1000);
            uidTxKb = (int) ((lastSample.appSamples.get(uid).txBytes - firstSample.appSamples.get(uid).txBytes) / 1000);

            // we require a > 70% contribution from a single process
            long span = lastSample.timestamp - firstSample.timestamp;
            // The 70% share is tested in integer math. With a total of 1000 KB, the UID needs more
            // than 700 KB. upload holds when received traffic dominates. When rx equals tx, both
            // flags are false.
            boolean upload = totalRxKb > totalTxKb && uidRxKb * 10 > totalRxKb * 7;
            boolean download = totalRxKb < totalTxKb && uidTxKb * 10 > totalTxKb * 7;

            if (upload || download) {
                importance = firstSample.appSamples.get(uid).importance;
                // Bytes * 8 / ms is bits per millisecond. For example, 250,000 bytes over 2000 ms
                // gives 1000. span is above 2000, so it is never zero.
                uidRxBitrate = (int) ((lastSample.appSamples.get(uid).rxBytes - firstSample.appSamples.get(uid).rxBytes) * 8 / span);
                uidTxBitrate = (int) ((lastSample.appSamples.get(uid).txBytes - firstSample.appSamples.get(uid).txBytes) * 8 / span);
                return true;
            } else {
                // Both -1 and -2 fail the reporter's uid > -1 check, so the UID columns are left
                // out. With -2 the session is still reported, and screenOffCount is raised by 4.
                this.uid = -1;
                if (peakNetworkType == android.telephony.TelephonyManager.NETWORK_TYPE_UMTS) {
                    this.uid = -2;
                    screenOffCount += 4;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Computes the rx and tx totals and rates for the session.
     */
    private void computeRates(SampleSnapshot firstSample, SampleSnapshot lastSample) {
        // the session length is always > 2 s thanks to the check in isSpanLongEnough()
        long span = lastSample.timestamp - firstSample.timestamp;
        // The byte difference is divided in long math, then cast.
        totalRxKb = (int) ((lastSample.rxBytes - firstSample.rxBytes) / 1000);
        totalTxKb = (int) ((lastSample.txBytes - firstSample.txBytes) / 1000);
        rxBitrate = (int) (((lastSample.rxBytes - firstSample.rxBytes) * 8) / span);
        txBitrate = (int) (((lastSample.txBytes - firstSample.txBytes) * 8) / span);
    }

    /**
     * Checks whether the length of the session is long enough.
     */
    // check the length of the session
    boolean isSpanLongEnough(SampleSnapshot firstSample, SampleSnapshot lastSample) {
        // A session qualifies only if the first timestamp is non-zero, both endpoints hold at
        // least one UID sample, and it lasts strictly more than 2000 ms.
        if (firstSample != null && lastSample != null) {
            if (firstSample.timestamp == 0) {
                return false;
            }
            if (firstSample.appSamples.isEmpty() || lastSample.appSamples.isEmpty()) {
                return false;
            }
            long span = lastSample.timestamp - firstSample.timestamp;
            if (span > 2000) {
                return true;
            }
        } else return false;

        return false;
    }

    /**
     * Checks the screen state and increases the screen off count value if the screen is off.
     */
    void setScreenState(SampleSnapshot firstSample) {
        // A null screen state maps to -1, true to 1 and false to 0. Only the first sample is
        // checked.
        screenState = firstSample.cached == null ? -1 : firstSample.cached ? 1 : 0;
        if (screenState == 0) {
            screenOffCount++;
        }
    }

    /**
     * Stores the highest index value of the session's samples.
     */
    void computePeakSignal(List<SampleSnapshot> samples) {
        if (samples == null || samples.isEmpty()) {
            return;
        }

        // Seeding with the first value keeps the maximum correct even if every index is negative.
        peakNetworkType = samples.get(0).index;
        for (SampleSnapshot s : samples) {
            if (s.index > peakNetworkType) {
                peakNetworkType = s.index;
            }
        }
    }

    /**
     * Returns the top UID or -1 if it doesn't exist.
     */
    int findTopUid(HashMap<Integer, UidSample> first, HashMap<Integer, UidSample> last) {
        // -1 means no top UID, and detectUidSpike then rejects the session.
        if (first == null || first.isEmpty() || last == null || last.isEmpty()) {
            return -1;
        }

        int uid1 = -1;
        long byteCount = 0;
        // Only UIDs present in both maps count. Each UID is ranked by its dominant direction, and
        // a tie between rx and tx counts as upload. byteCount starts at 0, so a UID needs a
        // positive delta to win. Equal deltas keep whichever UID HashMap iteration reaches first.
        for (Map.Entry<Integer, UidSample> uidSample : first.entrySet()) {
            if (last.containsKey(uidSample.getKey())) {
                UidSample u = last.get(uidSample.getKey());
                long downloaded = u.rxBytes - uidSample.getValue().rxBytes;
                long uploaded = u.txBytes - uidSample.getValue().txBytes;

                if (downloaded > uploaded && downloaded > byteCount) {
                    uid1 = uidSample.getValue().uid;
                    byteCount = downloaded;
                } else if (downloaded <= uploaded && uploaded > byteCount) {
                    uid1 = uidSample.getValue().uid;
                    byteCount = uploaded;
                }
            }
        }

        return uid1;
    }

    /**
     * Keeps the n highest bitrates measured between consecutive samples.
     */
    void computeTopBitrates(int n) {
        if (n <= 0 || samples == null || samples.isEmpty()) return;

        SampleSnapshot left = samples.get(0), right = samples.get(samples.size() - 1);
        // One direction is chosen for the whole session, so every interval reads the same counter.
        boolean downlink = right.rxBytes - left.rxBytes > right.txBytes - left.txBytes;

        // compute the bitrate between each pair of consecutive samples
        TreeSet<Integer> bitrates = new TreeSet<>();
        for (int i = 1; i < samples.size(); i++) {
            int rate = computeBitrate(samples.get(i - 1), samples.get(i), downlink);
            // The TreeSet drops duplicate rates, so fewer than n values can remain.
            bitrates.add(rate);
        }

        // save the top n bitrates
        while (bitrates.size() > n) {
            // pollFirst removes the smallest rate, leaving the n largest.
            bitrates.pollFirst();
        }

        this.topBitrates = bitrates;
    }

    /**
     * Computes the bitrate between two samples.
     */
    int computeBitrate(SampleSnapshot a, SampleSnapshot b, boolean rx) {
        long span = b.timestamp - a.timestamp;
        // Equal or reversed timestamps give 0 rather than a division by zero. The reporter omits
        // rates of 0 or less.
        if (span <= 0) {
            return 0;
        }

        long bytes = rx ? b.rxBytes - a.rxBytes : b.txBytes - a.txBytes;
        return (int) (bytes * 8 / span);
    }
}
