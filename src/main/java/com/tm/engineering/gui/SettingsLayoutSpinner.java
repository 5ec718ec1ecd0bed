/*
 * Settings row with a dropdown. It inflates its own layout, fills the spinner from a string-array
 * resource, and selects an item either by index or by matching a numeric value against the array's
 * text. setUpSpinnerAdapter needs the stored context, so both constructors set it before
 * inflating. Each setter does nothing when its view id is not found.
 */
package com.tm.engineering.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnedex.tmplus.R;

/**
 * Row with a title, summary and spinner. The views are bound right after the layout is inflated,
 * so the setters work whether this view is built in code or inflated from XML.
 */
public class SettingsLayoutSpinner extends LinearLayout {

    private TextView title;
    private TextView summary;
    private Spinner spinner;
    /**
     * Package-private; used to build the adapter from resources.
     */
    Context context;

    public SettingsLayoutSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout(context);
    }

    public SettingsLayoutSpinner(Context context) {
        super(context);
        this.context = context;
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.elem_settings_spinner, this);
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        spinner = (Spinner) findViewById(R.id.settings_spinner);
    }

    /**
     * Binds again after XML inflation so the fields refer to the views in the finished hierarchy.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        spinner = (Spinner) findViewById(R.id.settings_spinner);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (spinner != null) {
            spinner.setEnabled(enabled);
        }
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        if (spinner != null) {
            spinner.setOnItemSelectedListener(onItemSelectedListener);
        }
    }

    public void setSelection(int selection) {
        if (spinner != null) {
            spinner.setSelection(selection);
        }
    }

    /**
     * Selects the first array entry whose text equals the value written in decimal, falling back
     * to index 0. Example: with {"5","10","30"} and 10, the string "10" matches at index 1; with
     * 15 nothing matches, so the first item is selected. Matching is exact text, so an entry "010"
     * never matches 10.
     */
    public void setSelection(String[] array, long selection) {
        int spinnerSelection = 0;
        String s = String.valueOf(selection);

        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(s)) {
                spinnerSelection = i;
                break;
            }
        }

        if (spinner != null) {
            spinner.setSelection(spinnerSelection);
        }
    }

    public void setSummary(String summaryText) {
        if (summary != null) {
            summary.setText(summaryText);
        }
    }

    public void setTitle(String titleText) {
        if (title != null) {
            title.setText(titleText);
        }
    }

    /**
     * The id must name a string-array resource. Each item uses the simple item layout when the
     * spinner is closed and the custom layout in the dropdown. The adapter is built even when the
     * spinner is missing.
     */
    public void setUpSpinnerAdapter(int id) {
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(context, id,
                R.layout.elem_settings_wizzard_simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);
        if (spinner != null) {
            spinner.setAdapter(spinnerAdapter);
        }
    }

}
