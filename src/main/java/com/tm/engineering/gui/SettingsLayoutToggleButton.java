/*
 * Settings row pairing a title and summary with a toggle button, forwarding checked state, enabled
 * state and a change listener to that button. Views are looked up right after the constructors
 * inflate the layout into this view, and again in onFinishInflate. A setter whose view was not
 * found does nothing.
 */
package com.tm.engineering.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evnedex.tmplus.R;

/**
 * Row with a title, summary and toggle button. The views are bound right after the layout is
 * inflated, so the setters work whether this view is built in code or declared in XML.
 */
public class SettingsLayoutToggleButton extends LinearLayout {

    private TextView title;
    private TextView summary;
    private ToggleButton toggleButton;

    public SettingsLayoutToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public SettingsLayoutToggleButton(Context context) {
        super(context);
        inflateLayout(context);
    }

    /**
     * The layout's children are added to this LinearLayout because it is passed as the root.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.elem_settings_toggle_button, this);
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        toggleButton = (ToggleButton) findViewById(R.id.settings_toggle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        toggleButton = (ToggleButton) findViewById(R.id.settings_toggle);
    }

    /**
     * The enabled flag does not reach children on its own, so it is passed on to the toggle.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (toggleButton != null) {
            toggleButton.setEnabled(enabled);
        }
    }

    /**
     * Because CompoundButton notifies on programmatic changes, this also fires a listener set
     * through setOnCheckedChangeListener when the state actually changes.
     */
    public void setChecked(boolean value) {
        if (toggleButton != null) {
            toggleButton.setChecked(value);
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (toggleButton != null) {
            toggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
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

}
