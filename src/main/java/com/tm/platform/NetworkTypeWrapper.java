package com.tm.platform;

import android.content.Context;

import com.tm.platform.api.NetworkTypeAccess;

/**
 * NetworkTypeAccess has no calls yet.
 */
public class NetworkTypeWrapper implements NetworkTypeAccess {

    private Context context;

    NetworkTypeWrapper(Context context) {
        this.context = context;
    }
}
