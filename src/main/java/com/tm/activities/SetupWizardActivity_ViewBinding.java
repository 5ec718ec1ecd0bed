/*
 * Connects SetupWizardActivity's view fields to the views with matching ids under source and wires
 * the Previous and Next buttons to onButtonPrevious and onButtonNext. The button views are kept so
 * unbind can detach their listeners. unbind clears every field and listener and can succeed only
 * once.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.NonSwipeableViewPager;

public class SetupWizardActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which uses it to detect a second call.
   */
  private SetupWizardActivity target;

  /**
   * Kept only so unbind can remove this button's click listener.
   */
  private View previousButtonView;

  private View nextButtonView;

  @UiThread
  public SetupWizardActivity_ViewBinding(final SetupWizardActivity target, View source) {
    this.target = target;

    View view;
    // This lookup throws if the id is missing from the layout or the view has another type, and
    // the quoted field name appears in that error.
    target.mPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mPager'", NonSwipeableViewPager.class);
    target.mViewPagerIndicator = Utils.findRequiredViewAsType(source, R.id.viewpager_indicator, "field 'mViewPagerIndicator'", LinearLayout.class);
    // A single lookup serves both the field and the click handler, so the description names both.
    view = Utils.findRequiredView(source, R.id.btn_previous, "field 'mButtonPrevious' and method 'onButtonPrevious'");
    target.mButtonPrevious = Utils.castView(view, R.id.btn_previous, "field 'mButtonPrevious'", Button.class);
    previousButtonView = view;
    // The debouncing listener drops clicks that arrive before it re-enables itself, so a quick
    // double tap does not move two pages.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonPrevious();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'mButtonNext' and method 'onButtonNext'");
    target.mButtonNext = Utils.castView(view, R.id.btn_next, "field 'mButtonNext'", Button.class);
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonNext();
      }
    });
    target.mToolbarOverlay = Utils.findRequiredViewAsType(source, R.id.toolbarOverlay, "field 'mToolbarOverlay'", FrameLayout.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mTvNumber = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_number, "field 'mTvNumber'", TextView.class);
    target.mTvOverlayNumber = Utils.findRequiredViewAsType(source, R.id.tv_toolbaroverlay_number, "field 'mTvOverlayNumber'", TextView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_title, "field 'mTvTitle'", TextView.class);
    target.mTvOverlayTitle = Utils.findRequiredViewAsType(source, R.id.tv_toolbaroverlay_title, "field 'mTvOverlayTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SetupWizardActivity target = this.target;
    // A second call fails instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mViewPagerIndicator = null;
    target.mButtonPrevious = null;
    target.mButtonNext = null;
    target.mToolbarOverlay = null;
    target.mAppBarLayout = null;
    target.mTvNumber = null;
    target.mTvOverlayNumber = null;
    target.mTvTitle = null;
    target.mTvOverlayTitle = null;

    // Removing the listeners stops the button views from keeping references back to the activity.
    previousButtonView.setOnClickListener(null);
    previousButtonView = null;
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
  }
}
