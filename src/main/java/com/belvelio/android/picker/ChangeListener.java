package com.belvelio.android.picker;

/**
 * Listener for changes of the DayPicker's value.
 */
public interface ChangeListener {
}
