package com.tm.listener;

/**
 * Both callbacks receive a SessionObserver.StateChange describing the change.
 */
public interface SessionListener {
    void onSessionEnded(SessionObserver.StateChange session);
    void onCellInfoChanged(SessionObserver.StateChange cellInfo);
}
