package com.belvelio.android.picker;

/**
 * The UnitPicker's default roll: one step each speed interval.
 */
class UnitDefaultAccelerator implements UnitAccelerator {
}
