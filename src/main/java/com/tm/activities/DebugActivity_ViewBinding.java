/*
 * Connects a DebugActivity to its layout. The constructor stores the network label on the activity
 * and wires the send-trace and export-database buttons to sendDebugMessage and exportDatabase
 * through debounced listeners. It keeps each button so unbind can detach it later. unbind clears
 * the field and both listeners, and a second call throws.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.LabelTextView;

public class DebugActivity_ViewBinding implements Unbinder {
  private DebugActivity target;

  private View viewSendTrace;

  private View viewExportDatabase;

  @UiThread
  public DebugActivity_ViewBinding(final DebugActivity target, View source) {
    this.target = target;

    View view;
    target.networkDetails = Utils.findRequiredViewAsType(source, R.id.ltv_Network, "field 'networkDetails'", LabelTextView.class);
    // findRequiredView throws if the id is missing from the layout, and the description names the
    // method that was being bound.
    view = Utils.findRequiredView(source, R.id.viewDebug_button_sendTrace, "method 'sendDebugMessage'");
    viewSendTrace = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View v) {
        target.sendDebugMessage();
      }
    });
    view = Utils.findRequiredView(source, R.id.viewDebug_button_export_db, "method 'exportDatabase'");
    viewExportDatabase = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View v) {
        target.exportDatabase();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    DebugActivity target = this.target;
    // The null target left by an earlier unbind is what makes a repeat call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.networkDetails = null;

    viewSendTrace.setOnClickListener(null);
    viewSendTrace = null;
    viewExportDatabase.setOnClickListener(null);
    viewExportDatabase = null;
  }
}
