package com.tm.engineering.callgen;

import android.view.View;
import android.widget.AdapterView;

import com.evnedex.tmplus.R;
import com.tm.prefs.local.Prefs;

/**
 * Stores the interval chosen for the MO calls, in seconds (R.array.call_intervals_values).
 */
final class CallIntervalSelectListener implements AdapterView.OnItemSelectedListener {

    private final CallgeneratorActivity activity;

    CallIntervalSelectListener(CallgeneratorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        long seconds = Long.parseLong(activity.getResources().getStringArray(R.array.call_intervals_values)[position]);
        activity.setInterval(seconds);
        Prefs.setCallInterval(seconds);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
