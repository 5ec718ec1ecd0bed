package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The up or down button of a DayPicker.
 */
public class DayPickerButton extends PickerButton {

    public DayPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberPicker(DayPicker picker) {
        setStops(picker::stopIncrement, picker::stopDecrement);
    }
}
