/*
 * Settings row showing a progress bar under a title and summary, used to report a running task and
 * to mark it finished. The context passed to the constructor is kept so completeWithBlink can load
 * the blink animation. startAnimation and clearAnimation are overridden so animations act on the
 * progress bar rather than on the whole row.
 */
package com.tm.engineering.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnedex.tmplus.R;

/**
 * Row with a title, summary and progress bar. The views are bound right after the layout is
 * inflated, so the setters work whether this view is built in code or inflated from XML.
 */
public class SettingsLayoutProgressBar extends LinearLayout {

    private TextView title;
    private TextView summary;
    private ProgressBar progressBar;
    /**
     * Used only to load the animation resource in completeWithBlink.
     */
    private Context context;

    public SettingsLayoutProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout(context);
    }

    public SettingsLayoutProgressBar(Context context) {
        super(context);
        this.context = context;
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.elem_settings_auto_test_progress, this);
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        progressBar = (ProgressBar) findViewById(R.id.settings_progress);
    }

    /**
     * Returns null when the layout has no view with the progress id.
     */
    public final ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.settings_title);
        summary = (TextView) findViewById(R.id.settings_summary);
        progressBar = (ProgressBar) findViewById(R.id.settings_progress);
    }

    /**
     * Switches off indeterminate mode first so the fill becomes visible, then sets progress to
     * 100, which fills the bar at ProgressBar's default max of 100. The animation goes through the
     * overridden startAnimation, so only the bar blinks.
     */
    public final void completeWithBlink() {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
        }
        setProgress(100);

        Animation alphaAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
        startAnimation(alphaAnimation);
    }

    @Override
    public void clearAnimation() {
        if (progressBar != null) {
            progressBar.clearAnimation();
        }
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public void setSummary(String summaryText) {
        if (summary != null) {
            summary.setText(summaryText);
        }
    }

    public void setTitle(String titleText) {
        if (title != null) {
            title.setText(titleText);
        }
    }

    /**
     * Forwards to the progress bar instead of animating this row; if the bar is missing, nothing
     * animates.
     */
    @Override
    public void startAnimation(Animation animation) {
        if (progressBar != null) {
            progressBar.startAnimation(animation);
        }
    }

}
