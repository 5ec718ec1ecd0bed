package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The up or down button of a UnitPicker.
 */
public class UnitPickerButton extends PickerButton {

    public UnitPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberPicker(UnitPicker picker) {
        setStops(picker::stopIncrement, picker::stopDecrement);
    }
}
