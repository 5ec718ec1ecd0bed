/*
 * Looks up the eight views of AppUsageDetailsActivity by ID and stores them in its fields, then
 * nulls those fields on unbind.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class AppUsageDetailsActivity_ViewBinding implements Unbinder {
  private AppUsageDetailsActivity target;

  @UiThread
  public AppUsageDetailsActivity_ViewBinding(AppUsageDetailsActivity target, View source) {
    this.target = target;

    // Each view is required and checked against its type. A missing or mismatched view fails
    // immediately, with the quoted field name in the message.
    target.mTvTotalMobile = Utils.findRequiredViewAsType(source, R.id.tv_usage_total_mobile, "field 'mTvTotalMobile'", TextView.class);
    target.mPbUsageMobile = Utils.findRequiredViewAsType(source, R.id.pb_usage_mobile, "field 'mPbUsageMobile'", ProgressBar.class);
    target.mTvUploadMobile = Utils.findRequiredViewAsType(source, R.id.usage_upload_mobile, "field 'mTvUploadMobile'", TextView.class);
    target.mTvDownloadMobile = Utils.findRequiredViewAsType(source, R.id.usage_download_mobile, "field 'mTvDownloadMobile'", TextView.class);
    target.mTvTotalWifi = Utils.findRequiredViewAsType(source, R.id.tv_usage_total_wifi, "field 'mTvTotalWifi'", TextView.class);
    target.mPbUsageWifi = Utils.findRequiredViewAsType(source, R.id.pb_usage_wifi, "field 'mPbUsageWifi'", ProgressBar.class);
    target.mTvUploadWifi = Utils.findRequiredViewAsType(source, R.id.usage_upload_wifi, "field 'mTvUploadWifi'", TextView.class);
    target.mTvDownloadWifi = Utils.findRequiredViewAsType(source, R.id.usage_download_wifi, "field 'mTvDownloadWifi'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is taken and cleared before the fields, so a repeated call finds null and throws
    // instead of passing silently.
    AppUsageDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views once unbinding is done.
    target.mTvTotalMobile = null;
    target.mPbUsageMobile = null;
    target.mTvUploadMobile = null;
    target.mTvDownloadMobile = null;
    target.mTvTotalWifi = null;
    target.mPbUsageWifi = null;
    target.mTvUploadWifi = null;
    target.mTvDownloadWifi = null;
  }
}
