package com.tm.listener;

/**
 * Callback carrying a VoLTE state string and the timestamp sent with it.
 */
public interface VolteListener {
    void onVolteStateChanged(long timeStamp, String ssi);
}
