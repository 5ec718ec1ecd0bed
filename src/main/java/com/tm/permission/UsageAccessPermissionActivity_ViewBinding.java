/*
 * Connects the next and skip buttons of UsageAccessPermissionActivity to openSettings and skip,
 * and removes both links on unbind. A second unbind throws.
 */
package com.tm.permission;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class UsageAccessPermissionActivity_ViewBinding implements Unbinder {
  private UsageAccessPermissionActivity target;

  private View nextView;

  private View skipView;

  @UiThread
  public UsageAccessPermissionActivity_ViewBinding(final UsageAccessPermissionActivity target,
      View source) {
    this.target = target;

    View view;
    // Both ids must be present in the layout, or the lookup fails with the quoted method name in
    // its message.
    view = Utils.findRequiredView(source, R.id.btn_next, "method 'openSettings'");
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The handlers take no parameters, so the clicked view is not passed to them.
        target.openSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_skip, "method 'skip'");
    skipView = view;
    // Debouncing keeps a double tap on skip from starting the usage screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.skip();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A null target means the bindings were already cleared, so the call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    nextView.setOnClickListener(null);
    nextView = null;
    skipView.setOnClickListener(null);
    skipView = null;
  }
}
