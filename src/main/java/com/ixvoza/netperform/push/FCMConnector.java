package com.ixvoza.netperform.push;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.tm.messaging.registration.PushRegistrar;
import com.tm.monitoring.CoreMediator;
import com.tm.push.PushForwarder;
import com.tm.util.apilog.ApiLogger;
import com.ixvoza.netperform.NetPerformContext;

import java.util.Map;

/**
 * Passes the Firebase instance id and Firebase push data to the netperform SDK.
 */
public class FCMConnector {

    private static final PushForwarder forwarder = new PushForwarder();


    /**
     * Passes the instance id the Firebase library has received to the netperform
     * SDK.
     *
     * @param instanceId is the instance id your Firebase lib gains.
     * @return <code>true</code> if a non-empty id was passed on.
     */
    public static boolean updateInstanceId(@NonNull final String instanceId) {

        // Returns false without tracing while the service is inactive.
        if (CoreMediator.getInstance() == null) {
            return false;
        }

        boolean res = false;

        final long start = ApiLogger.getElapsedRealtime();
        try {
            // @NonNull is not enforced at runtime, so a null id is checked; an empty id also gives
            // false.
            if (instanceId != null && !instanceId.isEmpty()) {
                PushRegistrar.setInstanceId(instanceId);
                res = true;
            }
            // The finally block still traces the final res after this return.
            return res;
        } finally {
            ApiLogger.logCallWithDetail("FCMConnector", "updateInstanceId", "res=" + res, start,
                ApiLogger.getElapsedRealtime());
        }
    }

    /**
     * Forwards the data of a Firebase push message to the netperform SDK.
     *
     * @param data of the push bundle.
     * @return <code>true</code> if the data was forwarded.
     */
    public static boolean forwardRemoteMessageData(@NonNull final Map<String, String> data) {

        // An inactive service or a remote disable returns false before any tracing.
        if (CoreMediator.getInstance() == null || NetPerformContext.isDisabledRemotely()) {
            return false;
        }

        boolean res = false;

        final long start = ApiLogger.getElapsedRealtime();
        try {
            // Only payloads carrying the push key are forwarded while data collection is active;
            // others give false.
            if (NetPerformContext.isDataCollectionActive() && data != null
                && hasPushKey(data)) {
                forwarder.forwardRemoteMessageData(data);
                res = true;
            }
        } finally {
            ApiLogger.logCallWithDetail("FCMConnector", "forwardRemoteMessageData", "res=" + res,
                start, ApiLogger.getElapsedRealtime());
        }

        return res;
    }

    @VisibleForTesting
    static boolean hasPushKey(final Map<String, String> data) {
        // Any exception from the key lookup counts as no key.
        try {
            return data.containsKey(PushForwarder.getPushKey());
        } catch (final Exception ignore) {
            return false;
        }
    }
}
