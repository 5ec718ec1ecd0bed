/*
 * Binds the four views of AppUsageActivity by ID into its fields, and nulls them again on unbind.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class AppUsageActivity_ViewBinding implements Unbinder {
  private AppUsageActivity target;

  @UiThread
  public AppUsageActivity_ViewBinding(AppUsageActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing or wrongly typed view fails at once, naming the field in
    // the message.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    target.warningLayout = Utils.findRequiredView(source, R.id.nougat_permission_warning, "field 'warningLayout'");
    target.progressBarLayout = Utils.findRequiredView(source, R.id.loader_wrapper, "field 'progressBarLayout'");
  }

  @Override
  @CallSuper
  public void unbind() {
    AppUsageActivity target = this.target;
    // A second unbind throws, because the first call drops the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabs = null;
    target.warningLayout = null;
    target.progressBarLayout = null;
  }
}
