package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

/**
 * ButterKnife 8 binding of the next and skip buttons (the $$ViewBinder beside it is butterknife 7's).
 */
public class NougatPermissionActivity_ViewBinding implements Unbinder {
  private NougatPermissionActivity target;

  private View nextView;

  private View skipView;

  @UiThread
  public NougatPermissionActivity_ViewBinding(final NougatPermissionActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_next, "method 'openSettings'");
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_skip, "method 'openNext'");
    skipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openNext();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    nextView.setOnClickListener(null);
    nextView = null;
    skipView.setOnClickListener(null);
    skipView = null;
  }
}
