/*
 * Binds a CardHint's message text and primary button from a source view, and sends debounced
 * button clicks to onClickUsageAccessSettings. The button view is also kept here, so unbind can
 * remove its listener after nulling both fields. unbind throws IllegalStateException once the
 * bindings are already cleared.
 */
package com.tm.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class CardHint_ViewBinding implements Unbinder {
  private CardHint target;

  private View viewActionPrimary;

  public CardHint_ViewBinding(CardHint target, View source) {
    this.target = target;

    View view;
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    // One lookup serves both the field and the click handler. A missing or wrongly typed button
    // therefore fails here, with a message naming both.
    view = Utils.findRequiredView(source, R.id.btn_action_primary, "field 'button' and method 'onClickUsageAccessSettings'");
    target.button = Utils.castView(view, R.id.btn_action_primary, "field 'button'", Button.class);
    viewActionPrimary = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickUsageAccessSettings();
      }
    });
  }

  @Override
  public void unbind() {
    CardHint target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.message = null;
    target.button = null;

    viewActionPrimary.setOnClickListener(null);
    viewActionPrimary = null;
  }
}
