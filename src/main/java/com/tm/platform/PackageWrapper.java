package com.tm.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.tm.platform.api.PackageAccess;

/**
 * Fetches the DisplayManager lazily; it exists from API 17 on. Below that, or without the
 * service, no display is returned.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PackageWrapper implements PackageAccess {

    private Context context;
    private DisplayManager displayManager;

    PackageWrapper(Context context) {
        this.context = context;
    }

    private DisplayManager getDisplayManager() {
        if (displayManager == null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        }

        return displayManager;
    }

    @Override
    public Display getDisplay(int displayId) {
        if (getDisplayManager() != null) {
            return displayManager.getDisplay(displayId);
        }

        return null;
    }
}
