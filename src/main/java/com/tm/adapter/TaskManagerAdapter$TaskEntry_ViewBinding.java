/*
 * Looks up the seven views of a task-manager row, stores them in TaskEntry's fields, and nulls
 * them on unbind. The icon id comes from the support compat R class to match the holder's
 * @BindView, while the other six come from the app's R class.
 */
package com.tm.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.compat.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tm.view.LabelTextView;

public class TaskManagerAdapter$TaskEntry_ViewBinding implements Unbinder {
  private TaskManagerAdapter.TaskEntry target;

  @UiThread
  public TaskManagerAdapter$TaskEntry_ViewBinding(TaskManagerAdapter.TaskEntry target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the given class, so a layout
    // lacking any of these views fails when the holder is created.
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.process = Utils.findRequiredViewAsType(source, com.evnedex.tmplus.R.id.process, "field 'process'", TextView.class);
    target.processType = Utils.findRequiredViewAsType(source, com.evnedex.tmplus.R.id.process_type, "field 'processType'", TextView.class);
    target.ramUsage = Utils.findRequiredViewAsType(source, com.evnedex.tmplus.R.id.ram_usage, "field 'ramUsage'", TextView.class);
    target.packageName = Utils.findRequiredViewAsType(source, com.evnedex.tmplus.R.id.package_name, "field 'packageName'", LabelTextView.class);
    target.uid = Utils.findRequiredViewAsType(source, com.evnedex.tmplus.R.id.package_uid, "field 'uid'", LabelTextView.class);
    target.info = Utils.findRequiredViewAsType(source, com.evnedex.tmplus.R.id.expanded_info, "field 'info'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskManagerAdapter.TaskEntry target = this.target;
    // Unbinding twice throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.process = null;
    target.processType = null;
    target.ramUsage = null;
    target.packageName = null;
    target.uid = null;
    target.info = null;
  }
}
