/*
 * Callback carrying a data connection state and network type.
 */
package com.tm.listener;

public interface DataConnectionListener {
    void onDataConnectionStateChanged(int state, int networkType);
}
