/*
 * Connects the two buttons of NoPermissionsActivity to its handler methods and removes those links
 * again on unbind. The constructor must run before any click, and unbind may be called only once.
 */
package com.tm.permission;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class NoPermissionsActivity_ViewBinding implements Unbinder {
  private NoPermissionsActivity target;

  private View continueView;

  private View refuseView;

  @UiThread
  public NoPermissionsActivity_ViewBinding(final NoPermissionsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is absent from the layout. The text names the method that
    // needed the view for the error message.
    view = Utils.findRequiredView(source, R.id.btn_permissions_continue, "method 'showSystemSettings'");
    continueView = view;
    // The debouncing listener ignores rapid repeated clicks, so one tap cannot start the settings
    // page twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showSystemSettings(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_permissions_refuse, "method 'exitApp'");
    refuseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.exitApp(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is nulled first, so a second unbind throws instead of detaching the listeners twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    continueView.setOnClickListener(null);
    continueView = null;
    refuseView.setOnClickListener(null);
    refuseView = null;
  }
}
