package com.tm.tracking;

import android.app.Activity;
import android.content.Context;

import com.tm.util.Logger;

/**
 * Notes which engineering screen is shown, in the app's log.
 */
public final class ActivityTracker {

    private final String screen;

    private ActivityTracker(Context context) {
        screen = context instanceof Activity ? context.getClass().getSimpleName() : String.valueOf(context);
    }

    public static ActivityTracker getInstance(Context context) {
        return new ActivityTracker(context);
    }

    public static ActivityTracker getTracker(Context context) {
        return getInstance(context);
    }

    public void track() {
        Logger.log("RO.ActivityTracker", "shown: " + screen);
    }
}
