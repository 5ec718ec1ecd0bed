package com.belvelio.android.picker;

/**
 * Listener for changes of the UnitPicker's value.
 */
public interface UnitChangeListener {
}
