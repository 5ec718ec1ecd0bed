package com.ixvoza.netperform.push;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tm.messaging.registration.PushRegistrar;
import com.tm.monitoring.CoreMediator;
import com.tm.push.PushForwarder;
import com.tm.util.apilog.ApiLogger;
import com.ixvoza.netperform.NetPerformContext;

/**
 * Passes the Urban Airship user and push bundles to the netperform SDK.
 */
public class UAirshipConnector {

    private static final PushForwarder forwarder = new PushForwarder();


    /**
     * Passes the Urban Airship channel id and an optional named user to the netperform SDK.
     *
     * @param channelId is the channel id.
     * @param namedUser is an optional userId
     * @return <code>true</code> if the channel id was valid and passed on.
     */
    public static boolean updateUser(@NonNull final String channelId,
                                     @Nullable final String namedUser) {

        // Returns false without tracing while the service is inactive.
        if (CoreMediator.getInstance() == null) {
            return false;
        }
        boolean res = false;

        final long start = ApiLogger.getElapsedRealtime();
        try {
            // @NonNull is not enforced at runtime; a null channel id gives false.
            if (channelId != null) {
                if (isValidUserId(channelId)) {
                    PushRegistrar.setChannelId(channelId);
                } else {
                    // An invalid channel id returns false and leaves the named user unset.
                    return res;
                }
                // From here the result is true even if the named user is skipped or invalid.
                res = true;
                if (namedUser != null && isValidUserId(namedUser)) {
                    PushRegistrar.setNamedUser(namedUser);
                }
            }
            return res;
        } finally {
            ApiLogger.logCallWithDetail("UAConnector", "updateUser", "res=" + res, start,
                ApiLogger.getElapsedRealtime());
        }
    }

    private static boolean isValidUserId(final String userId) {
        // Needs at least one non-whitespace character and at most 128 characters, counting
        // surrounding spaces; e.g. a blank id or 129 characters fails.
        return userId.trim().length() > 0 && userId.length() <= 128;
    }

    /**
     * Forwards the push bundle to the netperform SDK.
     *
     * @param bundle of the push message.
     * @return <code>true</code> if the bundle was forwarded.
     */
    public static boolean forwardPushBundle(@NonNull final Bundle bundle) {

        // An inactive service or a remote disable returns false before any tracing.
        if (CoreMediator.getInstance() == null || NetPerformContext.isDisabledRemotely()) {
            return false;
        }

        boolean res = false;

        final long start = ApiLogger.getElapsedRealtime();
        try {
            // Only bundles carrying the push key are forwarded while data collection is active;
            // others give false.
            if (NetPerformContext.isDataCollectionActive() && bundle != null
                && hasPushBundleKey(bundle)) {
                forwarder.forwardPushBundle(bundle);
                res = true;
            }
        } finally {
            ApiLogger.logCallWithDetail("UAConnector", "forwardPushBundle", "res=" + res, start,
                ApiLogger.getElapsedRealtime());
        }

        return res;
    }

    @VisibleForTesting
    static boolean hasPushBundleKey(final Bundle data) {
        try {
            // A key holding a non-string value reads as null here and counts as absent, as does
            // any exception.
            return data.getString(PushForwarder.getPushKey()) != null;
        } catch (final Exception ignore) {
            return false;
        }
    }
}
