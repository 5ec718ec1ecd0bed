/*
 * A progress bar with a left and a right label and a marker view that floats over the bar. Only
 * the constructors that take an AttributeSet inflate the layout and look up the child views.
 * Setting non-empty marker text shows the marker. Both setProgress and layout changes re-center
 * the marker over the unfilled part of the bar, and the progress is reduced when the marker would
 * otherwise extend past the bar's right end.
 */
package com.tm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnedex.tmplus.R;

public class BillingCycleView extends FrameLayout {

    private final String logTag = "BillingCycleView";

    private ProgressBar progressBar;
    private MarkerView markerView;

    private TextView labelLeft;
    private TextView labelRight;

    public BillingCycleView(Context context) {
        super(context);
    }

    public BillingCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public BillingCycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BillingCycleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private void initView(@NonNull Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.custom_billingcycle, this);

        progressBar = (ProgressBar) findViewById(R.id.progress_billing_cycle);
        markerView = (MarkerView) findViewById(R.id.markerview);

        labelLeft = (TextView) findViewById(R.id.label_left);
        labelRight = (TextView) findViewById(R.id.label_right);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Widths are only valid after layout, so the marker is placed again whenever the bounds
        // change.
        if (changed) {
            updateMarkerPosition();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setLabelLeft(CharSequence label) {
        labelLeft.setText(label);
    }

    public void setLabelRight(CharSequence label) {
        labelRight.setText(label);
    }

    public void setProgress(@IntRange(from = 0, to = 100) int progressPercentage) {
        progressBar.setProgress(progressPercentage);

        // A hidden marker is not repositioned.
        if (markerView.getVisibility() == VISIBLE) {
            updateMarkerPosition();
        }
    }

    public void setMarkerText(@NonNull CharSequence text) {
        // Empty or null text hides the marker rather than showing an empty box.
        if (TextUtils.isEmpty(text)) {
            markerView.setVisibility(GONE);
        } else {
            markerView.setVisibility(VISIBLE);
            markerView.setText(text);
        }
    }

    private void updateMarkerPosition() {
        // Center the marker over the unfilled part of the bar
        int progressInverse =
                progressBar.getWidth() - Math.round(
                        progressBar.getWidth() * progressBar.getProgress() / 100);

        final int markerCenter = Math.round(markerView.getWidth() / 2.0f);
        // Continuing the example with a 60-pixel marker, the position is 400 − 150 − 30 = 220,
        // which centers the marker at 250, the midpoint of the unfilled span from 100 to 400.
        int position = progressBar.getRight() - (progressInverse / 2) - markerCenter;
        position = Math.max(position, progressBar.getLeft());

        // The position must not be greater than the right boundary
        int positionRightBoundary = progressBar.getRight() - markerCenter * 2;
        // At 90% the position would be 400 − 20 − 30 = 350, which is past the boundary of 340, so
        // the marker is clamped and the progress is set to (400 − 60) / 400 × 100 = 85.
        if (position > positionRightBoundary) {
            position = positionRightBoundary;

            // Shrink the progress so the marker fits inside the bar
            int maxLen = progressBar.getWidth() - markerView.getWidth();
            float percentage = ((float) maxLen / (float) progressBar.getWidth()) * 100.0f;

            progressBar.setProgress((int) percentage);
        }

        markerView.setX(position);
    }
}
