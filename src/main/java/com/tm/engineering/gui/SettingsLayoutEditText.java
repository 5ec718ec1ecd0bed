/*
 * Settings row holding a text field. It inflates its own layout, keeps references to the title,
 * summary and field, and exposes setters for their text, input type and enabled state, plus a
 * getter for the field's current text.
 */
package com.tm.engineering.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnedex.tmplus.R;

/**
 * Row with a title, summary and text field. The views are bound right after the layout is
 * inflated. If a view is missing, its setters do nothing and getText returns
 * an empty string.
 */
public class SettingsLayoutEditText extends LinearLayout {

    private TextView title;
    private TextView summary;
    private EditText editText;

    public SettingsLayoutEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public SettingsLayoutEditText(Context context) {
        super(context);
        inflateLayout(context);
    }

    /**
     * Inflating into this attaches the row's children to this view, so the lookups that follow
     * search them.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.elem_settings_edittext, this);
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        editText = (EditText) findViewById(R.id.settings_edittext);
    }

    /**
     * Copies the field's Editable into a String, so later typing does not change the returned
     * value.
     */
    public final String getText() {
        return editText != null ? editText.getText().toString() : "";
    }

    /**
     * Binds again once XML inflation is complete, so the fields point at the first views with
     * these ids in the finished tree.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        editText = (EditText) findViewById(R.id.settings_edittext);
    }

    /**
     * Only the text field follows the row's enabled flag; the title and summary are left as they
     * are.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (editText != null) {
            editText.setEnabled(enabled);
        }
    }

    /**
     * The value is passed to EditText.setInputType unchanged, so it takes the
     * android.text.InputType flag constants.
     */
    public void setInputType(int type) {
        if (editText != null) {
            editText.setInputType(type);
        }
    }

    public void setSummary(String summaryText) {
        if (summary != null) {
            summary.setText(summaryText);
        }
    }

    public void setEditText(String editText) {
        if (this.editText != null) {
            this.editText.setText(editText);
        }
    }

    public void setTitle(String titleText) {
        if (title != null) {
            title.setText(titleText);
        }
    }

}
