/*
 * Connects the views of the inflated card layout to the matching UsageCardView fields and routes
 * clicks on the details button to onClickShowDetails. The constructor fills all eight fields and
 * registers one click listener, and unbind reverses both, so each binding can be released once.
 */
package com.tm.view;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class UsageCardView_ViewBinding implements Unbinder {
  private UsageCardView target;

  private View viewShowDetails;

  /**
   * Each required lookup throws with the quoted field name when the id is absent from the source
   * view or has another type, so a layout missing any of these ids fails here instead of leaving a
   * null field.
   */
  public UsageCardView_ViewBinding(final UsageCardView target, View source) {
    this.target = target;

    View view;
    target.header = Utils.findRequiredViewAsType(source, R.id.usageHeader, "field 'header'", UsageCardHeader.class);
    target.subscriptionName = Utils.findRequiredViewAsType(source, R.id.subscriptionName, "field 'subscriptionName'", TextView.class);
    target.textLeft = Utils.findRequiredViewAsType(source, R.id.textLeft, "field 'textLeft'", TextView.class);
    target.textLeft2 = Utils.findRequiredViewAsType(source, R.id.textLeft2, "field 'textLeft2'", TextView.class);
    target.textRight = Utils.findRequiredViewAsType(source, R.id.textRight, "field 'textRight'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.usageProgress, "field 'progressBar'", ProgressBar.class);
    // The button is kept in viewShowDetails, so unbind can later remove the listener registered on
    // it.
    view = Utils.findRequiredView(source, R.id.showDetailsButton, "field 'detailsButton' and method 'onClickShowDetails'");
    target.detailsButton = Utils.castView(view, R.id.showDetailsButton, "field 'detailsButton'", Button.class);
    viewShowDetails = view;
    // DebouncingOnClickListener drops clicks that follow another one in quick succession, so a
    // double tap calls onClickShowDetails once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShowDetails();
      }
    });
    target.groupHasMaximum = Utils.findRequiredViewAsType(source, R.id.group_hasMaximum, "field 'groupHasMaximum'", Group.class);
  }

  @Override
  public void unbind() {
    UsageCardView target = this.target;
    // A second unbind call throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.header = null;
    target.subscriptionName = null;
    target.textLeft = null;
    target.textLeft2 = null;
    target.textRight = null;
    target.progressBar = null;
    target.detailsButton = null;
    target.groupHasMaximum = null;

    // Removing the listener drops the anonymous class's reference to the card, so nothing retains
    // the view after unbinding.
    viewShowDetails.setOnClickListener(null);
    viewShowDetails = null;
  }
}
