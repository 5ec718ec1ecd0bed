package com.belvelio.android.picker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.res.IdRes;
import com.tm.res.LayoutIds;

/**
 * A widget that enables the user to select a whole number, zero or above: an input field between
 * an up and a down button. A typed number counts as soon as it is read.
 */
public class NumberPicker extends RelativeLayout implements View.OnClickListener {

    private final TextView inputView;

    private int currentValue;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.picker_number_picker, this, true);

        findViewById(IdRes.uincrement).setOnClickListener(this);
        findViewById(IdRes.udecrement).setOnClickListener(this);

        inputView = (TextView) findViewById(IdRes.numberpicker_input);
        inputView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        updateText();
    }

    @Override
    public void onClick(View v) {
        int value = getCurrent();
        if (IdRes.uincrement == v.getId()) {
            setCurrent(value + 1);
        } else if (IdRes.udecrement == v.getId() && value > 0) {
            setCurrent(value - 1);
        }
    }

    /**
     * The number in the input field; the last shown value while the field holds none.
     */
    public int getCurrent() {
        try {
            currentValue = Math.max(0, Integer.parseInt(inputView.getText().toString().trim()));
        } catch (NumberFormatException e) {
            updateText();
        }
        return currentValue;
    }

    public void setCurrent(int current) {
        currentValue = current;
        updateText();
    }

    private void updateText() {
        inputView.setText(String.valueOf(currentValue));
    }
}
