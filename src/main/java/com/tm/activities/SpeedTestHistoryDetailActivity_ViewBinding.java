/*
 * Connects the detail activity's thirteen annotated fields to views from the layout and clears
 * them again. The constructor first lets the base binding fill the inherited fields, then looks up
 * each view by id. unbind clears this class's fields and then calls the base unbind, so teardown
 * runs in reverse order of setup.
 */
package com.tm.activities;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.FeedbackIconView;
import com.tm.view.LabelTextView;

public class SpeedTestHistoryDetailActivity_ViewBinding extends TestHistoryDetailActivity_ViewBinding {
  /**
   * Held only until unbind; null marks the binding as already released.
   */
  private SpeedTestHistoryDetailActivity target;

  @UiThread
  public SpeedTestHistoryDetailActivity_ViewBinding(SpeedTestHistoryDetailActivity target,
      View source) {
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type, and the quoted field name goes into that error message.
    target.mIVSpeedDownload = Utils.findRequiredViewAsType(source, R.id.speed_download, "field 'mIVSpeedDownload'", FeedbackIconView.class);
    target.mIVSpeedUpload = Utils.findRequiredViewAsType(source, R.id.speed_upload, "field 'mIVSpeedUpload'", FeedbackIconView.class);
    target.mIVPing = Utils.findRequiredViewAsType(source, R.id.ping, "field 'mIVPing'", FeedbackIconView.class);
    target.mLtvPingMin = Utils.findRequiredViewAsType(source, R.id.ltv_ping_min, "field 'mLtvPingMin'", LabelTextView.class);
    target.mLtvPingMax = Utils.findRequiredViewAsType(source, R.id.ltv_ping_max, "field 'mLtvPingMax'", LabelTextView.class);
    target.mLtvPingAvg = Utils.findRequiredViewAsType(source, R.id.ltv_ping_avg, "field 'mLtvPingAvg'", LabelTextView.class);
    // This id is ping_std_dev, without the ltv_ prefix of the other label ids, matching the
    // annotation on the field.
    target.mLtvPingStdDev = Utils.findRequiredViewAsType(source, R.id.ping_std_dev, "field 'mLtvPingStdDev'", LabelTextView.class);
    target.mLtvWebsiteDlTime = Utils.findRequiredViewAsType(source, R.id.ltv_website_dl_time, "field 'mLtvWebsiteDlTime'", LabelTextView.class);
    target.mLtvWebsiteDlSize = Utils.findRequiredViewAsType(source, R.id.ltv_website_dl_size, "field 'mLtvWebsiteDlSize'", LabelTextView.class);
    target.mLtvWebsiteUrl = Utils.findRequiredViewAsType(source, R.id.ltv_website_url, "field 'mLtvWebsiteUrl'", LabelTextView.class);
    target.mLtvStFilesizeDl = Utils.findRequiredViewAsType(source, R.id.ltv_st_filesize_dl, "field 'mLtvStFilesizeDl'", LabelTextView.class);
    target.mLtvStFilesizeUl = Utils.findRequiredViewAsType(source, R.id.ltv_st_filesize_ul, "field 'mLtvStFilesizeUl'", LabelTextView.class);
    target.mLtvStLocation = Utils.findRequiredViewAsType(source, R.id.ltv_st_location, "field 'mLtvStLocation'", LabelTextView.class);
  }

  @Override
  public void unbind() {
    SpeedTestHistoryDetailActivity target = this.target;
    // A second call to unbind fails here instead of clearing fields on a released target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to its views.
    target.mIVSpeedDownload = null;
    target.mIVSpeedUpload = null;
    target.mIVPing = null;
    target.mLtvPingMin = null;
    target.mLtvPingMax = null;
    target.mLtvPingAvg = null;
    target.mLtvPingStdDev = null;
    target.mLtvWebsiteDlTime = null;
    target.mLtvWebsiteDlSize = null;
    target.mLtvWebsiteUrl = null;
    target.mLtvStFilesizeDl = null;
    target.mLtvStFilesizeUl = null;
    target.mLtvStLocation = null;

    super.unbind();
  }
}
