/*
 * Callback carrying the phone's data activity direction code.
 */
package com.tm.listener;

public interface DataActivityListener {
    void onDataActivityChanged(int direction);
}
