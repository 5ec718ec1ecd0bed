package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.tm.res.IdRes;

/**
 * The up or down button of a picker: releasing it ends the repeat of a long press.
 */
abstract class PickerButton extends Button {

    PickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Runnable stopIncrement;

    private Runnable stopDecrement;

    /**
     * What ends the picker's long-press roll up and down.
     */
    void setStops(Runnable stopIncrement, Runnable stopDecrement) {
        this.stopIncrement = stopIncrement;
        this.stopDecrement = stopDecrement;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (getId() == IdRes.uincrement && stopIncrement != null) {
                stopIncrement.run();
            } else if (getId() == IdRes.udecrement && stopDecrement != null) {
                stopDecrement.run();
            }
        }
        return super.onTouchEvent(event);
    }
}
