/*
 * Polls the audio mode source on a Handler and tells registered listeners whenever the mode value
 * changes. Adding the first listener queues an immediate poll. Each poll reads the mode, compares
 * it with lastMode, notifies on a difference and queues the next poll 100 ms later while any
 * listener remains. Removing the last listener cancels queued polls and resets lastMode. Changes
 * to the listener list are guarded by this object's lock, and notification iterates over a copied
 * array.
 */
package com.tm.observer;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.VisibleForTesting;

import com.tm.system.ManagerProvider;
import com.tm.system.manager.AudioModeSource;
import com.tm.util.Logger;
import com.tm.util.TimeUtil;
import com.tm.device.DeviceInfo;
import com.tm.monitoring.Monitor;

import java.util.ArrayList;
import java.util.List;

public class ROAudioManagerObserver extends ROObservable implements Handler.Callback {

	private final int updateMessage = 1;
	private final long updateDelayMs = 100;

	private List<AudioManagerModeChangedListener> listeners;
	/**
	 * Starting value before any mode has been seen; it equals the value a poll uses when there is
	 * no mode source, so in that case no change is ever reported.
	 */
	private int lastMode = -2;

    private AudioModeSource audioModeSource;

    /**
     * Built with this object as its callback, so queued messages arrive in handleMessage on the
     * looper of the thread that constructed the observer.
     */
    private Handler handler;


    ROAudioManagerObserver() {
		listeners = new ArrayList<AudioManagerModeChangedListener>();
		tag += getClass().getName();
        audioModeSource = ManagerProvider.getAudioManager();
        handler = new Handler(this);
	}

	@Override
	int listenerCount() {
		return listeners.size();
	}

	public void addListener(AudioManagerModeChangedListener listener) {
		synchronized (this) {
			if (listenerCount() == 0) {
				Logger.debug(tag, "Register ROAudioManagerModeChangedListener");
                // The source may have been unavailable at construction, so fetching it is retried
                // before polling starts.
                if (audioModeSource == null) audioModeSource = ManagerProvider.getAudioManager();
                handler.sendEmptyMessage(updateMessage);
			}

			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(AudioManagerModeChangedListener listener) {
		synchronized (this) {
			listeners.remove(listener);

			if (listenerCount() == 0) {
				Logger.debug(tag, "Unregister ROAudioManagerModeChangedListener");

                handler.removeMessages(updateMessage);

                // Reset so that the first poll after a later registration differs from lastMode
                // and reports the current mode, even if that mode equals the last value seen
                // before.
                lastMode = -2;
			}

		}

	}

    @Override
    public boolean handleMessage(Message msg) {

        if (msg == null){
            return false;
        }

        try {
            switch (msg.what) {
                case updateMessage:

                    // Stays -2 without a source, which matches the initial lastMode, so no
                    // notification follows.
                    int currentMode = -2;
                    if(audioModeSource != null)
                    {
                        currentMode = audioModeSource.getMode();
                    }

                    Logger.debug(tag, "AUDIO_MANAGER_MODE_UPDATE timestamp = " + TimeUtil.formatTimestamp(DeviceInfo.getTimestamp()));
                    Logger.debug(tag, "current AudioManager mode = " + currentMode);
                    Logger.debug(tag, "last AudioManager mode = " + lastMode);

                    if(currentMode != lastMode){
                        notifyMode(currentMode);
                    }

                    lastMode = currentMode;

                    // keep polling the mode while listeners are registered
                    if(listenerCount() > 0){
                        handler.sendEmptyMessageDelayed(updateMessage, updateDelayMs);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            Monitor.reportException(e);
        }
        // Messages with any other code are consumed without action.
        return true;
    }

    @VisibleForTesting
    protected void notifyMode(int audioManagerMode) {
        AudioManagerModeChangedListener[] registeredListeners = getListeners();
        if (registeredListeners != null) {
            for (AudioManagerModeChangedListener listener : registeredListeners) {
                listener.onAudioManagerModeChanged(audioManagerMode);
            }
        }
    }


    /**
     * Copies the list under the lock, so callers can notify without holding it, and a listener
     * that adds or removes itself during a callback does not disturb the iteration.
     */
    AudioManagerModeChangedListener[] getListeners() {
        synchronized (this) {
            AudioManagerModeChangedListener[] registeredListeners = new AudioManagerModeChangedListener[listeners.size()];
            listeners.toArray(registeredListeners);
            return registeredListeners;
        }
    }

}
