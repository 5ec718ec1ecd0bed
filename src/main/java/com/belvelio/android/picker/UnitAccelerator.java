package com.belvelio.android.picker;

/**
 * How fast a long press rolls the UnitPicker's value.
 */
public interface UnitAccelerator {
}
