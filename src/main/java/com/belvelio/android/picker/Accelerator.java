package com.belvelio.android.picker;

/**
 * How fast a long press rolls the DayPicker's value.
 */
public interface Accelerator {
}
