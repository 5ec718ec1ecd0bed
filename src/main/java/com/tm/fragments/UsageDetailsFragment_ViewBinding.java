/*
 * Connects UsageDetailsFragment's fields and click handlers to views from fragment_usage_details,
 * and removes those connections again on unbind. The constructor looks up every required view,
 * casts it, stores it in the fragment, and attaches a DebouncingOnClickListener to each button and
 * container. The four clickable views are also kept here so unbind can detach their listeners.
 * unbind clears the target first and then its fields, and it throws if called twice.
 */
package com.tm.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.LabelTextView;
import com.tm.view.UsageBarChart;

public class UsageDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run, which is how a repeated unbind is detected.
   */
  private UsageDetailsFragment target;

  /**
   * Kept only so unbind can remove this view's click listener.
   */
  private View primaryButton;

  private View secondaryButton;

  private View primaryContainer;

  private View secondaryContainer;

  @UiThread
  public UsageDetailsFragment_ViewBinding(final UsageDetailsFragment target, View source) {
    this.target = target;

    // A missing view or a wrong view type throws with the given field name, so the layout must
    // contain every one of these ids.
    target.mTvValue = Utils.findRequiredViewAsType(source, R.id.tv_usage_total, "field 'mTvValue'", TextView.class);
    target.usageLabel = Utils.findRequiredViewAsType(source, R.id.tv_usage_total_label, "field 'usageLabel'", TextView.class);
    View view;
    // Each button is stored both as a field and as a click target, and taps go to selectPrimary or
    // selectSecondary.
    view = Utils.findRequiredView(source, R.id.btn_primary, "field 'mPrimaryButton' and method 'selectPrimary'");
    target.mPrimaryButton = Utils.castView(view, R.id.btn_primary, "field 'mPrimaryButton'", Button.class);
    primaryButton = view;
    // Debouncing collapses rapid repeated taps into a single toggle call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectPrimary();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_secondary, "field 'mSecondaryButton' and method 'selectSecondary'");
    target.mSecondaryButton = Utils.castView(view, R.id.btn_secondary, "field 'mSecondaryButton'", Button.class);
    secondaryButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectSecondary();
      }
    });
    target.usageBarChart = Utils.findRequiredViewAsType(source, R.id.usage_bar_chart, "field 'usageBarChart'", UsageBarChart.class);
    target.secondaryLabel = Utils.findRequiredViewAsType(source, R.id.label_secondary, "field 'secondaryLabel'", TextView.class);
    target.primaryLabel = Utils.findRequiredViewAsType(source, R.id.label_primary, "field 'primaryLabel'", TextView.class);
    target.progressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.mLtvUsageEstimated = Utils.findRequiredViewAsType(source, R.id.ltv_estimated_usage, "field 'mLtvUsageEstimated'", LabelTextView.class);
    // The containers have no matching field; they are bound only so that tapping them toggles the
    // same series.
    view = Utils.findRequiredView(source, R.id.container_primary, "method 'selectPrimary'");
    primaryContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectPrimary();
      }
    });
    view = Utils.findRequiredView(source, R.id.container_secondary, "method 'selectSecondary'");
    secondaryContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectSecondary();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UsageDetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a second unbind throws instead of repeating the
    // work.
    this.target = null;

    target.mTvValue = null;
    target.usageLabel = null;
    target.mPrimaryButton = null;
    target.mSecondaryButton = null;
    target.usageBarChart = null;
    target.secondaryLabel = null;
    target.primaryLabel = null;
    target.progressBar = null;
    target.mLtvUsageEstimated = null;

    // Each listener is detached so the views no longer call the fragment after unbinding.
    primaryButton.setOnClickListener(null);
    primaryButton = null;
    secondaryButton.setOnClickListener(null);
    secondaryButton = null;
    primaryContainer.setOnClickListener(null);
    primaryContainer = null;
    secondaryContainer.setOnClickListener(null);
    secondaryContainer = null;
  }
}
