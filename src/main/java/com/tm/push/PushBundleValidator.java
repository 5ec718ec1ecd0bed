package com.tm.push;

import android.os.Bundle;

/**
 * Tells the push bundles meant for the SDK: they carry its settings under the push key.
 */
public final class PushBundleValidator {

    private PushBundleValidator() {
    }

    public static boolean isValidPush(Bundle bundle) {
        try {
            return bundle.getString(PushForwarder.getPushKey()) != null;
        } catch (final Exception e) {
            return false;
        }
    }
}
