/*
 * Keeps a synchronized, duplicate-free list of listeners and ties a subclass's platform hookup to
 * it. The first accepted register calls startListening, an unregister that leaves the list empty
 * calls stopListening, and clear always calls stopListening.
 */
package com.tm.listener;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class Observable<Listener> {

    String tag = "RO.OBSERVABLE." + getClass().getSimpleName();
    private final List<Listener> listeners = new ArrayList<>();

    synchronized void register(final Listener listener) {

        if (listener == null) {
            return;
        }

        if (size() == 0) {
            startListening();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    synchronized void unregister(final Listener listener) {
        listeners.remove(listener);
        if (size() == 0) {
            stopListening();
        }
    }

    synchronized void clear() {
        listeners.clear();
        stopListening();
    }

    synchronized int size() {
        return listeners.size();
    }

    int getListenerCount() {
        return size();
    }

    @NonNull
    synchronized List<Listener> getListeners() {
        // Returns a copy, so subclasses can iterate while listeners are added or removed.
        return new ArrayList<>(listeners);
    }

    abstract void startListening();

    abstract void stopListening();


}
