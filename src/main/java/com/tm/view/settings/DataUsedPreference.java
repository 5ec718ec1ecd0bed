/*
 * Dialog preference with no behaviour of its own. Its constructors chain down to the four-argument
 * DialogPreference constructor, filling in preferenceStyle as the default attribute and no style
 * resource.
 */
package com.tm.view.settings;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.evnedex.tmplus.R;

public class DataUsedPreference extends DialogPreference {

    public DataUsedPreference(Context context) {
        this(context, null);
    }

    public DataUsedPreference(Context context, AttributeSet attrs) {
        // R.attr.preferenceStyle is the default style attribute.
        this(context, attrs, R.attr.preferenceStyle);
    }

    public DataUsedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // A defStyleRes of 0 means there is no fallback style resource, so only defStyleAttr and
        // the XML attributes style the preference.
        this(context, attrs, defStyleAttr, 0);
    }

    public DataUsedPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
