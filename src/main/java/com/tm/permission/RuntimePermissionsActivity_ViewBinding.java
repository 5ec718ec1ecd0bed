/*
 * Connects the grant button of RuntimePermissionsActivity to grantPermissions and removes that
 * link on unbind. Unbinding twice throws.
 */
package com.tm.permission;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class RuntimePermissionsActivity_ViewBinding implements Unbinder {
  private RuntimePermissionsActivity target;

  private View grantView;

  @UiThread
  public RuntimePermissionsActivity_ViewBinding(final RuntimePermissionsActivity target,
      View source) {
    this.target = target;

    View view;
    // The layout must contain btn_grant_permissions, otherwise the lookup fails with a message
    // that names grantPermissions.
    view = Utils.findRequiredView(source, R.id.btn_grant_permissions, "method 'grantPermissions'");
    grantView = view;
    // Debouncing drops rapid repeated taps, so one tap cannot send a second permission request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.grantPermissions(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A cleared target marks bindings already released, so a repeated unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    grantView.setOnClickListener(null);
    grantView = null;
  }
}
