package com.belvelio.android.picker;

/**
 * Steps a DayPicker up or down while its button is long pressed, once each speed interval.
 */
class DayRepeatRunnable implements Runnable {

    private final DayPicker picker;

    DayRepeatRunnable(DayPicker picker) {
        this.picker = picker;
    }

    @Override
    public void run() {
        if (picker.increment) {
            picker.applyIndex(picker.currentValue.ordinal() + 1);
            picker.handler.postDelayed(this, picker.speed);
        } else if (picker.decrement) {
            picker.applyIndex(picker.currentValue.ordinal() - 1);
            picker.handler.postDelayed(this, picker.speed);
        }
    }
}
