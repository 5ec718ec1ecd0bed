package com.tm.engineering.callgen;

import com.evnedex.tmplus.R;
import com.tm.prefs.local.Prefs;

/**
 * Stores the duration chosen for the MO calls, in seconds (R.array.call_duration_values).
 */
final class DurationSelectListener extends SecondsSelectListener {

    DurationSelectListener(CallgeneratorActivity activity) {
        super(activity, R.array.call_duration_values);
    }

    @Override
    void select(long seconds) {
        activity.setDuration(seconds);
        Prefs.setCallDuration(seconds);
    }
}
