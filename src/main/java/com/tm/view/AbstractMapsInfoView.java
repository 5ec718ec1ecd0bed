/*
 * Base for info panels that slide up by their own height to show and slide down to hide, over 300
 * milliseconds. show acts only when the view is not already visible, while hide always animates
 * and sets the view GONE when the slide ends. The panel consumes every touch. Subclasses supply
 * init, which the constructors taking attributes call and the context-only constructor does not.
 */
package com.tm.view;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class AbstractMapsInfoView extends FrameLayout {

    private final long duration = 300;
    private LinearOutSlowInInterpolator showInterpolator = new LinearOutSlowInInterpolator();
    private FastOutLinearInInterpolator hideInterpolator = new FastOutLinearInInterpolator();

    public AbstractMapsInfoView(Context context) {
        super(context);
    }

    public AbstractMapsInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AbstractMapsInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractMapsInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Moves the view down by its height first, then animates translationY back to 0 so it rises
     * into place. Clearing the animator's listener stops a listener left by hide from setting the
     * view GONE at the end of this show.
     */
    public void show() {
        if (getVisibility() != VISIBLE) {
            setVisibility(View.VISIBLE);
            setY(getY() + getHeight());
            animate()
                    .translationY(0)
                    .setDuration(duration)
                    .setInterpolator(showInterpolator)
                    .setListener(null)
                    .start();
        }
    }

    public void hide() {
        // The target translation is the current y plus the height, so the panel slides fully below
        // where it sits; it becomes GONE only when the animation ends.
        animate()
                .translationY(0 + getY() + getHeight())
                .setDuration(duration)
                .setInterpolator(hideInterpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume all touches so they don't pass through to the views underneath
        return true;
    }

    /**
     * Runs inside the base constructor, before the subclass's own field initializers, so it must
     * not rely on them.
     */
    abstract void init(Context context, AttributeSet attrs);
}
