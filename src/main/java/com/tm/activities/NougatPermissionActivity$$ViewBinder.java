/*
 * Connects NougatPermissionActivity's two buttons to its methods: btn_next calls openSettings and
 * btn_skip calls openNext, through listeners that debounce repeated clicks. ButterKnife.bind on
 * the activity runs bind. unbind has nothing to release because no views are stored on the target.
 */
package com.tm.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.evnedex.tmplus.R;

public class NougatPermissionActivity$$ViewBinder<T extends com.tm.activities.NougatPermissionActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming this description if the layout lacks the view.
    view = finder.findRequiredView(source, R.id.btn_next, "method 'openSettings'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View clicked
        ) {
          target.openSettings();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_skip, "method 'openNext'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View clicked
        ) {
          target.openNext();
        }
      });
  }

  @Override
  public void unbind(T target) {
  }
}
