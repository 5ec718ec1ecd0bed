/*
 * Reports the running platform's API level from Build.VERSION.SDK_INT.
 */
package com.tm.platform;

import android.os.Build;

import com.tm.platform.api.SdkVersionAccess;

public class SdkVersionProvider implements SdkVersionAccess {

    @Override
    public int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
