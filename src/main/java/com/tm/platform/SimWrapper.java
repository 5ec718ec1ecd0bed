package com.tm.platform;

import android.content.Context;

import com.tm.platform.api.SimAccess;

/**
 * SimAccess has no calls yet.
 */
public class SimWrapper implements SimAccess {

    private Context context;

    SimWrapper(Context context) {
        this.context = context;
    }
}
