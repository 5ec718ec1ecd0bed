/*
 * Binds the subheader text view of WhatsNewAdapter's SubHeaderViewHolder and clears it on unbind.
 */
package com.tm.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class WhatsNewAdapter$SubHeaderViewHolder_ViewBinding implements Unbinder {
  private WhatsNewAdapter.SubHeaderViewHolder target;

  @UiThread
  public WhatsNewAdapter$SubHeaderViewHolder_ViewBinding(
      WhatsNewAdapter.SubHeaderViewHolder target, View source) {
    this.target = target;

    // Throws if the inflated layout has no TextView with this id.
    target.subheader = Utils.findRequiredViewAsType(source, R.id.tv_subheader, "field 'subheader'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WhatsNewAdapter.SubHeaderViewHolder target = this.target;
    // A second unbind throws, since the first one set target to null, so the holder's field is
    // cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.subheader = null;
  }
}
