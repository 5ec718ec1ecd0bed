/*
 * Settings row that inflates a fixed layout into itself and forwards title, summary, checked
 * state, enabled state and a change listener to the views inside it. Both constructors inflate and
 * bind at once. onFinishInflate binds again after XML inflation, and each setter skips any view
 * whose id did not resolve.
 */
package com.tm.engineering.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnedex.tmplus.R;

/**
 * Row with a title, summary and checkbox. The child views are looked up as soon as the row layout
 * is inflated in the constructor, so the setters below work whether this view is built in code or
 * inflated from XML.
 */
public class SettingsLayoutCheckBox extends LinearLayout {

    private TextView title;
    private TextView summary;
    private CheckBox checkBox;

    public SettingsLayoutCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public SettingsLayoutCheckBox(Context context) {
        super(context);
        inflateLayout(context);
    }

    /**
     * Passing this as the root attaches the inflated children directly to this LinearLayout, which
     * is why findViewById on this finds them right afterwards.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.elem_settings_checkbox, this);
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        checkBox = (CheckBox) findViewById(R.id.settings_checkbox);
    }

    /**
     * Runs after XML inflation finishes, including any children declared inside this tag, so the
     * lookups return the first matching view anywhere in the finished tree.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        checkBox = (CheckBox) findViewById(R.id.settings_checkbox);
    }

    /**
     * A parent's enabled flag does not reach its children in Android, so the checkbox is disabled
     * explicitly; the title and summary keep their own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (checkBox != null) {
            checkBox.setEnabled(enabled);
        }
    }

    public void setChecked(boolean value) {
        if (checkBox != null) {
            checkBox.setChecked(value);
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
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
