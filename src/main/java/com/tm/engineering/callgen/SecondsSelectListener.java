package com.tm.engineering.callgen;

import android.view.View;
import android.widget.AdapterView;

/**
 * Hands on the seconds that the row chosen in a spinner stands for, read from the value array
 * beside the spinner's label array.
 */
abstract class SecondsSelectListener implements AdapterView.OnItemSelectedListener {

    final CallgeneratorActivity activity;
    private final int valuesId;

    SecondsSelectListener(CallgeneratorActivity activity, int valuesId) {
        this.activity = activity;
        this.valuesId = valuesId;
    }

    abstract void select(long seconds);

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        select(Long.parseLong(activity.getResources().getStringArray(valuesId)[position]));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
