/*
 * Groups consecutive samples into sessions and hands each finished one to a SessionTask on its own
 * thread. A sample joins the current session only if it continues it, judged against the previous
 * sample by direction, transfer rate and gap, and by the same connection, network name, roaming,
 * screen and network-type values. Any mismatch flushes the session and starts a new one with that
 * sample. UID traffic is captured only for a session's first sample and again for its last one at
 * flush time, which is what SessionTask compares.
 */
package com.tm.sampling;

import java.util.ArrayList;
import java.util.List;

/**
 * detects application usage sessions for periodic sampling
 */
public class SessionTracker {

    /**
     * Stays UNKNOWN until a session has two samples, and is reset to UNKNOWN on each flush.
     */
    enum Direction {UNKNOWN, DOWNLOAD, UPLOAD}

    Direction direction;
    ArrayList<SampleSnapshot> samples;
    private String tag;

    SessionTracker(String tag) {
        this.tag = tag;
        direction = Direction.UNKNOWN;
        samples = new ArrayList<>();
    }

    /**
     * Appends a sample and checks for a session
     */
    public void addSample(SampleSnapshot next) {
        if (samples.isEmpty()) {
            addFirstSample(next);
            return;
        }

        SampleSnapshot prev = samples.get(samples.size() - 1);
        if (direction == Direction.UNKNOWN) {
            direction = detectDirection(next, prev);
        }

        // The direction is fixed by the first pair of samples, so a later pair with the opposite
        // dominant direction also splits the session.
        if (!sameDirection(next, prev, direction) || !isBurstGap(next, prev) ||
                !sameConnection(next, prev) || !sameNetworkName(next, prev) ||
                !sameRoamingState(next, prev) || !sameScreenState(next, prev) ||
                !sameNetworkType(next, prev)) {
            // start a new session
            flushSession();
            addFirstSample(next);
        } else {
            samples.add(next);
        }
    }

    /**
     * Ties go to UPLOAD, so two samples with no traffic between them count as upload.
     */
    private static Direction detectDirection(SampleSnapshot next, SampleSnapshot prev) {
        if (next.rxBytes - prev.rxBytes > next.txBytes - prev.txBytes) {
            return Direction.DOWNLOAD;
        } else {
            return Direction.UPLOAD;
        }
    }

    static boolean sameDirection(SampleSnapshot next, SampleSnapshot prev, Direction lastDirection) {
        return lastDirection == detectDirection(next, prev);
    }

    /**
     * True when the pair is at most 2500 apart and moved more than 1 byte per time unit in integer
     * division: 5000 rx bytes over 2000 gives 2 and continues, while 3000 over 2000 gives 1 and
     * splits. With a zero span, any traffic is enough.
     */
    static boolean isBurstGap(SampleSnapshot next, SampleSnapshot prev) {
        long rx = next.rxBytes - prev.rxBytes;
        long rt = next.txBytes - prev.txBytes;
        long span = next.timestamp - prev.timestamp;

        // try to detect the usage based on the rate of data transfer
        return span <= 2500 && (span == 0 ? (rx > 0 || rt > 0) : (rx / span > 1 || rt / span > 1));
    }

    static boolean sameConnection(SampleSnapshot next, SampleSnapshot prev) {
        // A null value on either side counts as a mismatch and splits the session.
        return next.stats != null && prev.stats != null && prev.stats.equals(next.stats);
    }

    static boolean sameNetworkName(SampleSnapshot next, SampleSnapshot prev) {
        return next.detail != null && prev.detail != null && prev.detail.equals(next.detail);
    }

    static boolean sameRoamingState(SampleSnapshot next, SampleSnapshot prev) {
        return next.active == prev.active;
    }

    static boolean sameScreenState(SampleSnapshot next, SampleSnapshot prev) {
        // Both values must be present, so an unknown screen state always splits.
        return next.cached != null && prev.cached != null && prev.cached == next.cached;
    }

    static boolean sameNetworkType(SampleSnapshot next, SampleSnapshot prev) {
        return next.flag == prev.flag;
    }

    void addFirstSample(SampleSnapshot s) {
        s.appSamples = TrafficSampler.collectUidSamples(s.flag);
        samples.add(s);
    }

    /**
     * Reports data using SessionTask
     */
    void flushSession() {
        if (samples == null || samples.isEmpty()) {
            return;
        }

        // The last sample's UID counters are read now, so SessionTask can diff them against those
        // from addFirstSample.
        SampleSnapshot last = samples.get(samples.size() - 1);
        last.appSamples = TrafficSampler.collectUidSamples(last.flag);

        // The list is copied before reset() clears it, so the background task keeps its own
        // samples while tracking continues.
        List<SampleSnapshot> entries = new ArrayList<>(samples);
        reset();

        SessionTask task = new SessionTask(entries, tag);
        new Thread(task).start();
    }

    /**
     * Resets the tracking state and prepares for a new session.
     */
    void reset() {
        samples.clear();
        direction = Direction.UNKNOWN;
    }
}
