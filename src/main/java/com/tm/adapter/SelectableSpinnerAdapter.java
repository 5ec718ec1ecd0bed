/*
 * Array adapter for a spinner whose drop-down rows are enabled only when their position appears in
 * enabledPositions; the closed spinner keeps the default item view.
 */
package com.tm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

public class SelectableSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    /**
     * Positions absent from this list render disabled, so an empty list disables every row.
     */
    private List<Integer> enabledPositions;

    public SelectableSpinnerAdapter(Context context, int resource, String[] objects, List<Integer> enabledPositions) {
        super(context, resource, objects);
        this.enabledPositions = enabledPositions;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // The drop-down reuses the normal item view built from the constructor's resource, not a
        // separate drop-down layout.
        View view = super.getView(position, convertView, parent);

        // a clickable view consumes the click, so disabled entries can't be picked
        boolean enabled = enabledPositions.contains(position);
        view.setEnabled(enabled);
        view.setClickable(!enabled);

        return view;
    }


}
