package com.tm.engineering.callgen;

import com.evnedex.tmplus.R;
import com.tm.prefs.local.Prefs;

/**
 * Stores the interval chosen for the MO calls, in seconds (R.array.call_intervals_values).
 */
final class CallIntervalSelectListener extends SecondsSelectListener {

    CallIntervalSelectListener(CallgeneratorActivity activity) {
        super(activity, R.array.call_intervals_values);
    }

    @Override
    void select(long seconds) {
        activity.setInterval(seconds);
        Prefs.setCallInterval(seconds);
    }
}
