package com.tm.corelib;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.airship.user.AirshipUser;
import com.tm.monitoring.Monitor;
import com.tm.push.PushBundleForwarder;
import com.tm.push.PushBundleValidator;
import com.tm.util.perf.PerfLogger;

public class UAirshipConnector
{
	/**
	 * One forwarder instance is shared by every forwardPushBundle call.
	 */
	private static PushBundleForwarder bundleForwarder = new PushBundleForwarder();

    /**
     * Sender ID and named user need to be validated in library. Following rules are applied:
     * - string must not be null
     * - trimmed string must not be empty
     * - string must not be longer than 128 characters
     * The named user is only applied together with a valid sender id.
     *
     * @param pSenderId String specifying valid sender id.
     * @param pNamedUser String specifying valid namedUser.
     *
     * @return true, if the sender id is valid and was applied
     */
    public static boolean updateUser(@NonNull final String pSenderId, @Nullable final String pNamedUser)
    {
        if (!Monitor.isActive())
        {
            return false;
        }
        // Timing starts only after the active check, so calls made while the monitor is inactive
        // are never logged.
        long _st = PerfLogger.now();

        boolean _result = false;

        // A null sender id is still logged, as a failed call with res=false.
        if(pSenderId != null)
        {
            // The finally block logs the call even if AirshipUser throws.
            try
            {
                if (isValidIdentifier(pSenderId))
                {
                    AirshipUser.setChannelId(pSenderId);
                    _result = true;

                    // An invalid named user is skipped without a trace; the result stays true
                    // because the sender id was applied.
                    if(pNamedUser != null && isValidIdentifier(pNamedUser))
                    {
                        AirshipUser.setNamedUser(pNamedUser);
                    }
                }
            }
            finally
            {
                PerfLogger.log("UAConnector", "updateUser", "res=" + _result, _st, PerfLogger.now());
            }
        }
        else
        {
            PerfLogger.log("UAConnector", "updateUser", "res=" + _result, _st, PerfLogger.now());
        }
        return _result;
    }

    private static boolean isValidIdentifier(String pIdentifier)
    {
        // Emptiness is tested on the trimmed string, but the 128 limit counts the untrimmed one.
        // For example, 120 characters plus 10 spaces is rejected.
        return pIdentifier.trim().length() > 0 && pIdentifier.length() <= 128;
    }

    public static boolean forwardPushBundle(@NonNull final Bundle pBundle)
    {
        // Unlike updateUser, a remotely disabled core lib also returns false here, without
        // logging.
        if (!Monitor.isActive() || ROContext.isCoreLibDisabledRemotely())
        {
            return false;
        }
        long _st = PerfLogger.now();

        boolean _result = false;
        try
        {
            // A null bundle, an invalid push or an inactive core is logged as res=false.
            if (ROContext.isCoreActive() && pBundle != null && PushBundleValidator.isValidPush(pBundle))
            {
                bundleForwarder.forward(pBundle);
                _result = true;
            }
        }
        finally
        {
            PerfLogger.log("UAConnector", "forwardPushBundle", "res=" + _result, _st, PerfLogger.now());
        }
        return _result;
    }

}
