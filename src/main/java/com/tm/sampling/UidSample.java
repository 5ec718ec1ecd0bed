/*
 * Holds one UID's cumulative rx and tx bytes, its importance and read time; sessions diff the
 * first and last readings.
 */
package com.tm.sampling;

class UidSample {
    long timestamp;
    int uid, importance;
    long rxBytes, txBytes;

    UidSample(long timestamp, int uid, int importance, long rxBytes, long txBytes) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.importance = importance;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}
