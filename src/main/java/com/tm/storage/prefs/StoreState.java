package com.tm.storage.prefs;

/**
 * Upload counters of the message sender: the running message number and how many messages were
 * sent, failed or dropped. Read by Prefs.loadStoreState and written by Prefs.saveStoreState.
 */
public class StoreState {
    public int sequence;
    public int successes;
    public int failures;
    public int dropped;
}
