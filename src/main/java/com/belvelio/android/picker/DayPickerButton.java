package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.tm.l.IdRes;

/**
 * The up or down button of a DayPicker: releasing it ends the repeat of a long press.
 */
public class DayPickerButton extends Button {

    private DayPicker picker;

    public DayPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberPicker(DayPicker picker) {
        this.picker = picker;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            stopRepeat();
        }
        return super.onTouchEvent(event);
    }

    private void stopRepeat() {
        if (picker == null) {
            return;
        }
        if (getId() == IdRes.uincrement) {
            picker.stopIncrement();
        } else if (getId() == IdRes.udecrement) {
            picker.stopDecrement();
        }
    }
}
