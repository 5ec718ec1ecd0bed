/*
 * Binds a LocationTrafficView to its three percent labels, three progress bars and three location
 * indicators inside a source view. Debounced clicks on the settings view go to
 * onLocationSettingsClicked. The settings view is not a field on the target, so it is kept only
 * here, where unbind uses it to remove the listener. unbind nulls every bound field and throws if
 * the bindings were already cleared.
 */
package com.tm.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class LocationTrafficView_ViewBinding implements Unbinder {
  private LocationTrafficView target;

  private View viewSettingsUsageLocation;

  public LocationTrafficView_ViewBinding(LocationTrafficView target, View source) {
    this.target = target;

    View view;
    target.textGeneral = Utils.findRequiredViewAsType(source, R.id.textValueGeneral, "field 'textGeneral'", TextView.class);
    target.textHome = Utils.findRequiredViewAsType(source, R.id.textValueHome, "field 'textHome'", TextView.class);
    target.textWork = Utils.findRequiredViewAsType(source, R.id.textValueWork, "field 'textWork'", TextView.class);
    target.progressGeneral = Utils.findRequiredViewAsType(source, R.id.progressGeneral, "field 'progressGeneral'", ProgressBar.class);
    target.progressHome = Utils.findRequiredViewAsType(source, R.id.progressHome, "field 'progressHome'", ProgressBar.class);
    target.progressWork = Utils.findRequiredViewAsType(source, R.id.progressWork, "field 'progressWork'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.settings_usage_location, "method 'onLocationSettingsClicked'");
    viewSettingsUsageLocation = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLocationSettingsClicked();
      }
    });
    // The list keeps the Out, Home, Work id order that setModel relies on when it indexes by
    // location type ordinal. Each entry must exist, or the lookup throws.
    target.locationIndicators = Utils.listOf(new View[]{
        Utils.findRequiredView(source, R.id.currentIndicatorOut, "field 'locationIndicators'"),
        Utils.findRequiredView(source, R.id.currentIndicatorHome, "field 'locationIndicators'"),
        Utils.findRequiredView(source, R.id.currentIndicatorWork, "field 'locationIndicators'")
    });
  }

  @Override
  public void unbind() {
    LocationTrafficView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textGeneral = null;
    target.textHome = null;
    target.textWork = null;
    target.progressGeneral = null;
    target.progressHome = null;
    target.progressWork = null;
    // Only the list reference is dropped; the indicator views keep whatever visibility they last
    // had.
    target.locationIndicators = null;

    viewSettingsUsageLocation.setOnClickListener(null);
    viewSettingsUsageLocation = null;
  }
}
