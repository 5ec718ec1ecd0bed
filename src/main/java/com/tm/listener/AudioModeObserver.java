/*
 * Polls the audio mode every 100 ms through a Handler and tells listeners whenever the reading
 * differs from the previous one. startListening posts the first message. handleMessage reads the
 * mode, compares it with lastMode, notifies on a change, and reposts itself while listeners
 * remain. stopListening drops pending messages and resets lastMode to its sentinel. When no audio
 * accessor is available, the mode reads as -2.
 */
package com.tm.listener;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.VisibleForTesting;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.AudioAccess;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;
import com.tm.util.Logger;

public class AudioModeObserver extends Observable<AudioModeListener> implements Handler.Callback {

    private final int messageWhat = 1;
    private final long pollDelayMs = 100;

    /**
     * Sentinel meaning no reading yet. It equals the value used when the accessor is null, so a
     * missing accessor never produces a notification on the first poll.
     */
    private int lastMode = -2;
    private AudioAccess audioManagerState;
    private final Handler handler;

    AudioModeObserver() {
        super();
        audioManagerState = ServiceLocator.getAudio();
        // Handler(Callback) binds to the Looper of the constructing thread, so every poll runs on
        // that thread.
        handler = new Handler(this);
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register ROAudioManagerModeChangedListener");
        if (audioManagerState == null) {
            // Looked up again here in case it was unavailable at construction.
            audioManagerState = ServiceLocator.getAudio();
        }
        handler.sendEmptyMessage(messageWhat);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister ROAudioManagerModeChangedListener");
        handler.removeMessages(messageWhat);
        // Reset so the first poll after a restart is compared with -2 again, not with a stale
        // mode.
        lastMode = -2;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return false;
        }

        try {
            if (msg.what == messageWhat) {
                int mode;

                if (audioManagerState == null) {
                    mode = -2;
                } else {
                    mode = audioManagerState.getMode();
                }

                Logger.log(tag, "AUDIO_MANAGER_MODE_UPDATE timestamp = " + DateHelper.formatDateTime(SystemInfo.getCurrentTimestamp()));
                Logger.log(tag, "current AudioManager mode = " + mode);
                Logger.log(tag, "last AudioManager mode = " + lastMode);

                // Example: lastMode 0 and mode 2 send 2 to listeners; a following poll reading 2
                // again sends nothing.
                if (mode != lastMode) {
                    notifyAudioModeChanged(mode);
                }

                lastMode = mode;

                // Polling stops on its own once no listeners remain, even without stopListening.
                if (getListenerCount() > 0) {
                    handler.sendEmptyMessageDelayed(messageWhat, pollDelayMs);
                }
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }

        return true;
    }

    @VisibleForTesting
    protected void notifyAudioModeChanged(int audioMode) {
        for (AudioModeListener audioModeListener : getListeners()) {
            audioModeListener.onAudioModeChanged(audioMode);
        }
    }

}
