package com.tm.platform.api;

import android.view.Display;

/**
 * Queries on the display service.
 */
public interface PackageAccess {

    Display getDisplay(int displayId);
}
