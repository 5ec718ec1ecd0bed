/*
 * Connects UsageFragment's view fields to views in its inflated layout by id, and routes clicks on
 * seven views to the fragment's handler methods. The fragment creates this binding through
 * ButterKnife.bind in onCreateView and calls unbind in onDestroyView. Each clickable view is kept
 * in a field so unbind can detach its listener. unbind also nulls the fragment's view fields, so
 * the fragment holds no views after its view is destroyed.
 */
package com.tm.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.BillingCycleView;
import com.tm.view.UsageElement;

public class UsageFragment_ViewBinding implements Unbinder {

  /**
   * Set to null by unbind; a null value marks the binding as already released.
   */
  private UsageFragment target;

  /**
   * Views that carry click listeners, kept so unbind can remove those listeners.
   */
  private View wifiView;
  private View mobileDataView;
  private View callOutView;
  private View callInView;
  private View smsView;
  private View locationHeaderView;
  private View setupWizardView;

  /**
   * Each findRequired call throws when the id is missing from the layout or the view has the wrong
   * type, so the layout must contain every bound id. The description strings name the field or
   * method in that error.
   */
  @UiThread
  public UsageFragment_ViewBinding(final UsageFragment target, View source) {
    this.target = target;

    target.mTvCycleDays = Utils.findRequiredViewAsType(source, R.id.tv_cycle_days, "field 'mTvCycleDays'", TextView.class);
    target.billingCycleView =
        Utils.findRequiredViewAsType(source, R.id.billingcycle, "field 'billingCycleView'", BillingCycleView.class);
    target.nonRoaming =
        Utils.findRequiredViewAsType(source, R.id.usage_location_out, "field 'nonRoaming'", UsageElement.class);
    target.homeUsage =
        Utils.findRequiredViewAsType(source, R.id.usage_location_home, "field 'homeUsage'", UsageElement.class);
    target.workUsage =
        Utils.findRequiredViewAsType(source, R.id.usage_location_work, "field 'workUsage'", UsageElement.class);
    // A view used both as a field and as a click target is looked up once, cast into the field,
    // then given a DebouncingOnClickListener, which ignores rapid repeat clicks.
    View wiFiDataViewSource = Utils.findRequiredView(source, R.id.usage_data_wifi, "field 'wifiDataUsage' and method " +
            "'showWifiDetails'");
    target.wifiDataUsage = Utils.castView(wiFiDataViewSource, R.id.usage_data_wifi, "field 'wifiDataUsage'", UsageElement.class);
    wifiView = wiFiDataViewSource;
    wiFiDataViewSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showWifiDetails();
      }
    });
    View mobileDataViewSource =
        Utils.findRequiredView(source, R.id.usage_data_mobile, "field 'mobileDataUsage' and method 'showDataMobileDetails'");
    target.mobileDataUsage =
        Utils.castView(mobileDataViewSource, R.id.usage_data_mobile, "field 'mobileDataUsage'", UsageElement.class);
    mobileDataView = mobileDataViewSource;
    mobileDataViewSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDataMobileDetails();
      }
    });
    View callOutUsageSource =
        Utils.findRequiredView(source, R.id.usage_calls_out, "field 'callOutUsage' and method 'showVoiceDetails'");
    target.callOutUsage =
        Utils.castView(callOutUsageSource, R.id.usage_calls_out, "field 'callOutUsage'", UsageElement.class);
    callOutView = callOutUsageSource;
    callOutUsageSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showVoiceDetails();
      }
    });
    View callInUsageSource =
        Utils.findRequiredView(source, R.id.usage_calls_in, "field 'callInUsage' and method 'showVoiceInDetails'");
    target.callInUsage =
        Utils.castView(callInUsageSource, R.id.usage_calls_in, "field 'callInUsage'", UsageElement.class);
    callInView = callInUsageSource;
    callInUsageSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showVoiceInDetails();
      }
    });
    View smsUsageSource =
        Utils.findRequiredView(source, R.id.usage_sms, "field 'smsUsage' and method 'showSmsDetails'");
    target.smsUsage = Utils.castView(smsUsageSource, R.id.usage_sms, "field 'smsUsage'", UsageElement.class);
    smsView = smsUsageSource;
    smsUsageSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSmsDetails();
      }
    });
    target.currentLocation =
        Utils.findRequiredViewAsType(source, R.id.current_location, "field 'currentLocation'", TextView.class);
    View locationHeaderSource =
        Utils.findRequiredView(source, R.id.locationHeader, "field 'locationHeader' and method 'clickUsageSetting'");
    // locationHeader is a plain View field, so no cast is needed.
    target.locationHeader =
        locationHeaderSource;
    locationHeaderView = locationHeaderSource;
    locationHeaderSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickUsageSetting();
      }
    });
    target.lastSpace = Utils.findRequiredViewAsType(source, R.id.lastSpace, "field 'lastSpace'", Space.class);
    target.locationHeaderDivider =
        Utils.findRequiredView(source, R.id.locationHeaderDivider, "field 'locationHeaderDivider'");

    // header_billing_cycle has no field, only a click handler, so it is held only in
    // setupWizardView.
    View setupWizardSource =
        Utils.findRequiredView(source, R.id.header_billing_cycle, "method 'showSetupWizard'");
    setupWizardView = setupWizardSource;
    setupWizardSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSetupWizard();
      }
    });
  }

  /**
   * Clearing target first makes a second call throw instead of touching views that are already
   * null.
   */
  @Override
  @CallSuper
  public void unbind() {
    UsageFragment localTarget = this.target;
    if (localTarget == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    this.target = null;

    // After these fields are nulled, later callbacks in the fragment see null, and its null checks
    // return early.
    localTarget.mTvCycleDays = null;
    localTarget.billingCycleView = null;
    localTarget.nonRoaming = null;
    localTarget.homeUsage = null;
    localTarget.workUsage = null;
    localTarget.wifiDataUsage = null;
    localTarget.mobileDataUsage = null;
    localTarget.callOutUsage = null;
    localTarget.callInUsage = null;
    localTarget.smsUsage = null;
    localTarget.currentLocation = null;
    localTarget.locationHeader = null;
    localTarget.lastSpace = null;
    localTarget.locationHeaderDivider = null;

    // The listeners capture the fragment, so removing them stops the released views from calling
    // into it.
    wifiView.setOnClickListener(null);
    wifiView = null;
    mobileDataView.setOnClickListener(null);
    mobileDataView = null;
    callOutView.setOnClickListener(null);
    callOutView = null;
    callInView.setOnClickListener(null);
    callInView = null;
    smsView.setOnClickListener(null);
    smsView = null;
    locationHeaderView.setOnClickListener(null);
    locationHeaderView = null;
    setupWizardView.setOnClickListener(null);
    setupWizardView = null;
  }
}
