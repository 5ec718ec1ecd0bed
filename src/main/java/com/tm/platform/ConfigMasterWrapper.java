package com.tm.platform;

import android.content.Context;

import com.tm.platform.api.ConfigAccess;

/**
 * ConfigAccess has no calls yet.
 */
public class ConfigMasterWrapper implements ConfigAccess {

    private Context context;

    ConfigMasterWrapper(Context context) {
        this.context = context;
    }
}
