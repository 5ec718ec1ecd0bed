/*
 * Connects a LegendView's three annotated fields to the swatch, name and value views under a
 * source view, and clears them on unbind.
 */
package com.tm.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class LegendView_ViewBinding implements Unbinder {
  private LegendView target;

  @UiThread
  public LegendView_ViewBinding(LegendView target, View source) {
    this.target = target;

    // The swatch is kept as a plain View, so it gets no type check; name and value must be
    // TextViews or the lookup throws.
    target.color = Utils.findRequiredView(source, R.id.legend_color, "field 'color'");
    target.name = Utils.findRequiredViewAsType(source, R.id.legend_name, "field 'name'", TextView.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.legend_value, "field 'value'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LegendView target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.color = null;
    target.name = null;
    target.value = null;
  }
}
