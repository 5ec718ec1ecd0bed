package com.belvelio.android.picker;

/**
 * Steps a UnitPicker up or down while its button is long pressed, once each speed interval.
 */
class UnitRepeatRunnable implements Runnable {

    private final UnitPicker picker;

    UnitRepeatRunnable(UnitPicker picker) {
        this.picker = picker;
    }

    @Override
    public void run() {
        if (picker.incrementing) {
            picker.applyIndex(picker.currentValue.ordinal() + 1);
            picker.handler.postDelayed(this, picker.speed);
        } else if (picker.decrementing) {
            picker.applyIndex(picker.currentValue.ordinal() - 1);
            picker.handler.postDelayed(this, picker.speed);
        }
    }
}
