/*
 * Binds EULAActivity's text view and hooks the accept and refuse buttons to its click methods. The
 * constructor finds each view by id and installs click listeners. unbind() clears the field,
 * removes the listeners and drops every reference. A second unbind throws.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class EULAActivity_ViewBinding implements Unbinder {
  private EULAActivity target;

  /**
   * The button views are kept so that unbind() can remove their listeners.
   */
  private View acceptButton;

  private View refuseButton;

  @UiThread
  public EULAActivity_ViewBinding(final EULAActivity target, View source) {
    this.target = target;

    View view;
    target.mTextViewEula = Utils.findRequiredViewAsType(source, R.id.tv_eula, "field 'mTextViewEula'", TextView.class);
    // findRequiredView throws if the button id is absent; the description names the method it
    // would have called.
    view = Utils.findRequiredView(source, R.id.btn_accept, "method 'onEulaAccept'");
    acceptButton = view;
    // The debouncing listener ignores a second click that arrives before the first one is handled,
    // so a double tap calls onEulaAccept once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEulaAccept();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_refuse, "method 'onEulaRefuse'");
    refuseButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEulaRefuse();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EULAActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextViewEula = null;

    // Removing the listener drops the anonymous class's reference to the activity held by the
    // button.
    acceptButton.setOnClickListener(null);
    acceptButton = null;
    refuseButton.setOnClickListener(null);
    refuseButton = null;
  }
}
