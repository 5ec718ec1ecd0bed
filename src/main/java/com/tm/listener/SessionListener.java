package com.tm.listener;

/**
 * Both callbacks receive a PhoneStateEvents.StateChange describing the change.
 */
public interface SessionListener {
    void onSessionEnded(PhoneStateEvents.StateChange session);
    void onScreenOn(PhoneStateEvents.StateChange stateChange);
}
