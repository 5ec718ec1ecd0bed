/*
 * Lazily fetches AudioManager and forwards mode reads and volume changes to it. Without the
 * service, getMode reports MODE_INVALID and setStreamVolume does nothing.
 */
package com.tm.platform;

import android.content.Context;
import android.media.AudioManager;

public class AudioWrapper implements com.tm.platform.api.AudioAccess {

    private Context context;
    private AudioManager audioManager;

    AudioWrapper(Context context) {
        this.context = context;
    }

    private AudioManager getAudioManager() {
        if (audioManager == null) {
            // getSystemService is called again on later uses only while the cached value is still
            // null.
            audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    @Override
    public int getMode() {
        if (getAudioManager() != null) {
            return audioManager.getMode();
        }

        return AudioManager.MODE_INVALID;
    }

    @Override
    public void setStreamVolume(int streamType, int index, int flags) {
        if (getAudioManager() != null) {
            audioManager.setStreamVolume(streamType, index, flags);
        }
    }
}
