/*
 * Background service that owns one ROHiddenAPIManager and starts only its VoLTE listener. Each
 * start command drops the previous manager's listeners before building a new one, so repeated
 * starts do not stack listeners. onDestroy stops whatever the last manager registered, and binding
 * is not supported.
 */
package com.evnedex.tmcore.hidden;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ROHiddenService extends Service {

    ROHiddenAPIManager roHiddenAPIManager;

    protected String TAG = "RO.HIDDEN.SERVICE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (roHiddenAPIManager != null) {
                roHiddenAPIManager.unregisterAllListeners();
            }
            roHiddenAPIManager = new ROHiddenAPIManager(getApplicationContext());

            roHiddenAPIManager.registerVoLteStateChangedListener();

        } catch (Exception e) {
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (roHiddenAPIManager != null) {
                roHiddenAPIManager.unregisterAllListeners();
            }
        } catch (Exception e) {
        }
    }

}
