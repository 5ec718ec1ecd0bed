/*
 * Declares getters for total mobile and per-UID received and sent byte counts.
 */
package com.tm.android;

public interface ITrafficStats {

    public long getMobileRxBytes();

 
    public long getMobileTxBytes();

 
    public long getUidRxBytes(int uid);

 
    public long getUidTxBytes(int uid);

}
