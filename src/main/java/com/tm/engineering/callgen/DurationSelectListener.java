package com.tm.engineering.callgen;

import android.view.View;
import android.widget.AdapterView;

import com.evnedex.tmplus.R;
import com.tm.prefs.local.Prefs;

/**
 * Stores the duration chosen for the MO calls, in seconds (R.array.call_duration_values).
 */
final class DurationSelectListener implements AdapterView.OnItemSelectedListener {

    private final CallgeneratorActivity activity;

    DurationSelectListener(CallgeneratorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        long seconds = Long.parseLong(activity.getResources().getStringArray(R.array.call_duration_values)[position]);
        activity.setDuration(seconds);
        Prefs.setCallDuration(seconds);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
