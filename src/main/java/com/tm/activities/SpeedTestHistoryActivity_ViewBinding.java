/*
 * Binds the RecyclerView of SpeedTestHistoryActivity by id, failing if it is missing or of another
 * type. unbind clears that field once, and a second unbind throws IllegalStateException.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class SpeedTestHistoryActivity_ViewBinding implements Unbinder {
  private SpeedTestHistoryActivity target;

  @UiThread
  public SpeedTestHistoryActivity_ViewBinding(SpeedTestHistoryActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeedTestHistoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
