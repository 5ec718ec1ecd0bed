package com.tm.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.evnedex.tmplus.R;

/**
 * Small rounded badge placed over BillingCycleView's bar, showing the remaining days.
 */
public class MarkerView extends AppCompatTextView {

    public MarkerView(Context context) {
        this(context, null);
    }

    public MarkerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final float density = getResources().getDisplayMetrics().density;
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.RECTANGLE);
        bubble.setCornerRadius(8 * density);
        bubble.setColor(ContextCompat.getColor(context, R.color.accent));
        setBackground(bubble);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextColor(0xFFFFFFFF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padH = Math.round(6 * density);
        int padV = Math.round(2 * density);
        setPadding(padH, padV, padH, padV);
    }
}
