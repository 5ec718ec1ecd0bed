/*
 * Binds a PeriodSelectorView's previous and next arrow icons and its period type spinner from a
 * source view. Each arrow is looked up once, stored on the target and given a debounced click
 * listener that calls showPrevious or showNext. The same views are kept here so unbind can remove
 * both listeners. unbind nulls the three fields and throws IllegalStateException if called again.
 */
package com.tm.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class PeriodSelectorView_ViewBinding implements Unbinder {
  private PeriodSelectorView target;

  private View viewPreviousPeriod;

  private View viewNextPeriod;

  public PeriodSelectorView_ViewBinding(PeriodSelectorView target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.iv_previous_period, "field 'previousPeriod' and method 'showPrevious'");
    target.previousPeriod = Utils.castView(view, R.id.iv_previous_period, "field 'previousPeriod'", ImageView.class);
    viewPreviousPeriod = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showPrevious();
      }
    });
    // The local variable is reused, so the previous arrow must already be saved in
    // viewPreviousPeriod before this lookup overwrites it.
    view = Utils.findRequiredView(source, R.id.iv_next_period, "field 'nextPeriod' and method 'showNext'");
    target.nextPeriod = Utils.castView(view, R.id.iv_next_period, "field 'nextPeriod'", ImageView.class);
    viewNextPeriod = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showNext();
      }
    });
    target.periodTypeSpinner = Utils.findRequiredViewAsType(source, R.id.spinner_period_type, "field 'periodTypeSpinner'", Spinner.class);
  }

  @Override
  public void unbind() {
    PeriodSelectorView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.previousPeriod = null;
    target.nextPeriod = null;
    target.periodTypeSpinner = null;

    viewPreviousPeriod.setOnClickListener(null);
    viewPreviousPeriod = null;
    viewNextPeriod.setOnClickListener(null);
    viewNextPeriod = null;
  }
}
