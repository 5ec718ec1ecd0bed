package com.tm.engineering.autospeed;

import android.view.View;
import android.widget.AdapterView;

import com.evnedex.tmplus.R;
import com.tm.prefs.local.Prefs;

/**
 * Stores the interval chosen for the automatic tests, in minutes (R.array.st_intervals_values).
 */
final class IntervalSelectListener implements AdapterView.OnItemSelectedListener {

    private final AutomaticSpeedTestActivity activity;

    IntervalSelectListener(AutomaticSpeedTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Prefs.setSpeedTestInterval(Integer.parseInt(activity.getResources().getStringArray(R.array.st_intervals_values)[position]));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
