/*
 * Callback carrying each newly observed audio mode integer to subscribers.
 */
package com.tm.listener;

public interface AudioModeListener {
    void onAudioModeChanged(int audioMode);
}
