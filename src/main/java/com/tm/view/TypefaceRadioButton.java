/*
 * Radio button that keeps AppCompat's radio styling and then passes itself, its context and its
 * XML attributes to TypefaceHelper.applyTypeface.
 */
package com.tm.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.tm.util.font.TypefaceHelper;

public class TypefaceRadioButton extends AppCompatRadioButton {

    public TypefaceRadioButton(Context context) {
        this(context, null);
    }

    public TypefaceRadioButton(Context context, AttributeSet attrs) {
        // Defaults to AppCompat's radioButtonStyle attribute, so the button keeps the standard
        // radio look when the layout gives no style.
        this(context, attrs, android.support.v7.appcompat.R.attr.radioButtonStyle);
    }

    public TypefaceRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefaceHelper.applyTypeface(this, context, attrs);
    }
}
