/*
 * Copies the two text views of an incident row into the holder's title and date fields and clears
 * them again on unbind, so those fields are usable only between construction and unbind.
 */
package com.tm.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class IncidentsAdapter$IncidentViewHolder_ViewBinding implements Unbinder {
  private IncidentsAdapter.IncidentViewHolder target;

  @UiThread
  public IncidentsAdapter$IncidentViewHolder_ViewBinding(IncidentsAdapter.IncidentViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the layout lacks the id or the view is not a TextView.
    target.title = Utils.findRequiredViewAsType(source, R.id.tv_state, "field 'title'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'date'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IncidentsAdapter.IncidentViewHolder target = this.target;
    // A second unbind throws, since the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.date = null;
  }
}
