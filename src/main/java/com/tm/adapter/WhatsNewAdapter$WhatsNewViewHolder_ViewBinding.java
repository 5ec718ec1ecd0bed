/*
 * Fills the five views of a what's-new row into WhatsNewViewHolder and nulls them on unbind.
 * Unlike the other fields, divider is looked up as a plain View with no type check.
 */
package com.tm.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class WhatsNewAdapter$WhatsNewViewHolder_ViewBinding implements Unbinder {
  private WhatsNewAdapter.WhatsNewViewHolder target;

  @UiThread
  public WhatsNewAdapter$WhatsNewViewHolder_ViewBinding(WhatsNewAdapter.WhatsNewViewHolder target,
      View source) {
    this.target = target;

    // Each typed lookup throws if the id is missing or the view is of another class, so the layout
    // must supply all four.
    target.title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'title'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.iv_image, "field 'image'", ImageView.class);
    target.summary = Utils.findRequiredViewAsType(source, R.id.tv_summary, "field 'summary'", TextView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.tv_action, "field 'button'", Button.class);
    target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
  }

  @Override
  @CallSuper
  public void unbind() {
    WhatsNewAdapter.WhatsNewViewHolder target = this.target;
    // Unbinding twice throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.image = null;
    target.summary = null;
    target.button = null;
    target.divider = null;
  }
}
