/*
 * Binds a BottomAlertView's title, message and action button from a source view, and routes
 * debounced clicks on the button to onActionClick. The button is looked up once: it is stored as
 * the alertAction field and also held here so unbind can detach its listener. unbind nulls the
 * three fields and throws if called a second time.
 */
package com.tm.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class BottomAlertView_ViewBinding implements Unbinder {
  private BottomAlertView target;

  private View viewAlertAction;

  public BottomAlertView_ViewBinding(BottomAlertView target, View source) {
    this.target = target;

    View view;
    target.alertTitle = Utils.findRequiredViewAsType(source, R.id.tv_alert_title, "field 'alertTitle'", TextView.class);
    target.alertMessage = Utils.findRequiredViewAsType(source, R.id.tv_alert_message, "field 'alertMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_alert_action, "field 'alertAction' and method 'onActionClick'");
    // castView throws if the view with this id is not a Button, naming the field in the message.
    target.alertAction = Utils.castView(view, R.id.btn_alert_action, "field 'alertAction'", Button.class);
    viewAlertAction = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionClick();
      }
    });
  }

  @Override
  public void unbind() {
    BottomAlertView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.alertTitle = null;
    target.alertMessage = null;
    target.alertAction = null;

    viewAlertAction.setOnClickListener(null);
    viewAlertAction = null;
  }
}
