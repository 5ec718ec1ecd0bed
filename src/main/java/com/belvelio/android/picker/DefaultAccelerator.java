package com.belvelio.android.picker;

/**
 * The DayPicker's default roll: one step each speed interval.
 */
class DefaultAccelerator implements Accelerator {
}
